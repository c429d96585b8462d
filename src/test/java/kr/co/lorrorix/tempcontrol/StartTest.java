/*
 * Checks where Intro leads from the launcher intent. With nothing saved it goes to Login. With
 * auto-login, id and password saved it goes through Connecting to Main, which gets the rooms the
 * Controller reports.
 */
package kr.co.lorrorix.tempcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends AppTest {

	private Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	@Test
	public void launcherWithNothingSavedOpensLogin() {
		Intro intro = start(Intro.class, launcher());
		idleFor(200);
		assertEquals(Login.class.getName(),
				shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void autoLoginGoesThroughConnectingToMain() throws Exception {
		// Two rooms are created, so arItem.size() == 2 at the end shows that the status reply
		// reached Main.
		startController(2);
		bindService();
		prefs().edit().putBoolean("isautologin", true).putString("id", ID).putString("password", PSWD)
				.commit();
		Intro intro = start(Intro.class, launcher());
		idleFor(200);
		Connecting connecting = next(intro, Connecting.class);
		idleFor(1000);
		waitUntil(() -> connecting.isFinishing());
		Main main = next(connecting, Main.class);
		waitUntil(() -> main.arItem != null && main.arItem.size() == 2);
	}
}
