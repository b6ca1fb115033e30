/*
 * Describes one kind of request: an optional receipt flag, source and destination addresses, a
 * connector name and a regex on the message text, all of which must hold for matches to accept a
 * Message. Named parameters are attached either as RequestParam objects or as value templates.
 * createRequest turns an incoming object into an SMPPRequest whose parameters are resolved against
 * its text. Call setMessagePattern before addParam(String,String), because a template keeps the
 * pattern that is current when it is added.
 */
package com.torvarix.sme.handler;

import com.torvarix.sme.smpp.IncomingObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.aurorisoft.smpp.Message;

/** Представляет паттерн для SMPP запроса - условия соответствия запросу */
public class RequestPattern {
  private String name;
  /**
   * Null means any text matches; the pattern is compiled case-insensitive and with DOTALL, so "."
   * also spans line breaks.
   */
  private Pattern messagePattern;
  private String connectorName;
  private String destinationAddress;
  private String sourceAddress;
  /**
   * When false, both receipts and ordinary messages pass; when true, only receipts pass.
   */
  private boolean receipt;
  /**
   * Keyed by name, so adding the same name again replaces the earlier parameter.
   */
  private final Map<String, RequestParam> params = new HashMap<String, RequestParam>(10);

  /**
   * Добавить параметр, извлекаемый из текста сообщения
   * @param paramName - имя параметра
   * @param param - представление параметра
   */
  public void addParam(String paramName, RequestParam param) {
    params.put(paramName, param);
  }

  /**
   * Проверяет, соответствует ли данное сообщение паттерну
   * @param msg - исходное сообщение
   * @return true, если соответствует, иначе false
   */
  public boolean matches(Message msg) {
    if (receipt && !msg.isReceipt()) return false;
    // Address and connector checks ignore case; a null field skips its check.
    if (sourceAddress != null && !msg.getSourceAddress().equalsIgnoreCase(sourceAddress)) return false;
    if (destinationAddress != null && !msg.getDestinationAddress().equalsIgnoreCase(destinationAddress)) return false;
    if (connectorName != null && !msg.getConnectionName().equalsIgnoreCase(connectorName)) return false;
    // The whole text must match, not a substring: the pattern BAL\d+ rejects "my BAL5".
    if (messagePattern != null && !messagePattern.matcher(msg.getMessageString()).matches()) return false;
    return true;
  }

  /**
   * Возвращает все известные параметры данного паттерна
   * @param msg - исходное сообщение
   * @return - параметры
   */
  private Properties getParameters(Message msg) {
    Properties params = new Properties();
    for (Map.Entry<String, RequestParam> e : this.params.entrySet()) {
      String paramName = e.getKey();
      String paramValue = e.getValue().getValue(msg);
      // Properties rejects null values, so a parameter that resolves to nothing is stored as an
      // empty string.
      params.setProperty(paramName, paramValue != null ? paramValue : "");
    }
    return params;
  }

  /**
   * Добавить параметр по шаблону значения; {N} в значении заменяется группой N из текста сообщения
   * @param paramName - имя параметра
   * @param paramValue - значение
   */
  public void addParam(String paramName, String paramValue) {
    // Captures the current messagePattern; a later setMessagePattern does not reach this
    // parameter.
    params.put(paramName, new RequestParam(paramValue, messagePattern));
  }

  public SMPPRequest createRequest(IncomingObject inObj) {
    return new SMPPRequest(name, inObj, getParameters(inObj.getMessage()));
  }

  public void setConnectorName(String connectorName) {
    this.connectorName = connectorName;
  }

  public String getDestinationAddress() {
    return destinationAddress;
  }

  public void setDestinationAddress(String destinationAddress) {
    this.destinationAddress = destinationAddress;
  }

  public String getSourceAddress() {
    return sourceAddress;
  }

  public void setSourceAddress(String sourceAddress) {
    this.sourceAddress = sourceAddress;
  }

  public String getMessagePattern() {
    return messagePattern.pattern();
  }

  public void setMessagePattern(String messagePattern) {
    this.messagePattern = messagePattern == null ? null : Pattern.compile(messagePattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE  | Pattern.DOTALL);
  }

  public boolean isReceipt() {
    return receipt;
  }

  public void setReceipt(boolean receipt) {
    this.receipt = receipt;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  private static class RequestParam {
    private final String value;
    private final Pattern messagePattern;
    private final ReplacementGroup[] replacementGroups;

    /**
     * Matches placeholders of the form {N} with one or more digits, such as {1} or {12}.
     */
    private static final Pattern R_GROUP = Pattern.compile("\\{\\d+\\}");

    public RequestParam(String value, Pattern messagePattern) {
      this.value = value;
      this.messagePattern = messagePattern;

      // Two passes: the first counts the placeholders to size the array, and the second builds one
      // ReplacementGroup per occurrence, so a repeated {1} gives two entries.
      int groupCount = 0;
      Matcher m = R_GROUP.matcher(value);
      while(m.find()) {
        groupCount++;
      }
      if (groupCount > 0) {
        replacementGroups = new ReplacementGroup[groupCount];
        m = R_GROUP.matcher(value);
        int i=0;
        while (m.find()) {
          String group = m.group();
          replacementGroups[i] = new ReplacementGroup(group);
          i++;
        }
      } else
        replacementGroups = null;
    }

    public String getValue(Message msg) {
      // Without placeholders or without a message pattern, the template is returned as is.
      if (replacementGroups != null && messagePattern != null) {
        Matcher m = messagePattern.matcher(msg.getMessageString());
        // If the text does not match, the raw template with its {N} markers is returned.
        if (m.matches()) {
          String _result = value;
          for (ReplacementGroup rg : replacementGroups) {
            // A group that took no part in the match gives null, and its marker stays in place. A
            // number beyond the pattern's group count throws IndexOutOfBoundsException.
            String val = m.group(rg.groupNumber);
            // quoteReplacement keeps any $ or \ in the captured text literal. Example: the
            // template "acc={1}" with the pattern BAL(\d+) and the text "bal42" gives "acc=42".
            if (val != null)
              _result = rg.pattern.matcher(_result).replaceAll(Matcher.quoteReplacement(val));
          }
          return _result;
        }
      }
      return value;
    }


    private static class ReplacementGroup {
      private final Pattern pattern;
      private final int groupNumber;

      public ReplacementGroup(String group) {
        // Escapes the braces so the marker is matched literally; the number is the text between
        // them, so "{3}" gives group 3.
        pattern = Pattern.compile(group.replace("{", "\\{").replace("}", "\\}"));
        groupNumber = Integer.parseInt(group.substring(1, group.length()-1));
      }
    }
  }


}
