/*
 * Drives the Connecting screen against real local sockets in four cases: a login through the
 * Controller server, a bare ServerSocket that stays silent and then answers with the wrong
 * password, a port with nothing listening, and SocketService splitting frames on its own. Each
 * test binds SocketService through AppTest and moves the main looper forward, so the screen's
 * timed steps and broadcasts run while the socket threads work.
 */
package kr.co.lorrorix.tempcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConnectingTest extends AppTest {

	/** The app asks only once the main looper has run its CONNECTION_STATE 1. */
	private byte[] readRequest(Socket link) throws Exception {
		InputStream in = link.getInputStream();
		// available() is polled instead of a blocking read so that each loop can still idle the
		// main looper. The figure 13 is a frame with an empty payload: 0x55, five id bytes, four
		// password bytes, the command, length 0 and 0xAA.
		waitUntil(() -> {
			try {
				return in.available() >= 13;
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
		byte[] request = new byte[13];
		new DataInputStream(in).readFully(request);
		return request;
	}

	@Test
	public void rightPasswordOpensMainAndSavesIt() throws Exception {
		loginToMain(1);
		assertEquals(ID, prefs().getString("id", null));
		assertEquals(PSWD, prefs().getString("password", null));
	}

	@Test
	public void silentThenWrongControllerFailsAndRetryConnectsAgain() throws Exception {
		try (ServerSocket peer = new ServerSocket(0)) {
			prefs().edit().putString("ddnsname", "localhost").putInt("port", peer.getLocalPort()).commit();
			bindService();
			Connecting c = connecting(PSWD);
			idleFor(1000);
			Socket link = peer.accept();
			byte[] request = readRequest(link);
			// Byte 10 is the command. The Controller class answers 0x0E with 0x8E before it checks
			// the id or password.
			assertEquals(0x0E, request[10]);

			// The peer never answers, so after 3 s of looper time the test expects loginfailure2
			// and a link the app has closed, which read() shows as -1.
			idleFor(3000);
			assertEquals(app.getString(R.string.loginfailure2), text(c, R.id.txt_connect_desc));
			assertEquals(-1, link.getInputStream().read());
			assertEquals(View.VISIBLE, c.findViewById(R.id.btn_connect_retry).getVisibility());

			c.findViewById(R.id.btn_connect_retry).performClick();
			idleFor(1000);
			Socket again = peer.accept();
			InputStream in = again.getInputStream();
			readRequest(again);
			// This 0x8E reply carries 9999 in the password bytes instead of 1234, so the test
			// expects loginfailure and a closed link instead of Main.
			byte[] reply = { 0x55, 'a', 'b', 'c', 'd', 'e', '9', '9', '9', '9', (byte) 0x8E, 0, (byte) 0xAA };
			again.getOutputStream().write(reply);
			waitUntil(() -> text(c, R.id.txt_connect_desc).equals(app.getString(R.string.loginfailure)));
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void noConnectionShowsNoResponseAndCancelReturnsToLogin() throws Exception {
		int port;
		// The ServerSocket is closed when the try block ends, so the app connects to a port with
		// no listener.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		prefs().edit().putString("ddnsname", "localhost").putInt("port", port).commit();
		bindService();
		Connecting c = connecting(PSWD);
		idleFor(1000);
		// connect passes reportFailure true, so the failed attempt is reported as
		// STATE_NORESPONSE, which the screen is expected to show as noresponse.
		waitUntil(() -> text(c, R.id.txt_connect_desc).equals(app.getString(R.string.noresponse)));

		c.findViewById(R.id.btn_connect_cancel).performClick();
		next(c, Login.class);
		assertTrue(c.isFinishing());
	}

	@Test
	public void framesReachTheScreensWhole() throws Exception {
		List<byte[]> got = new ArrayList<>();
		// Only RCVDATA_TO_MAIN is watched. readFrames sends each frame to all four RCVDATA_TO_*
		// actions, so got gets each frame once.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context ctx, Intent i) {
				got.add(i.getByteArrayExtra("kr.co.lorrorix.tempcontrol.RCVDATA"));
			}
		}, new IntentFilter("kr.co.lorrorix.tempcontrol.RCVDATA_TO_MAIN"));
		// Frame a has length byte 2 and is 15 bytes long; frame b has length 0 and is 13 bytes.
		// Both go out in one write, so the reader must split them by the length byte.
		byte[] a = { 0x55, 1, 2, 3, 4, 5, 6, 7, 8, 9, (byte) 0x8F, 2, 0, 1, (byte) 0xAA };
		byte[] b = { 0x55, 1, 2, 3, 4, 5, 6, 7, 8, 9, (byte) 0xA0, 0, (byte) 0xAA };
		try (ServerSocket peer = new ServerSocket(0)) {
			bindService().connect("localhost", peer.getLocalPort());
			Socket link = peer.accept();
			byte[] two = new byte[a.length + b.length];
			System.arraycopy(a, 0, two, 0, a.length);
			System.arraycopy(b, 0, two, a.length, b.length);
			link.getOutputStream().write(two);
			waitUntil(() -> got.size() == 2);
			// Frame a is now cut after 7 bytes, inside the 12-byte head, and the pause gives the
			// reader time to block on the missing bytes.
			link.getOutputStream().write(a, 0, 7);
			link.getOutputStream().flush();
			Thread.sleep(100);
			link.getOutputStream().write(a, 7, a.length - 7);
			waitUntil(() -> got.size() == 3);
		}
		assertArrayEquals(a, got.get(0));
		assertArrayEquals(b, got.get(1));
		assertArrayEquals(a, got.get(2));
	}
}
