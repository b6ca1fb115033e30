/*
 * Holds Delayed objects sorted by getTime() and releases each only once its time has passed,
 * making consumers sleep until then. All methods share the queue's monitor: addObject(), remove()
 * and removeFirstEquals() notify it so sleepers re-read the head, and the inner list is also
 * locked on each access. notifyWaiters() forces the untimed removeNextObject() to return null.
 */
package com.torvarix.sme.utils.queue.delayed;

import com.torvarix.sme.utils.Delayed;

import java.util.Comparator;
import java.util.Iterator;

public class DelayedQueue {

  private final DelayedObjectsList list;

  private boolean isEmpty = true;

  /**
   * Set by notifyWaiters(); the first untimed removeNextObject() that sees it clears it and
   * returns null.
   */
  private boolean notifyWaitersCalled = false;


  public DelayedQueue() {
    // Orders by earliest time; returns 0 only for the same instance, so distinct objects with
    // equal times never compare as equal.
    this.list = new DelayedObjectsList(new Comparator() {
      public int compare(Object o1, Object o2) {
        Delayed obj1 = (Delayed)o1;
        Delayed obj2 = (Delayed)o2;

        if (obj1.getTime() < obj2.getTime()) return -1;

        return obj1 == obj2 ? 0 : 1;
      }
    });
  }


  public synchronized void addObject(Delayed obj) {
    synchronized (list) {
      list.add(obj);
      isEmpty = false;
    }

    // Wakes one sleeping consumer so it re-reads the head, which may now be this earlier object.
    notify();
  }

  public synchronized void notifyWaiters() {
    notifyWaitersCalled = true;
    notifyAll();
  }

  public synchronized Delayed removeNextObject() {
    Delayed obj = null;
    while (true) {

      if (isEmpty) {
        try {
          wait();
        } catch (InterruptedException e) {
        }
      }

      if (notifyWaitersCalled) {
        notifyWaitersCalled = false;
        return null;
      }
      // Reached when the wait ended by interrupt or spurious wakeup while still empty; the caller
      // then gets null.
      if (isEmpty) return null;

      synchronized (list) {
        obj = list.first();
      }

      // Example: a head due at now+500 gives a 500 ms sleep; a head already past due gives a
      // non-positive value and no sleep.
      long waitInterval = obj.getTime() - System.currentTimeMillis();
      if (waitInterval > 0 && !notifyWaitersCalled) {  // Спим только если время еще не наступило
        try {
          wait(waitInterval);
        } catch (InterruptedException e) {
        }
      }

      if (notifyWaitersCalled) {
        notifyWaitersCalled = false;
        return null;
      }

      synchronized (list) {
        if (!isEmpty && list.first() == obj && obj.getTime() <= System.currentTimeMillis()) {   // Если вдруг сменился первый элемент - делаем еще одну итерацию
          list.remove(obj);
          isEmpty = list.isEmpty();
          return obj;
        }
      }
    }
  }


  public synchronized Delayed removeNextObject(long timeout) {
    if (timeout <= 0) return removeNextObject();

    Delayed obj = null;
    long maxTime = System.currentTimeMillis() + timeout;
    while (System.currentTimeMillis() < maxTime) {
      if (isEmpty) {
        long waitInterval = maxTime - System.currentTimeMillis();
        try {
          wait(waitInterval);
        } catch (InterruptedException e) {
        }

        if (isEmpty) return null;
      }

      synchronized (list) {
        obj = list.first();
      }

      // Спим только если время еще не наступило и timeout позволяет
      // Если истекло время - завершаемся.
      long waitInterval = Math.min(obj.getTime(), maxTime) - System.currentTimeMillis();
      // Example: timeout 1000 ms with the head due in 3000 ms sleeps 1000 ms, then the loop
      // condition fails and null is returned.
      if (waitInterval > 0) {
        try {
          wait(waitInterval);
        } catch (InterruptedException e) {
        }
      }

      if (isEmpty) return null;

      synchronized (list) {
        if (!isEmpty && list.first() == obj && obj.getTime() <= System.currentTimeMillis()) {   // Если вдруг сменился первый элемент - делаем еще одну итерацию
          list.remove(obj);
          isEmpty = list.isEmpty();
          return obj;
        }
      }
    }

    return null;
  }


  public synchronized void remove(Delayed obj) {
    synchronized (list) {
      list.remove(obj);
      isEmpty = list.isEmpty();
    }

    notifyAll();
  }

  /**
   * The argument's compareTo() is called on each element in list order; only the first one giving
   * 0 is removed.
   */
  public synchronized Delayed removeFirstEquals(Comparable obj) {
    Delayed res = null;
    Delayed o = null;
    synchronized (list) {
      for (Iterator iter=list.iterator(); iter.hasNext(); ) {
        o = (Delayed)iter.next();
        if (obj.compareTo(o) == 0) {
          res = o;
          iter.remove();
          break;
        }
      }

      isEmpty = list.isEmpty();
    }

    // Lets sleepers notice a changed head; skipped when nothing matched.
    if (res != null) notifyAll();

    return res;
  }


  public synchronized int size() {
    synchronized (list) {
      return list.size();
    }
  }

  public synchronized Iterator iterator() {
    return list.iterator();
  }
}
