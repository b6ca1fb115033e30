/*
 * Declares a one-method callback that is handed a single PDU to act on.
 */
package com.torvarix.sme.smpp;

import ru.aurorisoft.smpp.PDU;

public interface HandleResponseTask {

  /**
   * With only this abstract method, implementations can be written as lambdas.
   */
  void run(PDU pdu);

}
