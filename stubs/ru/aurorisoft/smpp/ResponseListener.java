// Stand-in for the SMPP client library the code was written against (no registry serves it).
package ru.aurorisoft.smpp;

/**
 * Receives the SMSC's answers to the messages sent through the multiplexor.
 */
public interface ResponseListener {

  void handleResponse(PDU response) throws SMPPException;
}
