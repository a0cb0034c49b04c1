/*
 * Holds the fixed table of emoticon strings and the drawable each one maps to. From this table it
 * derives a lookup map and one combined regular expression. The combined pattern finds emoticons
 * in message text, and getEmotIconResId turns a found string back into its icon resource, throwing
 * for strings not in the table. Several strings can share one icon, such as ";-)" and ";)".
 */
package com.dalromex.easicall.messages;

import com.dalromex.easicall.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class EmotIcons {
	
	/**
	 * Pairs an emoticon string with its icon resource and the compiled regex used to find it in
	 * text.
	 */
	public static class Entry {
		private String mEmotString;
		private int mEmotIconResId;
		private Pattern mRegexPattern;
		
		/**
		 * Quotes the string literally with \Q...\E so characters such as ( ) * | are not read as
		 * regex syntax; for example, ":-)" becomes the pattern \Q:-)\E.
		 */
		public Entry(String emotString, int emotIconResId) {
			this(emotString, emotIconResId, String.format("\\Q%s\\E", emotString));
		}
		
		/**
		 * The regex is compiled here, and because every entry is built during static
		 * initialisation, an invalid pattern fails loading of the whole class.
		 */
		public Entry(String emotString, int emotIconResId, String regexPattern) {
			mEmotString = emotString;
			mEmotIconResId = emotIconResId;
			mRegexPattern = Pattern.compile(regexPattern);
		}
		
		public String emotString() {
			return mEmotString;
		}
		
		public int iconResId() {
			return mEmotIconResId;
		}
		
		@Override
		public String toString() {
			return mEmotString;
		}
		
		public Pattern regexPattern() {
			return mRegexPattern;
		}
	}
	
	/**
	 * Java tries regex alternatives left to right, so when two entries could match at the same
	 * position the earlier one in this array wins. The array must stay declared above the two
	 * static fields built from it, because static initialisers run in source order.
	 */
	private static final Entry sEmotIcons[] = new Entry[] {
		new Entry("<lol>", R.drawable.ic_emot_1),
		new Entry("<LOL>", R.drawable.ic_emot_1),
		new Entry(";-)", R.drawable.ic_emot_2),
		new Entry(";)", R.drawable.ic_emot_2),
		new Entry("8-)", R.drawable.ic_emot_3),
		new Entry("8)", R.drawable.ic_emot_3),
		new Entry("<bigeyes>", R.drawable.ic_emot_3),
		
		// ;P ;p
		new Entry(";-P", R.drawable.ic_emot_4),
		new Entry(";P", R.drawable.ic_emot_4),
		new Entry(";-p", R.drawable.ic_emot_4),
		new Entry(";p", R.drawable.ic_emot_4),		
		
		// ;D ;d
		new Entry(";-D", R.drawable.ic_emot_5),
		new Entry(";D", R.drawable.ic_emot_5),
		new Entry(";-d", R.drawable.ic_emot_5),
		new Entry(";d", R.drawable.ic_emot_5),		
		
		// B-|
		new Entry("B-|", R.drawable.ic_emot_6),
		new Entry("B|", R.drawable.ic_emot_6), 		
		
		// B-D
		new Entry("B-D", R.drawable.ic_emot_7),
		new Entry("BD", R.drawable.ic_emot_7),	
		
		// :-o :o :-O :O
		new Entry(":-o", R.drawable.ic_emot_8),
		new Entry(":o", R.drawable.ic_emot_8),
		new Entry(":-O", R.drawable.ic_emot_8),
		new Entry(":O", R.drawable.ic_emot_8),		
		
		// O.o o.O
		new Entry("O.o", R.drawable.ic_emot_9),
		new Entry("o.O", R.drawable.ic_emot_9),		
		
		// X-D x-D
		new Entry("X-D", R.drawable.ic_emot_10),
		new Entry("XD", R.drawable.ic_emot_10),
		new Entry("x-D", R.drawable.ic_emot_10),
		new Entry("xD", R.drawable.ic_emot_10),
		
		// :-* :*
		new Entry(":-*", R.drawable.ic_emot_11),
		new Entry(":*", R.drawable.ic_emot_11),
		
		// :-@ :@
		new Entry(":-@", R.drawable.ic_emot_12),
		new Entry(":@", R.drawable.ic_emot_12),
		
		// <love>
		new Entry("<love>", R.drawable.ic_emot_13),
		
		// $ *
		new Entry("($)", R.drawable.ic_emot_14),
		new Entry("<dollars>", R.drawable.ic_emot_14),		
		new Entry("(*)", R.drawable.ic_emot_15),
		new Entry("<stars>", R.drawable.ic_emot_15),		
		
		// >:o
		new Entry(">:o", R.drawable.ic_emot_16),
		new Entry(">:-o", R.drawable.ic_emot_16),
		new Entry(">:O", R.drawable.ic_emot_16),
		new Entry(">:-O", R.drawable.ic_emot_16),		
		// B-> B>
		new Entry("B->", R.drawable.ic_emot_17),
		new Entry("B>", R.drawable.ic_emot_17),	
		
		// =P
		new Entry("=P", R.drawable.ic_emot_18),
		new Entry("=p", R.drawable.ic_emot_18),		
		
		// <3
		new Entry("<3", R.drawable.ic_emot_19),
		new Entry("<hearts>", R.drawable.ic_emot_19),
		
		// :-) :)
		new Entry(":-)", R.drawable.ic_emot_20),
		new Entry(":)", R.drawable.ic_emot_20),
		
		// <omg>
		new Entry("<omg>", R.drawable.ic_emot_21),
		
		// :-( :(
		new Entry(":-(", R.drawable.ic_emot_22),
		new Entry(":(", R.drawable.ic_emot_22),		
		
		// <smoking>
		new Entry("<smoking>", R.drawable.ic_emot_23),
		
		// :'-(
		new Entry(":'-(", R.drawable.ic_emot_24),
		new Entry(":'(", R.drawable.ic_emot_24),		
		
		// :-x
		new Entry(":-x", R.drawable.ic_emot_25),
		new Entry(":x", R.drawable.ic_emot_25),
		new Entry(":-X", R.drawable.ic_emot_25),
		new Entry(":X", R.drawable.ic_emot_25),		
		
		// =D
		new Entry("=D", R.drawable.ic_emot_26),
		
		// >:)
		new Entry(">:-)", R.drawable.ic_emot_27),
		new Entry(">:)", R.drawable.ic_emot_27),		
		
		// :-| :|
		new Entry(":-|", R.drawable.ic_emot_28),
		new Entry(":|", R.drawable.ic_emot_28),
		
		// :-P
		new Entry(":-P", R.drawable.ic_emot_29),
		new Entry(":P", R.drawable.ic_emot_29),
		new Entry(":-p", R.drawable.ic_emot_29),
		new Entry(":p", R.drawable.ic_emot_29),
		
		// 8-*
		new Entry("8-*", R.drawable.ic_emot_30),
		new Entry("8*", R.drawable.ic_emot_30),

		// <search>
		new Entry("<search>", R.drawable.ic_emot_31),
		
		// B-)
		new Entry("B-)", R.drawable.ic_emot_32),
		new Entry("B)", R.drawable.ic_emot_32),
		
		// :-<
		new Entry(":-<", R.drawable.ic_emot_33),
		new Entry(":<", R.drawable.ic_emot_33),
		
		// >:-D
		new Entry(">:-D", R.drawable.ic_emot_34),
		new Entry(">:D", R.drawable.ic_emot_34),
		
		// :-D
		new Entry(":-D", R.drawable.ic_emot_35),
		new Entry(":D", R.drawable.ic_emot_35),

		// <ayfkm>
		new Entry("<ayfkm>", R.drawable.ic_emot_36),
		
		// $-D
		new Entry("$-D", R.drawable.ic_emot_37),
		
		// |-O
		new Entry("|-O", R.drawable.ic_emot_38),
		new Entry("|O", R.drawable.ic_emot_38),
		new Entry("<tired>", R.drawable.ic_emot_38),
		
		// :->
		new Entry(":->", R.drawable.ic_emot_39),
		new Entry(":>", R.drawable.ic_emot_39),
		
		// <mustage>
		new Entry("<mustage>", R.drawable.ic_emot_40),
	};
	
	/**
	 * Maps each string to its icon; if a string appeared twice, the later entry would replace the
	 * earlier one.
	 */
	private static final Map<String, Integer> EMOT_STRING_MAPPINGS = createEmotStringsMapping();
	public static final Pattern ALL_EMOT_STRINGS_PATTERN = createAllEmotStringsPattern();
	
	private static Map<String, Integer> createEmotStringsMapping() {
		HashMap<String, Integer> map = new HashMap<String, Integer>(sEmotIcons.length);
		for(Entry entry : sEmotIcons) {
			map.put(entry.emotString(), entry.iconResId());
		}
		return map;
	}
	
	/**
	 * Joins every entry's pattern as a non-capturing branch inside one capturing group repeated
	 * with +, as in ((?:\Q;-)\E)|(?:\Q;)\E)|...)+. This lets a run of adjacent emoticons match as
	 * a single occurrence, and MessageHtmlFormater reads this outer group as its group 3.
	 */
	private static Pattern createAllEmotStringsPattern() {
		StringBuffer sb  = new StringBuffer(512);
		sb.append("(");
		
		int lastEntryIndex = sEmotIcons.length - 1;
		for(int i = 0; i <= lastEntryIndex; ++i) {
			Entry entry = sEmotIcons[i];
			sb.append(String.format("(?:%s)", entry.regexPattern().pattern()));
			if(i < lastEntryIndex) {
				sb.append("|");
			}
		}
		
		sb.append(")+");
		return Pattern.compile(sb.toString());
	}
	
	/**
	 * Throws IllegalArgumentException for a string not in the table; EmotIconsImageGetter catches
	 * it and returns no drawable.
	 */
	public static synchronized int getEmotIconResId(String emotString) {
		if(EMOT_STRING_MAPPINGS.containsKey(emotString)) {
			return EMOT_STRING_MAPPINGS.get(emotString);
		} else {
			throw new IllegalArgumentException("Icon not found for emot string: " + emotString);
		}
	}
	
	/**
	 * Returns the shared array itself, so changes made through it are seen by every caller.
	 */
	public static synchronized Entry[] getEmotIcons() {
		return sEmotIcons;
	}
}
