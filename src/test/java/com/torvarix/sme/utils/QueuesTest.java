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
import com.torvarix.sme.utils.worker.IterativeWorker;

import java.util.Collections;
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
    queue.offer("later", now + 300);
    queue.offer("now", now);
    queue.offer("gone", now);

    queue.remove("gone");
    assertEquals("now", queue.poll(1000));
    assertNull(queue.poll(50));
    assertEquals("later", queue.poll(2000));
    assertTrue(System.currentTimeMillis() >= now + 300);
    assertTrue(queue.isEmpty());

    queue.offer("a1", now + 100000);
    queue.offer("b2", now + 100000);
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
    RepeatableObject late = new RepeatableObject();
    late.setNextRepeatTime(System.currentTimeMillis() + 200);
    RepeatableObject early = new RepeatableObject();
    queue.addObject(late);
    queue.addObject(early);
    assertSame(early, queue.removeNextObject(1000));
    assertSame(late, queue.removeNextObject(1000));
    assertNull(queue.removeNextObject(50));
  }

  @Test
  public void blockingQueueAndThreadsPoolRunTasks() throws Exception {
    BlockingQueue queue = new BlockingQueue(2);
    queue.put("a");
    queue.put("b");
    try {
      queue.put("c");
      fail();
    } catch (QueueOverflowException e) {
    }
    assertEquals("a", queue.getObject());
    assertEquals(1, queue.getObjects().size());

    ThreadsPool pool = new ThreadsPool(10, 2);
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
    assertTrue(iterations.await(5, TimeUnit.SECONDS));
    worker.stop();
    assertTrue(destroyed.await(5, TimeUnit.SECONDS));
    assertFalse(worker.isStarted());
  }
}
