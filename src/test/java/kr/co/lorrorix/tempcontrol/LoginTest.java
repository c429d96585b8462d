/*
 * Checks the Login screen and its popups without any network. It covers the length checks on the
 * id and password, the hand-off to Connecting with both values as extras, the auto-login
 * preference, the help and lost dialogs, and the network dialog that writes ddnsname and port.
 * Only SharedPreferences, toasts and the shadow's started intents are inspected.
 */
package kr.co.lorrorix.tempcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	@Test
	public void loginChecksLengthsThenOpensConnecting() {
		// A four-character id is saved, so the first click is expected to fail on the id length
		// even though the password is valid.
		prefs().edit().putString("id", "abcd").putString("password", PSWD).commit();
		Login login = start(Login.class, null);
		EditText id = login.findViewById(R.id.edt_id);
		EditText pswd = login.findViewById(R.id.edt_password);
		assertEquals("abcd", id.getText().toString());
		assertEquals(PSWD, pswd.getText().toString());

		login.findViewById(R.id.btn_login).performClick();
		assertEquals("아이디를 5자리로 입력하세요.", ShadowToast.getTextOfLatestToast());
		id.setText(ID);
		pswd.setText("123");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("비밀번호를 4자리 숫자로 입력하세요.", ShadowToast.getTextOfLatestToast());
		// Neither refusal has started an activity.
		assertNull(shadowOf(login).getNextStartedActivity());

		// The spaces around the password are expected to be trimmed, since the pswd extra must
		// read 1234.
		pswd.setText(" 1234 ");
		login.findViewById(R.id.btn_login).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Connecting.class.getName(), next.getComponent().getClassName());
		assertEquals(ID, next.getStringExtra("id"));
		assertEquals(PSWD, next.getStringExtra("pswd"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void autoLoginCheckboxSavesPreference() {
		Login login = start(Login.class, null);
		CheckBox auto = login.findViewById(R.id.chk_autologin);
		auto.performClick();
		assertTrue(prefs().getBoolean("isautologin", false));
		assertEquals("자동로그인을 설정합니다.", ShadowToast.getTextOfLatestToast());
		auto.performClick();
		assertFalse(prefs().getBoolean("isautologin", true));
	}

	@Test
	public void popupsCloseOnConfirm() throws Exception {
		Login login = start(Login.class, null);
		login.findViewById(R.id.btn_asquestion).performClick();
		AS_Dialog as = next(login, AS_Dialog.class);
		as.findViewById(R.id.btn_popup_confirm).performClick();
		assertTrue(as.isFinishing());

		// getActivityInfo throws if Lost_Dialog is not declared in the manifest, so this line
		// checks that it is registered before the test starts it directly.
		app.getPackageManager().getActivityInfo(new ComponentName(app, Lost_Dialog.class), 0);
		Lost_Dialog lost = start(Lost_Dialog.class, null);
		lost.findViewById(R.id.btn_popup_confirm).performClick();
		assertTrue(lost.isFinishing());
	}

	@Test
	public void networkDialogShowsDefaultAndSaves() {
		Login login = start(Login.class, null);
		shadowOf(login).clickMenuItem(R.id.action_network);
		Network_Dialog dialog = next(login, Network_Dialog.class);
		EditText ddns = dialog.findViewById(R.id.edt_ddns);
		EditText port = dialog.findViewById(R.id.edt_port);
		// With nothing saved, the dialog is expected to show an empty host and port 5000.
		assertEquals("", ddns.getText().toString());
		assertEquals("5000", port.getText().toString());

		// An empty port must neither close the dialog nor write a port key.
		port.setText("");
		((Button) dialog.findViewById(R.id.btn_popup_confirm)).performClick();
		assertFalse(dialog.isFinishing());
		assertFalse(prefs().contains("port"));

		// The trailing space in the host is expected to be dropped when it is saved.
		ddns.setText("localhost ");
		port.setText("6000");
		((Button) dialog.findViewById(R.id.btn_popup_confirm)).performClick();
		assertEquals("localhost", prefs().getString("ddnsname", null));
		assertEquals(6000, prefs().getInt("port", 0));
		assertEquals("네트워크 정보가 설정되었습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isFinishing());
	}
}
