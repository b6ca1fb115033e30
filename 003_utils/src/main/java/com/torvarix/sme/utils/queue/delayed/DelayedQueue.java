package com.torvarix.sme.utils.queue.delayed;

import com.torvarix.sme.utils.Delayed;

import java.util.Comparator;
import java.util.Iterator;

/**
 * A blocking queue that releases objects in getTime order, each only once its time has passed.
 */
public class DelayedQueue
{
	private final DelayedObjectsList list;
	private boolean isEmpty = true;
	private boolean notifyWaitersCalled = false;

	public DelayedQueue() {

		list = new DelayedObjectsList
			(new Comparator() {
				// Returns 0 only for the same instance, so remove finds exactly obj; an object
				// with an equal time sorts after those already queued.
				public int compare(Object o1, Object o2) {

					Delayed obj1 = (Delayed)o1, obj2 = (Delayed)o2;

					if(obj1.getTime() < obj2.getTime()) return -1;

					else return (obj1 == obj2) ?
						0 : 1;
				}
			});
	}

	public synchronized void addObject(Delayed obj)
	{
		synchronized(list) {
			list.add(obj); isEmpty = false;
		}
		// notify wakes a single waiter for each added object.
		notify();
	}

	/**
	 * Makes one blocked removeNextObject() return null; the caller that sees the flag clears it.
	 */
	public synchronized void notifyWaiters()
	{
		notifyWaitersCalled = true;
		notifyAll();
	}

	public synchronized Delayed removeNextObject()
	{
		Delayed obj = null;

		for(;;) {
			if (isEmpty) {
				try {
					wait();
        } catch (InterruptedException e) {}
      }

			if(notifyWaitersCalled) {
				notifyWaitersCalled = false;
				return null;
			}

			if (isEmpty)
        return null;

			synchronized(list) {
        obj = list.first();
      }

			// Waits only until the head is due; an add or remove wakes the wait early, and the
			// loop then reads the head again.
			long waitInterval = obj.getTime() - System.currentTimeMillis();

			if (waitInterval > 0 && !notifyWaitersCalled) {

				try {
					wait(waitInterval);
        } catch (InterruptedException e) {}
			}

			if(notifyWaitersCalled)	{
				notifyWaitersCalled = false;
				return null;
			}

			synchronized(list) {

				// Checked again because the head may have been removed or replaced by an earlier
				// object while the monitor was released.
				if(!isEmpty && list.first() == obj &&
					 obj.getTime() <= System.currentTimeMillis()) {

					list.remove(obj);

					isEmpty = list.isEmpty();

					return obj;
				}
			}
		}
	}

	/**
	 * Returns null when the timeout passes first or the queue is still empty after a wait; a
	 * timeout of zero or less waits without limit.
	 */
	public synchronized Delayed removeNextObject(long timeout)
	{
		if(timeout <= 0) return removeNextObject();

		Delayed obj = null;

		long maxTime = System.currentTimeMillis() + timeout;

		for(;System.currentTimeMillis() < maxTime;) {

			if (isEmpty) {

				long waitInterval = maxTime - System.currentTimeMillis();

				try {
					wait(waitInterval);
				} 	catch (InterruptedException e) {}

				if(isEmpty) return null;
			}

			synchronized(list) {
        obj = list.first();
      }

			// Sleeps until the head is due or the deadline, whichever is sooner. For example, if
			// the head is due in 500 ms and 200 ms remain, it waits 200 ms.
			long waitInterval =
				Math.min(obj.getTime(), maxTime) - System.currentTimeMillis();

			if(waitInterval > 0) {

				try {
					wait(waitInterval);
				} 	catch (InterruptedException e) {}
			}

			if(isEmpty) return null;

			synchronized(list) {

				if(!isEmpty && list.first() == obj &&
					 obj.getTime() <= System.currentTimeMillis()) {

						list.remove(obj);

						isEmpty = list.isEmpty();

						return obj;
				}
			}
		}

		return null;
	}

  public synchronized void remove(Delayed obj) {

    synchronized(list) {
      list.remove(obj); isEmpty = list.isEmpty();
    }

    notifyAll();
  }

  /**
   * Matching is decided by obj.compareTo, and the earliest matching element in time order is
   * removed.
   */
  public synchronized Delayed removeFirstEquals(Comparable obj) {

    Delayed res = null, o = null;

    synchronized(list) {

      for(Iterator iter = list.iterator(); iter.hasNext();) {
        if(obj.compareTo(o = (Delayed)iter.next()) == 0) {
          res = o; iter.remove(); break;
        }
      }

      isEmpty = list.isEmpty();
    }

    if(res != null) notifyAll();

    return res;
  }

  public synchronized int size() {

    synchronized(list) {
      return list.size();
    }
  }
}
