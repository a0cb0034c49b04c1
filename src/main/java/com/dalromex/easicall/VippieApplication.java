package com.dalromex.easicall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.widget.Toast;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dalromex.easicall.callslog.CallsLogImpl;
import com.dalromex.easicall.contacts.ContactNumbers;
import com.dalromex.easicall.contacts.ContactsRepositoryImpl;
import com.dalromex.easicall.dialer.CallTypeChooseActivity;
import com.dalromex.easicall.features.FeaturesManager;
import com.dalromex.easicall.features.IFeaturesManager;

import com.dalromex.easicall.messages.MessagesActivity;
import com.dalromex.easicall.messages.MessagesRepository;
import com.dalromex.easicall.push.VippiePushReceiver;
import com.dalromex.easicall.settings.AndroidSettings;
import com.dalromex.easicall.settings.SettingsManagerImpl;
import com.dalromex.easicall.service.xmpp.IXmppManager;
import com.dalromex.easicall.service.xmpp.core.XmppManager;
import com.dalromex.easicall.service.xmpp.core.XmppMessageSender;
import com.dalromex.easicall.service.xmpp.core.XmppNotificationHelper;
import com.dalromex.easicall.sip.SipContactsSynchronizationManager;
import com.dalromex.easicall.sip.SipManager;
import com.dalromex.easicall.ui.UIHelper;
import com.dalromex.easicall.sip.SipServersManager;
import com.dalromex.easicall.util.NotificationHelper;
import com.dalromex.easicall.util.PhoneNumber;
import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipCallsManagerListenerStub;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * The application: holds the context and hands out the shared managers through static getters.
 */
public class VippieApplication extends Application {

	private static Context sContext;
	private static SipManager sSipManager;
	private static boolean sApplicationRunning = false;
	private static boolean sInForeground = false;
	private static ApplicationForegroundListener sForegroundListener;
	private static XmppMessageSender sXmppMessageSender;

	public interface ApplicationForegroundListener {
		void onApplicationInForeground(boolean isForeground);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
		sSipManager = new SipManager(sContext);
		// XMPP is a build option: when it is off nothing of it starts.
		if (VersionManager.XMPP) {
			getXmppManager().startXmppService(sContext);
		}
	}

	public static Context getContext() {
		return sContext;
	}

	public static AndroidSettings getSettings() {
		return SettingsManagerImpl.getInstance();
	}

	public static String getAppVersion() {
		try {
			return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			Log.e(e);
			return "";
		}
	}

	public static String getVippiePackageName() {
		return sContext.getPackageName();
	}

	public static boolean isApplicationRunning() {
		return sApplicationRunning;
	}

	public static void setApplicationRunning(boolean running) {
		sApplicationRunning = running;
	}

	public static boolean isApplicationInForeground() {
		return sInForeground;
	}

	public static void setApplicationForegroundListener(ApplicationForegroundListener listener) {
		sForegroundListener = listener;
	}

	static void onActivityForeground(boolean foreground) {
		sInForeground = foreground;
		if (sForegroundListener != null) {
			sForegroundListener.onApplicationInForeground(foreground);
		}
	}

	public static IFeaturesManager getFeaturesManager() {
		return FeaturesManager.getInstance();
	}

	/**
	 * The phone's device id, or null when it has none or may not be read.
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceId_2() {
		try {
			return ((TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static ISipManager getSipManager() {
		return sSipManager;
	}

	public static IMessagesRepository getMessagesRepository() {
		return MessagesRepository.getInstance();
	}

	public static ContactsRepository getContactsRepository() {
		return ContactsRepositoryImpl.getInstance();
	}

	public static ContentResolver getContentResolverStatic() {
		return sContext.getContentResolver();
	}

	public static CallsLog getCallLog() {
		return CallsLogImpl.getInstance();
	}

	/**
	 * The contact's name, or the fallback for a number that is no stored contact.
	 */
	public static String getDisplayName(Contact contact, String fallback) {
		String name = contact != null ? contact.getDisplayName() : null;
		return name != null && name.length() > 0 ? name : fallback;
	}

	/**
	 * The name of the contact with this number, else the number.
	 */
	public static String getDisplayName(String number) {
		return getDisplayName(getContactsRepository().fetch(number, true), number);
	}

