/*
 * Tests the room screen that opens when a room on Main is tapped, using the Controller's room
 * status (0x1n) and room setting (0x4n) commands. It covers the status shown, the limits on
 * temperature and reserved hours, what an accepted setting writes on the Controller, and requests
 * that are refused or go unanswered. openSecondRoom gives each test room 2 with a known
 * reservation.
 */
package kr.co.lorrorix.tempcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TempSettingTest extends AppTest {
	Main main;

	/** Taps the second room on Main and waits until its status has come. */
	private TempSetting openSecondRoom() throws Exception {
		main = loginToMain(3);
		// Hours 3, 7 and 19 are reserved for room 2, so the screen is expected to list them as
		// 0:3, 0:7 and 1:7, meridian then hour.
		controller.reserved[1] = 1 << 19 | 1 << 3 | 1 << 7;
		waitUntil(() -> main.arItem != null);
		ListView rooms = main.findViewById(R.id.lv_room);
		rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
		TempSetting t = next(main, TempSetting.class);
		waitUntil(() -> t.isSndOK);
		idleFor(1000);
		assertTrue(t.findViewById(R.id.btn_ok).isEnabled());
		return t;
	}

	private String hours(TempSetting t) {
		StringBuilder sb = new StringBuilder();
		for (TempSetting.TimeItem i : t.arItem) {
			sb.append(i.Meridian).append(':').append(i.Time).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void tappingARoomShowsItsStatus() throws Exception {
		TempSetting t = openSecondRoom();
		// roomid is 2 because the Controller numbers rooms from 1 in the low nibble of the
		// command.
		assertEquals(2, t.roomid);
		assertEquals("안방", text(t, R.id.txt_roomname));
		// Room 2 has set temperature 21 (20 + i with i = 1) and current 21 with bit 7 set, hence
		// 21.0 and 21.5.
		assertEquals("21.0℃", text(t, R.id.txt_settingtemp));
		assertEquals("21.5℃", text(t, R.id.txt_currenttemp));
		// Heat is off because i = 1 is odd, and the timer is on because 1 % 3 == 1.
		assertFalse(t.isHeatOn);
		assertTrue(t.isTimerOn);
		assertEquals("0:3 0:7 1:7", hours(t));
	}

	@Test
	public void changesAreSentAndShownAgain() throws Exception {
		TempSetting t = openSecondRoom();
		// In half-degree steps, 21.0 reaches 40.0 after 38 presses and 40.0 reaches 10.0 after 60,
		// so 50 and 70 presses run into the limits.
		for (int i = 0; i < 50; i++) {
			t.findViewById(R.id.btn_tempup).performClick();
		}
		assertEquals("40.0℃", text(t, R.id.txt_settingtemp));
		for (int i = 0; i < 70; i++) {
			t.findViewById(R.id.btn_tempdown).performClick();
		}
		assertEquals("10.0℃", text(t, R.id.txt_settingtemp));
		t.findViewById(R.id.btn_tempup).performClick();
		assertEquals("10.5℃", text(t, R.id.txt_settingtemp));
		t.findViewById(R.id.btn_off1).performClick();
		t.findViewById(R.id.btn_on2).performClick();

		// PM 2, then again: refused
		t.findViewById(R.id.btn_meridianup).performClick();
		t.findViewById(R.id.btn_timeup).performClick();
		t.findViewById(R.id.btn_timeup).performClick();
		assertEquals("2", text(t, R.id.txt_time));
		t.findViewById(R.id.btn_save).performClick();
		assertEquals("0:3 0:7 1:2 1:7", hours(t));
		t.findViewById(R.id.btn_save).performClick();
		assertEquals("이미 존재합니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("0:3 0:7 1:2 1:7", hours(t));
		ListView times = t.findViewById(R.id.lv_time);
		// Deleting row 0 removes hour 3.
		times.getAdapter().getView(0, null, times).findViewById(R.id.btn_delete).performClick();
		assertEquals("0:7 1:2 1:7", hours(t));

		controller.curTemp[1] = 23;
		t.findViewById(R.id.btn_ok).performClick();
		confirm();
		// The Controller stores payload byte 2 as setTemp, so 10.5 arrives as 0x80 | 10. Bit 0 of
		// byte 1 sets heat, bit 2 sets the timer, and bytes 4 to 6 hold the hours.
		waitUntil(() -> controller.setTemp[1] == (0x80 | 10));
		assertTrue(controller.heat[1]);
		assertFalse(controller.timer[1]);
		// The hours left are 7, 14 (PM 2) and 19 (PM 7).
		assertEquals(1 << 7 | 1 << 14 | 1 << 19, controller.reserved[1]);
		waitUntil(() -> t.isRcvOK);
		idleFor(500);
		assertTrue(ShadowToast.showedToast("설정을 성공하였습니다"));

		// the fresh status shows what the controller now holds
		waitUntil(() -> text(t, R.id.txt_currenttemp).equals("23.0℃"));
		assertEquals("10.5℃", text(t, R.id.txt_settingtemp));
		assertTrue(t.isHeatOn);
		assertFalse(t.isTimerOn);
		assertEquals("0:7 1:2 1:7", hours(t));

		// waiting is over: OK asks again
		ShadowAlertDialog.reset();
		t.findViewById(R.id.btn_ok).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void unansweredRequestsAreRefusedOrReported() throws Exception {
		TempSetting t = openSecondRoom();
		// With the Controller closed the setting gets no answer. A second OK during the wait is
		// refused with a toast, and 2 s of looper time later the failure toast shows.
		controller.close();
		t.findViewById(R.id.btn_ok).performClick();
		confirm();
		t.findViewById(R.id.btn_ok).performClick();
		assertEquals("설정 중입니다. 잠시만 기다리십시오", ShadowToast.getTextOfLatestToast());
		idleFor(2000);
		assertEquals("설정을 실패하였습니다", ShadowToast.getTextOfLatestToast());

		// no status reply: OK stays off and the screen closes after 10 s, Main stays
		ListView rooms = main.findViewById(R.id.lv_room);
		rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
		TempSetting first = next(main, TempSetting.class);
		assertFalse(first.findViewById(R.id.btn_ok).isEnabled());
		idleFor(10000);
		assertFalse(first.findViewById(R.id.btn_ok).isEnabled());
		assertTrue(first.isFinishing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void cancelReturnsToMainAndBackAsksToClose() throws Exception {
		TempSetting t = openSecondRoom();
		t.findViewById(R.id.btn_cancel).performClick();
		assertTrue(t.isFinishing());
		assertFalse(main.isFinishing());

		// A second openSecondRoom logs in again and replaces main, so the back confirmation is
		// expected to close this new Main as well.
		TempSetting again = openSecondRoom();
		again.onBackPressed();
		confirm();
		assertTrue(again.isFinishing());
		assertTrue(main.isFinishing());
	}
}
