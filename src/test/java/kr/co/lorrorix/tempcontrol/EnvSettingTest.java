/*
 * Covers the password screen opened from Main. The checks on the three fields answer with a toast
 * before anything is sent. A change the Controller server accepts replaces its own password. A
 * change that gets no answer leaves the saved one alone. The cancel and leave paths are tested
 * too. Each test first logs in with one room through loginToMain.
 */
package kr.co.lorrorix.tempcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EnvSettingTest extends AppTest {
	Main main;

	private EnvSetting open() throws Exception {
		main = loginToMain(1);
		main.findViewById(R.id.btn_setting).performClick();
		return next(main, EnvSetting.class);
	}

	/** Enters the three fields and presses OK; returns the toast it gave. */
	private String change(EnvSetting env, String current, String new1, String new2) {
		((EditText) env.findViewById(R.id.edt_current_pswd)).setText(current);
		((EditText) env.findViewById(R.id.edt_new_pswd1)).setText(new1);
		((EditText) env.findViewById(R.id.edt_new_pswd2)).setText(new2);
		env.findViewById(R.id.btn_ok).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void passwordChangeIsCheckedSentAndSaved() throws Exception {
		EnvSetting env = open();
		// Each bad entry is expected to stop at its own toast, in this order: a short current
		// password, a wrong current password, a short first new password, a long second new
		// password, then two new passwords that differ.
		assertEquals("현재 비밀번호를 4자리 숫자로 입력하세요.", change(env, "123", "5678", "5678"));
		assertEquals("현재 비밀전호가 맞지 않습니다.", change(env, "4321", "5678", "5678"));
		assertEquals("변경 비밀번호를 4자리 숫자로 입력하세요.", change(env, PSWD, "567", "5678"));
		assertEquals("변경 비밀번호 재입력을 4자리 숫자로 입력하세요.", change(env, PSWD, "5678", "56789"));
		assertEquals("변경 비밀번호가 서로 다릅니다.", change(env, PSWD, "5678", "5679"));

		change(env, PSWD, "5678", "5678");
		// On command 0x20 the Controller takes the first four payload bytes as its password and
		// replies 0xA0. Every later frame is checked against 5678.
		waitUntil(() -> controller.password.equals("5678"));
		waitUntil(() -> env.isRcvOK);
		idleFor(500);
		assertEquals("비밀번호가 변경되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("5678", prefs().getString("password", null));
		assertEquals("", text(env, R.id.edt_current_pswd));
		assertEquals("", text(env, R.id.edt_new_pswd1));
		assertEquals("", text(env, R.id.edt_new_pswd2));

		// the old password no longer logs in, the new one does
		Connecting c = connecting(PSWD);
		idleFor(1000);
		// The 0x0E reply now carries the Controller's id and 5678, so a login with 1234 is
		// expected to end in loginfailure.
		waitUntil(() -> text(c, R.id.txt_connect_desc).equals(app.getString(R.string.loginfailure)));
		lifecycle(c).pause().stop().destroy();
		Connecting ok = connecting("5678");
		idleFor(1000);
		waitUntil(() -> ok.isFinishing());
		next(ok, Main.class);
	}

	@Test
	public void unansweredChangeFailsAndKeepsPassword() throws Exception {
		EnvSetting env = open();
		// Closing the Controller drops the link, so the change gets no reply. The 500 ms of looper
		// time must end in the failure toast with the saved password unchanged.
		controller.close();
		change(env, PSWD, "5678", "5678");
		idleFor(500);
		assertEquals("비밀번호 변경을 실패하였습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(PSWD, prefs().getString("password", null));

		// and the keep-alive gives up after 10 misses
		waitUntil(() -> env.isFinishing());
		assertEquals(Login.class.getName(),
				shadowOf(env).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelReturnsToMainAndHomeClosesBoth() throws Exception {
		EnvSetting env = open();
		env.findViewById(R.id.btn_cancel).performClick();
		assertTrue(env.isFinishing());
		assertFalse(main.isFinishing());

		// Started with no intent, this second EnvSetting is expected to finish both itself and
		// Main once it pauses.
		EnvSetting again = start(EnvSetting.class, null);
		lifecycle(again).pause();
		assertTrue(again.isFinishing());
		assertTrue(main.isFinishing());
	}
}
