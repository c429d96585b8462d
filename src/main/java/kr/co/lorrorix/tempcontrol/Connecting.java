package kr.co.lorrorix.tempcontrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Connecting extends Activity implements View.OnClickListener {

	private final static String TAG = "Connecting";

	Button mBtn_Connect_Retry;
	Button mBtn_Connect_Cancel;

	TextView mTxt_Connect_Desc;

	ImageView mImg_Loading;
	AnimationDrawable mAni_Loading;

	// 소켓서비스 객체
	private SocketService mService = null;

	int reconnect_interval = 2;
	int reconnect_repeat = 2;

	String id = "";
	String pswd = "";

	Boolean isRcvOK = false;

	CountDownTimer ReceiveTimer = null;

	// Runs the delayed connect; onDestroy drops what is still pending.
	Handler mHandler = new Handler();

	// Flag to detect new task scheduled by users
	Boolean isHomeButtonClickedByUser = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");

		// 커스텀 타이틀바 적용
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.connecting);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_title);

		// Service 및 BroadcastReceiver등록
		initService();

		// 환경설정에서 값을 읽어와서 설정한다.
		readPreference();

		// 인텐트로 넘겨받은 값(id, pswd)을 읽음
		id = getIntent().getStringExtra("id");
		pswd = getIntent().getStringExtra("pswd");

		mBtn_Connect_Retry = (Button) findViewById(R.id.btn_connect_retry);
		mBtn_Connect_Retry.setOnClickListener(this);
		mBtn_Connect_Retry.setVisibility(View.INVISIBLE);

		// Cancel 버튼
		mBtn_Connect_Cancel = (Button) findViewById(R.id.btn_connect_cancel);
		mBtn_Connect_Cancel.setOnClickListener(this);

		mTxt_Connect_Desc = (TextView) findViewById(R.id.txt_connect_desc);

		mImg_Loading = (ImageView) findViewById(R.id.img_loading);
	}

	public void readPreference() {
		// 환경설정에서 port값과 ddns주소를 읽어온다.
		SharedPreferences pref = getSharedPreferences("Lorrorix_TempControl", MODE_PRIVATE);
		// default port값 5000
		((AppRange) getApplicationContext()).port = pref.getInt("port", 5000);
		// ddnsname 기본값은 공백
		((AppRange) getApplicationContext()).ddnsname = pref.getString(
				"ddnsname", "");
	}

	private void initService() {

		// 서비스 바인딩
		Intent bindIntent = new Intent(this, SocketService.class);
		startService(bindIntent);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		// Start broadcast receiver in background
		LocalBroadcastManager.getInstance(this).registerReceiver(
				SocketReceiver, makeSocketIntentFilter());
	}

	private static IntentFilter makeSocketIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("kr.co.lorrorix.tempcontrol.RCVDATA_TO_CONNECTING");
		intentFilter.addAction("kr.co.lorrorix.tempcontrol.WIFI_STATE");
		intentFilter.addAction("kr.co.lorrorix.tempcontrol.CONNECTION_STATE");

		return intentFilter;
	}

	// 소켓서비스 등록
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// 서비스에서 service instance 얻어오기
			mService = ((SocketService.LocalBinder) rawBinder).getService();

			Log.e(TAG, "onServiceConnected mService= " + mService);

			// 최초실행시 로딩표시타이머 작동
			startLoading();
			// 화면실행시 ddns, port 읽어와서 소켓 접속
			connect();

		}

		public void onServiceDisconnected(ComponentName classname) {
			Log.e(TAG, "onServiceDisconnected");
			mService = null;
		}
	};

	private final BroadcastReceiver SocketReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// 디바이스로부터 데이터를 받으면 넘어오는 데이터 처리
			if (action.equals("kr.co.lorrorix.tempcontrol.RCVDATA_TO_CONNECTING")) {

				Log.e(TAG, "RCVDATA_TO_CONNECTING");
				final byte[] rcvdata = intent
						.getByteArrayExtra("kr.co.lorrorix.tempcontrol.RCVDATA");

				// Login Check 응답
				if (rcvdata[10] == (byte) 0x8E) {
					isRcvOK = true;

					runOnUiThread(new Runnable() {
						public void run() {
							LoginCheck(rcvdata);
						}
					});
				}
			}

			if (action.equals("kr.co.lorrorix.tempcontrol.WIFI_STATE")) {

				final int state = intent.getIntExtra(
						"kr.co.lorrorix.tempcontrol.WIFI_STATE", 0);

				Log.e(TAG, "WIFI_STATE=" + state);

				runOnUiThread(new Runnable() {
					public void run() {

						// 와이파이가 비활성화되거나 활성화 되었을때 할 액션
						if ((state == 0) || (state == 1)) {

						}
					}
				});
			}

			// 소켓서비스에서 소켓연결상태 해석된 변수 넘어올때
			if (action.equals("kr.co.lorrorix.tempcontrol.CONNECTION_STATE")) {

				final int state = intent.getIntExtra(
						"kr.co.lorrorix.tempcontrol.CONNECTION_STATE", 0);

				Log.e(TAG, "CONNECTION_STATE=" + state);

				runOnUiThread(new Runnable() {
					public void run() {

						if (state == 0) {
							// 초기화 상태
						} else if (state == 1) {
							// 로그인 정보 요청
							requestLoginInfo();

						} else if (state == 2) {
							// ddns 서버 접속할때
							// 재접속 위해 소켓 끊고 새로 접속
							mService.disconnect();
							connect();

						} else if (state == 3) {
							// 고정아이피 서버 접속할때
						} else if (state == 4) {
							// 고정에 접속후 ddns로 접속 시도
							mService.startReconnect(
									((AppRange) getApplicationContext()).ddnsname,
									((AppRange) getApplicationContext()).port,
									reconnect_interval, reconnect_repeat);

							Log.e(TAG,
									"ddns,"
											+ ((AppRange) getApplicationContext()).ddnsname
											+ "로 접속합니다.");
						} else if (state == 5) {
							// 고정에 접속후 로그인 정보 받아온 상태

						} else if (state == 6) {
							// No Response 상태

							// 로딩정지
							stopLoading();
							mTxt_Connect_Desc.setText(R.string.noresponse);
						} else if (state == 7) {
							// 고정으로 재접속시

							mService.stopReconnect();
							requestLoginInfo();

						}

					}
				});
			}
		}

	};

	// Socket을 연결하는 로직
	public void connect() {

		// UI처리중인 스레드를 잠시 다른 일을 시키도록 thread딜레이 준다.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mService.connect(
						((AppRange) getApplicationContext()).ddnsname,
						((AppRange) getApplicationContext()).port);
				Log.e(TAG,
						"ddns,"
								+ ((AppRange) getApplicationContext()).ddnsname
								+ "로 접속합니다.");
			}
		}, 1000);

	}

	// 로그인 체크하기 위해서 정보(id,password)요청
	public void requestLoginInfo() {

		Log.e(TAG, "requestLoginInfo() called");

		byte[] sendBuffer;

		// 13바이트 요청 패킷
		sendBuffer = new byte[13];

		// byte1: 0x55
		sendBuffer[0] = 0x55;

		// byte2~3: 0xFF
		sendBuffer[1] = (byte) 0xFF;
		sendBuffer[2] = (byte) 0xFF;

		// byte4~10
		sendBuffer[3] = (byte) 0x48;
		sendBuffer[4] = (byte) 0x41;
		sendBuffer[5] = (byte) 0x4E;
		sendBuffer[6] = (byte) 0x4F;
		sendBuffer[7] = (byte) 0x48;
		sendBuffer[8] = (byte) 0x53;
		sendBuffer[9] = (byte) 0x4A;

		sendBuffer[10] = (byte) 0x0E;
		sendBuffer[11] = (byte) 0x00;

		sendBuffer[12] = (byte) 0xAA;

		// receive flag 초기화
		isRcvOK = false;

		mService.sendBytes(sendBuffer);

		Start_ReceiveTimer();

	}

	// 로그인정보 응답 대기 타이머
	public void Start_ReceiveTimer() {

		Log.e(TAG, "ReceiveTimer started.");

		// Connect Timer 시작
		ReceiveTimer = new CountDownTimer(3000, 1000) {

			// 타이머 종료시 접속 실패
			@Override
			public void onFinish() {

				Log.e(TAG, " ReceiveTimer stopped.");

				// 3초 타임아웃이지만 중간에 응답이 오면 cancel메소드에 의해
				// 타이머종료 이벤트에서 실패처리하지 않습니다.
				if (!isRcvOK) {
					Login_Response_Failure();
				}
			}

			// 타이머 틱마다
			@Override
			public void onTick(long millisUntilFinished) {

				Log.e(TAG, " ReceiveTimer ticked.");

				if (isRcvOK) {
					ReceiveTimer.cancel();
				}

			}
		};

		// Timer를 시작 (로그인 응답 타임아웃 3초 이내)
		ReceiveTimer.start();
	}

	public void LoginCheck(byte[] data) {

		Log.e(TAG, "LoginCheck() called");

		byte[] b_id = new byte[5];
		byte[] b_pswd = new byte[4];

		// 받은 데이터 중 id, password부분 추출
		for (int i = 0; i < 5; i++) {
			b_id[i] = data[i + 1];
		}

		for (int i = 0; i < 4; i++) {
			b_pswd[i] = data[i + 6];
		}

		// 추출한 id, password 스트링 변환
		String s_id = new String(b_id);
		String s_pswd = new String(b_pswd);

		Log.e(TAG, "from device : id=" + s_id);
		Log.e(TAG, "app : id=" + id);

		// 검사과정
		if (id.equals(s_id) && pswd.equals(s_pswd)) {
			Login_Success();
		} else {
			Login_Failure();
		}

	}

	public void Login_Success() {

		// 1. 로딩 모션 중단
		stopLoading();

		// 2. ID, password 저장
		saveIDPassword();

		// 3. 메인 화면으로 이동
		Intent intent = new Intent(this, Main.class);
		startActivity(intent);

		finish();

	}

	public void Login_Failure() {

		// 로딩화면 표시 중단
		stopLoading();

		// 로그인 실패 표시 후 연결을 끊는다.
		if (((AppRange) getApplicationContext()).isautologin) {
			mTxt_Connect_Desc.setText(R.string.loginfailure);
			mService.disconnect();
		} else if (!((AppRange) getApplicationContext()).isautologin) {
			mTxt_Connect_Desc.setText(R.string.loginfailure);
			mService.disconnect();
		}
	}

	// 3초 안에 응답이 없는경우 접속실패 처리함.
	public void Login_Response_Failure() {

		// 로딩화면 표시 중단
		stopLoading();
		mTxt_Connect_Desc.setText(R.string.loginfailure2);
		mService.disconnect();
	}

	public void saveIDPassword() {

		// id, password 저장
		SharedPreferences pref = getSharedPreferences("Lorrorix_TempControl", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("id", id);
		edit.putString("password", pswd);
		edit.commit();
	}

	// [1] onResume() - 전면에 나타나기 직전에 실행
	public void onResume() {
		super.onResume();
		isHomeButtonClickedByUser = false;
	}

	// [3] onPause() - 다른 오버레이 Activity가 상단에 나타날 때 실행
	// 홈버튼이 가장 먼저 호출되고 엑티비티 가려짐. (order 1)
	public void onPause() {
		super.onPause();
		if (isHomeButtonClickedByUser) {
			// 홈버튼을 눌렀을 때만 엑티비티 제거
			finish();
		}
	}

	// [5] onStop() - 또 다른 Activity가 상단에 나타나 가려진 상태
	// 홈버튼이 가장 나중에 호출됨. (order 4)
	public void onStop() {
		super.onStop();
	}

	// [6] onDestroy() -> [1] onCreate()
	public void onDestroy() {
		Log.i(TAG, "onDestory()");

		mHandler.removeCallbacksAndMessages(null);
		if (ReceiveTimer != null) {
			ReceiveTimer.cancel();
		}

		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					SocketReceiver);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		unbindService(mServiceConnection);
		stopService(new Intent(this, SocketService.class));

		super.onDestroy();
	}

	// 백버튼을 눌렀을때 아무 작동을 하지 않게 한다.
	public void onBackPressed() {

	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_connect_retry:

			// 환경설정에서 DDNS주소 수정 내용 읽어들일 목적
			readPreference();

			// 로딩타이머 시작
			startLoading();
			// 버튼 클릭시 재접속
			connect();
			break;
		case R.id.btn_connect_cancel:

			// Title Bar의 home 버튼을 눌렀을때처럼 동작
			isHomeButtonClickedByUser = false;

			// 고정접속후 ddns로 접속시도중 cancel을 눌렀을 경우를 위한 함수 호출
			if (mService != null) {
				mService.stopReconnect();
				mService.cancelConnect();
				stopLoading();
			}
			Intent intent = new Intent(Connecting.this, Login.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	public void startLoading() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Global Loading Animation
				mImg_Loading.setVisibility(View.VISIBLE);
				mBtn_Connect_Retry.setVisibility(View.INVISIBLE);
				mTxt_Connect_Desc.setText(R.string.loading);
				mImg_Loading.setBackgroundResource(R.drawable.ani_loading);
				mAni_Loading = (AnimationDrawable) mImg_Loading.getBackground();
				mAni_Loading.start();
			}

		});
	}

	public void stopLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAni_Loading.stop();
				mImg_Loading.setVisibility(View.INVISIBLE);
				mBtn_Connect_Retry.setVisibility(View.VISIBLE);
			}
		});
	}

	// 기능버튼 클릭시 actionbar item
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		isHomeButtonClickedByUser = false;
		getMenuInflater().inflate(R.menu.network, menu);
		return true;
	}

	// actionbar item click
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean retvalue = false;

		switch (item.getItemId()) {
		case R.id.action_network:

			Intent intent = new Intent(Connecting.this,
					Network_Dialog.class);
			startActivity(intent);
			retvalue = true;
			break;
		}
		return retvalue;
	}
}
