/*
 * Builds a parameter value for an incoming message by matching the message text with a regex and
 * putting the capture groups in place of the numbered placeholders {1}, {2}, and so on; without a
 * pattern, a "{", or a match, the fixed value is returned.
 */
package com.torvarix.sme.handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.aurorisoft.smpp.Message;

class RequestParam {

  private final String value;
  private final Pattern msgPattern;
  
  public RequestParam(final String value, final String msgPattern) {
    this.value = value;
    if (value.indexOf("{") != -1 && msgPattern != null) this.msgPattern = Pattern.compile(msgPattern);
    else this.msgPattern = null;
  }
  
  public String getValue(final Message message) {

    if (msgPattern != null) {
      final Matcher matcher = msgPattern.matcher(message.getMessageString());
      if (matcher.find()) {
        String result = value;
        for (int i=1; i<=matcher.groupCount(); i++) {
          String placeholder = "{"+i+"}";
          // Replacement stops at the first missing placeholder, so with "{1}-{3}" only {1} is
          // filled.
          if (result.indexOf(placeholder) == -1) break;
          result = result.replaceAll("\\{"+i+"\\}", Matcher.quoteReplacement(matcher.group(i)));
        }
        return result;
      }
    }

    return value;
  }
}
