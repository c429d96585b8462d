package kr.co.lorrorix.tempcontrol;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the one TCP link to the controller for every screen. Frames read from it go to the
 * screens as RCVDATA_TO_* broadcasts, and the state of the link as CONNECTION_STATE.
 */
public class SocketService extends Service {

	private static final String TAG = "SocketService";
	private static final String PREFIX = "kr.co.lorrorix.tempcontrol.";
	private static final String[] RCV_ACTIONS = { "RCVDATA_TO_CONNECTING", "RCVDATA_TO_MAIN",
			"RCVDATA_TO_ENVSETTING", "RCVDATA_TO_TEMPSETTING" };
	private static final int CONNECT_TIMEOUT = 5000;

	// CONNECTION_STATE values that the screens act on
	static final int STATE_CONNECTED = 1;
	static final int STATE_NORESPONSE = 6;
	static final int STATE_RECONNECTED = 7;

	public class LocalBinder extends Binder {
		SocketService getService() {
			return SocketService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	// Writes leave the caller's thread (main or Timer) and go out in order on this one.
	private final ExecutorService mSender = Executors.newSingleThreadExecutor();

	private Socket mSocket = null;
	// Raised by every new attempt, cancelConnect and disconnect; an attempt whose number is no
	// longer current reports nothing.
	private int mAttempt = 0;
	private Timer mReconnectTimer = null;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		stopReconnect();
		disconnect();
		mSender.shutdown();
		super.onDestroy();
	}

	public void connect(String host, int port) {
		open(host, port, STATE_CONNECTED, true);
	}

	/**
	 * Tries up to repeat times, intervalSec apart, until one try connects (CONNECTION_STATE 7) or
	 * stopReconnect is called.
	 */
	public synchronized void startReconnect(final String host, final int port, int intervalSec,
			final int repeat) {
		stopReconnect();
		mReconnectTimer = new Timer();
		mReconnectTimer.schedule(new TimerTask() {
			int tries = 0;

			@Override
			public void run() {
				if (tries++ >= repeat) {
					cancel();
					return;
				}
				open(host, port, STATE_RECONNECTED, tries == repeat);
			}
		}, 0, intervalSec * 1000L);
	}

	public synchronized void stopReconnect() {
		if (mReconnectTimer != null) {
			mReconnectTimer.cancel();
			mReconnectTimer = null;
		}
	}

	/** Drops the attempt under way, if any, so that nothing is reported from it. */
	public synchronized void cancelConnect() {
		mAttempt++;
	}

	public synchronized void disconnect() {
		mAttempt++;
		closeSocket();
	}

	public void sendBytes(final byte[] data) {
		mSender.execute(new Runnable() {
			public void run() {
				Socket s;
				synchronized (SocketService.this) {
					s = mSocket;
				}
				if (s == null) {
					Log.e(TAG, "sendBytes: not connected");
					return;
				}
				try {
					OutputStream out = s.getOutputStream();
					out.write(data);
					out.flush();
				} catch (IOException e) {
					Log.e(TAG, "sendBytes: " + e);
				}
			}
		});
	}

	public void sendString(String msg) {
		sendBytes(msg.getBytes());
	}

	/** Eight characters, most significant bit first. */
	public String byteToBinaryString(byte b) {
		StringBuilder sb = new StringBuilder(8);
		for (int i = 7; i >= 0; i--) {
			sb.append((b >> i) & 1);
		}
		return sb.toString();
	}

	private synchronized void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
			mSocket = null;
		}
	}

	/**
	 * Connects off the main thread; on success reports okState and reads frames until the link
	 * closes. A failure reports NORESPONSE when reportFailure is set.
	 */
	private void open(final String host, final int port, final int okState,
			final boolean reportFailure) {
		final int attempt;
		synchronized (this) {
			attempt = ++mAttempt;
			closeSocket();
		}
		new Thread(new Runnable() {
			public void run() {
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
				} catch (IOException e) {
					Log.e(TAG, "connect " + host + ":" + port + ": " + e);
					try {
						s.close();
					} catch (IOException ignored) {
					}
					if (reportFailure && isCurrent(attempt)) {
						sendState(STATE_NORESPONSE);
					}
					return;
				}
				synchronized (SocketService.this) {
					if (attempt != mAttempt) {
						try {
							s.close();
						} catch (IOException ignored) {
						}
						return;
					}
					mSocket = s;
				}
				if (okState == STATE_RECONNECTED) {
					stopReconnect();
				}
				sendState(okState);
				readFrames(s);
			}
		}, TAG).start();
	}

	private synchronized boolean isCurrent(int attempt) {
		return attempt == mAttempt;
	}

	/**
	 * Frame: 0x55, id (5), password (4), command, length n, n bytes, 0xAA. Bytes before a 0x55
	 * are skipped.
	 */
	private void readFrames(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int first = in.read();
				if (first < 0) {
					break;
				}
				if (first != 0x55) {
					continue;
				}
				byte[] head = new byte[12];
				head[0] = 0x55;
				in.readFully(head, 1, 11);
				int n = head[11] & 0xFF;
				byte[] frame = new byte[13 + n];
				System.arraycopy(head, 0, frame, 0, 12);
				in.readFully(frame, 12, n + 1);
				for (String action : RCV_ACTIONS) {
					Intent intent = new Intent(PREFIX + action);
					intent.putExtra(PREFIX + "RCVDATA", frame);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "read: " + e);
		}
		synchronized (this) {
			if (mSocket == s) {
				closeSocket();
			}
		}
	}

	private void sendState(int state) {
		Intent intent = new Intent(PREFIX + "CONNECTION_STATE");
		intent.putExtra(PREFIX + "CONNECTION_STATE", state);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
