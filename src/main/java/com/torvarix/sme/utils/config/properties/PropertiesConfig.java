/*
 * Wraps java.util.Properties with typed accessors for configuration values. Values are loaded from
 * a file, or copied from another Properties object, or set through the typed setters. Each typed
 * getter fetches the raw string and passes it to the matching ConfigTools parser, which turns
 * parse failures into ConfigException. Each getter comes in two forms: a required one that throws
 * when the key is missing, and a defaulted one that returns the caller's default instead. The
 * setters do the reverse, formatting the value into a string.
 */
package com.torvarix.sme.utils.config.properties;

import com.torvarix.sme.utils.StringTools;
import com.torvarix.sme.utils.config.ConfigException;
import com.torvarix.sme.utils.config.ConfigTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 *
 * Application configuration that reads settings from file
 *
 */
public final class PropertiesConfig extends Properties {

  public PropertiesConfig() {
  }

  /**
   * Starts with a copy of the given entries, their defaults included.
   */
  public PropertiesConfig(Properties properties) {
    // stringPropertyNames returns only entries whose key and value are both Strings, so any other
    // entries in the source are left out of the copy.
    for (String key : properties.stringPropertyNames())
      setProperty(key, properties.getProperty(key));
  }

  /**
   * Creates configuration and reads content from specified configuration file
   *
   * @param configFile path to config file
   * @throws ConfigException if error occured during reading and parsing config file
   */
  public PropertiesConfig(String configFile) throws ConfigException {
    this(new File(configFile));
  }

  /**
   * Creates configuration and reads content from specified configuration file
   *
   * @param configFile path to config file
   * @throws ConfigException if error occured during reading and parsing config file
   */
  public PropertiesConfig(File configFile) throws ConfigException {
    // Declared outside the try so that the finally block can close the stream whether or not
    // loading succeeded.
    InputStream is = null;
    try {
      is = new FileInputStream(configFile);
      // Properties.load(InputStream) reads the bytes as ISO-8859-1, so other characters must be
      // written as escapes in the file.
      load(is);
    } catch (IOException e) {
      // A missing file raises FileNotFoundException, which is an IOException, so it is also
      // reported here with the file path.
      throw new ConfigException("Can't load config " + configFile + ": " + e.getMessage());
    } finally {
      try {
        // An error on close is swallowed, so it cannot replace an exception from loading or
        // discard a config that loaded successfully.
        if (is != null) is.close();
      } catch (IOException e) {
      }
    }
  }

  private String getNecessaryProperty(String key) throws ConfigException {
    String propertyStr = getProperty(key);
    // The required getters all pass through here, so an absent key is reported as "not found"
    // before ConfigTools ever sees a null.
    if (propertyStr == null)
      throw new ConfigException(key + " property not found.");
    return propertyStr;
  }

  public long getLong(String key) throws ConfigException {
    return ConfigTools.getLong(key, getNecessaryProperty(key));
  }

  public long getLong(String key, long defaultValue) throws ConfigException {
    String propertyStr = getProperty(key);
    // The default applies only when the key is absent; a present but malformed value still fails,
    // so "abc" with a default of 5 throws ConfigException.
    return propertyStr == null ? defaultValue :
        ConfigTools.getLong(key, propertyStr);
  }

  public int getInt(String key) throws ConfigException {
    return ConfigTools.getInt(key, getNecessaryProperty(key));
  }

  public int getInt(String key, int defaultValue) throws ConfigException {
    String propertyStr = getProperty(key);
    return propertyStr == null ? defaultValue :
        ConfigTools.getInt(key, propertyStr);
  }

  public String getString(String key) throws ConfigException {
    return getNecessaryProperty(key);
  }

  public String getString(String key, String defaultValue) {
    String propertyStr = getProperty(key);
    return propertyStr == null ? defaultValue : propertyStr;
  }

  public boolean getBool(String key) throws ConfigException {
    return ConfigTools.getBool(key, getNecessaryProperty(key));
  }

  public boolean getBool(String key, boolean defaultValue) throws ConfigException {
    String propertyStr = getProperty(key);
    // Boolean.valueOf treats only "true", in any letter case, as true; any other text such as
    // "yes" or "1" gives false without raising an error.
    return propertyStr == null ? defaultValue :
        ConfigTools.getBool(key, propertyStr);
  }

  public Date getDate(String key, String dateFormat) throws ConfigException {
    return ConfigTools.getDate(key, getNecessaryProperty(key), dateFormat);
  }

  public Date getDate(String key, String dateFormat, Date defaultValue) throws ConfigException {
    String propertyStr = getProperty(key);
    return propertyStr == null ? defaultValue :
        ConfigTools.getDate(key, propertyStr, dateFormat);
  }

  public int[] getIntList(String key, String delimiter) throws ConfigException {
    // Each token is trimmed before parsing, so "1, 2,3" with delimiter "," gives {1, 2, 3}; every
    // character of the delimiter string acts as a separator on its own.
    return ConfigTools.getIntArray(key, getNecessaryProperty(key), delimiter);
  }

  public long[] getLongList(String key, String delimiter) throws ConfigException {
    return ConfigTools.getLongArray(key, getNecessaryProperty(key), delimiter);
  }

  public String[] getStringList(String key, String delimiter) throws ConfigException {
    return ConfigTools.getStringArray(key, getNecessaryProperty(key), delimiter);
  }

  /**
   * The default applies only when the key is absent.
   */
  public List<String> getStringList(String key, String delimiter, List<String> defaultValue) {
    String propertyStr = getProperty(key);
    // Arrays.asList returns a fixed-size list backed by the array. Tokens are not trimmed, and
    // StringTokenizer drops empty tokens, so "a,,b" gives [a, b].
    return propertyStr == null ? defaultValue :
        Arrays.asList(ConfigTools.getStringArray(key, propertyStr, delimiter));
  }

  public void setInt(String key, int value) {
    setProperty(key, String.valueOf(value));
  }

  public void setLong(String key, long value) {
    setProperty(key, String.valueOf(value));
  }

  public void setBool(String key, boolean value) {
    setProperty(key, String.valueOf(value));
  }

  public void setString(String key, String value) {
    // Properties is a Hashtable, so passing a null value here throws NullPointerException.
    setProperty(key, value);
  }

  public void setDate(String key, Date date, String dateFormat) {
    // To read the value back, the same pattern must later be passed to getDate.
    SimpleDateFormat df = new SimpleDateFormat(dateFormat);
    setProperty(key, df.format(date));
  }

  public void setIntList(String key, int[] values, String delimiter) {
    setProperty(key, StringTools.arrayToString(values, delimiter));
  }

  public void setLongList(String key, long[] values, String delimiter) {
    setProperty(key, StringTools.arrayToString(values, delimiter));
  }

  public void setStringList(String key, String[] values, String delimiter) {
    setProperty(key, StringTools.arrayToString(values, delimiter));
  }

  public void setStringList(String key, Collection values, String delimiter) {
    setProperty(key, StringTools.stringListToString(values, delimiter));
  }
}
