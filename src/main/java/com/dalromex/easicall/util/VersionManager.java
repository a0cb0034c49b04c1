/*
 * Holds compile-time build settings for the dialer: feature switches, server endpoints, SIP and
 * tunnel parameters, and selector fields where one int picks among a family of option codes (for
 * example BALANCE picks BALANCE_VPS from the BALANCE_* set). A few static methods turn those
 * selectors into yes/no answers. The remaining methods report device and package facts read from
 * the platform Build fields, the package manager and /proc/cpuinfo. Class initialization reads the
 * application context through VippieApplication, so that context must exist before this class is
 * first initialized. CPU details are parsed once and cached in a static field.
 */
package com.dalromex.easicall.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.jalvatra.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The purpose of this class is to manage the features of the application and their containing values.
 * Features can be enabled or disabled by configuring their corresponding values (usually boolean ones).
 */
public class VersionManager {

  public static final boolean RELEASE = true;

  public static final int VERSION_MARKET = 0;

  /**
   * Set this to VERSION_MARKET for Market version
   */
  public static final int VERSION = VERSION_MARKET;

  /**
   * VERSION_MARKET (0) and this code are the values VERSION may hold; since VERSION is set to
   * VERSION_MARKET, this code is not the active one.
   */
  public static final int VERSION_RESELLER = 1;

  public static final String PLATFORM_NAME = "and";
  public static final String VIPPIE_WEB_SERVER = "https://sip.voipco.example";
  public static final String VIPPIE_WEB_SERVER_2 = "https://sip.voipco.example";
  /**
   * Built by concatenation as PLATFORM_NAME, a colon, then a credential part, so the value always
   * starts with "and:".
   */
  public static final String VIPPIE_AUTHORISATION = PLATFORM_NAME + ":YOUR_AUTH_SECRET";

  public static final boolean IAC = false;

  public static final boolean AUTO_ANSWER_ON_CALL = false;

  /**
   * Enable/Disable SIP port and transport mode.
   */
  public static final boolean SETTING_SIP_ADVANCED_ENABLE = true;

  /**
   * Controls if the user shall see the current domain name.
   */
  public static final boolean SHOW_DOMAIN_IN_NOTIFCATOR = true;

  public static final String SETTING_SIP_ADVANCED_ENABLE_FIELD_BIT = "";

  public final static String CUSTOM_MENU_ITEM_TEXT = "";
  public final static String CUSTOM_MENU_ITEM_URL = "";
  public final static boolean HAS_CUSTOM_MENU_ITEM = false;
  public static final boolean HAS_LOGIN_PAGE = false;

  public static final String LICENSE_PROVIDER = "vshop";
  public static final String PARKING_NUMBER = "9999";

  public static final String RECHARGE_BUTTON_TEXT = "Recharge";

  // ////////////////////////////////////////////////////////
  // SIP PARAMS

  public static final boolean SIP_IS_OUR_VOIP_SWITCH_SERVER = true;
  public static final String SIP_USERNAME = "";
  public static final String SIP_PASSWORD = "";

  public static final boolean USE_AUTH_NAME = false;
  public static final String SIP_TRANSPORT_MODE = "TLS";
  public static final int SIP_PORT = 5060;
  public static final boolean SIP_OUTBOUNDPROXY_ROUTE_HIDE = false;

  public static final int STUN_MODE = 1;
  public static final boolean ENABLED_ICE = true;
  public static final String STUN_SERVER = "";

  /**
   * Tunnel parameters.
   */
  public static final String SIP_TUNNEL_LOCAL_IP = "carrier.example";
  public static final int SIP_TUNNEL_PORT = 1305;
  public static final String SIP_TUNNEL_REMOTE_IP = "carrier.example";
  public static final int SIP_TUNNEL_REMOTE_PORT = 6060;

  /**
   * Always enable tunnel
   */
  public static final boolean TUNNEL_ENABLED = false;

  public static final boolean USE_SRV_RECORDS = false;

  public static final String SIP_USER_AGENT_NAME = "";
  public static final boolean CUSTOM_SERVER = false;
  public static final String SIP_SERVER = "carrier.example";
  public static final int MAX_CALLS_COUNT = 4;

  // ////////////////////////////////////////////////////////
  // RECHARGE

