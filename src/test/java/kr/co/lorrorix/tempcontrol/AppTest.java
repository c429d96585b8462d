package kr.co.lorrorix.tempcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Controller;

/** Acts as the Android host: hands SocketService to the screens, drives the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String ID = "abcde";
	static final String PSWD = "1234";

	final Application app = RuntimeEnvironment.getApplication();
	Controller controller;
	SocketService service;
	private final List<ActivityController<?>> started = new ArrayList<>();

	/** Starts the stand-in and points the settings at it. */
	Controller startController(int rooms) throws Exception {
		controller = new Controller(0, ID, PSWD, rooms);
		prefs().edit().putString("ddnsname", "localhost").putInt("port", controller.port).commit();
		return controller;
	}

	SocketService bindService() {
		service = Robolectric.setupService(SocketService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SocketService.class), service.onBind(null));
		return service;
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("Lorrorix_TempControl", 0);
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		started.add(c);
		return c.setup().get();
	}

	/** The lifecycle of a screen that start or next opened. */
	ActivityController<?> lifecycle(Activity activity) {
		for (ActivityController<?> c : started) {
			if (c.get() == activity) {
				return c;
			}
		}
		throw new AssertionError("not started here");
	}

	/** Opens the screen that the given one started last, checking that it is cls. */
	<T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/** Answers the latest dialog with its positive button. */
	void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until cond holds; the socket threads work meanwhile. */
	void waitUntil(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens Connecting with the id and a password, as Login hands them over. */
	Connecting connecting(String pswd) {
		return start(Connecting.class,
				new Intent(app, Connecting.class).putExtra("id", ID).putExtra("pswd", pswd));
	}

	/** Logs in through Connecting and returns Main. */
	Main loginToMain(int rooms) throws Exception {
		startController(rooms);
		bindService();
		Connecting connecting = connecting(PSWD);
		idleFor(1000);
		waitUntil(() -> connecting.isFinishing());
		return next(connecting, Main.class);
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<?> c : started) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		if (controller != null) {
			controller.close();
		}
		if (service != null) {
			service.onDestroy();
		}
	}
}
