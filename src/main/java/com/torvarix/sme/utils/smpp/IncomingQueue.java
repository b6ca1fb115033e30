/*
 * A blocking FIFO of incoming objects whose capacity is fixed when it is created.
 */
package com.torvarix.sme.utils.smpp;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Очередь входящих объектов ограниченного размера.
 */
public class IncomingQueue extends LinkedBlockingQueue<IncomingObject> {

  public IncomingQueue(int capacity) {
    super(capacity);
  }
}
