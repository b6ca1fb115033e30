package com.torvarix.sme.handler.handlers;

/**
 * Handler of incoming requests from {@link IncomingQueue}.
 */
public interface Handler {

  /**
   * Return name of handler strategy.
   * @return name
   */
  public String getName();

  /**
   * Start handling incoming requests
   */
  public void start();

  /**
   * Shutdown handling incoming requests
   */
  public void shutdown();

  /**
   * Return the approximate number of threads that are actively executing requests
   * @return number of active threads
   */
  public int getActiveCount();

  /**
   * Return the current number of threads in the handler.
   * @return the current number of threads in the handler
   */
  public int getThreadsNumber();

  /**
   * Return the maximum allowed number of threads
   * @return maximum allowed number of threads
   */
  public int getMaxThreadsNumber();

  /**
   * Set new maximum number of threads.
   * If new value less than current then handler will stop excess threads.
   * If not started, non-active threads won't be started
   * @param newThreadsNumber new maximum number of threads
   */
  public void setMaxThreadsNumber(int newThreadsNumber);
}
