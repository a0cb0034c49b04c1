package com.jalvatra.sip;

/**
 * The codecs the SIP stack may offer, with their priorities.
 */
public interface ISipCodecsManager {

	/**
	 * A codec by its stack name, such as "PCMU/8000" or "H264/116". Type 0 is audio, 1 video.
	 */
	class Codec {
		/**
		 * The stack's normal codec priority; a codec's own priority is added to it, and 0
		 * disables it.
		 */
		private static final int PRIORITY_NORMAL = 128;

		private final String mName;
		private final int mPriority;
		private final int mType;
		private boolean mEnabled;

		public Codec(String name, int priority, int type, boolean enabledByDefault) {
			mName = name;
			mPriority = priority;
			mType = type;
			mEnabled = enabledByDefault;
		}

		public String getName() {
			return mName;
		}

		/**
		 * The priority to give the stack: 0 when the codec is disabled.
		 */
		public int getPriority() {
			return mEnabled ? PRIORITY_NORMAL + mPriority : 0;
		}

		public int getType() {
			return mType;
		}

		public boolean isVideo() {
			return mType == 1;
		}

		public boolean isEnabled() {
			return mEnabled;
		}

		public void setEnable(boolean enable) {
			mEnabled = enable;
		}
	}

	Codec[] getCodecs();

	/**
	 * Gives every codec's priority to the stack.
	 */
	void initCodecs();

	void setUpdateCodec(Codec codec);
}
