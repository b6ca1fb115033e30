package com.torvarix.sme.smpp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Очередь входящих объектов ограниченного размера: offer возвращает false, когда она полна.
 */
public class IncomingQueue extends LinkedBlockingQueue<IncomingObject> {

  public IncomingQueue(int capacity) {
    super(capacity);
  }

  /**
   * @return the first object, or null when none comes within the timeout (ms)
   */
  public IncomingObject poll(long timeout) throws InterruptedException {
    return poll(timeout, TimeUnit.MILLISECONDS);
  }
}
