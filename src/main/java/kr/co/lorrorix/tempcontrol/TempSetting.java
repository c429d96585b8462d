/*
 * Lets the user view and edit one room's heating state, target temperature and 24-hour reservation
 * schedule by exchanging fixed-layout byte frames with a bound SocketService. Once the service
 * binds, the room's status is requested. Status replies arrive through a local broadcast and are
 * decoded into fields such as isHeatOn, SetTemp and ReserveTime, then drawn on screen. The buttons
 * edit those same fields, and OK packs them back into a control frame. Three timers coordinate the
 * exchange: SingleSendTimer repeats the status request until a reply arrives, ReceiveTimer waits
 * for a control acknowledgement, and TotalStatusTimer sends keep-alive frames and returns to Login
 * after ten go unanswered. The schedule is held twice, in the ReserveTime array indexed by hour
 * and in the sorted TimeItem list shown in the ListView, and the add and delete paths update both.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class TempSetting extends Activity implements View.OnClickListener{

	private final static String TAG = "TempSetting";
	/**
	 * Set in onServiceConnected and cleared on disconnect. sendData and the updateUI_ decoders
	 * call it directly, so they rely on the binding being up.
	 */
	private SocketService mService = null; 
	private CountDownTimer ReceiveTimer = null;	
	private CountDownTimer SingleSendTimer = null;
	/**
	 * After a control frame, ReceiveTimer polls isRcvOK every 500 ms for up to 2 s.
	 */
	private static final int RCV_CHECK_PERIOD = 500;         // 0.5 second
	private static final int RCV_WAIT_TIME = 2000;           // 2 seconds
	/**
	 * SingleSendTimer checks for a status reply once a second for up to 10 s, resending the
	 * request on each tick without one.
	 */
	private static final int SND_CHECK_PERIOD = 1 * 1000;    // 1 second
	private static final int SND_WAIT_TIME = 10 * 1000;      // 10 seconds
	public static Timer SingleStatusTimer = null;
	public static TimerTask SingleStatusTimer_Task = null;
	/**
	 * Besides the status-request period, ten times this value gives TotalStatusTimer its 10 s
	 * start delay.
	 */
	private static final int SINGLESTATUSTIMER_INTERVAL = 1000;	
	private static Timer TotalStatusTimer = null;
	private static TimerTask TotalStatusTimer_Task = null;
	private static final int TOTALSTATUSTIMER_INTERVAL = 1000;
	/**
	 * Keep-alive frames that may go out without a 0x90 reply before TotalStatusTimer returns to
	 * Login. At one frame per second this is about ten seconds of silence.
	 */
	private static final int TOTALSTATUS_NOREPLY_LIMIT = 10;
	
	/**
	 * These are the working copies edited by the buttons and read by getControlData.
	 * Setting_Temperature is the whole-degree part, and SetTemp_HalfUnit adds 0.5 to it.
	 * Setting_Meridian is 0 for AM and 1 for PM, and Setting_Time is the 0–11 hour within it.
	 */
	int Setting_Temperature = 0;
	int Setting_Meridian = 0;
	int Setting_Time = 0;
	/**
	 * isRcvOK is set by a control acknowledgement and isSndOK by a status reply. isOnSetting
	 * blocks the OK button while a control frame awaits its acknowledgement.
	 */
	Boolean isRcvOK = false;
	Boolean isOnSetting = false;
	Boolean isSndOK = false;
	
	ListView mLv_Time;
	TextView mTxt_RoomName;
	Button mBtn_Ok;
	Button mBtn_Cancel;
	Button mBtn_Off1;
	Button mBtn_On1;
	Button mBtn_Off2;
	Button mBtn_On2;
	Button mBtn_MeridianUp;
	Button mBtn_MeridianDown;
	Button mBtn_TempUp;
	Button mBtn_TempDown;
	Button mBtn_TimeUp;
	Button mBtn_TimeDown;
	Button mBtn_Save;
	TextView mTxt_Meridian;
	TextView mTxt_Time;
	RelativeLayout mRL_SubTitle_Bar1;
	RelativeLayout mRL_SubTitle_Bar2;
	RelativeLayout mRL_OnOff1;
	RelativeLayout mRL_OnOff2;
	TextView mTxt_CurrentTemp;
	TextView mTxt_SettingTemp;
	/**
	 * One more than the "id" extra. It is ORed into the low bits of each command byte, e.g. roomid
	 * 3 gives status request 0x13 and control command 0x43.
	 */
	int roomid = 0;
	Boolean isHeatOn = false;
	Boolean isTimerOn = false;
	Boolean isOutDoorOn = false;
	int CurTemp = 0;
	/**
	 * Decoded from a status frame: CurTemp and SetTemp are the low seven bits of the temperature
	 * bytes, and the _HalfUnit flags are their top bit.
	 */
	int CurTemp_HalfUnit = 0;
	int SetTemp = 0;
	int SetTemp_HalfUnit = 0;
	/**
	 * Reservation flag for each hour of the day, from index 0 (midnight) to 23, each 0 or 1.
	 * getReserveTimeData packs it into three bytes, and displayTimeItems turns it into list rows.
	 */
	int[] ReserveTime = new int[24];
	
	ArrayList<TimeItem> arItem;
	TimeListAdapter tlAdapter;
	/**
	 * One reserved hour as shown in the list: Meridian 0 for AM or 1 for PM, and Time 0–11. Its
	 * ReserveTime index is therefore Time or Time + 12.
	 */
	class TimeItem {
		int Meridian;
		int Time;
		
		TimeItem(int aMeridian, int aTime) {
			Meridian = aMeridian;
			Time = aTime;
		}
	}
	
	/**
	 * Read when this Activity is constructed, so Main's static MainActivity must already be set.
	 * Used to close Main together with this screen.
	 */
	Main MainActivity = (Main)Main.MainActivity;
	int totalstatus_noreply_count = 0;
	
	/**
	 * The Cancel button and SingleSendTimer's timeout clear this flag just before calling finish,
	 * so onPause closes only this screen. Any other pause, with the flag still true, finishes Main
	 * as well; onResume sets it back to true.
	 */
	Boolean isHomeButtonClickedByUser = true;
	int singlestatus_count = 0;

	
	///////////////////////////////////////////////////////////////////////////////////////
    /////   Code Related To Socket Communication - Start                              /////
    ///////////////////////////////////////////////////////////////////////////////////////
    
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs on the main thread once the binding started in initService completes, which is
        // after onCreate has set roomid and mBtn_Ok. OK stays disabled until SingleSendTimer sees
        // the first status reply. Keep-alive frames start only from here, once mService exists.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((SocketService.LocalBinder) rawBinder).getService();
            Log.e(TAG, "onServiceConnected mService= " + mService);
            
            //send data to get current status
            mBtn_Ok.setEnabled(false);
            // Status request for this room: 0x10 ORed with roomid, length 0. sendData kind 1 never
            // reads the data array.
            byte cmd = (byte)(roomid | 0x10);
    		byte len = (byte)0;
    		byte[] data = new byte[2];
            sendData(1, cmd, len, data);
            Start_SingleSendTimer();
            
            Start_TotalStatusTimer();
        }

        public void onServiceDisconnected(ComponentName classname) {
        		Log.e(TAG, "onServiceDisconnected");
                mService = null;
        }
    };
    
    private final BroadcastReceiver SocketReceiver = new BroadcastReceiver() {
    	
        // Handles every frame the service forwards to this screen, with byte 10 as the command.
        // 0x91–0x98 are status replies, 0xC1–0xC8 acknowledge a control frame and 0x90 answers the
        // keep-alive. The checks accept the codes for all eight room numbers, not only roomid.
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("kr.co.lorrorix.tempcontrol.RCVDATA_TO_TEMPSETTING")) {
                final byte rcvdata[] = intent.getByteArrayExtra("kr.co.lorrorix.tempcontrol.RCVDATA");
                byte cmd = rcvdata[10];
                
                if (cmd == (byte)0x91 || cmd == (byte)0x92 || cmd == (byte)0x93 || cmd == (byte)0x94 ||
                	cmd == (byte)0x95 || cmd == (byte)0x96 || cmd == (byte)0x97 || cmd == (byte)0x98 ) {
                	// Lets SingleSendTimer stop retrying and enable OK on its next tick. The
                	// decode goes through runOnUiThread because it changes views.
                	isSndOK = true;
                	
                
                	runOnUiThread(new Runnable() {
                		public void run(){
                			updateUI_SingleStatus(rcvdata);
                		}
                	});
                	
                }
                else if (cmd == (byte)0xc1 || cmd == (byte)0xc2 || cmd == (byte)0xc3 || cmd == (byte)0xc4 ||
                		cmd == (byte)0xc5 || cmd == (byte)0xc6 || cmd == (byte)0xc7 || cmd == (byte)0xc8) {
                	// Marks the control frame as acknowledged for ReceiveTimer, then requests a
                	// fresh status so the screen shows what the device now holds.
                	isRcvOK = true;
                	
                	//Send message to get current status
                	cmd = (byte)(roomid | 0x10);
                	byte len = (byte)0;
                	byte[] data = new byte[2];
                    sendData(1, cmd, len, data);
                }
                else if (cmd == (byte)0x90) {
                    // Any keep-alive reply resets the count of unanswered frames.
                    totalstatus_noreply_count = 0;
                }
            }
        }
    };
    
    private static IntentFilter makeSocketIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kr.co.lorrorix.tempcontrol.RCVDATA_TO_TEMPSETTING");
        return intentFilter;
    }
    
    /**
     * startService keeps SocketService running independently of this binding, and BIND_AUTO_CREATE
     * creates the service if it is not already running. The receiver registered here is
     * unregistered in onDestroy.
     */
    private void initService() {
        Intent bindIntent = new Intent(this, SocketService.class);
        startService(bindIntent);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        
        LocalBroadcastManager.getInstance(this).registerReceiver(SocketReceiver, makeSocketIntentFilter());
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    /////   Code Related To Socket Communication - End                                /////
    ///////////////////////////////////////////////////////////////////////////////////////
	
    ///////////////////////////////////////////////////////////////////////////////////////
    /////   Code Related To KeepAlive - Start
    ///////////////////////////////////////////////////////////////////////////////////////
	public void Start_TotalStatusTimer() {
        // The timer fields are static, so any earlier schedule is cancelled before a new one is
        // made. The count restarts so this screen gets the full ten-frame allowance.
        Stop_TotalStatusTimer();
        totalstatus_noreply_count = 0;
        TotalStatusTimer = new Timer();
        Log.e(TAG, "TotalStatusTimer Started");
    
        TotalStatusTimer_Task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread. Each frame raises the count and each 0x90
                // reply resets it to zero, so the limit is reached only after ten frames in a row
                // go unanswered.
                if (totalstatus_noreply_count < TOTALSTATUS_NOREPLY_LIMIT) {
                	byte cmd = (byte)0x10;
            		byte len = (byte)2;
            		byte[] data = currentTime();                   // 2 bytes     MSB : time_hour / LSB : time_min
            		sendDataForKeepAlive(cmd, len, data);
            		totalstatus_noreply_count++;
                }
                else {
                	// Ten missed replies: open Login and close both this screen and Main.
                	startActivity(new Intent(TempSetting.this, Login.class));   //go back to Login Activity
       				finish();
       				MainActivity.finish();
                }
            }
        };
        // First run after 1000 × 10 = 10 000 ms, then every 1000 ms.
        TotalStatusTimer.schedule(TotalStatusTimer_Task, SINGLESTATUSTIMER_INTERVAL*10, TOTALSTATUSTIMER_INTERVAL);
   }

