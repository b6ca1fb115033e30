/*
 * Declares the start and stop lifecycle that IterativeWorker implements.
 */
package com.torvarix.sme.utils.worker;

public interface Worker {

  public void start();

  public void stop();
}
