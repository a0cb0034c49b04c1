package com.dalromex.easicall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;

import com.dalromex.easicall.settings.SettingsEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.providers.HostProviders;
import standin.sip.SipServer;
import standin.web.WebServer;

/**
 * The host's part of starting the app under Robolectric: starts the stand-ins of the provider's web
 * and SIP servers and points the app's settings at them, launches the manifest's launcher activity
 * with the launcher intent, then starts each activity the app asks for and creates the services it
 * starts or binds, as Android would. Run it with
 * `mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`; it prints the activity
 * on top and writes its screenshot to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	private static AppLauncher sCurrent;
	private static Application sProcess;

	private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();
	/** Started activities that another one covers, or that the user left. */
	private final java.util.Set<ActivityController<? extends Activity>> mStopped = new java.util.HashSet<>();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
	private WebServer mWeb;
	private SipServer mSip;
	private int mStartId;
	private boolean mHostProviders;
	private final List<Intent> mOtherServices = new ArrayList<>();

	public AppLauncher() {
		sCurrent = this;
	}

	@Test
	public void start() throws Exception {
		Activity top = launch();
		waitFor("the splash to pass", () -> top() != null && !(top() instanceof Main));
		System.out.println("On top: " + top().getClass().getName());
		System.out.println("Screenshot: " + screenshot(top(), "start"));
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
			setSetting(SettingsEditor.KEY_WEB_SERVER_OVERRIDE, mWeb.getBaseUrl());
		}
		return mWeb;
	}

	/**
	 * The SIP stand-in, started on first use, with the app's SIP server settings pointing at it; it
	 * knows the web stand-in's accounts.
	 */
	public SipServer sip() {
		if (mSip == null) {
			final WebServer web = web();
			try {
				mSip = new SipServer();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			mSip.setAccountSource(login -> web.findByLogin(login) == null ? null : web.findByLogin(login).password);
			mSip.setWeb(web);
			setSetting(SettingsEditor.KEY_SIP_SERVER, mSip.getHost());
			setSetting(SettingsEditor.KEY_SIP_PORT, String.valueOf(mSip.getPort()));
			setSetting(SettingsEditor.KEY_TRANSPORT, "0");
		}
		return mSip;
	}

	/** Gives the app a signed-up account on the stand-ins, as sign-up would have left it. */
	public WebServer.Account signedUp(String phoneNumber, String login, String password) {
		WebServer.Account account = web().addAccount(phoneNumber, login, password);
		sip();
		setSetting(SettingsEditor.KEY_USER_NAME, login);
		setSetting(SettingsEditor.KEY_PASSWORD, password);
		setSetting(SettingsEditor.KEY_REGISTERED, "true");
		setSetting(SettingsEditor.KEY_FIRST_RUN, "false");
		return account;
	}

	/** Sets and saves one of the app's settings. */
	public static void setSetting(String key, String value) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get(key).setValue(value);
		editor.commit();
	}

	/**
	 * Signs the user up, starts the app and waits for it at rest: the dialer shown and the account
	 * registered.
	 */
	public DialerTabsActivity registered(String phoneNumber, String login, String password) {
		signedUp(phoneNumber, login, password);
		return atRest();
	}

	/** Starts the app of the account signed up and waits for the dialer shown, registered. */
	public DialerTabsActivity atRest() {
		launch();
		waitFor("the dialer, registered", () -> top() instanceof DialerTabsActivity && VippieApplication.getSipManager().isRegistered());
		return (DialerTabsActivity) top();
	}

	/** Ends the app as its process would end: activities, services, then the stand-ins. */
	public void stop() {
		for (ActivityController<? extends Activity> controller : mStarted) {
			if (!controller.get().isDestroyed()) {
				controller.get().finish();
			}
		}
		destroyFinishedActivities();
		for (ServiceController<? extends Service> service : mServices.values()) {
			service.destroy();
		}
		mServices.clear();
		if (mSip != null) {
			mSip.stop();
		}
		if (mWeb != null) {
			mWeb.stop();
		}
	}

	/** Launches the app from its launcher intent and returns the activity on top. */
	public Activity launch() {
		prepareServices();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/**
	 * Starts the stand-ins and readies the app's services to be created when the app first starts
	 * or binds them.
	 */
	public void prepareServices() {
		web();
		sip();
		hostProviders();
		Application app = RuntimeEnvironment.getApplication();
		// A new application is a new process: the features (balance...) that the last one built
		// on its SIP manager, and the repositories on its content resolver and database, go with it.
		if (sProcess != app) {
			sProcess = app;
			for (Class<?> singleton : new Class<?>[] { com.dalromex.easicall.features.FeaturesManager.class,
					com.dalromex.easicall.contacts.ContactsRepositoryImpl.class, com.dalromex.easicall.callslog.CallsLogImpl.class,
					com.dalromex.easicall.messages.MessagesRepository.class }) {
				ReflectionHelpers.setStaticField(singleton, "sInstance", null);
			}
		}
		// The system context that Android's activity thread holds (it is null under Robolectric),
		// which it reads when an activity hosts others, as the tab host does.
		Object thread = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClass().getClassLoader(),
				"android.app.ActivityThread"), "currentActivityThread");
		if (ReflectionHelpers.getField(thread, "mSystemContext") == null) {
			ReflectionHelpers.setField(thread, "mSystemContext", app.getBaseContext());
		}
		try {
			for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
				ComponentName component = new ComponentName(app, service.name);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component,
						new ServiceBinder(component));
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Registers Android's own content providers (contacts, call log, SMS inbox) once, as the host has them. */
	public void hostProviders() {
		if (!mHostProviders) {
			mHostProviders = true;
			for (String authority : HostProviders.AUTHORITIES) {
				Robolectric.setupContentProvider(HostProviders.class, authority);
			}
		}
	}

	/** Starts the activity the intent names, then every activity started after it. */
	public Activity start(Intent intent) {
		startOne(intent);
		return followStarted();
	}

	/** Starts each activity the app has asked for since the last call; returns the one on top. */
	public Activity followStarted() {
		Application app = RuntimeEnvironment.getApplication();
		pump();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
				if (info != null) {
					next.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				}
			}
			if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
				ActivityController<? extends Activity> running = running(next);
				if (running != null) {
					bringToFront(running, next);
				} else {
					startOne(next);
				}
			}
		}
		return top();
	}

	/**
	 * The started activity that Android gives the intent instead of starting a new one: any of its
	 * class for REORDER_TO_FRONT; for a single-top one (by flag or manifest) the one on top, or any
	 * one with CLEAR_TOP.
	 */
	private ActivityController<? extends Activity> running(Intent intent) {
		ActivityController<? extends Activity> found = null;
		for (ActivityController<? extends Activity> controller : mStarted) {
			if (!controller.get().isFinishing() && controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
				found = controller;
			}
		}
		if (found == null) {
			return null;
		}
		int flags = intent.getFlags();
		boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		try {
			singleTop |= RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
					== android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		boolean taken = (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
				|| singleTop && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || found.get() == top());
		return taken ? found : null;
	}

	/**
	 * Brings the activity to the front with the intent: the ones above it finish under CLEAR_TOP,
	 * and one that the user left starts again.
	 */
	private void bringToFront(ActivityController<? extends Activity> controller, Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = mStarted.indexOf(controller) + 1; i < mStarted.size(); i++) {
				mStarted.get(i).get().finish();
			}
		}
		ActivityController<? extends Activity> top = topController();
		if (top != controller && mStopped.add(top)) {
			top.pause().stop();
		}
		mStarted.remove(controller);
		mStarted.add(controller);
		controller.newIntent(intent);
		if (mStopped.remove(controller)) {
			controller.restart().resume().windowFocusChanged(true);
		}
		pump();
	}

	/**
	 * The user leaves the app, with the home key or as its task moves to the back: the activities
	 * pause and stop until an intent brings one back.
	 */
	public void leave() {
		for (ActivityController<? extends Activity> controller : mStarted) {
			if (!controller.get().isFinishing() && mStopped.add(controller)) {
				controller.pause().stop();
			}
		}
		pump();
	}

	/** The newest activity of that class started so far, finished or not; null if none. */
	public <T extends Activity> T last(Class<T> cls) {
		for (int i = mStarted.size() - 1; i >= 0; i--) {
			if (cls.isInstance(mStarted.get(i).get())) {
				return cls.cast(mStarted.get(i).get());
			}
		}
		return null;
	}

	/** The newest started activity that has not finished. */
	public Activity top() {
		ActivityController<? extends Activity> top = topController();
		return top == null ? null : top.get();
	}

	private ActivityController<? extends Activity> topController() {
		for (int i = mStarted.size() - 1; i >= 0; i--) {
			if (!mStarted.get(i).get().isFinishing()) {
				return mStarted.get(i);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void startOne(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// The activity below leaves the screen, as Android pauses and stops it.
			ActivityController<? extends Activity> below = topController();
			if (below != null && mStopped.add(below)) {
				below.pause().stop();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			// The window shown on top gets the focus.
			controller.windowFocusChanged(true);
			mStarted.add(controller);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		pump();
	}

	/** Runs the main looper and hands the services the start and stop requests the app made. */
	private void pump() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++mStartId);
			} else {
				mOtherServices.add(intent);
			}
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			destroyService(intent.getComponent().getClassName());
		}
		for (String name : new ArrayList<>(mServices.keySet())) {
			if (shadowOf(mServices.get(name).get()).isStoppedBySelf()) {
				destroyService(name);
			}
		}
		destroyFinishedActivities();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Destroys the activities that have finished, and brings back the one then on top, as Android does. */
	private void destroyFinishedActivities() {
		boolean destroyed = false;
		for (ActivityController<? extends Activity> controller : mStarted) {
			Activity activity = controller.get();
			if (activity.isFinishing() && !activity.isDestroyed()) {
				(mStopped.remove(controller) ? controller : controller.pause().stop()).destroy();
				destroyed = true;
			}
		}
		ActivityController<? extends Activity> top = topController();
		if (destroyed && top != null && mStopped.remove(top)) {
			top.restart().resume().windowFocusChanged(true);
		}
	}

	/** The running service of that class, created as Android would on its first start or bind. */
	@SuppressWarnings("unchecked")
	public Service service(String name) {
		ServiceController<? extends Service> controller = mServices.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			mServices.put(name, controller);
		}
		return controller.get();
	}

	/** The requests the app sent to other apps' services (Google's push service...), oldest first. */
	public List<Intent> otherServices() {
		return mOtherServices;
	}

	public boolean isServiceRunning(String name) {
		return mServices.containsKey(name);
	}

	private void destroyService(String name) {
		ServiceController<? extends Service> controller = mServices.remove(name);
		if (controller != null) {
			controller.destroy();
		}
	}

	/** The binder the app gets when binding a service: the real service's, once it is created. */
	private class ServiceBinder extends Binder {
		private final ComponentName mComponent;
		private IBinder mBinder;

		ServiceBinder(ComponentName component) {
			mComponent = component;
		}

		@Override
		public IInterface queryLocalInterface(String descriptor) {
			if (mBinder == null || !mServices.containsKey(mComponent.getClassName())) {
				mBinder = service(mComponent.getClassName()).onBind(new Intent().setComponent(mComponent));
			}
			return mBinder == null ? null : mBinder.queryLocalInterface(descriptor);
		}
	}

	/** Keeps the app's calls in the reference, as its calls manager announces them. */
	public static void followCalls(java.util.concurrent.atomic.AtomicReference<com.jalvatra.sip.ISipCall[]> calls) {
		VippieApplication.getSipManager().getCallManager().registerListener(new com.jalvatra.sip.SipCallsManagerListenerStub() {
			@Override
			public void onCalls(com.jalvatra.sip.ISipCall[] current, com.jalvatra.sip.ISipCall active) {
				calls.set(current);
			}
		});
	}

	/** Types the number's digits on the dialpad. */
	public static void type(com.dalromex.easicall.dialer.widget.Dialpad dialpad, String number) {
		int[] digits = { R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2, R.id.dialpad_btn_3, R.id.dialpad_btn_4,
				R.id.dialpad_btn_5, R.id.dialpad_btn_6, R.id.dialpad_btn_7, R.id.dialpad_btn_8, R.id.dialpad_btn_9 };
		for (char digit : number.toCharArray()) {
			press(dialpad.getButton(digits[digit - '0']));
		}
	}

	/** A finger's tap on the view: down, then up. */
	public static void press(View button) {
		long now = android.os.SystemClock.uptimeMillis();
		button.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** Runs the app's main looper and services until nothing is left to do now. */
	public static void idle() {
		if (sCurrent != null) {
			sCurrent.pump();
		} else {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Runs the main looper, moving its clock on, until the condition holds (work on other threads,
	 * such as web and SIP requests, takes real time); fails after 40 s of wall-clock time (the
	 * Instant clock, since Robolectric moves System's with the looper's).
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		java.time.Instant end = java.time.Instant.now().plusSeconds(40);
		while (!condition.getAsBoolean()) {
			if (java.time.Instant.now().isAfter(end)) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			idle();
			if (sCurrent != null) {
				sCurrent.followStarted();
			}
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