/**
 * Cancels and clears both static references, skipping any that are already null, so onPause and
 * onDestroy can both call it.
 */
public void Stop_TotalStatusTimer() {
        Log.e(TAG, "TotalStatusTimer Stopped");
        if (TotalStatusTimer_Task != null){
            TotalStatusTimer_Task.cancel();
            TotalStatusTimer_Task = null;
        }
        if (TotalStatusTimer != null){
            TotalStatusTimer.cancel();
            TotalStatusTimer = null;
        }
}

/**
 * Builds a 15-byte frame: 0x55, five id bytes, four password bytes, command at 10, length at 11,
 * two data bytes at 12–13 and 0xAA at 14. The id and password in AppRange must hold at least five
 * and four bytes. Unlike sendData, this does nothing while mService is null.
 */
public void sendDataForKeepAlive(byte cmd, byte len, byte[] data) {
    byte[] sendBuffer = new byte[15];
    sendBuffer[0] = (byte)0x55;
    byte[] id = ((AppRange)getApplicationContext()).id.getBytes();
    byte[] pswd = ((AppRange)getApplicationContext()).password.getBytes();
    
    int i;
    for (i=0;i<5;i++) {sendBuffer[1+i] = id[i];}
    for (i=0;i<4;i++) {sendBuffer[6+i] = pswd[i];}
    sendBuffer[10] = cmd;
    sendBuffer[11] = len;
    
    sendBuffer[12] = data[0];
    sendBuffer[13] = data[1];
    sendBuffer[14] = (byte)0xAA;
    
    
    if(mService != null) {
    	mService.sendBytes(sendBuffer);
    }
} 

