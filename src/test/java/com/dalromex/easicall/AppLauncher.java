package com.dalromex.easicall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import com.dalromex.easicall.settings.SettingsEditor;

import standin.web.WebServer;

/**
 * The host's part of starting the app under Robolectric: starts the stand-in of the provider's web
 * server and points the app's web server setting at it, launches the manifest's launcher activity
 * with the launcher intent, then starts each activity the app asks for, as Android would. Run it
 * with `mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`; it prints the
 * activity on top and writes its screenshot to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();
	private WebServer mWeb;

	@Test
	public void start() throws Exception {
		Activity top = launch();
		System.out.println("On top: " + top.getClass().getName());
		System.out.println("Screenshot: " + screenshot(top, "start"));
		stop();
	}

	/** The web stand-in, started on first use, with the app's web server setting pointing at it. */
	public WebServer web() {
		if (mWeb == null) {
			try {
				mWeb = new WebServer().start();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			SettingsEditor editor = VippieApplication.getSettings().getEditor();
			editor.get(SettingsEditor.KEY_WEB_SERVER_OVERRIDE).setValue(mWeb.getBaseUrl());
			editor.commit();
		}
		return mWeb;
	}

	/** Stops the stand-ins. */
	public void stop() {
		if (mWeb != null) {
			mWeb.stop();
		}
	}

	/** Launches the app from its launcher intent and returns the activity on top. */
	public Activity launch() {
		web();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/** Starts the activity the intent names, then every activity started after it. */
	public Activity start(Intent intent) {
		startOne(intent);
		return followStarted();
	}

	/** Starts each activity the app has asked for since the last call; returns the one on top. */
	public Activity followStarted() {
		Application app = RuntimeEnvironment.getApplication();
		idle();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
				startOne(next);
			}
		}
		return top();
	}

	/** The newest started activity that has not finished. */
	public Activity top() {
		for (int i = mStarted.size() - 1; i >= 0; i--) {
			Activity activity = mStarted.get(i).get();
			if (!activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void startOne(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			mStarted.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, moving its clock on, until the condition holds (work on other threads,
	 * such as web requests, takes real time); fails after 20 s.
	 */
	public static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Draws the activity's window into target/screenshots/<name>.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsoluteFile();
	}
}