  public static final int RECHARGE_DISPLAY_OFF = 0;
  public static final int RECHARGE_DISPLAY_ON_DIALER = 1;
  public static final int RECHARGE_DISPLAY_ON_MENU = 2;
  /**
   * Picks one of the three RECHARGE_DISPLAY_* codes; it is set to RECHARGE_DISPLAY_OFF (0).
   */
  public static final int RECHARGE_DISPLAY = RECHARGE_DISPLAY_OFF;
  public static final String RECHARGE_URL = "http://voip.voipco.example/osand/RechargeMobile.aspx?config=CommonClientConfig&referrer=androidDialer";
  public static final String ONLINE_SHOP_URL = "http://voip.voipco.example/osand/";

  // ////////////////////////////////////////////////////////
  // PAYMENT

  public static final int PAYMENT_NONE = 0;
  public static final int PAYMENT_GOOGLE_PROVIDER = 1;
  public static final int PAYMENT_AMAZON_PROVIDER = 2;
  /**
   * Selects provider code 1 from the PAYMENT_* set, with PAYMENT_NONE (0) meaning no provider.
   */
  public static final int PAYMENT_PROVIDER = PAYMENT_GOOGLE_PROVIDER;

  // ////////////////////////////////////////////////////////
  // BALANCE

  public static final int BALANCE_NONE = 0;
  public static final int BALANCE_VPS = 1;
  public static final int BALANCE_RESELLER = 2;
  public static final int BALANCE_HTTP = 3;
  public static final int BALANCE_PORTA = 4;
  public static final String BALANCE_URL = null;
  /**
   * Chosen BALANCE_* code; isBalanceSupported compares it against BALANCE_NONE, so with
   * BALANCE_VPS (1) that method returns true.
   */
  public static final int BALANCE = BALANCE_VPS;
  public static final boolean FULL_PRESENCE_LOGS_ENABLED = false;

  /**
   * Enable/Disable splash screen at start
   */
  public static final boolean EVENT_SPLASH = true;

  public static final String CALL_THROUGH_ACCESS_NUMS_URL = "";

  /**
   * Enable/Disable call through mechanism
   */
  public static final boolean CALL_THROUGH_ENABLE = false;

  // ////////////////////////////////////////////////////////
  // CALLBACK

  public static final int CALLBACK_NONE = 0;
  public static final int CALLBACK_VPS = 1;
  public static final int CALLBACK_HTTP = 2;
  public static final String CALLBACK_URL = null;
  /**
   * Set to CALLBACK_NONE; isCallbackSupported below returns a literal false and does not read this
   * field.
   */
  public static final int CALLBACK = CALLBACK_NONE;

  /**
   * Tells if messages are supported
   */
  public static final boolean SMS = true;

  /**
   * Tells if check rate must be supported
   */
  public static final int CHECK_RATE_NONE = 0;
  public static final int CHECK_RATE_VPS = 1;
  public static final int CHECK_RATE_RESELLER = 2;
  public static final int CHECK_RATE_HTTP = 3;
  public static final int CHECK_RATE_HTTP_VIPPIE2 = 4;
  /**
   * Selects CHECK_RATE_HTTP_VIPPIE2 (4) from the CHECK_RATE_* codes; isCheckRateSupported does not
   * consult it.
   */
  public static final int CHECK_RATE = CHECK_RATE_HTTP_VIPPIE2;
  public static final String CHECK_RATE_URL = "https://sip.voipco.example";

  // ////////////////////////////////////////////////////////
  // FEATURES

  public static final boolean XMPP = false;
  public static final boolean XMPP_USE_SIP_LOGIN = false;
  public static final boolean XMPP_CUSTOM_SERVER = true;
  public static final String XMPP_SERVER = "jabber.org";
  public static final String XMPP_SERVICE = null;
  public static final int XMPP_PORT = 5222;

  /**
   * Enable/Disable Video service
   */
  public static final boolean VIDEO = true;

  public static final boolean VOICEMAIL = true;

  /**
   * Enable/Disable custom codecs in application.
   */
  public static final boolean ALLOW_USER_CODECS_CUSTOMIZATION = true;

  /**
   * Enable/disable SipLink.
   */
  public static final boolean SIPLINK = false;

  public static final boolean EMOT_ICONS = true;

