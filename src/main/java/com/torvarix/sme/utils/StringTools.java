package com.torvarix.sme.utils;

import java.util.Collection;
import java.util.Iterator;

/**
 * String conversions shared by the configuration classes.
 */
public class StringTools {

  /**
   * Replaces every character outside printable ASCII, and each of < > & " \, with \\uXXXX, so the
   * result can be written into XML as it is. Null gives "".
   */
  public static String stringToUnicode(String str) {
    if (str == null)
      return "";
    StringBuffer buffer = new StringBuffer(str.length());
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      if (ch < 0x20 || ch > 0x7e || "<>&\"\\".indexOf(ch) >= 0) {
        String hex = Integer.toHexString(ch);
        buffer.append("\\u");
        for (int j = hex.length(); j < 4; j++)
          buffer.append('0');
        buffer.append(hex);
      } else
        buffer.append(ch);
    }
    return buffer.toString();
  }

  /**
   * Turns each \\uXXXX back into its character; any other text stays as it is.
   */
  public static String unicodeToString(String str) {
    if (str == null)
      return "";
    StringBuffer buffer = new StringBuffer(str.length());
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      if (ch == '\\' && i + 1 < str.length() && str.charAt(i + 1) == 'u' && isHex(str, i + 2)) {
        buffer.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
        // Moves i to the last hex digit; the loop's own increment then steps past the whole
        // six-character escape.
        i += 5;
      } else
        buffer.append(ch);
    }
    return buffer.toString();
  }

  /**
   * Accepts upper- or lower-case hex digits; fewer than four characters left from 'from' gives
   * false.
   */
  private static boolean isHex(String str, int from) {
    if (from + 4 > str.length())
      return false;
    for (int i = from; i < from + 4; i++)
      if (Character.digit(str.charAt(i), 16) < 0)
        return false;
    return true;
  }

  public static String arrayToString(int[] values, String delimiter) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < values.length; i++)
      buffer.append(i == 0 ? "" : delimiter).append(values[i]);
    return buffer.toString();
  }

  public static String arrayToString(long[] values, String delimiter) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < values.length; i++)
      buffer.append(i == 0 ? "" : delimiter).append(values[i]);
    return buffer.toString();
  }

  public static String arrayToString(String[] values, String delimiter) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < values.length; i++)
      buffer.append(i == 0 ? "" : delimiter).append(values[i]);
    return buffer.toString();
  }

  public static String stringListToString(Collection values, String delimiter) {
    StringBuffer buffer = new StringBuffer();
    for (Iterator iter = values.iterator(); iter.hasNext();) {
      // A null element is appended as the text "null".
      buffer.append(iter.next());
      if (iter.hasNext())
        buffer.append(delimiter);
    }
    return buffer.toString();
  }
}