	/**
	 * Opens the messages of the URI: its display name is the address, its user the login.
	 */
	public static void sendMessageWithLogin(Context context, SipUri uri) {
		Intent intent = MessagesActivity.createStartIntent(context, uri);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Registration needs a stored login and password.
	 */
	public static boolean isRegisterPossible() {
		Settings settings = getSettings();
		return settings.getUserName().length() > 0 && settings.getPassword().length() > 0;
	}

	/**
	 * Registration may start by itself only for an account that finished sign-up.
	 */
	public static boolean isAutoRegisterPossible() {
		return getSettings().isRegistered();
	}

	/**
	 * Opens the SIP manager (starting the SIP service) and registers with the stored account.
	 */
	public static void register() {
		register(false);
	}

	public static void registerFromPushNotification() {
		register(true);
	}

	/**
	 * Registers with Google's push service (or unregisters): the id it gives goes to the server in
	 * VippiePushReceiver.onRegistered.
	 */
	public static void registerPushNotificationService() {
		VippiePushReceiver.refreshAppC2DMRegistrationState(sContext, true);
	}

	public static void unregisterPushNotificationService() {
		VippiePushReceiver.refreshAppC2DMRegistrationState(sContext, false);
	}

	private static Intent sPendingPushIntent;

	/**
	 * Keeps the push pop-up's intent until the registration the push started has its answer, then
	 * starts it (at once when already registered). A later push replaces one still waiting.
	 */
	public static void setPendingPushIntent(Intent intent) {
		synchronized (VippieApplication.class) {
			boolean waiting = sPendingPushIntent != null;
			sPendingPushIntent = intent;
			if (waiting) {
				return;
			}
		}
		if (sSipManager.isRegistered()) {
			startPendingPushIntent();
			return;
		}
		sSipManager.registerListener(new ISipManager.SipManagerListener() {
			@Override
			public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String[] info) {
				sipManager.unregisterListener(this);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						startPendingPushIntent();
					}
				});
			}

			@Override
			public void onRegistrationStarted(ISipManager sipManager) {
			}

			@Override
			public void onReady(ISipManager sipManager) {
			}

			@Override
			public void onOpen(ISipManager sipManager) {
			}

