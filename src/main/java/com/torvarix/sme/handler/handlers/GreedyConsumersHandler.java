/*
 * Handles incoming messages with a fixed list of worker threads, each of which polls the shared
 * IncomingQueue and runs a HandleMessageTask on itself. The lock guards the thread list and the
 * started and shutdowned flags, while activeCount tracks the messages being processed right now.
 * Resizing stops or adds threads at the end of the list, and shutdown only asks the workers to
 * stop once the queue is drained.
 */
package com.torvarix.sme.handler.handlers;

import com.torvarix.sme.handler.RequestToServiceMap;
import com.torvarix.sme.smpp.IncomingObject;
import com.torvarix.sme.smpp.IncomingQueue;
import com.torvarix.sme.utils.NonblockingCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Category;

public class GreedyConsumersHandler implements Handler {
  private static final Category log = Category.getInstance(GreedyConsumersHandler.class);

  private final Lock lock = new ReentrantLock();

  private final IncomingQueue inQueue;
  private final RequestToServiceMap reqMappings;

  private final List<HandleMessageThread> threads;
  private final NonblockingCounter activeCount;

  /**
   * shutdowned is never reset, so after shutdown any further resizing is ignored.
   */
  private boolean started = false;
  private boolean shutdowned = false;

  @Override
  public String getName() {
    return "Greedy Consumer";
  }

  public GreedyConsumersHandler(int initialThreadsNumber, IncomingQueue inQueue, RequestToServiceMap reqMappings) {
    this.inQueue = inQueue;
    this.reqMappings = reqMappings;
    this.activeCount = new NonblockingCounter();
    this.threads = new ArrayList<HandleMessageThread>(initialThreadsNumber);
    // Threads are only created here; start() starts them.
    for (int i=0; i<initialThreadsNumber; i++)
      this.threads.add(new HandleMessageThread(i));
  }

  public void start() {
    try {
      lock.lock();
      // Thread.start throws IllegalThreadStateException for a thread that was already started, so
      // start must run at most once.
      for (HandleMessageThread thread : threads)
        thread.start();
      this.started = true;
    } finally {
      lock.unlock();
    }
  }

  public void shutdown() {
    try {
      lock.lock();
      for (HandleMessageThread thread : threads)
        thread.shutdown();
      this.started = false;
      this.shutdowned = true;
    } finally {
      lock.unlock();
    }
  }

  public void setMaxThreadsNumber(int newThreadsNumber) {
    try {
      lock.lock();
      if (this.shutdowned)
        return;
      if (newThreadsNumber == threads.size())
        return;

      if (newThreadsNumber < this.threads.size()) {
        int delta = this.threads.size() - newThreadsNumber;
        for (int i=0; i<delta; i++)
          this.threads.remove(this.threads.size() - 1).shutdown();    // close last thread
      } else {
        // New threads continue the numbering, so going from 3 to 5 adds MsgHandler-3 and
        // MsgHandler-4; a handler that has not started yet starts them later in start().
        for (int i = this.threads.size(); i < newThreadsNumber; i++) {
          HandleMessageThread t = new HandleMessageThread(i);
          this.threads.add(t);
          if (started)
            t.start();
        }
      }
    } finally {
      lock.unlock();
    }
  }

  public int getActiveCount() {
    return activeCount.getValue();
  }

  public int getThreadsNumber() {
    try {
      lock.lock();
      return this.threads.size();
    } finally {
      lock.unlock();
    }
  }

  public int getMaxThreadsNumber() {
    return getThreadsNumber();
  }

  private class HandleMessageThread extends Thread {
    /**
     * Volatile so that the flag cleared by shutdown on another thread is seen by run.
     */
    private volatile boolean started = true;

    private HandleMessageThread(int number) {
      super();
      this.setName("MsgHandler-" + number);
    }

    public void shutdown() {
      this.started = false;
    }

    public void run() {
      // After shutdown the loop keeps going while the queue is non-empty; with an empty queue, the
      // exit is noticed within the 10-second poll timeout.
      for (;started || inQueue.size() > 0;) {
        try {
          IncomingObject ino = null;
          try {
            ino = inQueue.poll(10000);
          } catch (InterruptedException e) {
            log.error("Interupted.", e);
          }
          if (ino == null)
            continue;

          try {
            activeCount.increment();
            new HandleMessageTask(reqMappings, ino).run();
          } finally {
            activeCount.decrement();
          }

        } catch (Throwable e) {
          log.error(e, e);
        }
      }
    }
  }
}
