package com.torvarix.sme.utils.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Common simple tools for configurations. Converts string properties of configuration
 * to necessary type
 *
 */
public class ConfigTools {


  /**
   * Gets long property
   * @param key key
   * @param propertyStr value of property
   * @return long value of property
   * @throws ConfigException in case of error
   */
  public static long getLong(String key, String propertyStr) throws ConfigException {
    // A missing value is reported as a ConfigException naming the key. The same null check appears
    // in every typed getter below.
    if (propertyStr == null)
      throw new ConfigException("Value of " + key + " is empty");

    try {
      // No trimming is done, so " 5" fails. Values outside the long range also throw
      // NumberFormatException and are reported as a type error.
      return Long.parseLong(propertyStr);
    } catch (NumberFormatException e) {
      throw new ConfigException("Incorrect " + key + " property type. It must be long.");
    }
  }

  /**
   * Gets int property
   * @param key key
   * @param propertyStr value of property
   * @return int value of property
   * @throws ConfigException in case of error
   */
  public static int getInt(String key, String propertyStr) throws ConfigException {
    if (propertyStr == null)
      throw new ConfigException("Value of " + key + " is empty");

    try {
      // Values outside the int range, such as "3000000000", are reported as a type error in the
      // same way.
      return Integer.parseInt(propertyStr);
    } catch (NumberFormatException e) {
      throw new ConfigException("Incorrect " + key + " property type. It must be int.");
    }
  }


  /**
   * Gets bool property
   * @param key key
   * @param propertyStr value of property
   * @return bool value of property
   * @throws ConfigException in case of error
   */
  public static boolean getBool(String key, String propertyStr) throws ConfigException {
    if (propertyStr == null)
      throw new ConfigException("Value of " + key + " is empty");

    try {
      // Only "true", in any letter case, gives true. Any other text, for example "yes" or "1",
      // gives false.
      return Boolean.valueOf(propertyStr);
    } catch (NumberFormatException e) {
      throw new ConfigException("Incorrect " + key + " property type. It must be bool (true/false).");
    }
  }

  /**
   * Gets date property
   * @param key key
   * @param propertyStr value of property
   * @param dateFormat date format using to parse date string
   * @return date value of property
   * @throws ConfigException in case of error
   */
  public static Date getDate(String key, String propertyStr, String dateFormat) throws ConfigException {
    if (propertyStr == null)
      throw new ConfigException("Value of " + key + " is empty");

    // A null format is a caller error rather than bad configuration, so it is not reported as
    // ConfigException.
    if (dateFormat == null)
      throw new IllegalArgumentException("Date format is empty");

    // A new formatter is made per call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat df = new SimpleDateFormat(dateFormat);
    try {
      // The formatter is lenient and parses from the start of the text, so "2020-13-01" rolls over
      // into the next year. Trailing text after a match is ignored.
      return df.parse(propertyStr);
    } catch (ParseException ex) {
      throw new ConfigException("Incorrect " + key + " property type. It must be date with format " + dateFormat);
    }
  }

  /**
   * Gets int array property
   * @param key key
   * @param propertyStr value of property
   * @param delimiter delimiter
   * @return int array value of property
   * @throws ConfigException in case of error
   */
  public static int[] getIntArray(String key, String propertyStr, String delimiter) throws ConfigException {
    if (propertyStr == null)
      throw new ConfigException("Value of " + key + " is empty");

    if (delimiter == null)
      throw new IllegalArgumentException("Delimiter is empty");

    // Every character of delimiter separates tokens, and empty tokens are skipped: "1,,2" with ","
    // gives [1, 2]. Text made only of delimiters gives an empty array.
    StringTokenizer st = new StringTokenizer(propertyStr, delimiter);
    int[] result = new int[st.countTokens()];

    try {
      // The array is sized by countTokens, so the hasMoreTokens check never stops the loop early.
      // Tokens are trimmed, so "1, 2" parses.
      for (int i = 0; i < result.length && st.hasMoreTokens(); i++)
        result[i] = Integer.parseInt(st.nextToken().trim());
    } catch (NumberFormatException e) {
      throw new ConfigException("Invalid list type. It must be int[] with delimiter " + delimiter);
    }
    return result;
  }

  /**
   * Gets long array property
   * @param key key
   * @param propertyStr value of property
   * @param delimiter delimiter
   * @return long array value of property
   * @throws ConfigException in case of error
   */
  public static long[] getLongArray(String key, String propertyStr, String delimiter) throws ConfigException {
    if (propertyStr == null)
      throw new ConfigException("Value of " + key + " is empty");

    if (delimiter == null)
      throw new IllegalArgumentException("Delimiter is empty");

    StringTokenizer st = new StringTokenizer(propertyStr, delimiter);
    long[] result = new long[st.countTokens()];

    try {
      for (int i = 0; i < result.length && st.hasMoreTokens(); i++)
        result[i] = Long.parseLong(st.nextToken().trim());
    } catch (NumberFormatException e) {
      throw new ConfigException("Invalid list type. It must be long[] with delimiter " + delimiter);
    }
    return result;
  }

  /**
   * Gets string array property
   * @param key key
   * @param propertyStr value of property
   * @param delimiter delimiter
   * @return string array value of property
   */
  public static String[] getStringArray(String key, String propertyStr, String delimiter) {
    // Unlike the numeric variants, a missing value gives null instead of an exception.
    if (propertyStr == null)
      return null;

    if (delimiter == null)
      throw new IllegalArgumentException("Delimiter is empty");

    StringTokenizer st = new StringTokenizer(propertyStr, delimiter);
    String[] result = new String[st.countTokens()];

    // String tokens are not trimmed: "a, b" with "," gives "a" and " b".
    for (int i = 0; i < result.length && st.hasMoreTokens(); i++)
      result[i] = st.nextToken();

    return result;
  }

}
