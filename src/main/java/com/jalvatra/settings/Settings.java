/*
 * Defines the read and write contract for application settings: the SIP account, transport and
 * security, STUN, ICE and TURN, video, tunnelling, notifications and profile data. It also holds
 * nested groups of int constants for several of these options. Transport and TransportStream turn
 * their codes into display text, and Transport.getMode turns a transport name back into its
 * numeric code, returned as a string.
 */
package com.jalvatra.settings;

public interface Settings
{

    /**
     * Plain int codes for STUN handling; because they are bare ints, nothing stops a caller from
     * passing a value outside 0 to 2.
     */
    static public class StunMode
    {
        static public final int DISABLED = 0;
        static public final int DISCOVER_STUN = 1;
        static public final int STUN_SERVER = 2;
    }

    static public class Transport
    {
        static public final int UDP = 0;
        static public final int TCP = 1;
        static public final int TLS = 2;

        /**
         * Returns the name for a transport code; any value outside 0 to 2, such as 5 or -1, yields
         * "Unknown".
         */
        static public String getText(int t)
        {
            switch (t)
            {
                case UDP:
                    return "UDP";
                case TCP:
                    return "TCP";
                case TLS:
                    return "TLS";
                default:
                    return "Unknown";
            }
        }

        /**
         * Works in the opposite direction to getText but returns the code as a string. "TLS" gives
         * "2" and "TCP" gives "1". Anything else, including null, "UDP" or lower-case "tls", falls
         * through to "0", because equals is case-sensitive.
         */
        static public String getMode(String t)
        {
            if ("TLS".equals(t))
                return "2";
            if ("TCP".equals(t))
                return "1";
            else
                return "0";
        }
    }

    static public class TransportStream
    {
        static public final int NONE = 0;
        static public final int SRTP_OPT = 1;
        static public final int SRTP_REQUIRED = 2;
        static public final int ZRTP = 3;

        /**
         * SRTP_OPT maps to "SRTP_OPTIONAL" rather than to its own field name, and codes outside 0
         * to 3 give "Unknown".
         */
        static public String getText(int t)
        {
            switch (t)
            {
                case NONE:
                    return "NONE";
                case SRTP_OPT:
                    return "SRTP_OPTIONAL";
                case SRTP_REQUIRED:
                    return "SRTP_REQUIRED";
                case ZRTP:
                    return "ZRTP";
                default:
                    return "Unknown";
            }
        }
    }

    static public class VideoCallMode
    {
        static public final int ASK = 0;
        static public final int AUDIO = 1;
        static public final int VIDEO = 2;
    }

    static public class NativeCallMode
    {
        static public final int ASK = 0;
        static public final int IGNORE = 1;
    }

    /**
     * Uses the same values 0 to 2 as the first three TransportStream codes, but has no ZRTP code
     * and no text helper.
     */
    static public class SecurityTransport
    {
        static public final int NONE = 0;
        static public final int SRTP_OPTIONAL = 1;
        static public final int SRTP_REQUIRED = 2;
    }

    static public class VideoCamera
    {
        static public final int DEFAULT = 0;
        static public final int MAIN = 1;
        static public final int FRONT = 2;
    }

    /**
     * Member types of an interface are implicitly public and static, so this holder is usable
     * outside the package; its width and height are public and can be changed after construction.
     */
    static class VideoSize
    {
        public int width;
        public int height;

        public VideoSize(int width, int height)
        {
            this.width = width;
            this.height = height;
        }
    }

    static public class MessageType
    {
        static public final int TEXT_PLAYIN = 0;
        static public final int MESSAGE_CPIM = 1;
    }

    boolean isFirstRun();

    String getUserName();

    boolean isRegistered();

    String getCoutryCode();

    String getSipServer();

    int getSipPort();

    int getTransport();

    int getSecurityTransport();

    int getStunMode();

    String getStunServer();

    String getAuthUserName();

    String getPassword();

    String getDisplayName();

    String getVoiceMailNumber();

    String getRegistrationCountry();

    String getRegistrationNumber();

    boolean isIceEnabled();

    boolean isTurnEnabled();

    String getTurnServer();

    String getTurnRealm();

    String getTurnUsername();

    String getTurnPassword();

    int getVideoCamera();

    String getVoicemailSendEmail();

    int getVideoBPS();

    int getVideoFPS();

    boolean getAllowContactRewrite();

    boolean isVideoEnabled();

    /**
     * Returns the VideoSize holder declared above instead of separate width and height values.
     */
    VideoSize getVideoSize();

    int getSipPresence();

    boolean isSipPresencePublishEnabled();

    void setSipPresenceStatus(String value);

    String getSipPresenceStatus();

    int getEchoCancellationTail();

    String getOutboundProxy();

    int getCallMode();

    int getNativeCallMode();

    int getDtmfMode();

    int getMessageType();

    boolean isDialpadButtonsToneEnabled();

    boolean isButtonsVibrationEnabled();

    boolean wasVoceimilMailChecked();

    void setVoceimilmailChecked(boolean checked);

    boolean isPreviewHorizontalFixEnabled();

    boolean useNativeCallLog();

    boolean isVideoTabletFixEnabled();

    int getTunnelLocalPort();

    String getTunnelLocalIp();

    int getTunnelRemotePort();

    String getTunnelRemoteIp();

    String getUserDid();

    /**
     * Returns a boxed Boolean, as do isPopUpNotificationEnabled and getWasSmsSent, so the type
     * allows null and unboxing a null result throws NullPointerException.
     */
    Boolean isPushNotificationEnabled();

    Boolean isPopUpNotificationEnabled();

    boolean autoStartSipManager();

    boolean isVippieRingtoneOn();

    boolean isVippieSmsRingtoneOn();

    String getLogSenderEmail();

    void saveLogSenderEmail(String email);

    void setRegistrationNumber(String suggestNumber);

    void setRegistrationCountry(String iso);

    void setMyProfileAlc(String alc);

    String getMyProfileAlc();

    void setMyProfileAvatarChecked(boolean b);

    boolean isMyProfileAvatartChecked();

    boolean isFirstAvatarCheck();

    void setWasSmsSent(Boolean value);

    Boolean getWasSmsSent();

    void setVoicemailSendEmail(String string);

    boolean isServerUpdateDisabled();

}
