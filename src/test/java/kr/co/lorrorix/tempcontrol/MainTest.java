/*
 * Drives Main against the Controller server. It covers the room list built from status replies,
 * the away switch and its confirmation, going back to Login when the link is lost or the service
 * never binds, the back confirmation, and the debug menu that sends one status request and then
 * disconnects. loginToMain supplies the logged-in screen, and waitUntil lets the socket threads
 * and the looper run side by side.
 */
package kr.co.lorrorix.tempcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTest {

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void roomListFollowsControllerAndLostLinkReturnsToLogin() throws Exception {
		Main main = loginToMain(3);
		waitUntil(() -> main.arItem != null && main.arItem.size() == 3);
		ListView rooms = main.findViewById(R.id.lv_room);
		// For room i the Controller sets heat on when i is even, the timer on when i is 1, the set
		// temperature to 20+i and the current one to 21.5. Room 0 has heat on, but 21.5 ≥ 20 keeps
		// the valve shut, so standby. Room 1 has heat off, so none. Room 2 is below its set 22, so
		// the valve is open and the icon is on.
		String[] names = { "거실", "안방", "침실1" };
		int[] heat = { R.drawable.ic_heat_standby, R.drawable.ic_heat_none, R.drawable.ic_heat_on };
		int[] timer = { R.drawable.ic_timer_none, R.drawable.ic_timer_on, R.drawable.ic_timer_none };
		for (int i = 0; i < 3; i++) {
			View row = rooms.getAdapter().getView(i, null, rooms);
			assertEquals(names[i], text(row, R.id.txt_roomname));
			assertEquals("21.5℃", text(row, R.id.txt_currenttemp));
			assertEquals((20 + i) + ".0℃", text(row, R.id.txt_settingtemp));
			assertEquals(heat[i], main.arItem.get(i).HeatIcon);
			assertEquals(timer[i], main.arItem.get(i).TimerIcon);
		}
		assertFalse(main.mStatus_OutDoor);
		// away sets bit 7 of the room-count byte in the next 0x10 status reply, which Main's
		// periodic request is expected to pick up.
		controller.away = true;
		waitUntil(() -> main.mStatus_OutDoor);

		// Closing the Controller ends the link, and Main is expected to go back to Login.
		controller.close();
		waitUntil(() -> main.isFinishing());
		assertEquals(Login.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keepAliveBeforeServiceIsBoundStillReturnsToLogin() throws Exception {
		prefs().edit().putString("id", ID).putString("password", PSWD).commit();
		// Binding SocketService now fails, so Main has no service for its keep-alive and is still
		// expected to end at Login.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, SocketService.class));
		Main main = start(Main.class, null);
		waitUntil(() -> main.isFinishing());
		assertEquals(Login.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void awayButtonAsksSendsAndSwitches() throws Exception {
		Main main = loginToMain(3);
		waitUntil(() -> main.arItem != null);
		main.findViewById(R.id.btn_outdoor).performClick();
		confirm();
		waitUntil(() -> main.mStatus_OutDoor);
		assertTrue(controller.away);
		idleFor(500);
		assertEquals("설정을 성공하였습니다", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_out_cancel_selector,
				shadowOf(main.findViewById(R.id.btn_outdoor).getBackground()).getCreatedFromResId());
	}

	@Test
	public void backAsksBeforeClosing() throws Exception {
		Main main = loginToMain(1);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		confirm();
		assertTrue(main.isFinishing());
	}

	@Test
	public void debugMenuSendsStatusRequestAndDisconnects() throws Exception {
		Main main = loginToMain(1);
		// Main's own status timer is stopped so that its periodic requests don't add to the count.
		main.Stop_TotalStatusTimer();
		AtomicInteger replies = new AtomicInteger();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context ctx, Intent i) {
				replies.incrementAndGet();
			}
		}, new IntentFilter("kr.co.lorrorix.tempcontrol.RCVDATA_TO_MAIN"));
		// The screen is idled, the thread sleeps and the screen is idled again, so replies already
		// under way arrive before the count is taken.
		idleFor(100);
		Thread.sleep(200);
		idleFor(100);
		int before = replies.get();
		assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action_send)));
		waitUntil(() -> replies.get() == before + 1);

		// After the disconnect item, the send that follows is expected to bring no reply, so the
		// count stays at before + 1.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_disconnect));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
		Thread.sleep(300);
		idleFor(100);
		assertEquals(before + 1, replies.get());
	}
}
