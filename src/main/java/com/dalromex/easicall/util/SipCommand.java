package com.dalromex.easicall.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * is a helper class for handling sip request or sip response.
 * It parses a string to header, request line and returns a value of a specific header.
 */
public class SipCommand {
  public static final String NEW_LINE = "\r\n";
  public static final String DOUBLE_NEW_LINE = NEW_LINE + NEW_LINE;

  /**
   * As a request line a first line from the command is taken.<br>
   * A headers list is a collection of lines that follows the request line.<br>
   * A command string is parse using regular expressions.
   *
   * @param command
   *          a sip command to be parsed
   * @return command object
   */
  public static SipCommand parse(String command) {
    int requestLineEndIndex = command.indexOf(NEW_LINE);
    String requestLine = command.substring(0, requestLineEndIndex);

    int headersStartIndex = requestLineEndIndex + NEW_LINE.length();
    int headersEndIndex = command.indexOf(DOUBLE_NEW_LINE, requestLineEndIndex);
    if (headersEndIndex < 0) {
      headersEndIndex = command.length();
    }
    String headersListSection = command.substring(Math.min(headersStartIndex, headersEndIndex), headersEndIndex);
    Map<String, Header> headers = new HashMap<String, Header>();
    parseHeaders(headersListSection, headers);

    int bodyStartIndex = Math.min(headersEndIndex + DOUBLE_NEW_LINE.length(), command.length());
    int bodyEndIndex = command.length();
    String body = command.substring(bodyStartIndex, bodyEndIndex);

    return new SipCommand(requestLine, headers, body);
  }

  public static void parseHeaders(String headersListSection, Map<String, Header> headers) {
    int startIndex = 0;
    String headerString = "^([^\\s:]+)\\s*:\\s*(.+)$";
    Pattern headerPattern = Pattern.compile(headerString);
    while (startIndex < headersListSection.length()) {
      int headerEndIndex = headersListSection.indexOf(NEW_LINE, startIndex);
      if (headerEndIndex <= 0) {
        headerEndIndex = headersListSection.length();
        if (headerEndIndex <= startIndex) {
          break;
        }
      }
      String headerLine = headersListSection.substring(startIndex, headerEndIndex);
      startIndex = headerEndIndex + NEW_LINE.length();

      Matcher headerMatcher = headerPattern.matcher(headerLine);
      boolean matchOccured = headerMatcher.find();
      if (matchOccured) {
        String headerName = headerMatcher.group(1);
        String headerValue = headerMatcher.group(2);
        headers.put(headerName, new Header(headerName, headerValue));
      }
    }
  }

  /**
   * searches a header for a specific header param value
   * @param headerValue
   *          a header string value
   * @param paramName
   *          a param name to search for
   * @return value of a param, if not found, returns null
   */
  public static String getParamValue(String headerValue, String paramName) {
    String paramFormat = "%s=\"(.+?)\"";
    String paramString = String.format(paramFormat, paramName);
    Pattern userDomainPattern = Pattern.compile(paramString);
    Matcher m = userDomainPattern.matcher(headerValue);
    boolean matchOccured = m.find();
    int count = m.groupCount();
    if (matchOccured && count >= 1) {
      return m.group(1);
    }
    return null;
  }

  public static class Header {
    private String mName;
    private String mValue;

    public Header(String name, String value) {
      mName = name;
      mValue = value;
    }

    public String getName() {
      return mName;
    }

    public String getValue() {
      return mValue;
    }

    public String getHeaderParam(String paramName) {
      return getParamValue(mValue, paramName);
    }

    public int getHeaderParamAsInt(String paramName) {
      return Integer.parseInt(getParamValue(mValue, paramName));
    }
  }

  private String mRequestLine;
  private Map<String, Header> mHeaders;
  private String mBody;

  private SipCommand(String requestLine, Map<String, Header> headers, String body) {
    mRequestLine = requestLine;
    mHeaders = headers;
    mBody = body;
  }

  public String getRequestLine() {
    return mRequestLine;
  }

  /**
   * gets a value of a specific header
   * @param headerName
   *          a header to be found
   * @return a value of a header, if not found, returns null
   */
  public String getHeaderValue(String headerName) {
    Header header = mHeaders.get(headerName);
    return header != null ? header.getValue() : null;
  }

  public String getBody() {
    return mBody;
  }
}