  public static final boolean REGISTRATION_VIA_LOGIN_PASS_ENABLED = false;

  public static final String ACTIVATION_PREFIX_URL = "https://www.carrier.example/export.ashx";

  public static final String ACTIVATION_PREFIX_URL_BACKUP = "";
  public static final String SIGN_UP_URL = "";
  public static final String LOGIN_CREDENTIAL_URL = "";

  /**
   * The ACTIVATION_* codes 0 to 6 are the values ACTIVATION_TYPE may take, and it is set to
   * ACTIVATION_NONE.
   */
  public static final int ACTIVATION_NONE = 0;

  public static final int ACTIVATION_AC = 1;

  public static final int ACTIVATION_IAC = 2;

  public static final int ACTIVATION_IAC_WITH_USERNAME = 3;

  public static final int ACTIVATION_AC_OPERATOR_CODE = 4;

  public static final int ACTIVATION_AC_USER_DATA = 5;

  public static final int ACTIVATION_AC_OP_USER_DATA = 6;

  /**
   * Defines how activation is done.
   */
  public static final int ACTIVATION_TYPE = ACTIVATION_NONE;

  public static final String ADVERTISEMENT_URL = "";

  public static final boolean DEMO = false;

  public static final String LOG_SMTP_HOST = "mail.dialer.example";

  public static final int LOG_SMTP_PORT = 25;
  public static final String LOG_SMTP_FROM = "noreply@dialer.example";
  public static final String LOG_SMTP_USER = "noreply@dialer.example";
  /**
   * Evaluated during class initialization by reading the app name string resource through
   * VippieApplication.getContext(), so the class cannot initialize before that context is
   * available; the name is placed in square brackets at the front of the subject.
   */
  public static final String LOG_SMTP_SUBJECT =
      String.format("[%s] Dialer - Sys Log", VippieApplication.getContext().getString(R.string.app_name));
  public static final String LOG_SMTP_TO = "logs@dialer.example";

  public static final String LOG_SMTP_PASS = "YOUR_SMTP_PASSWORD";

  public static final boolean LOG_SMTP_AUTH = true;

  public static final String PUSH_C2DM_GOOGLE_ACCOUNT = "YOUR_GCM_SENDER_ID";

  /**
   * Enables developer debug options.
   */
  public static final boolean DEVELOPER_OPTIONS = false;
  public static final String RESELLER_DIALER_NAME = "vippie";
  public static final String RESELLER_WEB_SERVER = "https://sip.voipco.example";

  //==============================================
  //Activation SMS Authorization data

  /**
   * identifies sender of activation code in SMS
   */
  public static final String SMS_ACTIVATION_CODE_SENDER = "VoipCo";

  /**
   * This regex shall find activation in message and backreference 1 shall contain digits of activation code.
   */
  public static final String SMS_ACTIVATION_CODE_REGEX = "Your VoipCo code is: ([0-9]{4})";

  //==============================================
  //Facebook data

  public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
  public static final String FACEBOOK_LINK_TO_ICON = "";
  public static final String FACEBOOK_LINK_TO_APP = "www.voipco.example";

  public static boolean isMessagesSupported() {
    return SMS;
  }

  public static boolean isBalanceSupported() {
    // True for every BALANCE code other than 0.
    return BALANCE != BALANCE_NONE;
  }

  public static boolean isCheckRateSupported() {
    // Returns true unconditionally; the CHECK_RATE selector is not read here.
    return true;
  }

  public static boolean isCallbackSupported() {
    return false;
  }

  // ///////////////////////////////////////////////////
  // device & platform & peripherals information

  private static int sApiLevel = Integer.parseInt(android.os.Build.VERSION.SDK);
  /**
   * Computed once at class initialization by lower-casing Build.MANUFACTURER and comparing it for
   * equality with one fixed manufacturer name.
   */
  private static boolean sSamsung = android.os.Build.MANUFACTURER.toLowerCase().equals("samsung");
  private static CpuInfo sCpuInfo;

  public static boolean isAndroid2() {
    // sApiLevel is parsed from Build.VERSION.SDK at class initialization; levels 5 and above
    // count, so level 4 gives false and level 5 gives true.
    return sApiLevel > 4;
  }

  public static boolean isSamsung() {
    // True when the manufacturer flag was set at initialization or when the model check below
    // matches.
    return sSamsung || isGoogleNexusS();
  }

