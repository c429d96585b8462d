/*
 * Shows a dialog-style screen for editing a host name and port, kept in private SharedPreferences
 * and mirrored in fields of the application object cast to AppRange. Each resume loads the stored
 * values into those fields and then into the two text views. Confirm saves the trimmed host and
 * the parsed port, then closes the screen. Saving writes only to preferences, so the AppRange
 * fields change on the next load.
 */
package kr.co.lorrorix.tempcontrol;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class Network_Dialog extends Activity implements View.OnClickListener{
	
	
	private static final String TAG = "Network_Dialog";

	TextView Edt_DDNS;
	TextView Edt_Port;
	Button mBtn_Confirm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		// This has to run before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.network_dialog);
		
		Edt_DDNS = (TextView) findViewById(R.id.edt_ddns);
		Edt_Port = (TextView) findViewById(R.id.edt_port);
		
		
		mBtn_Confirm = (Button)findViewById(R.id.btn_popup_confirm);
		mBtn_Confirm.setOnClickListener(this);
	}
	
	public void updateUI()
	{
		Edt_DDNS.setText(((AppRange)getApplicationContext()).ddnsname);
		Edt_Port.setText(Integer.toString(((AppRange)getApplicationContext()).port));
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		// Loading comes before updateUI so the views show stored values, with defaults of port
		// 5000 and an empty host.
		readPreference();
		updateUI();
	}


	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_popup_confirm :
			try {
				writePreference();
			} catch (NumberFormatException e) {
				break;
			}
			Toast.makeText(this, "네트워크 정보가 설정되었습니다.", Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
		
	}
	
	public void readPreference()
    {
		SharedPreferences pref = getSharedPreferences("Lorrorix_TempControl", MODE_PRIVATE );
		((AppRange)getApplicationContext()).port = pref.getInt( "port", 5000 );
		((AppRange)getApplicationContext()).ddnsname = pref.getString("ddnsname", "");
    }
	
	public void writePreference()
    {
		// Uses the same file name and mode as readPreference, so saved values come back on the
		// next resume.
		SharedPreferences pref = getSharedPreferences("Lorrorix_TempControl", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
			
		edit.putString( "ddnsname", Edt_DDNS.getText().toString().trim());
		// Empty or non-numeric port text makes parseInt throw here, before commit, so nothing is
		// saved and onClick keeps the dialog open.
		edit.putInt( "port", Integer.parseInt(Edt_Port.getText().toString()) );
		
		// commit writes synchronously, so the values are stored before finish closes the screen.
		edit.commit();
    }
	 
}