/**
 * Hour 0–23 and minute 0–59 of the device clock, e.g. 14:05 gives {14, 5}.
 */
public byte[] currentTime() {
	byte[] b = new byte[2];
	
	Calendar cal = Calendar.getInstance();
	int hr = cal.get(Calendar.HOUR_OF_DAY);
	int min = cal.get(Calendar.MINUTE);
	
	b[0] = (byte)hr;
	b[1] = (byte)min;

	return b;
}
	///////////////////////////////////////////////////////////////////////////////////////
    /////   Code Related To KeepAlive - End
    ///////////////////////////////////////////////////////////////////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	requestWindowFeature (Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.tempsetting);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        
        initService();
              
        // The "id" extra is zero-based and roomid is one-based, e.g. id 2 gives roomid 3. The
        // intent must also carry "roomname", or toString throws.
        roomid = getIntent().getIntExtra("id",0);
        roomid++;
        
        String roomname = getIntent().getExtras().getString("roomname").toString();
        
        mTxt_RoomName = (TextView)findViewById(R.id.txt_roomname);
        mTxt_RoomName.setText(roomname);
        
        mRL_SubTitle_Bar1 = (RelativeLayout)findViewById(R.id.rl_subtitle_bar1);
        mRL_OnOff1 = (RelativeLayout)findViewById(R.id.rl_onoff1);
        mBtn_Off1 = (Button)findViewById(R.id.btn_off1);
        mBtn_Off1.setOnClickListener(this);
        mBtn_On1 = (Button)findViewById(R.id.btn_on1);
        mBtn_On1.setOnClickListener(this);
        
        mBtn_TempUp = (Button)findViewById(R.id.btn_tempup);
        mBtn_TempUp.setOnClickListener(this);
        mBtn_TempDown = (Button)findViewById(R.id.btn_tempdown);        
        mBtn_TempDown.setOnClickListener(this);
        
        // set initial temperature
        mTxt_CurrentTemp = (TextView)findViewById(R.id.txt_currenttemp);
        mTxt_SettingTemp = (TextView)findViewById(R.id.txt_settingtemp);
        // Shown only until the first status reply overwrites both labels.
        mTxt_CurrentTemp.setText("18" + getString(R.string.degree));
        mTxt_SettingTemp.setText("20" + getString(R.string.degree));
        
        mRL_SubTitle_Bar2 = (RelativeLayout)findViewById(R.id.rl_subtitle_bar2);
        mRL_OnOff2 = (RelativeLayout)findViewById(R.id.rl_onoff2);
        mBtn_Off2 = (Button)findViewById(R.id.btn_off2);
        mBtn_Off2.setOnClickListener(this);
        mBtn_On2 = (Button)findViewById(R.id.btn_on2);
        mBtn_On2.setOnClickListener(this);
        
        mBtn_MeridianUp = (Button)findViewById(R.id.btn_meridianup);
        mBtn_MeridianUp.setOnClickListener(this);
        mBtn_MeridianDown = (Button)findViewById(R.id.btn_meridiandown);
        mBtn_MeridianDown.setOnClickListener(this);
        
        mBtn_TimeUp = (Button)findViewById(R.id.btn_timeup);
        mBtn_TimeUp.setOnClickListener(this);
        mBtn_TimeDown = (Button)findViewById(R.id.btn_timedown);        
        mBtn_TimeDown.setOnClickListener(this);
        
        mTxt_Meridian = (TextView)findViewById(R.id.txt_meridian);
        mTxt_Time = (TextView)findViewById(R.id.txt_time);
        
        mBtn_Save = (Button)findViewById(R.id.btn_save);
        mBtn_Save.setOnClickListener(this);
        
        // Must run before any status reply arrives, because displayTimeItems uses both arItem and
        // tlAdapter.
        initList();
        
        mBtn_Ok = (Button)findViewById(R.id.btn_ok);
        mBtn_Ok.setOnClickListener(this);
        mBtn_Cancel= (Button)findViewById(R.id.btn_cancel);
        mBtn_Cancel.setOnClickListener(this);
        
    }
    
    public void initList() {
        arItem = new ArrayList<TimeItem>();
        
        mLv_Time = (ListView)findViewById(R.id.lv_time);
        tlAdapter = new TimeListAdapter(this, R.layout.timecontext, arItem);
        mLv_Time.setAdapter(tlAdapter);
    }
    
    @Override
    public void onResume() {
    	Log.d(TAG, "onResume()");
    	super.onResume();
    	 isHomeButtonClickedByUser = true;
    	// Reloads the id and password into AppRange, which every outgoing frame reads.
    	readPreference();
    	
        updateUI_OnOff1(this.isHeatOn);
        updateUI_OnOff2(this.isTimerOn);
        // Passing 1 selects AM, because updateUI_Meridian switches away from the value it is
        // given. "STAND" matches neither branch of updateUI_Time, so that call only redraws the
        // hour label.
        updateUI_Meridian(1);           
        updateUI_Time("STAND");
    }
    
    @Override
    public void onPause() {
    	Log.d(TAG, "onPause()");
    	super.onPause();
    	// Keep-alives stop whenever the screen leaves the foreground.
    	Stop_TotalStatusTimer();
    	
    	if (isHomeButtonClickedByUser){
	    		MainActivity.finish();
	            finish();
    	}
    }
    
    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy()");
    	Stop_TotalStatusTimer();
    	// SingleSendTimer is cancelled so that its onFinish cannot call finish or touch views
    	// after destruction.
    	if (SingleSendTimer != null) {
    		SingleSendTimer.cancel();
    	}
    	// The unregister call is wrapped so that a failure is only logged and unbindService still
    	// runs.
    	try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(SocketReceiver);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
        unbindService(mServiceConnection);
        super.onDestroy();
    }
    
