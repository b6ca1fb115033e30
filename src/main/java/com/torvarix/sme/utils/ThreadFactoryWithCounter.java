package com.torvarix.sme.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each new thread with the prefix and a running number: MsgHandler-1, MsgHandler-2, ...
 */
public class ThreadFactoryWithCounter implements ThreadFactory {

  private final String prefix;
  private final AtomicInteger counter = new AtomicInteger();

  public ThreadFactoryWithCounter(String prefix) {
    this.prefix = prefix;
  }

  public Thread newThread(Runnable r) {
    return new Thread(r, prefix + counter.incrementAndGet());
  }
}