			@Override
			public void onClose(ISipManager sipManager) {
			}
		});
	}

	private static void startPendingPushIntent() {
		Intent intent;
		synchronized (VippieApplication.class) {
			intent = sPendingPushIntent;
			sPendingPushIntent = null;
		}
		if (intent != null) {
			sContext.startActivity(intent);
		}
	}

	private static void register(boolean fromPush) {
		sSipManager.open(fromPush);
		try {
			sSipManager.register(SipProfile.create(getSettings()));
		} catch (ISipManager.SipManagerException e) {
			Log.e(e);
		}
	}

	public static void unregister() {
		try {
			sSipManager.unregister();
		} catch (ISipManager.SipManagerException e) {
			Log.e(e);
		}
	}

	public static void restartSipManager() {
		sSipManager.close();
		register();
	}

	/**
	 * Always the manager, for the screens that ask it; it connects only once XmppService, started
	 * when VersionManager.XMPP is on, has given it its storage.
	 */
	public static IXmppManager getXmppManager() {
		return XmppManager.getInstance();
	}

	public static synchronized XmppMessageSender getXmppMessageSender() {
		if (sXmppMessageSender == null) {
			sXmppMessageSender = new XmppMessageSender(getXmppManager());
		}
		return sXmppMessageSender;
	}

	/**
	 * A short toast of the formatted string; may be called from any thread.
	 */
	public static void showToast(int resId, Object... args) {
		UIHelper.showToast(sContext, sContext.getString(resId, args), Toast.LENGTH_SHORT);
	}

	public static void showToast(String text) {
		UIHelper.showToast(sContext, text, Toast.LENGTH_SHORT);
	}

	/**
	 * Refreshes the XMPP status notification.
	 */
	public static void updateXmppRegistrationStatus() {
		if (VersionManager.XMPP) {
			XmppNotificationHelper.updateRegistrationNotification(sContext);
		}
	}

	/**
	 * One-shot: the next handleNumber places its call over VoIP without offering call-through.
	 */
	private static boolean sCallVoip;
	/**
	 * The call-through access number of the native call about to be placed.
	 */
	private static String sCallThruNumber;

	/**
	 * A free call, 1 audio or 2 video: a service user's number goes to its login. The host is filled
	 * in where the URI has none.
	 */
	public static void makeCall(Context context, SipUri uri, int callMode) {
		placeCall(context, getProperDestinationHost(changeToVippieCall(uri)), callMode == Settings.VideoCallMode.VIDEO);
	}

	/**
	 * A free call in the call mode of the settings when useCallMode is set, asking for it when the
	 * settings say so and the context can show a dialog; otherwise an audio call.
	 */
	public static void makeCall(final Context context, SipUri uri, boolean useCallMode) {
		final SipUri destination = getProperDestinationHost(uri);
		Settings settings = getSettings();
		int callMode = useCallMode && settings.isVideoEnabled() ? settings.getCallMode() : Settings.VideoCallMode.AUDIO;
		if (callMode == Settings.VideoCallMode.ASK && context instanceof Activity) {
			String[] modes = { context.getString(R.string.call_mode_audio), context.getString(R.string.call_mode_video) };
			new AlertDialog.Builder(context).setTitle(getCallName(destination))
					.setItems(modes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							placeCall(context, destination, which == 1);
						}
					}).show();
		} else {
			placeCall(context, destination, callMode == Settings.VideoCallMode.VIDEO);
		}
	}

	/**
	 * A paid call to a phone number: the URI's user is "int" and the number.
	 */
	public static void makeGsmCall(Context context, SipUri uri) {
		placeCall(context, getProperDestinationHost(uri), false);
	}

	/**
	 * Calls back from a push notification, 1 audio or 2 video, once the SIP manager (maybe started
	 * for the push) is registered.
	 */
	public static void makeCallFromPushNotification(final Context context, SipUri uri, final int callMode) {
		final SipUri destination = getProperDestinationHost(uri);
		runWhenRegistered(new Runnable() {
			@Override
			public void run() {
				placeCall(context, destination, callMode == Settings.VideoCallMode.VIDEO);
			}
		});
	}

	/**
	 * Answers a call that the server parked for this user and announced by push: a call to the
	 * parking number carrying the push's Replaces header, shown with the caller's name.
	 */
	public static void makeCallToParking(Context context, SipUri uri, final String replacesHeader) {
		final SipUri destination = addHostIfMissing(SipUri.create(VersionManager.PARKING_NUMBER, uri.getHost(),
				getCallName(uri), ""));
		runWhenRegistered(new Runnable() {
			@Override
			public void run() {
				Log.i("VippieApplication call to parking " + destination);
				try {
					showFailureWhenEnded(sSipManager.getCallManager().makeParkingCall(destination, replacesHeader));
				} catch (ISipCallsManager.SipCallsManagerException e) {
					Log.w("VippieApplication call to parking failed: " + e);
				}
			}
		});
	}

	private static String getCallName(SipUri uri) {
		String name = uri.getDisplayName();
		if (name.length() == 0) {
			name = uri.getUser();
			if (name.startsWith(SipServersManager.GSM_CALL_PREFIX)) {
				name = name.substring(SipServersManager.GSM_CALL_PREFIX.length());
			}
		}
		return name;
	}

	/**
	 * The calls manager opens the call screen. Without registration there is nothing to call with.
	 */
	private static void placeCall(Context context, SipUri uri, boolean video) {
		SipUri destination = SipUri.create(uri.getUser(), uri.getHost(), getCallName(uri), uri.getParams());
		Log.i("VippieApplication call to " + destination + " video: " + video);
		if (!sSipManager.isRegistered()) {
			Toast.makeText(context, R.string.call_not_registered, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			showFailureWhenEnded(sSipManager.getCallManager().makeCall(destination, video));
		} catch (ISipCallsManager.SipCallsManagerException e) {
			Log.w("VippieApplication call failed: " + e);
		}
	}

	/**
	 * Tells why the call failed when it ends with an error; 487 answers our own cancel. The call
	 * may end before the call screen listens, so this listens from the start.
	 */
	private static void showFailureWhenEnded(final ISipCall placed) {
		final ISipCallsManager callsManager = sSipManager.getCallManager();
		callsManager.registerListener(new SipCallsManagerListenerStub() {
			@Override
			public void onCallEnded(ISipCall call) {
				if (call != placed) {
					return;
				}
				callsManager.unregisterListener(this);
				final int error = call.getLastError();
				if (error != 0 && error != 487) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(sContext, getCallFailedText(error), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
	}

	private static String getCallFailedText(int error) {
		switch (error) {
		case 486:
		case 600:
			return sContext.getString(R.string.call_failed_busy);
		case 404:
		case 484:
		case 604:
			return sContext.getString(R.string.call_failed_not_found);
		default:
			return sContext.getString(R.string.call_failed, error);
		}
	}

	/**
	 * Runs the action on the main thread once registered, registering when that is not under way.
	 * A failed registration drops it.
	 */
	private static void runWhenRegistered(final Runnable action) {
		if (sSipManager.isRegistered()) {
			action.run();
			return;
		}
		sSipManager.registerListener(new ISipManager.SipManagerListener() {
			@Override
			public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String[] info) {
				sipManager.unregisterListener(this);
				if (status == 200) {
					new Handler(Looper.getMainLooper()).post(action);
				} else {
					Log.w("VippieApplication registration failed (" + status + "), call dropped");
				}
			}

			@Override
			public void onRegistrationStarted(ISipManager sipManager) {
			}

			@Override
			public void onReady(ISipManager sipManager) {
			}

			@Override
			public void onOpen(ISipManager sipManager) {
			}

			@Override
			public void onClose(ISipManager sipManager) {
			}
		});
		if (!sSipManager.isRegistering()) {
			registerFromPushNotification();
		}
	}

	/**
	 * A call through the phone network, which the app does not intercept: emergency numbers and
	 * call-through ("access number,number").
	 */
	public static void nativeCall(String number) {
		Log.i("VippieApplication native call to " + number + (sCallThruNumber != null ? " through " + sCallThruNumber : ""));
		sCallThruNumber = null;
		Intent intent = new Intent(Intent.ACTION_CALL, android.net.Uri.fromParts("tel", number, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			sContext.startActivity(intent);
		} catch (Exception e) {
			Log.e("VippieApplication native call failed: " + e);
		}
	}

	public static void setCallThruNumber(String number) {
		sCallThruNumber = number;
	}

	public static void setCallVoip(boolean voip) {
		sCallVoip = voip;
	}

	/**
	 * Calls (action 0 or 1) or messages (action 2) the address. A phone number goes to its
	 * user's login when it is a known Vippie number, else to the phone network; logins and short
	 * numbers go as they are. With call-through on, a call to a phone number first offers VoIP or
	 * call-through (CallTypeChooseActivity), unless setCallVoip(true) chose VoIP. An XMPP address
	 * can only be messaged.
	 */
	public static void handleNumber(Context context, com.jalvatra.util.Uri uri, int action) {
		boolean callVoip = sCallVoip;
		sCallVoip = false;
		if (!(uri instanceof SipUri)) {
			if (action == 2) {
				startScreen(context, MessagesActivity.createStartIntent(context, uri));
			}
			return;
		}
		SipUri sipUri = (SipUri) uri;
		if (action != 2 && !callVoip && SettingsManagerImpl.getInstance().isCallThruEnabled()
				&& SipUri.isPhoneNumber(sipUri.getUser())) {
			startScreen(context, new Intent(context, CallTypeChooseActivity.class)
					.putExtra(CallTypeChooseActivity.EXTRA_NUMBER, sipUri.getUser()));
			return;
		}
		SipUri destination = changeToVippieCall(SipUri.create(sipUri.getUser(), sipUri.getHost(),
				getCallName(sipUri), sipUri.getParams()), true);
		if (action == 2) {
			sendMessageWithLogin(context, destination);
		} else if (destination.getUser().startsWith(SipServersManager.GSM_CALL_PREFIX)) {
			makeGsmCall(context, destination);
		} else {
			makeCall(context, destination, true);
		}
	}

	private static void startScreen(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Asks which number when the contact has several for the action, then handles that one.
	 */
	public static void handleContact(final Context context, Contact contact, final int action) {
		int types = getContactNumbersContactTypesForAction(action);
		if (ContactNumbers.getNumbersCount(contact, types) > 1) {
			final ContactNumbers numbers = new ContactNumbers();
			numbers.init(context, contact, types);
			showContactNumbersDialog(context, contact.getDisplayName(), numbers.getLabels(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							handleNumber(context, numbers.getUri()[item], action);
						}
					});
		} else if (contact.getCurrentPhone() != null) {
			handleNumber(context, contact.getCurrentPhone().getUri(), action);
		}
	}

	/**
	 * Messages (action 2) may go to XMPP addresses too, calls only to regular numbers.
	 */
	public static int getContactNumbersContactTypesForAction(int action) {
		return action == 2 ? ContactNumbers.ALL : ContactNumbers.REGULAR;
	}

	public static void showContactNumbersDialog(Context context, String title, String[] labels,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setItems(labels, listener).show();
	}

	/**
	 * The SIP address presence is kept under: a known Vippie number becomes its user's login.
	 * Addresses that are not SIP (XMPP) have none: null.
	 */
	public static com.jalvatra.util.Uri convertToNormalizedSipUri(com.jalvatra.util.Uri uri) {
		return uri instanceof SipUri ? changeToVippieCall((SipUri) uri) : null;
	}

	public static SipUri changeToVippieCall(SipUri uri) {
		return changeToVippieCall(uri, false);
	}

	/**
	 * A phone number known as a Vippie number becomes its user's login, shown as that number in
	 * the form its messages are filed under. With toPhoneNetwork, any other full phone number
	 * becomes "int" and the number in international form. Logins, short numbers and "int" users
	 * stay as they are; host and params are kept.
	 */
	public static SipUri changeToVippieCall(SipUri uri, boolean toPhoneNetwork) {
		if (!SipUri.isPhoneNumber(uri.getUser())) {
			return uri;
		}
		String number = SipContactsSynchronizationManager.prepareNumber(uri.getUser());
		if (number == null) {
			return uri;
		}
		SipContactsSynchronizationManager sync = sSipManager.getSipContactsSynchronizationManager();
		String login = sync.isVippieNumber(number) ? sync.getVippieLoginForNumber(number) : "";
		if (login.length() > 0) {
			return SipUri.create(login, uri.getHost(), number, uri.getParams());
		}
		if (toPhoneNetwork && sync.verifyNumber(number)) {
			return SipUri.create(SipServersManager.GSM_CALL_PREFIX + number, uri.getHost(), uri.getDisplayName(),
					uri.getParams());
		}
		return uri;
	}

	/**
	 * The host of the server that serves the URI's login; without one in the servers list, the
	 * URI's own host, or else the account's SIP server.
	 */
	public static SipUri getProperDestinationHost(SipUri uri) {
		String server = SipServersManager.getServerForLogin(uri.getUser());
		if (server != null && server.length() > 0) {
			return SipUri.create(uri.getUser(), server, uri.getDisplayName(), uri.getParams());
		}
		return addHostIfMissing(uri);
	}

	public static SipUri addHostIfMissing(SipUri uri) {
		if (uri.hasEmptyHost()) {
			return SipUri.create(uri.getUser(), getSettings().getSipServer(), uri.getDisplayName(), uri.getParams());
		}
		return uri;
	}

	/**
	 * The number of an intercepted call address such as "tel:+48 600-100-200": without the scheme
	 * and separators, digits and '+' only.
	 */
	public static String normalizeNumber(String number) {
		if (number == null) {
			return null;
		}
		int colon = number.indexOf(':');
		return PhoneNumber.normalize(colon >= 0 ? number.substring(colon + 1) : number);
	}

	/**
	 * Quits: unregisters, closes the SIP manager (which stops the service) and hides the
	 * notifications.
	 */
	public static void exitApp() {
		setApplicationRunning(false);
		unregister();
		sSipManager.close();
		if (VersionManager.XMPP) {
			getXmppManager().stopXmppService(sContext);
		}
		NotificationHelper.hideAllNotifications(sContext);
	}
}