/**
 * Decodes a status reply. Byte 13 holds the status bits, 14 the set temperature, 15 the current
 * temperature and 16–18 the reservation bits, hours 0–7 first.
 */
public void updateUI_SingleStatus(byte[] d) {
    	
    	byte status = d[13];
    	updateUI_Status(status);
    	byte settemp = d[14];
    	updateUI_SetTemp(settemp);
    	byte curtemp = d[15];
    	updateUI_CurTemp(curtemp);
    	byte[] rsvtime = new byte[3];
    	int i;
    	for (i=0;i<3;i++) {
    		rsvtime[i] = d[16+i];
    	}
    	
    	updateUI_ReserveTime(rsvtime);      
    }
    
    public void updateUI_Status(byte status) {
    	
    	// The binary string is read with character 7 as bit 0. So bit 0 is heat, bit 1 outdoor and
    	// bit 2 timer, the same layout getControlData writes.
    	String s_b = mService.byteToBinaryString(status);
    	
    	if (s_b.substring(7, 8).equals("1")) {
    		isHeatOn = true;
    	}
    	else {
    		isHeatOn = false;
    	}
    	updateUI_OnOff1(isHeatOn);
    	if (s_b.substring(6, 7).equals("1")) {
    		isOutDoorOn = true;
    	}
    	else {
    		isOutDoorOn = false;
    	}
    	if (s_b.substring(5, 6).equals("1")) {
    		isTimerOn = true;
    	}
    	else {
    		isTimerOn = false;
    	}
    	updateUI_OnOff2(isTimerOn);
    }
    
    public void updateUI_SetTemp(byte settemp) {
    	
    	// Bit 7 is the half-degree flag and bits 0–6 are the whole degrees, e.g. 0x95 gives
    	// SetTemp 21 with the flag set, shown as 21.5. The mask also drops the sign extension of
    	// the byte.
    	String t = mService.byteToBinaryString(settemp);
    	
    	if (t.substring(0, 1).equals("1")) {
    		SetTemp_HalfUnit = 1;
    	}
    	else {
    		SetTemp_HalfUnit = 0;
    	}
    	int mask = 127;
        
        SetTemp = settemp & mask;
    	
        double temp = SetTemp;
        if (SetTemp_HalfUnit == 1) {
        	temp += 0.5;
        }
        
    	mTxt_SettingTemp.setText(temp +getString(R.string.degree));
    	// Copies the device value into the editing field, so the temperature buttons and the next
    	// control frame start from it. SetTemp_HalfUnit is shared by both in the same way.
    	Setting_Temperature = SetTemp;
    }
    
    /**
     * Same bit layout as updateUI_SetTemp. CurTemp only feeds this label and the
     * current-temperature byte of a control frame.
     */
    public void updateUI_CurTemp(byte curtemp) {
    	
    	String t = mService.byteToBinaryString(curtemp);
    	
    	if (t.substring(0, 1).equals("1")) {
    		CurTemp_HalfUnit = 1;
    	}
    	else {
    		CurTemp_HalfUnit = 0;
    	}
        int mask = 127;
        CurTemp = curtemp & mask;
    	
        double temp = CurTemp;
        if (CurTemp_HalfUnit == 1) {
        	temp += 0.5;
        }
        mTxt_CurrentTemp.setText(temp +getString(R.string.degree));
    }
    
    public void updateUI_ReserveTime(byte[] rsvtime) {
    	
    	String t = "";
    	int i;
    	// Concatenates the bytes from high to low, giving a 24-character string whose last
    	// character is hour 0. Example: hour 9 is character 14, which is bit 1 of rsvtime[1].
    	for (i=2;i>-1;i--) {
    		t += mService.byteToBinaryString(rsvtime[i]);
    	}

    	for (i=0;i<24;i++) {
    		if (t.substring(23-i, 24-i).equals("1")) {
    			ReserveTime[i] = 1;
    		}
    		else {
    			ReserveTime[i] = 0;
    		}
    	}
    	
    	// Rebuilds the list from the decoded schedule, replacing any local additions or deletions
    	// not yet applied.
    	displayTimeItems();
    	
    }
    
    /**
     * Fills AppRange from the private preferences, falling back to defaults for any missing key.
     */
    public void readPreference(){
		SharedPreferences pref = getSharedPreferences("Lorrorix_TempControl", MODE_PRIVATE);	
		((AppRange)getApplicationContext()).isautologin = pref.getBoolean("isautologin", false); 
		((AppRange)getApplicationContext()).id = pref.getString("id","");     
		((AppRange)getApplicationContext()).password = pref.getString("password","");
		((AppRange)getApplicationContext()).port = pref.getInt("port", 5000); 
		((AppRange)getApplicationContext()).ddnsname =  pref.getString("ddnsname","");
	}
    
    /**
     * Appends fixed AM entries for 1, 3 and 5 without touching ReserveTime or notifying the
     * adapter.
     */
    public void refreshTimeList() {
    	TimeItem ti;

    	ti = new TimeItem(0, 1);
    	arItem.add(ti);
    	ti = new TimeItem(0, 3);
    	arItem.add(ti);
    	ti = new TimeItem(0, 5);
    	arItem.add(ti);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			
			// isOnSetting is set when a control frame goes out and cleared when ReceiveTimer
			// sees the reply or runs out, so a second apply is refused meanwhile.
			if (isOnSetting){
				Toast.makeText(TempSetting.this,
						"설정 중입니다. 잠시만 기다리십시오", Toast.LENGTH_SHORT).show();
				break;
			}
			
			isOnSetting = false;
			new AlertDialog.Builder(TempSetting.this)
			.setTitle("온도, 예약 설정 적용")
			.setMessage("현재 설정을 적용하시겠습니까 ?")
			.setCancelable(false)
			.setPositiveButton("예",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					//Send Control Message
					isOnSetting = true;
    				// Control frame for this room: 0x40 ORed with roomid, carrying the seven data
    				// bytes from getControlData and sent as a 20-byte frame.
    				byte cmd = (byte)(roomid | 0x40);
    				byte len = (byte)7;
    				byte[] data = new byte[7];
    				data = getControlData(data);
    				sendData(2, cmd, len, data);
    				Start_ReceiveTimer();
    			}
    		 })
    		 .setNegativeButton("아니오", null)
    		 .show();
			
			break;
		case R.id.btn_cancel:
			isHomeButtonClickedByUser = false;
			finish();
			
			break;
		// The off-styled button is the one visible while heat is off, so pressing it turns heat
		// on; btn_on1 does the reverse. The flag is only sent when OK is confirmed.
		case R.id.btn_off1:
			isHeatOn = true;
			updateUI_OnOff1(isHeatOn);
			break;
		case R.id.btn_on1:
			isHeatOn = false;
			updateUI_OnOff1(isHeatOn);
			break;
		case R.id.btn_tempup:
			
			// Steps by 0.5 degrees through the pair (Setting_Temperature, SetTemp_HalfUnit), e.g.
			// 20.0 → 20.5 → 21.0. The top is 40.0, because a whole 40 cannot move to the half
			// step.
			if (SetTemp_HalfUnit == 0) {
				if (Setting_Temperature >= 40) {
					//stop setting
				}
				else {
					SetTemp_HalfUnit = 1;
					mTxt_SettingTemp.setText(Double.toString(Setting_Temperature + 0.5) +getString(R.string.degree));
				}
			}
			else if (SetTemp_HalfUnit == 1) {
				SetTemp_HalfUnit = 0;
				Setting_Temperature++;
				mTxt_SettingTemp.setText(Double.toString(Setting_Temperature) +getString(R.string.degree));
			}
			break;
		case R.id.btn_tempdown:
			
			// Mirror of temp up: 21.0 → 20.5 lowers the whole part at once, then 20.5 → 20.0 only
			// clears the half flag. The floor is 10.0.
			if (SetTemp_HalfUnit == 0) {
				if (Setting_Temperature <= 10) {
					//stop setting
				}
				else {
					SetTemp_HalfUnit = 1;
					Setting_Temperature--;
					mTxt_SettingTemp.setText(Double.toString(Setting_Temperature + 0.5) +getString(R.string.degree));
				}
			}
			else if (SetTemp_HalfUnit == 1) {
				SetTemp_HalfUnit = 0;
				mTxt_SettingTemp.setText(Double.toString(Setting_Temperature) +getString(R.string.degree));
			}
			break;
		// Same visible-button logic as the heat row, applied to the timer flag.
		case R.id.btn_off2:
			isTimerOn = true;
			updateUI_OnOff2(isTimerOn);
			break;
		case R.id.btn_on2:
			isTimerOn = false;
			updateUI_OnOff2(isTimerOn);
			break;
		case R.id.btn_meridianup:
		// Both arrows simply switch between AM and PM, because updateUI_Meridian moves away from
		// the value passed in.
		case R.id.btn_meridiandown :
			updateUI_Meridian(Setting_Meridian);
			break;
		case R.id.btn_timeup:
			updateUI_Time("UP");
			break;
		case R.id.btn_timedown:
			updateUI_Time("DOWN");
			break;
		case R.id.btn_save:
			addTimeItem();
			break;	
		default:
			break;
		}
		
	}
	
    public byte[] getControlData(byte[] d) {

    	// Fills the seven data bytes in order (error, status, set temperature, current
    	// temperature, three reservation bytes) and returns the same array. Example: heat on,
    	// timer off and 21.5 give status 0x01 and settemp 0x95.
    	byte error = 0x00;    // 1 byte      [error]
    	byte status = 0x00;  // 1 byte      [status]
    	                           //  - bit:0  'Heat' status
    	                           //  - bit:1  'Outdoor' setting
    	                           //  - bit:2  'Timer' setting
    	if (isHeatOn) {
    		status |= 0x01;
    	}
    	if (isTimerOn) {
    		status |= 0x04;
    	}	   
    	
    	byte settemp = 0x00;   // 1 byte      [settemp]
                                   //  - bit:0-6 temperature value
                                   //  - bit:7   0.5 unit setting. If not '0', (value + 0.5)
     	if (SetTemp_HalfUnit == 1) {
    		settemp = (byte)(0x80 | Setting_Temperature);
    	}
    	else if (SetTemp_HalfUnit == 0) {
    		settemp = (byte)Setting_Temperature;
    	}
    	
        // Whole degrees only; the half flag of the current temperature is not carried.
        byte curtemp = (byte)CurTemp;   // 1 byte   [current temperature]
        
        d[0] = error;
        d[1] = status;
        d[2] = settemp;
        d[3] = curtemp;
        // 3 byte    [reserve time]
        //  - bit:0-23  24 hours status (0=off, 1=on)
        d[4] = getReserveTimeData(0);
        Log.e(TAG, "rsvtime[0]=" + mService.byteToBinaryString(d[4]));
        d[5] = getReserveTimeData(8);
        Log.e(TAG, "rsvtime[1]=" + mService.byteToBinaryString(d[5]));
        d[6] = getReserveTimeData(16);
        Log.e(TAG, "rsvtime[2]=" + mService.byteToBinaryString(d[6]));
        return d;
        
    }
    
    /**
     * Packs ReserveTime[pos..pos+7] with hour pos+i at bit i, the inverse of updateUI_ReserveTime.
     * pos must be 0, 8 or 16. Example: with only hours 0 and 9 reserved, pos 0, 8 and 16 give
     * 0x01, 0x02 and 0x00.
     */
    public byte getReserveTimeData(int pos) {
    	
    	byte rsvtime = 0x00;
    	int i;
    	for (i=0;i<8;i++) {
    		if (ReserveTime[pos+i] == 1) {
    			switch (i) {
    				case 0 : rsvtime |= 0x01; break;
    				case 1 : rsvtime |= 0x02; break;
    				case 2 : rsvtime |= 0x04; break;
    				case 3 : rsvtime |= 0x08; break;
    				case 4 : rsvtime |= 0x10; break;
    				case 5 : rsvtime |= 0x20; break;
    				case 6 : rsvtime |= 0x40; break;
    				case 7 : rsvtime |= 0x80; break;
    			}
    		}
    	}
    	
    	return rsvtime;
    	
    }
    
