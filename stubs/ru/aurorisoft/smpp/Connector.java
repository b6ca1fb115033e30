// Stand-in for the SMPP client library the code was written against (no registry serves it).
package ru.aurorisoft.smpp;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * One named connection to an SMSC, set up from the multiplexor's settings.
 */
public abstract class Connector {

  private String name;
  private String[] masks;
  private final Set<Integer> tempErrorCodes = new HashSet<Integer>();

  protected Multiplexor multiplexor;
  protected int id;
  protected String host;
  protected int port;
  protected String systemId;
  protected String password;
  protected String systemType;
  protected String addressRange;

  void init(Multiplexor multiplexor, String name, int id, Properties config, String keyPrefix) throws SMPPException {
    this.multiplexor = multiplexor;
    this.name = name;
    this.id = id;
    host = config.getProperty(keyPrefix + "host", "localhost");
    systemId = config.getProperty(keyPrefix + "systemId", "");
    password = config.getProperty(keyPrefix + "password", "");
    systemType = config.getProperty(keyPrefix + "systemType", "");
    addressRange = config.getProperty(keyPrefix + "addressRange", "");
    masks = config.getProperty(keyPrefix + "masks", "").split(",");
    try {
      port = Integer.parseInt(config.getProperty(keyPrefix + "port", "2775").trim());
      for (String code : config.getProperty(keyPrefix + "tempErrorCodes", "").split(","))
        if (code.trim().length() > 0)
          tempErrorCodes.add(Integer.valueOf(code.trim()));
    } catch (NumberFormatException e) {
      throw new SMPPException("Connector " + name + ": " + e.getMessage());
    }
  }

  public String getName() {
    return name;
  }

  /**
   * Whether a mask fits the address: of the same length, '?' standing for any one character.
   */
  boolean serves(String address) {
    for (String mask : masks) {
      mask = mask.trim();
      boolean fits = mask.length() > 0 && mask.length() == address.length();
      for (int i = 0; fits && i < mask.length(); i++)
        fits = mask.charAt(i) == '?' || mask.charAt(i) == address.charAt(i);
      if (fits)
        return true;
    }
    return false;
  }

  /**
   * 0 for success, 1 for a status listed in tempErrorCodes, else 2.
   */
  protected int statusClass(int status) {
    return status == 0 ? 0 : tempErrorCodes.contains(status) ? 1 : 2;
  }

  protected abstract void connect() throws SMPPException;

  protected abstract void shutdown() throws SMPPException;

  protected abstract void assignSequenceNumber(Message message) throws SMPPException;

  protected abstract void send(Message message, boolean deliveryReceipt) throws SMPPException;

  protected abstract void sendResponse(PDU response) throws SMPPException;
}
