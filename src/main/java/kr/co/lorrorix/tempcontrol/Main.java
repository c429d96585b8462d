/*
 * Shows the heating status of up to eight rooms and an outing toggle, talking to the controller
 * through a bound SocketService. After the service connects, and again on each resume, a timer
 * sends a status request every second with the current hour and minute. Replies come back as local
 * broadcasts, are decoded into per-room arrays, and rebuild the room list. Outing changes are sent
 * after a confirm dialog, and a countdown timer then waits for the matching reply. Every outgoing
 * message goes through sendData, which wraps two data bytes in a fixed 15-byte frame with the
 * stored id and password.
 */
package kr.co.lorrorix.tempcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity implements View.OnClickListener{
	/**
	 * Holds the most recently created instance of this activity; it is set in onCreate.
	 */
	public static Activity MainActivity;
	private static final String TAG = "Main";
	private SocketService mService = null;
	private CountDownTimer ReceiveTimer = null;
	/**
	 * ReceiveTimer checks isRcvOK every 500 ms for up to 2000 ms after an outing request.
	 */
	private static final int RCV_WAIT_TIME = 2000;
	private static final int RCV_CHECK_PERIOD = 500;
	private static final int TOTALSTATUSTIMER_INTERVAL = 1000;
	/**
	 * This many status requests may go out without a 0x90 reply before the timer switches to the
	 * login screen, which is about ten seconds at one request per second.
	 */
	private static final int TOTALSTATUS_NOREPLY_LIMIT = 10;
	/**
	 * These fields are static, so every instance of this activity shares them;
	 * Start_TotalStatusTimer cancels whatever is stored here before it creates a new pair.
	 */
	private static Timer TotalStatusTimer = null;
	private static TimerTask TotalStatusTimer_Task = null;
	
	Button mBtn_OutDoor, mBtn_Setting;
	ListView mLv_Room;
	ArrayList<RoomItem> arItem;
	RoomListAdapter rlAdapter;
	
	Boolean mStatus_OutDoor = false;
	/**
	 * Counts status requests sent since the last 0x90 reply; the timer task increments it and the
	 * broadcast receiver resets it to zero.
	 */
	int totalstatus_noreply_count = 0;
	/**
	 * A 0x8F reply sets this, and ReceiveTimer reads it to choose between the success toast and
	 * the failure toast.
	 */
	Boolean isRcvOK = false;
	Boolean isRoomCountInitialized=false;
	
	/**
	 * Per-room state indexed 0 to 7 and filled by the updateData_ methods; the status arrays hold
	 * 0 or 1, and the temperatures hold whole or half degrees.
	 */
	int[] HeatStatus = new int[8];
	int[] ValveStatus = new int[8];
	int[] ReserveStatus = new int[8];
	double[] SetTemp = new double[8];
	int[] SetTemp_HalfUnit = new int[8];
	double[] CurTemp = new double[8];
	int[] CurTemp_HalfUnit = new int[8];
	
	/**
	 * True unless the user opened TempSetting or EnvSetting from this screen; onPause finishes the
	 * activity while it is true, and onResume sets it back.
	 */
	Boolean isHomeButtonClickedByUser = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		
		// The custom title must be requested before setContentView, and the title layout can only
		// be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.main);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		
		MainActivity=this;
		
		// The timer started in onResume may tick before the binding completes; sendData then
		// builds the frame but does not send it.
		initService();
		
		readPreference();
		
		mBtn_OutDoor = (Button)findViewById(R.id.btn_outdoor);
		mBtn_OutDoor.setOnClickListener(this);
		
		mBtn_Setting = (Button)findViewById(R.id.btn_setting);
		mBtn_Setting.setOnClickListener(this);
		
		
	}
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder is cast to the service's LocalBinder, so this connection expects the
			// service to run in the same process.
			mService = ((SocketService.LocalBinder) rawBinder).getService();
			Log.e(TAG, "onServiceConnected mService= " + mService);
			
			//--- 전체상태 를 1초간격으로 체크하는 타이머 시작--//
			
			Start_TotalStatusTimer();
		}
		
		public void onServiceDisconnected(ComponentName classname) {
			Log.e(TAG, "onServiceDisconnected");
			// Clearing the reference makes sendData skip sending until the service connects again.
			mService = null;
		}
	};
	private void initService() {
		Intent bindIntent = new Intent(this, SocketService.class);
		// Starting the service as well as binding it keeps the service alive apart from the
		// binding, which is why onDestroy both unbinds and stops it.
		startService(bindIntent); 
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		LocalBroadcastManager.getInstance(this).registerReceiver(SocketReceiver, makeSocketIntentFilter());
	
	}
	private static IntentFilter makeSocketIntentFilter() {		
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("kr.co.lorrorix.tempcontrol.RCVDATA_TO_MAIN");
		return intentFilter;
	}
	
	private final BroadcastReceiver SocketReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			final String action = intent.getAction();
			
			if (action.equals("kr.co.lorrorix.tempcontrol.RCVDATA_TO_MAIN")) {
				
				final byte[] rcvdata = intent.getByteArrayExtra("kr.co.lorrorix.tempcontrol.RCVDATA");	
				// The 13-byte minimum keeps the read of the command byte at index 10 in range; the
				// 0x8F branch needs at least 14 bytes to read its on/off byte at index 13.
				if (rcvdata == null || rcvdata.length < 13) return;
				byte cmd = rcvdata[10];
				if (cmd == (byte) 0x90){
					//------- 1초간격 전체상태요청 응답패킷에 대한 리셋 --------//
					totalstatus_noreply_count = 0;
					
					// Decoding is posted to the UI thread because it changes views and rebuilds
					// the list.
					runOnUiThread(new Runnable() {
						public void run() {
							updateUI_TotalStatus(rcvdata);
						}
					});					
				}
				//--------- 전체외출수신 데이터 처리 --------//
				else if (cmd == (byte) 0x8F && rcvdata.length > 13){
					
					isRcvOK = true;
					
					final byte onoff = rcvdata[13];
					
					runOnUiThread(new Runnable() {
						public void run() {
							updateUI_OutDoor(onoff);
						}
					});	
				}


			}

		}
	};
	
	

	public void readPreference() {
		// Copies the saved login and connection settings into the application object, with port
		// 5000 and empty strings as defaults; onResume reads them again so edits made in
		// EnvSetting take effect.
		SharedPreferences pref = getSharedPreferences("Lorrorix_TempControl", MODE_PRIVATE);
		((AppRange)getApplicationContext()).isautologin = pref.getBoolean("isautologin", false);
    	((AppRange)getApplicationContext()).id = pref.getString("id", "");
    	((AppRange)getApplicationContext()).password = pref.getString("password", "");
    	((AppRange)getApplicationContext()).port = pref.getInt("port", 5000);
    	((AppRange)getApplicationContext()).ddnsname = pref.getString("ddnsname", "");
	}
	public void updateList(int roomcount){
		// A fresh item list and adapter are built on every status reply, so the list is recreated
		// about once a second rather than updated in place.
		arItem = new ArrayList<RoomItem>();
		for (int i=0; i<roomcount; i++){
			String roomname = "";
			// The name depends only on the index, and the caller clamps roomcount to 8, so each
			// index has a case.
			switch (i){
			case 0:
				roomname = "거실";
				break;
			case 1:
				roomname = "안방";
				break;
			case 2:
				roomname = "침실1";
				break;
			case 3:
				roomname = "침실2";
				break;
			case 4:
				roomname = "침실3";
				break;
			case 5:
				roomname = "침실4";
				break;
			case 6:
				roomname = "침실5";
				break;
			case 7:
				roomname = "침실6";
				break;						
			}
			
			// 난방 아이콘 설정 여부 결정
			int iconheat = getResources().getIdentifier("ic_heat_none", "drawable", this.getPackageName());
			// Heat on with valve 1 shows the on icon, heat on with valve 0 shows standby, and in
			// every other case the none icon stays.
			if ((HeatStatus[i]==1) && (ValveStatus[i]==1)){
				iconheat = getResources().getIdentifier("ic_heat_on", "drawable", this.getPackageName());
			}else if ((HeatStatus[i]==1) && (ValveStatus[i]==0)){
				iconheat = getResources().getIdentifier("ic_heat_standby", "drawable", this.getPackageName());
			}
			
			// 예약 아이콘 설정 여부 결정
			int icontimer = getResources().getIdentifier("ic_timer_none", "drawable", this.getPackageName());	
			if (ReserveStatus[i]==1){
				icontimer = getResources().getIdentifier("ic_timer_on", "drawable", this.getPackageName());	
			}
			
			// RoomNo is always 0 here; when an item is clicked, the list position identifies the
			// room.
			RoomItem ri = new RoomItem(0, roomname, iconheat, icontimer, CurTemp[i], SetTemp[i]);
			arItem.add(ri);
		}
		// RoomList 화면 출력
		mLv_Room = (ListView)findViewById(R.id.lv_room);
		rlAdapter = new RoomListAdapter(this, R.layout.roomcontext, arItem);
		mLv_Room.setAdapter(rlAdapter);
		mLv_Room.setDivider(null);
		mLv_Room.setDividerHeight(10);
		mLv_Room.setOnItemClickListener(mItemClickListener);
	}
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Cleared so that the onPause that follows does not finish this activity while
			// TempSetting is shown.
			isHomeButtonClickedByUser = false;           
			
			Intent newIntent = new Intent(Main.this, TempSetting.class);
            // The position passed as "id" is the same index used for the status arrays.
            newIntent.putExtra("id", position);
            newIntent.putExtra("roomname", arItem.get(position).RoomName);
            startActivity(newIntent);
		}
	};
	
	@Override
	public void onResume(){
		Log.d(TAG, "onResume()");
		super.onResume();
		
		isHomeButtonClickedByUser = true;
		
		readPreference();
		
		if(mStatus_OutDoor){
			mBtn_OutDoor.setBackgroundResource(R.drawable.btn_out_cancel_selector);
		}
		else{
			mBtn_OutDoor.setBackgroundResource(R.drawable.btn_out_selector);
		}
		
		// Together with the stop in onPause, this means no status requests are sent while this
		// screen is in the background.
		Start_TotalStatusTimer();
	}
	@Override
	public void onPause(){
		Log.d(TAG, "onPause()");
		super.onPause();
		
		Stop_TotalStatusTimer();
		
		// Leaving by any route other than the two settings screens, for example the Home button,
		// closes the activity.
		if (isHomeButtonClickedByUser){
			finish();
		}
	}
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Teardown order: stop polling, unregister the receiver, disconnect through the service,
		// then unbind and stop the service.
		Stop_TotalStatusTimer();

	    try {
	        LocalBroadcastManager.getInstance(this).unregisterReceiver(SocketReceiver);
	    } catch (Exception e) {
	        Log.e(TAG, e.toString());
	    }
	    
	    if (mService != null){
	    	mService.disconnect();
	    }
	    
	    unbindService(mServiceConnection);
	    stopService(new Intent(this, SocketService.class));
	    
	    super.onDestroy();
	}
	
	public void updateUI_TotalStatus(byte[] d){
		// Header bytes through index 17 must be present before any field is read.
		if (d.length < 18) return;
		
		// Byte 13 packs three values: the first character of its binary string gives the outing
		// state, the second character decides whether the outing button is hidden, and the low six
		// bits give the room count.
		byte totalroomcount = d[13];
		
		String totalroomcount_string = mService.byteToBinaryString(totalroomcount);
		int outstate = Integer.parseInt(totalroomcount_string.substring(0,1));
		
		if (outstate==1){
			updateUI_OutDoor((byte) 0x01);
		}else if (outstate==0){
			updateUI_OutDoor((byte) 0x00);
		}
		
		int outusage = Integer.parseInt(totalroomcount_string.substring(1,2));
		
		if (outusage==0){
			mBtn_OutDoor.setVisibility(View.VISIBLE);
		}else if (outusage==1){
			mBtn_OutDoor.setVisibility(View.INVISIBLE);
		}
		
		
		
		//--------- RoomListView 를 업데이트 하기위한 전체 방개수 설정 -----------//
		int cnt = totalroomcount & 0x3f;
		// The six-bit count can reach 63, but the arrays hold eight rooms; a count of 10, for
		// example, is clamped to 8.
		if (cnt > HeatStatus.length) cnt = HeatStatus.length;
		// Each room needs two bytes starting at index 17; for 3 rooms the last byte read is at
		// index 22, and this check requires 24 bytes.
		if (d.length < cnt*2+18) return;
		//-------- ValveStatus 를 업데이트 설정 ---------//
		byte valvestatus = d[14];
		updateData_ValveStatus(cnt, valvestatus);
		
		//-------- HeatStatus 를 업데이트 설정 ---------//
		byte heatstatus = d[15];
		updateData_HeatStatus(cnt, heatstatus);
		
		//-------- ReserveStatus 를 업데이트 설정 ---------//
		byte reservestatus = d[16];
		updateData_ReserveStatus(cnt, reservestatus);
		
		//--------  SetTemp 를 업데이트 설정 ----------//
		byte[] settemp = new byte[cnt];
		// Set temperatures sit at indexes 17, 19, 21 and so on, and each current temperature is at
		// the index just after its set temperature.
		for (int i=0; i<cnt;i++){
			settemp[i] = d[i*2+17];
		}
		updateData_SetTemp(cnt, settemp);
		
		//--------  CurTemp 를 업데이트 설정 ----------//
		byte[] curtemp = new byte[cnt];
		for (int i=0; i<cnt;i++){
			curtemp[i] = d[i*2+18];
		}
		updateData_CurTemp(cnt, curtemp);
		
		updateList(cnt);		
	}	
	
	public void updateData_ValveStatus(int cnt, byte valvestatus){
		String vs_b = mService.byteToBinaryString(valvestatus);
		for (int i=0; i<cnt; i++){
			// Room i reads character 7-i of the binary string, so room 0 uses the last character
			// and room 7 the first.
			if (vs_b.substring(7-i, 8-i).equals("1")){
				ValveStatus[i] = 1;
			}else {
				ValveStatus[i] = 0;
			}
		}
	}
	
	public void updateData_HeatStatus(int cnt, byte heatstatus){
		String hs_b = mService.byteToBinaryString(heatstatus);
		// Same mapping as updateData_ValveStatus; rooms at or above cnt keep their previous
		// values.
		for (int i=0; i<cnt; i++){
			if (hs_b.substring(7-i, 8-i).equals("1")){
				HeatStatus[i] = 1;
			}else {
				HeatStatus[i] = 0;
			}
		}
	}
	
	public void updateData_ReserveStatus(int cnt, byte reservestatus){
		String rs_b = mService.byteToBinaryString(reservestatus);
		for (int i=0; i<cnt; i++){
			if (rs_b.substring(7-i, 8-i).equals("1")){
				ReserveStatus[i] = 1;
			}else {
				ReserveStatus[i] = 0;
			}
		}
	}
	
	public void updateData_SetTemp(int cnt, byte[] settemp){
		double temp;
		byte mask = (byte) 0x7F;
		for (int i=0; i<cnt; i++){
			// The first character of the binary string is the half-degree flag, and the mask keeps
			// the low seven bits as whole degrees; low bits 22 with the flag set give 22.5, and
			// with the flag clear they give 22.0.
			if (mService.byteToBinaryString(settemp[i]).substring(0, 1).equals("1")){
				SetTemp_HalfUnit[i] = 1;
			}else{
				SetTemp_HalfUnit[i] = 0;
			}
			temp = settemp[i] & mask;	// 온도의 유효정보만 추출 
			SetTemp[i] = temp;
			
			if (SetTemp_HalfUnit[i]==1){
				SetTemp[i] = SetTemp[i] + 0.5;
			} 
		}
	}
	
	public void updateData_CurTemp(int cnt, byte[] curtemp){
		double temp;
		byte mask = (byte) 0x7F;
		for (int i=0; i<cnt; i++){
			// Decoded the same way as the set temperatures.
			if (mService.byteToBinaryString(curtemp[i]).substring(0, 1).equals("1")){
				CurTemp_HalfUnit[i] = 1;
			}else{
				CurTemp_HalfUnit[i] = 0;
			}
			temp = curtemp[i] & mask;	// 온도의 유효정보만 추출         
			CurTemp[i] = temp;
			
			if (CurTemp_HalfUnit[i]==1){
				CurTemp[i] = CurTemp[i] + 0.5;
			} 
			
		}
	}
	public void updateUI_OutDoor(byte onoff){
		// 외출 데이터 분석 및  이미지 설정
    	if(onoff == (byte)0x01){
			mStatus_OutDoor = true;
			mBtn_OutDoor.setBackgroundResource(R.drawable.btn_out_cancel_selector);
		}
		else if(onoff == (byte)0x00){
			mStatus_OutDoor = false;
			mBtn_OutDoor.setBackgroundResource(R.drawable.btn_out_selector);
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_outdoor:
			// Both dialog listeners share this array, and it is filled only when the user
			// confirms.
			final byte[] data = new byte[2];
			if(mStatus_OutDoor){
				AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
				alert_confirm.setTitle("외출해제 설정");
				alert_confirm.setMessage("외출을 해제하시겠습니까 ?").setCancelable(false).setPositiveButton("예",
				    new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	data[0] = (byte) 0x00;
				        	data[1] = (byte) 0x00;
				        	
				        	// The request carries the opposite of the current state: 0x00 when
				        	// outing is on, 0x01 when it is off; the 0x8F reply then updates the
				        	// button through updateUI_OutDoor.
				        	sendData((byte) 0x0F, (byte) 0x02, data);

				        	// 0.5초 간격 확인, 타임아웃 2초
				        	Start_ReceiveTimer();	
				        }
				    }).setNegativeButton("아니오", null).show();

			}
			else{
				AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
				alert_confirm.setTitle("전체외출 설정");
				alert_confirm.setMessage("전체 외출을 설정하시겠습니까 ?").setCancelable(false).setPositiveButton("예",
				    new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	data[0] = (byte) 0x00;
				        	data[1] = (byte) 0x01;
				        	
				        	sendData((byte) 0x0F, (byte) 0x02, data);
				        	
				        	// 0.5초 간격 확인, 타임아웃 2초
				        	Start_ReceiveTimer();	
				        }
				    }).setNegativeButton("아니오", null).show();
				
			}
			break;
		case R.id.btn_setting:
			// Cleared so that onPause keeps this activity alive while EnvSetting is open.
			isHomeButtonClickedByUser = false;
			Intent i = new Intent(this, EnvSetting.class);
			startActivity(i);
			break;
		}
	}
	
	public void sendData(byte cmd, byte len, byte[] data){
		// Frame layout: 0x55, five id bytes, four password bytes, the command, the length, two
		// data bytes, then 0xAA, for 15 bytes in all.
		final byte[] sendBuffer = new byte[15];
		
		sendBuffer[0] = (byte) 0x55;
		
		byte[] id = ((AppRange)getApplicationContext()).id.getBytes();
		byte[] pswd = ((AppRange)getApplicationContext()).password.getBytes();
		
		for (int i = 0; i < 5; i++) {
			sendBuffer[i+1] = id[i];
		}
		
		for (int i = 0; i < 4; i++) {
			sendBuffer[i+6] = pswd[i];
		}
		
		sendBuffer[10] = cmd;
		sendBuffer[11] = len;
		// Only data[0] and data[1] are copied, whatever len says.
		sendBuffer[12] = data[0];
		sendBuffer[13] = data[1];
		
		sendBuffer[14] = (byte) 0xAA;
		
		if (mService != null) {
			mService.sendBytes(sendBuffer);
		}
	}
	
	public void Start_TotalStatusTimer(){
		// Cancelling first keeps only one schedule running, even though this method is called from
		// both onServiceConnected and onResume.
		Stop_TotalStatusTimer();
		totalstatus_noreply_count = 0;
		TotalStatusTimer = new Timer();
		Log.e(TAG, "TotalStatusTimer Started");
		
		//--------- 1초 intervel timer의 0.1초 지연후 실행되는 태스크 생성.... 전체상태요청 패킷 전송 구현 코드 ---------//
		TotalStatusTimer_Task = new TimerTask() {
			@Override
			public void run() {
				// After ten requests with no 0x90 reply in between, counted from the first send at
				// 100 ms, the task opens Login and finishes this activity.
				if(totalstatus_noreply_count < TOTALSTATUS_NOREPLY_LIMIT){

					byte cmd = (byte) 0x10;
					byte len = (byte) 0x02;
					byte [] data = currentTime();
					
					sendData(cmd, len, data);
					totalstatus_noreply_count++;
				}
				// 응답없음이 제한 횟수 이상이면 로그인액티비티로 전환
				else{
					startActivity(new Intent(Main.this, Login.class));
					finish();
				}
			}
		};
		
		TotalStatusTimer.schedule(TotalStatusTimer_Task, 100, TOTALSTATUSTIMER_INTERVAL);
	}
	public void Stop_TotalStatusTimer(){
		Log.e(TAG, "TotalStatusTimer Stopped");
		
		if (TotalStatusTimer_Task != null) {
			// Cancelling the task stops its runs, and cancelling the Timer ends its thread; both
			// references are nulled so the next start creates new ones.
			TotalStatusTimer_Task.cancel();
			TotalStatusTimer_Task = null;
		}
		if (TotalStatusTimer != null) {
			TotalStatusTimer.cancel();
			TotalStatusTimer = null;
		}
		
	}
	public void Start_ReceiveTimer(){
		
		Log.e(TAG, "ReceiveTimer started.");
		// Cleared before the countdown so that an earlier acknowledgement cannot count for this
		// request.
		isRcvOK = false;
		
		ReceiveTimer = new CountDownTimer(RCV_WAIT_TIME, RCV_CHECK_PERIOD){

			@Override
			public void onFinish() {
				Log.e(TAG, " ReceiveTimer stopped.");
				if(!isRcvOK)Toast.makeText(Main.this, "설정을 실패하였습니다", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				Log.e(TAG, " ReceiveTimer ticked.");
				// Cancelling on the first tick that sees the reply prevents onFinish, so only the
				// success toast appears.
				if(isRcvOK){
					ReceiveTimer.cancel();
					Log.e(TAG, "isRcvOK=" + isRcvOK);
					Toast.makeText(Main.this, "설정을 성공하였습니다", Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		ReceiveTimer.start();
	}
	
	@Override
	public void onBackPressed(){
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
		alert_confirm.setTitle("온도조절기 어플 종료");
		alert_confirm.setMessage("온도조절기 어플을 종료하시겠습니까?").setCancelable(false).setPositiveButton("예",
		    new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	finish();
		        }
		    }).setNegativeButton("아니오", null).show();
		
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		// The connect item does nothing; send issues the same status request that the timer sends.
		case R.id.action_connect:
			break;
		case R.id.action_disconnect:
			mService.disconnect();
			break;
		case R.id.action_send:	// 전체상태요청
			
			byte cmd = (byte) 0x10;
			byte len = (byte) 0x02;
			byte [] data = currentTime();
			sendData(cmd, len, data);
			return true;
		default:
			return false;
		}

		return true;
	}	
	
	public byte[] currentTime(){
		byte[] b = new byte[2];
		// Hour 0–23 and minute 0–59 each fit in a byte; at 14:05 the result is {14, 5}.
		Calendar cal = Calendar.getInstance();
		int hr = cal.get (Calendar.HOUR_OF_DAY);
		int min = cal.get (Calendar.MINUTE);
		
		b[0] = (byte) hr;
		b[1] = (byte) min;
		
		return b;
	}
	
	/**
	 * One row of the room list, with values copied from the status arrays when updateList runs.
	 */
	class RoomItem{
		int RoomNo;
		String RoomName;
		int HeatIcon;
		int TimerIcon;
		double CurrentTemp;
		double SettingTemp;
		
		RoomItem(int aRoomNo, String aRoomName, int aHeatIcon, int aTimerIcon, double aCurrentTemp, double aSettingTemp){
			RoomNo = aRoomNo;
			RoomName = aRoomName;
			HeatIcon = aHeatIcon;
			TimerIcon = aTimerIcon;
			CurrentTemp = aCurrentTemp;
			SettingTemp = aSettingTemp;
		}
	};
	
	class RoomListAdapter extends BaseAdapter{
		Context maincon;
		LayoutInflater Inflater;
		ArrayList<RoomItem> arSrc;
		int layout;
		
		public RoomListAdapter(Context context, int alayout, ArrayList<RoomItem> aarSrc){
			maincon = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		@Override
		public int getCount() {
			return arSrc.size();
		}

		@Override
		public String getItem(int position) {
			
			return arSrc.get(position).RoomName;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every field is set again, so no value from a previous
			// room remains.
			if(convertView == null){
				convertView = Inflater.inflate(layout, parent, false);
			}
			
			TextView Txt_RoomName = (TextView)convertView.findViewById(R.id.txt_roomname);
			Txt_RoomName.setText(arSrc.get(position).RoomName);
			
			ImageView Img_HeatIcon = (ImageView)convertView.findViewById(R.id.img_heaticon);
			Img_HeatIcon.setBackgroundResource(arSrc.get(position).HeatIcon);
			
			ImageView Img_TimerIcon = (ImageView)convertView.findViewById(R.id.img_timericon);
			Img_TimerIcon.setBackgroundResource(arSrc.get(position).TimerIcon);
			
			TextView Txt_CurrentTemp = (TextView)convertView.findViewById(R.id.txt_currenttemp);
			// Double.toString prints values such as 22.5 or 22.0, followed by the degree string
			// resource.
			Txt_CurrentTemp.setText(Double.toString(arSrc.get(position).CurrentTemp) + getString(R.string.degree));
			
			TextView Txt_SettingTemp = (TextView)convertView.findViewById(R.id.txt_settingtemp);
			Txt_SettingTemp.setText(Double.toString(arSrc.get(position).SettingTemp) + getString(R.string.degree));
			
			
			return convertView;
		}
		
	}
}