/**
 * kind 1 builds a 13-byte request with no data, and kind 2 a 20-byte frame carrying data[0..6].
 * Both start with 0x55, the id and the password, put command and length at 10 and 11, and end with
 * 0xAA. kind must be 1 or 2, and mService must be bound.
 */
public void sendData(int kind, byte cmd, byte len, byte[] data) {
    	
    	byte[] sendBuffer = null;
    	if (kind == 1) {		// single data transaction
    		sendBuffer = new byte[13];
    	}
    	else if (kind == 2) {	// multiple data transaction
    		sendBuffer = new byte[20];
    	}

        sendBuffer[0] = (byte)0x55;
        
        byte[] id = ((AppRange)getApplicationContext()).id.getBytes();
        byte[] pswd = ((AppRange)getApplicationContext()).password.getBytes();
        
        int i;
        for (i=0;i<5;i++) {sendBuffer[1+i] = id[i];}
        for (i=0;i<4;i++) {sendBuffer[6+i] = pswd[i];}

        sendBuffer[10] = cmd;
        sendBuffer[11] = len;
        
    	if (kind == 1) {
    		sendBuffer[12] = (byte)0xAA;
    	}
    	else if (kind == 2) {
    		sendBuffer[12] = data[0];
    		sendBuffer[13] = data[1];
    		sendBuffer[14] = data[2];
    		sendBuffer[15] = data[3];
    		sendBuffer[16] = data[4];
    		sendBuffer[17] = data[5];
    		sendBuffer[18] = data[6];
    		sendBuffer[19] = (byte)0xAA;
    	}
        
        mService.sendBytes(sendBuffer);
    }

