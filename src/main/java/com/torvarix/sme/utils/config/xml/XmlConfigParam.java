/*
 * Holds a single named parameter of an XML config, stored as a string value. The typed getters
 * parse that string through ConfigTools and use the parameter name as the key in error messages.
 * The setters format typed values back into the string, so a value written with one setter reads
 * back through the matching getter.
 */
package com.torvarix.sme.utils.config.xml;

import com.torvarix.sme.utils.StringTools;
import com.torvarix.sme.utils.config.ConfigException;
import com.torvarix.sme.utils.config.ConfigTools;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class XmlConfigParam {

  private String name;
  private String value;

  public XmlConfigParam() {
  }

  public XmlConfigParam(String name) {
    this.name = name;
  }

  public XmlConfigParam(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Package-private raw access, which the config writer uses to emit the stored text.
   */
  String getValue() {
    return value;
  }

  public String getString() {
    return value;
  }

  /**
   * If no value has been set, this throws ConfigException saying the value is empty, whereas
   * getStringList returns null in the same case.
   */
  public int getInt() throws ConfigException {
    return ConfigTools.getInt(name, value);
  }

  public long getLong() throws ConfigException {
    return ConfigTools.getLong(name, value);
  }

  public Date getDate(String dateFormat) throws ConfigException {
    return ConfigTools.getDate(name, value, dateFormat);
  }

  public boolean getBool() throws ConfigException {
    return ConfigTools.getBool(name, value);
  }

  public String[] getStringList(String delimiter) {
    return ConfigTools.getStringArray(name, value, delimiter);
  }

  public long[] getLongList(String delimiter) throws ConfigException {
    return ConfigTools.getLongArray(name, value, delimiter);
  }

  public int[] getIntList(String delimiter) throws ConfigException {
    return ConfigTools.getIntArray(name, value, delimiter);
  }

  public void setString(String string) {
    this.value = string;
  }

  public void setInt(int value) {
    this.value = String.valueOf(value);
  }

  public void setLong(long value) {
    this.value = String.valueOf(value);
  }

  public void setDate(Date date, String dateFormat) {

    // The format is checked before the date, so a null format throws even when the call would only
    // clear the value.
    if (dateFormat == null)
      throw new IllegalArgumentException("Date format is empty");

    // A null date clears the value to null, and the typed getters then report it as empty.
    if (date != null) {
      SimpleDateFormat df = new SimpleDateFormat(dateFormat);
      this.value = df.format(date);
    } else
      this.value = null;

  }

  public void setBool(boolean value) {
    this.value = String.valueOf(value);
  }

  public void setStringList(Collection stringList, String delimiter) throws ConfigException {
    this.value = StringTools.stringListToString(stringList, delimiter);
  }

  public void setStringList(String[] stringList, String delimiter) {
    this.value = StringTools.arrayToString(stringList, delimiter);
  }

  public void setLongList(long[] values, String delimiter) {
    this.value = StringTools.arrayToString(values, delimiter);
  }

  public void setIntList(int[] values, String delimiter) {
    this.value = StringTools.arrayToString(values, delimiter);
  }

}
