/*
 * Each test builds one queue, pool or worker, feeds it from the test thread, and checks order,
 * capacity or timing. Wall-clock bounds are kept loose, as in the 2000 ms limits, so slow machines
 * still pass. The worker tests use CountDownLatch to wait for iterations and for destroy.
 */
package com.torvarix.sme.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvarix.sme.utils.queue.QueueOverflowException;
import com.torvarix.sme.utils.queue.blocking.BlockingQueue;
import com.torvarix.sme.utils.queue.repeatable.RepeatableObject;
import com.torvarix.sme.utils.queue.repeatable.RepeatableObjectsQueue;
import com.torvarix.sme.utils.queue.repeatable.RepeatableObjectsSortedList;
import com.torvarix.sme.utils.worker.IterativeWorker;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class QueuesTest {

  @Test
  public void delayedQueueHandsOutObjectsWhenDue() {
    DelayedQueue<String> queue = new DelayedQueue<String>();
    long now = System.currentTimeMillis();
    // Offered out of order; poll hands objects out by due time.
    queue.offer("later", now + 300);
    queue.offer("now", now);
    queue.offer("gone", now);

    // Removed by equality before it is due.
    queue.remove("gone");
    assertEquals("now", queue.poll(1000));
    // "later" is due in about 300 ms, so a 50 ms poll returns null.
    assertNull(queue.poll(50));
    assertEquals("later", queue.poll(2000));
    // Proves poll waited until the due time rather than handing the object out early.
    assertTrue(System.currentTimeMillis() >= now + 300);
    assertTrue(queue.isEmpty());

    queue.offer("a1", now + 100000);
    queue.offer("b2", now + 100000);
    // The Comparable returns 0 only for strings starting with "b", so b2 is removed and a1 stays.
    assertEquals("b2", queue.remove(new Comparable<String>() {
      public int compareTo(String o) {
        return o.startsWith("b") ? 0 : 1;
      }
    }));
    assertFalse(queue.isEmpty());
  }

  @Test
  public void repeatableObjectsQueueOrdersByRepeatTime() {
    RepeatableObjectsQueue queue = new RepeatableObjectsQueue();
    // late is due in 200 ms; early never sets a time and comes out first.
    RepeatableObject late = new RepeatableObject();
    late.setNextRepeatTime(System.currentTimeMillis() + 200);
    RepeatableObject early = new RepeatableObject();
    queue.addObject(late);
    queue.addObject(early);
    // early comes out first although it was added second.
    assertSame(early, queue.removeNextObject(1000));
    assertSame(late, queue.removeNextObject(1000));
    assertNull(queue.removeNextObject(50));

    // the timeout bounds the wait for a head that is due later
    RepeatableObject far = new RepeatableObject();
    far.setNextRepeatTime(System.currentTimeMillis() + 5000);
    queue.addObject(far);
    long start = System.currentTimeMillis();
    // far is due in 5 s, yet the 100 ms timeout returns null well within 2000 ms.
    assertNull(queue.removeNextObject(100));
    assertTrue(System.currentTimeMillis() - start < 2000);
  }

  @Test
  public void sortedListIteratorGoesOnAfterRemove() {
    // Distinct objects never compare as 0, so equal times would both be kept; the order is
    // ascending by time.
    RepeatableObjectsSortedList list = new RepeatableObjectsSortedList(new Comparator() {
      public int compare(Object o1, Object o2) {
        return o1 == o2 ? 0 : ((RepeatableObject) o1).getNextRepeatTime() < ((RepeatableObject) o2).getNextRepeatTime() ? -1 : 1;
      }
    });
    for (int i = 1; i <= 3; i++) {
      RepeatableObject obj = new RepeatableObject();
      obj.setNextRepeatTime(i);
      list.add(obj);
    }
    List<Long> seen = new LinkedList<Long>();
    for (Iterator it = list.iterator(); it.hasNext();) {
      RepeatableObject obj = (RepeatableObject) it.next();
      seen.add(obj.getNextRepeatTime());
      // Removing the first element through the iterator must not stop it from reaching 2 and 3.
      if (obj.getNextRepeatTime() == 1)
        it.remove();
    }
    assertEquals("[1, 2, 3]", seen.toString());
    assertEquals(2, list.size());
  }

  @Test
  public void blockingQueueAndThreadsPoolRunTasks() throws Exception {
    BlockingQueue queue = new BlockingQueue(2);
    queue.put("a");
    queue.put("b");
    try {
      // A third put exceeds the capacity of 2.
      queue.put("c");
      fail();
    } catch (QueueOverflowException e) {
    }
    // getObject returns the oldest element, "a", and leaves only "b".
    assertEquals("a", queue.getObject());
    assertEquals(1, queue.getObjects().size());

    ThreadsPool pool = new ThreadsPool(10, 2);
    // tasks that throw leave their threads in the pool
    for (int i = 0; i < 2; i++)
      pool.addTask(new Runnable() {
        public void run() {
          throw new IllegalStateException("task fails");
        }
      });
    final CountDownLatch done = new CountDownLatch(5);
    final List<String> threads = Collections.synchronizedList(new LinkedList<String>());
    for (int i = 0; i < 5; i++)
      pool.addTask(new Runnable() {
        public void run() {
          threads.add(Thread.currentThread().getName());
          done.countDown();
        }
      });
    assertTrue(done.await(5, TimeUnit.SECONDS));
    // No more than two distinct threads ran the five tasks, although two earlier tasks threw.
    assertTrue(new java.util.HashSet<String>(threads).size() <= 2);
  }

  @Test
  public void iterativeWorkerRepeatsUntilStopped() throws Exception {
    final CountDownLatch iterations = new CountDownLatch(3);
    final CountDownLatch destroyed = new CountDownLatch(1);
    IterativeWorker worker = new IterativeWorker(10) {
      protected void iterativeWork() {
        iterations.countDown();
      }

      protected void stopCurrentWork() {
      }

      protected void destroy() {
        destroyed.countDown();
      }
    };
    worker.start();
    // Waits for three iterations.
    assertTrue(iterations.await(5, TimeUnit.SECONDS));
    worker.stop();
    // stop leads to destroy.
    assertTrue(destroyed.await(5, TimeUnit.SECONDS));
    assertFalse(worker.isStarted());
  }

  @Test
  public void restartedWorkerRunsOnOneThread() throws Exception {
    final List<Thread> runs = Collections.synchronizedList(new LinkedList<Thread>());
    final CountDownLatch running = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    IterativeWorker worker = new IterativeWorker(10) {
      protected void iterativeWork() {
        runs.add(Thread.currentThread());
        running.countDown();
        try {
          // Holds the first iteration until the test releases it.
          release.await();
        } catch (InterruptedException e) {
        }
      }

      protected void stopCurrentWork() {
      }
    };
    worker.start();
    assertTrue(running.await(5, TimeUnit.SECONDS));
    // stopped and started again while the first thread is still in its iteration
    worker.stop();
    // Started again while the old thread is still inside iterativeWork.
    worker.start();
    release.countDown();
    // Gives 200 ms for any extra iterations to run.
    Thread.sleep(200);
    worker.stop();
    // The first thread appears only once, so it ran no further iteration after the restart.
    assertEquals(1, Collections.frequency(runs, runs.get(0)));
  }
}