/**
 * The first request goes out after 100 ms, then one per second. singlestatus_count is never
 * reset, so after 100 requests any later start stops on its first run.
 */
public void Start_SingleStatusTimer() {
    SingleStatusTimer = new Timer();
    Log.e(TAG, "SingleStatusTimer Started");
    
    SingleStatusTimer_Task = new TimerTask() {
        @Override
        public void run() {
            if (singlestatus_count < 100) {
            	singlestatus_count++;
            	Log.e(TAG, "singlestatus_count=" + singlestatus_count);
            	//send room init
            	byte cmd = (byte)(roomid | 0x10);
        		byte len = (byte)0x00;
        		byte[] data = new byte[2];
        		sendData(1, cmd, len, data);
            }
            else {
            	Stop_SingleStatusTimer();
            }
        }
    };
    SingleStatusTimer.schedule(SingleStatusTimer_Task, 100, SINGLESTATUSTIMER_INTERVAL);
}

/**
 * Cancels and clears both static references, skipping any that are already null.
 */
public void Stop_SingleStatusTimer() {
    Log.e(TAG, "SingleStatusTimer Stopped");
    if (SingleStatusTimer_Task != null){
        SingleStatusTimer_Task.cancel();
        SingleStatusTimer_Task = null;
    }
    if (SingleStatusTimer != null){
    	SingleStatusTimer.cancel();
    	SingleStatusTimer = null;
    }
}
	
/**
 * Called right after a control frame goes out. isRcvOK is cleared first so that only an
 * acknowledgement arriving from now on counts.
 */
public void Start_ReceiveTimer() {
		
    Log.e(TAG, "ReceiveTimer started.");
    isRcvOK = false;
    
    ReceiveTimer = new CountDownTimer(RCV_WAIT_TIME, RCV_CHECK_PERIOD) {
    	
    	@Override
		public void onFinish() {
    		Log.e(TAG, " ReceiveTimer stopped.");
    		
    		if (!isRcvOK) {
    			Toast.makeText(TempSetting.this,
						"설정을 실패하였습니다", Toast.LENGTH_SHORT).show();
    		}
    		
    		isOnSetting = false;

		}

		@Override
		public void onTick(long millisUntilFinished) {
			Log.e(TAG, " ReceiveTimer ticked.");
			if (isRcvOK) {
				ReceiveTimer.cancel();
				isOnSetting = false;
				Log.e(TAG, "isRcvOK=" + isRcvOK);
				Toast.makeText(TempSetting.this,
						"설정을 성공하였습니다", Toast.LENGTH_SHORT).show();
			}
		}
    };
    
    ReceiveTimer.start(); 
}
	
