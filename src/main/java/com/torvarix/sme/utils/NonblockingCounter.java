/*
 * Shared int counter that threads update through an AtomicInteger; increment and decrement return
 * the new value, so the first increment from zero gives 1.
 */
package com.torvarix.sme.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counter that threads change without locking.
 */
public class NonblockingCounter {

  private final AtomicInteger value = new AtomicInteger();

  public int increment() {
    return value.incrementAndGet();
  }

  public int decrement() {
    return value.decrementAndGet();
  }

  public int getValue() {
    return value.get();
  }
}
