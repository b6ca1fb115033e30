// Stand-in for the SMPP client library the code was written against (no registry serves it).
package ru.aurorisoft.smpp;

/**
 * Receives deliver_sm and data_sm from the multiplexor. A thrown SMPPUserException is answered at
 * once with its error code; otherwise the answer goes out when Multiplexor.sendResponse is called.
 */
public interface MessageListener {

  boolean handleMessage(Message message) throws SMPPUserException;
}