/**
 * Started once the service binds. Each tick without a status reply resends the request, giving
 * about ten attempts over the 10 s.
 */
public void Start_SingleSendTimer() {
	 
	Log.e(TAG, "SingleSendTimer started.");
	 isSndOK = false;
 
	 SingleSendTimer = new CountDownTimer(SND_WAIT_TIME, SND_CHECK_PERIOD) {
 	
 	@Override
		public void onFinish() {
 		Log.e(TAG, " SingleSendTimer stopped.");
 		
 		if (!isSndOK) {
 			isHomeButtonClickedByUser = false;
 			finish();
 		}
 		
 		isSndOK = false;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		Log.e(TAG, " SingleSendTimer ticked.");
		// A reply has arrived: stop retrying and enable OK, which onServiceConnected disabled.
		if (isSndOK) {
			SingleSendTimer.cancel();
			Log.e(TAG, "isSndOK=" + isSndOK);
			mBtn_Ok.setEnabled(true);
		}
		else{
        	
    		byte cmd = (byte)(roomid | 0x10);
    		byte len = (byte)0x00;
    		byte[] data = new byte[2];
            sendData(1, cmd, len, data);	    		
        } 
        
	}
 	 };
 
 	 SingleSendTimer.start(); 
	}

    /**
     * Renders arItem, the same list the Activity edits: one row per reserved hour with an AM/PM
     * label, the hour and a delete button. getItem returns the entry's Meridian, not the entry
     * itself.
     */
    class TimeListAdapter extends BaseAdapter {
        Context maincon;
        LayoutInflater Inflater;
        ArrayList<TimeItem> arSrc;
        int layout;
     
        public TimeListAdapter(Context context, int alayout, ArrayList<TimeItem> aarSrc) {
            maincon = context;
            Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc = aarSrc;
            layout = alayout;
        }
        
        public int getCount() {
            return arSrc.size();
        }
        
        public Object getItem(int position) {
        	return arSrc.get(position).Meridian;
        }
        
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;
			
            // Rows are recycled, so every label and the delete listener are set again for the
            // current position.
            if (convertView == null) {
                convertView = Inflater.inflate(layout, parent, false);
            }
            
            TextView Txt_Meridian = (TextView)convertView.findViewById(R.id.txt_meridian);
            if (arSrc.get(position).Meridian == 0) {
            	Txt_Meridian.setText("오전");
            }
            else {
            	Txt_Meridian.setText("오후");
            }

            TextView Txt_Time = (TextView)convertView.findViewById(R.id.txt_time);
            // PM with Time 0 is noon and shows as 12:00; AM 0 shows as 0:00.
            if (arSrc.get(position).Meridian == 1 && arSrc.get(position).Time == 0) {
            	Txt_Time.setText("12:00");
            }
            else {
            	Txt_Time.setText(Integer.toString(arSrc.get(position).Time) + ":00");
            }
            
            Button Btn_Delete = (Button)convertView.findViewById(R.id.btn_delete);
            Btn_Delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		           	deleteTimeItem(pos);
				}
			});
            return convertView;
        }
    }

    //add first, sort 
    public void displayTimeItems(){
        
    	// Rebuilds the list from ReserveTime, e.g. hour 13 becomes (1, 1) and hour 0 becomes (0,
    	// 0). The hours are visited in order, so the rows come out already sorted.
    	arItem.clear();
    	
        for (int i=0;i<24;i++) {
        	if (ReserveTime[i] == 1) {
        		TimeItem ti;
        		if (i < 12) {
        			ti = new TimeItem(0, i);      // i < 12 : 오전
        		}
        		else {
        			ti = new TimeItem(1, i-12);    // i >= 12 : 오후
        		}
            	arItem.add(ti);
        	}
        }
        
     	sortTimeItem();
        tlAdapter.notifyDataSetChanged();
        
    }
    
    //add first, sort 
    public void addTimeItem(){
        
        // Setting_Meridian and Setting_Time come from the arrow buttons; e.g. PM 3 sets
        // ReserveTime[15]. A duplicate only shows a toast and leaves both the list and the array
        // unchanged.
        TimeItem ti = new TimeItem(Setting_Meridian, Setting_Time);
        
        Boolean isDup = false;
        for (int i=0;i<arItem.size();i++){
        	if (arItem.get(i).Meridian == Setting_Meridian && arItem.get(i).Time == Setting_Time) {
        		isDup = true;
        	}
        }
        
        if (isDup) {
			Toast.makeText(TempSetting.this,
					"이미 존재합니다.", Toast.LENGTH_SHORT).show();
        }
        else {
        	if (Setting_Meridian == 0) {
        		ReserveTime[Setting_Time] = 1;
        	}
        	else if (Setting_Meridian == 1) {
        		ReserveTime[Setting_Time+12] = 1;
        	}
        	arItem.add(ti);
        }
        
     	sortTimeItem();
        tlAdapter.notifyDataSetChanged();
        
    }
    
    //update reserve time array
    public void deleteTimeItem(int p) {

    	// p is the row position captured in getView. The matching ReserveTime index is t or t +
    	// 12, e.g. (1, 0) clears index 12. Removing an item keeps the order, so no sort is needed.
    	int m = arItem.get(p).Meridian;
    	int t = arItem.get(p).Time;
    	
    	if (m == 0) {
    		ReserveTime[t] = 0;
    	}
    	else if (m == 1) {
    		ReserveTime[t+12] = 0;
    	}
    	
        arItem.remove(p);
        
        tlAdapter.notifyDataSetChanged();
    }
    
    public void sortTimeItem() {
        // Collections.sort is stable, so sorting by Time and then by Meridian yields AM before PM
        // with hours ascending within each, e.g. (1,2), (0,5), (0,1) becomes (0,1), (0,5), (1,2).
        Collections.sort(arItem, new TimeAscCompare());
        Collections.sort(arItem, new MeridianAscCompare());

    }
  
    static class TimeAscCompare implements Comparator<TimeItem> {
        @Override
        public int compare(TimeItem arg0, TimeItem arg1) {
            return arg0.Time < arg1.Time ? -1 : arg0.Time > arg1.Time ? 1 : 0;
        }
    }

    static class MeridianAscCompare implements Comparator<TimeItem> {
        @Override
        public int compare(TimeItem arg0, TimeItem arg1) {
            return arg0.Meridian < arg1.Meridian ? -1 : arg0.Meridian > arg1.Meridian ? 1 : 0;
        }
    }
    
    /**
     * Switches to the meridian other than m and writes its label. For Time 0 the hour label
     * changes too, since 0 reads as 12 in PM and 0 in AM; other hours keep their label.
     */
    public void updateUI_Meridian(int m) {
    	if (m == 0) {
    		Setting_Meridian = 1;
    		mTxt_Meridian.setText("오후");
    		if (Setting_Time == 0) {
    			mTxt_Time.setText("12");
    		}
    	}
    	else if (m == 1) {
    		Setting_Meridian = 0;
    		mTxt_Meridian.setText("오전");
    		if (Setting_Time == 0) {
    			mTxt_Time.setText(Integer.toString(Setting_Time));
    		}
    	}
    }
    
    /**
     * Steps the hour through a 24-hour cycle in which PM 0 is shown as noon: UP goes AM 11 → PM 12
     * → PM 1 … PM 11 → AM 0, and DOWN runs the same cycle backward. Any other string leaves the
     * values unchanged and only redraws the label.
     */
    public void updateUI_Time(String updown) {
    	
    	if (updown.equals("UP")) {
    		if (Setting_Meridian == 0) {
    			if (Setting_Time == 11) {
    				Setting_Meridian = 1;
    				mTxt_Meridian.setText("오후");
    				Setting_Time = 0;
    			}
    			else {
    				Setting_Time++;
    			}
    		}
    		else if (Setting_Meridian == 1) {
    			if (Setting_Time == 0) {
    				Setting_Time = 1;
    			}
    			else if (Setting_Time == 11) {
    				Setting_Meridian = 0;
    				mTxt_Meridian.setText("오전");
    				Setting_Time = 0;
    			}
    			else {
    				Setting_Time++;
    			}
    		}
    	}
    	else if (updown.equals("DOWN")) {
    		if (Setting_Meridian == 0) {
    			if (Setting_Time == 0) {
    				Setting_Meridian = 1;
    				mTxt_Meridian.setText("오후");
    				Setting_Time = 11;
    			}
    			else {
    				Setting_Time--;
    			}
    		}
    		else if (Setting_Meridian == 1) {
    			if (Setting_Time == 0) {
    				Setting_Meridian = 0;
    				mTxt_Meridian.setText("오전");
    				Setting_Time = 11;
    			}
    			else if (Setting_Time == 1) {
    				Setting_Time = 0;
    			}
    			else {
    				Setting_Time--;
    			}
    		}
    	}
    	
    	if (Setting_Meridian == 1 && Setting_Time == 0) {
    		mTxt_Time.setText("12");
    	}
    	else {
    		mTxt_Time.setText(Integer.toString(Setting_Time));
    	}
    	
    }
    
    /**
     * true shows the on background with the on button visible and the off button hidden, and false
     * the opposite. The flag itself is held by the caller.
     */
    public void updateUI_OnOff1(Boolean onoff) {
    	if (onoff) {
    		mRL_SubTitle_Bar1.setBackgroundResource(R.drawable.img_subtitle_bar_on);
    		mRL_OnOff1.setBackgroundResource(R.drawable.btn_on_bg);
    		mBtn_Off1.setVisibility(View.INVISIBLE);
    		mBtn_On1.setVisibility(View.VISIBLE);
    	}
    	else {
    		mRL_SubTitle_Bar1.setBackgroundResource(R.drawable.img_subtitle_bar_off);
    		mRL_OnOff1.setBackgroundResource(R.drawable.btn_off_bg);
    		mBtn_On1.setVisibility(View.INVISIBLE);
    		mBtn_Off1.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Same as updateUI_OnOff1, for the timer row.
     */
    public void updateUI_OnOff2(Boolean onoff) {
    	if (onoff) {
    		mRL_SubTitle_Bar2.setBackgroundResource(R.drawable.img_subtitle_bar_on);
    		mRL_OnOff2.setBackgroundResource(R.drawable.btn_on_bg);
    		mBtn_Off2.setVisibility(View.INVISIBLE);
    		mBtn_On2.setVisibility(View.VISIBLE);
    	}
    	else {
    		mRL_SubTitle_Bar2.setBackgroundResource(R.drawable.img_subtitle_bar_off);
    		mRL_OnOff2.setBackgroundResource(R.drawable.btn_off_bg);
    		mBtn_On2.setVisibility(View.INVISIBLE);
    		mBtn_Off2.setVisibility(View.VISIBLE);
    	}
    }
    
    public void onBackPressed()
	{
		// Asks before leaving. Yes closes this screen and Main; no keeps both open.
		new AlertDialog.Builder(this)
		.setTitle("온도조절기 어플 종료")
		.setMessage("온도조절기 어플을 종료하시겠습니까?")
		.setCancelable(false)
		.setPositiveButton("예",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
				MainActivity.finish();
			}
		 })
		 .setNegativeButton("아니오", null)
		 .show();
		 
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        boolean result = true;

        // action_connect does nothing. action_disconnect and action_send go straight to the
        // service, the latter with a fixed test string.
        switch (item.getItemId()){
        case R.id.action_connect:
            break;
        case R.id.action_disconnect:
            mService.disconnect();
            break;
        case R.id.action_send:
			final String msg = "Data from TempSetting";
			mService.sendString(msg);
            break;
        default:
            result = false;
            break;
        }
        return result;
    } 
}
