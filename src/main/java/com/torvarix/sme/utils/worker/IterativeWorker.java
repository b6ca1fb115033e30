/*
 * Runs iterativeWork repeatedly on its own thread between start and stop, calling init before the
 * loop and destroy after it. Each pass catches and logs any Throwable, then waits
 * delayBetweenIterations milliseconds on delayObject unless nextIteration cuts the wait short.
 * stop clears started, calls stopCurrentWork and wakes the wait so the loop ends without sitting
 * out the delay.
 */
package com.torvarix.sme.utils.worker;

import org.apache.log4j.Category;

public abstract class IterativeWorker implements Worker {

  private final Category log;

  private final Object delayObject = new Object();

  private volatile boolean started = false;
  private volatile boolean nextIterationCalled = false;
  /** The Work of the latest start; an older one ends even if the worker is started again. */
  private volatile Work current;

  private long delayBetweenIterations;


  public IterativeWorker(Category log, int delayBetweenIterations) {
    this.log = log;
    setDelayBetweenIterations(delayBetweenIterations);
  }

  public IterativeWorker(int delayBetweenIterations) {
    this.log = null;
    setDelayBetweenIterations(delayBetweenIterations);
  }

  /**
   * Without a delay argument the delay stays 0, so iterations run back to back with no wait.
   */
  public IterativeWorker() {
    this.log = null;
  }

  public IterativeWorker(Category log) {
    this.log = log;
  }

  public synchronized void start() {
    if (started) {
      return;
    }
    started = true;
    current = new Work();
    (new Thread(current)).start();
  }

  public synchronized boolean isStarted() {
    return started;
  }

  public synchronized void stop() {
    if (!started) {
      return;
    }
    started = false;
    stopCurrentWork();
    // Wakes a thread sleeping between iterations so it sees started is false right away.
    nextIteration();
  }

  public synchronized void nextIteration() {
    nextIterationCalled = true;
    synchronized (delayObject) {
      delayObject.notifyAll();
    }
  }

  protected void init() {
  }

  protected abstract void iterativeWork();

  protected abstract void stopCurrentWork();

  protected void destroy() {
  }

  public long getDelayBetweenIterations() {
    return delayBetweenIterations;
  }

  public void setDelayBetweenIterations(long delayBetweenIterations) {
    this.delayBetweenIterations = delayBetweenIterations;
  }

  private class Work implements Runnable {

    public void run() {

      init();

      // Ends when stopped, or when a later start has replaced current, so after stop and a new
      // start the old loop quits at its next check.
      while (started && current == this) {

        try {
          iterativeWork();
        }
        catch (Throwable e) {
          if (log != null) {
            log.error(e, e);
          }
          else {
            e.printStackTrace();
          }
        }

        if (delayBetweenIterations > 0) {
          // The flag is checked under delayObject, so a nextIteration after the check still wakes
          // the wait.
          synchronized (delayObject) {
            try {
              if (!nextIterationCalled)
                delayObject.wait(delayBetweenIterations);
            }
            catch (InterruptedException exc) {
            }
          }
        }
        // Cleared after every pass, so a nextIteration call made during iterativeWork skips only
        // the one wait that follows.
        nextIterationCalled = false;
      }

      destroy();
    }
  }

}
