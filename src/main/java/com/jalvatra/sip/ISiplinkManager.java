package com.jalvatra.sip;

/**
 * Account commands ("SIPLINK_COMMAND") exchanged with the server as SIP messages: account state
 * (balance), call rates, the cost of the last call, waiting SMS and voicemail.
 */
public interface ISiplinkManager {

	interface SiplinkManagerListener {
		void onAccountState(ISiplinkManager siplinkManager, String accountState);

		void onRate(ISiplinkManager siplinkManager, RateInfo rateInfo);

		void onCallCost(ISiplinkManager siplinkManager, String callCost);
	}

	class SiplinkException extends Exception {
		private static final long serialVersionUID = 1L;

		public SiplinkException() {
		}

		public SiplinkException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * A parsed command. Types: 0 unknown, 1 account state, 2 last call cost, 3 rate, 4 voicemail
	 * messages, 5 SMS messages, 6 contacts to add, 7 contacts to delete. info is the text after
	 * the command name, or null.
	 */
	class SiplinkMessage {
		private final int mType;
		private final String mInfo;

		public SiplinkMessage(int type, String info) {
			mType = type;
			mInfo = info;
		}

		public int getType() {
			return mType;
		}

		public String getInfo() {
			return mInfo;
		}
	}

	/**
	 * The server's answer to a rate check, as it came.
	 */
	class RateInfo {
		private final String mInfo;

		private RateInfo(String info) {
			mInfo = info;
		}

		public static RateInfo buildRateInfo(String info) {
			return new RateInfo(info);
		}

		@Override
		public String toString() {
			return mInfo;
		}
	}

	void registerListener(SiplinkManagerListener listener);

	void unregisterListener(SiplinkManagerListener listener);

	/**
	 * True once the server has answered a siplink command.
	 */
	boolean isSupported();

	void checkRate(String prefix) throws SiplinkException;

	void getSmsMessages() throws SiplinkException;

	void getVoicemailMessages() throws SiplinkException;

	void getAccountState() throws SiplinkException;

	void setVoicemailMessageType(int id, int type) throws SiplinkException;
}