  private static boolean isGoogleNexusS() {
    // Case-insensitive substring test on Build.MODEL, evaluated on every call rather than cached
    // like the manufacturer flag.
    return android.os.Build.MODEL.toLowerCase().contains("nexus s") || android.os.Build.MODEL.toLowerCase().contains("nexus s 4g");
  }

  public static int getApiLevel() {
    return sApiLevel;
  }

  /**
   * Any exception during the package lookup is logged, and the method falls back to the empty
   * string set before the try block.
   */
  public static String getAppVersion() {
    String version = "";
    try {
      Context c = VippieApplication.getContext();
      version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
    } catch (Exception e) {
      Log.e(e);
    }
    return version;
  }

  /**
   * Returns the package data directory, or null when the package lookup throws
   * NameNotFoundException.
   */
  public static String getAppDir() {
    Context c = VippieApplication.getContext();
    PackageManager pm = c.getPackageManager();
    PackageInfo info;
    String result = null;
    try {
      info = pm.getPackageInfo(c.getPackageName(), 0);
      result = info.applicationInfo.dataDir;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(e);
    }
    return result;
  }

  /**
   * Filled in by getCpuInfo; each field keeps its default (0, 0.0f, false) when the matching text
   * is absent from /proc/cpuinfo.
   */
  public static class CpuInfo {
    public int arch;
    public float mips;
    public boolean neon;
  }

  public static CpuInfo getCpuInfo() {
    // The result of the first call is reused. Because sCpuInfo is assigned after the try block
    // even when reading fails, a failed first read is cached as a default-valued CpuInfo.
    if (sCpuInfo != null) {
      return sCpuInfo;
    }
    CpuInfo cpuInfo = new CpuInfo();
    FileInputStream stream = null;
    try {
      stream = new FileInputStream("/proc/cpuinfo");
      // Only a single read of up to 4096 bytes is made, so only that prefix of /proc/cpuinfo is
      // searched.
      byte[] data = new byte[4096];
      int length = stream.read(data);
      String procCpu = new String(data, 0, length);
      int offset = procCpu.indexOf("ARMv");
      if (offset >= 0) {
        // Takes the character right after the first "ARMv" and converts that digit to its value,
        // so "ARMv7" gives 7.
        cpuInfo.arch = procCpu.charAt(offset + 4) - '0';
      }
      // Any occurrence of "neon" anywhere in the text read sets the flag.
      if (procCpu.indexOf("neon") >= 0) {
        cpuInfo.neon = true;
      }
      offset = procCpu.indexOf("BogoMIPS");
      if (offset >= 0) {
        try {
          // The value is the text between the colon that follows "BogoMIPS" and the next newline,
          // trimmed, so "BogoMIPS\t: 998.40\n" yields 998.4.
          offset = procCpu.indexOf(":", offset);
          if (offset >= 0) {
            offset++;
            String mipsValue = procCpu.substring(offset, procCpu.indexOf("\n", offset)).trim();
            Log.v("MIPS: " + mipsValue);
            cpuInfo.mips = Float.parseFloat(mipsValue);
          }
        } catch (Exception e) {
          Log.w("Error while parsing cpu mips: " + e);
          Log.d("*** CPU INFO ***");
          Log.d(procCpu);
          Log.d("*** CPU INFO ***");
        }
      }
    } catch (Exception e) {
      Log.e(e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          Log.e(e);
        }
      }
    }

    sCpuInfo = cpuInfo;
    return cpuInfo;
  }

  /**
   * Same lookup as getAppVersion but using the caller's context; only NameNotFoundException is
   * caught, and in that case the empty string is returned.
   */
  public static String getCurrentVersion(Context pContext) {
    PackageManager pm = pContext.getPackageManager();
    String version;
    try {
      PackageInfo info = pm.getPackageInfo(pContext.getPackageName(), 0);
      version = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.w("Error retrieve package version: " + e);
      version = "";
    }
    return version;
  }

  public static String getPlatformVersion() {
    // The user-visible release string, unlike the numeric API level kept in sApiLevel.
    return Build.VERSION.RELEASE;
  }

  public static String getManufacturer() {
    return Build.MANUFACTURER;
  }

  public static String getModel() {
    return Build.MODEL;
  }

}
