package com.torvarix.sme.utils.queue.repeatable;

import java.util.Comparator;

public class RepeatableObjectsQueue {

  protected final RepeatableObjectsSortedList list;

  protected boolean isEmpty = true;
  private boolean notifyWaitersCalled = false;

  public RepeatableObjectsQueue () {
    // Init List
    list = new RepeatableObjectsSortedList(new Comparator () {
      public int compare(Object o1, Object o2) {
        RepeatableObject obj1 = (RepeatableObject) o1;
        RepeatableObject obj2 = (RepeatableObject) o2;
        // Distinct objects never compare as 0, so objects with equal times keep the order they
        // were added in. Remove also matches only the same instance.
        if (obj1.getNextRepeatTime() < obj2.getNextRepeatTime()) return -1;
        else return (obj1==obj2) ? 0 : 1;
      }
    });
  }

  /**
   * Adds object into queue
   *
   * @param obj object to add in queue
   */
  public synchronized void addObject(RepeatableObject obj) {
    // Locks are always taken queue first, then list.
    synchronized (list) {
      list.add(obj);
      isEmpty = false;
    }
    // Wakes a single waiter, which is enough for one new object.
    notify();
  }

  /**
   * Unblocks all 'removeNextObject' methods called after this method
   */
  public synchronized void notifyWaiters() {
    notifyWaitersCalled = true;
    notifyAll();
  }

  /**
   * Gets next object from queue. Method blocks (waits) until obiect appears
   *
   * @return RepeatableObject object
   */
  public synchronized RepeatableObject removeNextObject() {
    return removeNextObject(-1);
  }

  /**
   * Gets next object from queue. Method blocks (waits) until obiect appears
   *
   * @param timeout time to wait in milliseconds
   * @return RepeatableObject object
   */
  public synchronized RepeatableObject removeNextObject(long timeout) {
    RepeatableObject obj = null;
    // With a timeout, no wait goes past this moment.
    final long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
    while (true) {
      if (isEmpty) {
        try {
          if (timeout > 0) wait(Math.max(1, end - System.currentTimeMillis()));
          else wait();
        }
        catch (InterruptedException exc) {
        }
        // With a timeout, returns null when still empty. Without one, keeps waiting.
        if (isEmpty && timeout > 0)
          return null;
      }
      // The first caller to see the flag clears it and returns null.
      if (notifyWaitersCalled) {
        notifyWaitersCalled = false;
        return null;
      }
      synchronized (list) {
        if (isEmpty) {
          continue;
        }
        // Maybe variable synchronization
        // with next code in one block is not
        // good for performance
        obj = list.first();
      }

      // For example, head due at 5000 with the time now 3000 gives a 2000 ms wait, if the timeout
      // allows. The wait releases the monitor, so addObject can insert an earlier object meanwhile.
      long waitInterval = Math.min(obj.getNextRepeatTime(), end) - System.currentTimeMillis();

      if (waitInterval > 0) {
        try {
          wait(waitInterval);
        }
        catch (InterruptedException exc) {
        }
      }
      synchronized (list) {
        if (isEmpty) {
          continue;
        }
        // Re-checks after waiting, because the head may have been removed or replaced by an
        // earlier object.
        if (list.first() != obj) {
          continue;
        }
        if (obj.getNextRepeatTime() > System.currentTimeMillis()) {
          if (System.currentTimeMillis() >= end)
            return null;
          continue;
        }
        list.remove(obj);
        isEmpty = list.isEmpty();
      }
      return obj;
    }
  }

  /**
   * Gets queue size
   *
   * @return int queue size
   */
  public synchronized int size() {
    synchronized (list) {
      return list.size();
    }
  }
}
