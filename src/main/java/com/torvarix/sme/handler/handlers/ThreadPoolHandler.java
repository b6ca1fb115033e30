package com.torvarix.sme.handler.handlers;

import com.torvarix.sme.handler.RequestToServiceMap;
import com.torvarix.sme.smpp.IncomingObject;
import com.torvarix.sme.smpp.IncomingQueue;
import com.torvarix.sme.utils.ThreadFactoryWithCounter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Category;

/**
 * Handle messages with thread pool
 */
public class ThreadPoolHandler implements Handler {
  private static final Category log = Category.getInstance(ThreadPoolHandler.class);

  private final IncomingQueue inQueue;
  private final RequestToServiceMap reqMappings;

  private final MessageDispatcher dispatcher;

  @Override
  public String getName() {
    return "Thread Pool";
  }

  /**
   * Construct handler
   * @param maxThreadsNumber maximum of allowed threads in pool
   * @param inQueue queue with incoming objects from SMPP
   * @param reqMappings reqeust-to-service mapping 
   */
  public ThreadPoolHandler(int maxThreadsNumber, IncomingQueue inQueue, RequestToServiceMap reqMappings) {
    this.inQueue = inQueue;
    this.reqMappings = reqMappings;
    this.dispatcher = new MessageDispatcher(maxThreadsNumber);
  }

  public void start() {
    dispatcher.start();
  }

  public void shutdown() {
    dispatcher.shutdown();
  }

  public int getActiveCount() {
    return dispatcher.getActiveCount();
  }

  public int getThreadsNumber() {
    return dispatcher.getThreadsNumber();
  }

  public int getMaxThreadsNumber() {
    return dispatcher.getMaxThreadsNumber();
  }

  public void setMaxThreadsNumber(int newThreadsNumber) {
    dispatcher.setMaxThreadsNumber(newThreadsNumber);
  }

  /**
   * The single dispatcher thread moves objects from inQueue into the pool; the pool threads run
   * HandleMessageTask.
   */
  private class MessageDispatcher extends Thread {
    private final ThreadPoolExecutor threadPool;
    private volatile boolean started = true;

    public MessageDispatcher(int maxThreadsNumber) {
      super("MsgDispatcher");
      // Core size is the maximum, so tasks wait in the 500-slot queue only while every thread is
      // busy; idle threads exit after 60 seconds.
      this.threadPool = new ThreadPoolExecutor(maxThreadsNumber, maxThreadsNumber, 60, TimeUnit.SECONDS,
              new ArrayBlockingQueue<Runnable>(500), new ThreadFactoryWithCounter("MsgHandler-"));
      this.threadPool.allowCoreThreadTimeOut(true);
    }

    public int getActiveCount() {
      return threadPool.getActiveCount();
    }

    public int getThreadsNumber() {
      return threadPool.getPoolSize();
    }

    public int getMaxThreadsNumber() {
      return threadPool.getMaximumPoolSize();
    }

    public void setMaxThreadsNumber(int newThreadsNumber) {
      // Core and maximum size stay equal; the executor refuses a core size above the maximum, so
      // the order depends on the direction. Values below 1 throw IllegalArgumentException.
      if (newThreadsNumber > threadPool.getMaximumPoolSize()) {
        threadPool.setMaximumPoolSize(newThreadsNumber);
        threadPool.setCorePoolSize(newThreadsNumber);
      } else {
        threadPool.setCorePoolSize(newThreadsNumber);
        threadPool.setMaximumPoolSize(newThreadsNumber);
      }
    }

    public void shutdown() {
      this.started = false;
    }

    public void run() {
      // Keeps dispatching after shutdown until inQueue is empty.
      for (; started || inQueue.size() > 0; ) {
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
            threadPool.execute(new HandleMessageTask(reqMappings, ino));
          } catch (RejectedExecutionException e) {
            // Rejected when the pool is saturated (maximum threads busy and 500 queued). The
            // object is answered with status 20 instead of being handled.
            ino.respond(20);
          }

        } catch (Throwable e) {
          log.error(e, e);
        }
      }
      // Lets already-queued tasks finish but does not wait for them.
      threadPool.shutdown();
    }
  }
}
