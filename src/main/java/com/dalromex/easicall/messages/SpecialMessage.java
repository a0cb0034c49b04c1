/*
 * Marks a text as special when it contains a lone tilde: "a~b" matches, but "a~~b" does not,
 * because the lookarounds skip tildes that have another tilde beside them.
 */
package com.dalromex.easicall.messages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpecialMessage {

    private static final String SINGLE_TILDE_REGEX = "(?<!~)~(?!~)";

    private static final Pattern SPECIAL_MESSAGE_PATTERN = Pattern.compile(SINGLE_TILDE_REGEX);

    public static boolean isSpecialMessage(String msg) {
        Matcher matcher = SPECIAL_MESSAGE_PATTERN.matcher(msg);
        return matcher.find();
    }

}
