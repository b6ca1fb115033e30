/*
 * A bounded delay queue of OutgoingObjects whose entries can also be taken out early by connection
 * id and sequence number. Elements form a circular doubly linked list around a sentinel head,
 * sorted by due time. A hash map indexes the elements with a non-negative sequence number, and the
 * map's size is what capacity limits. One lock guards the list and the map, and poll waits on a
 * condition that offer and remove signal. After shutdown, offer throws ShutdownedException while
 * poll and remove keep working.
 */
package com.torvarix.sme.smpp;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OutgoingQueue {

  private final Element head;
  private final int capacity;
  private final Lock lock;
  private final Condition notEmpty;
  private final HashMap<Long, Element> elHash;
  
  private boolean shutdowned = false;
  
  public OutgoingQueue(int capacity) {
    this.capacity = capacity;
    head = new Element();
    head.next = head;
    head.prev = head;
    // The sentinel's time is never due, so on an empty queue poll waits only for its own deadline.
    head.time = Long.MAX_VALUE;
    lock = new ReentrantLock();
    notEmpty = lock.newCondition();
    elHash = new HashMap<Long, Element> (capacity);
  }
  
  void shutdown() {
    shutdowned = true;
  }
  
  public boolean offer(OutgoingObject obj, long time) throws ShutdownedException {
    if (shutdowned) throw new ShutdownedException();
    final Element el = new Element();
    el.time = time;
    el.data = obj;
    // The key is read once here; a later change to the message's sequence number does not rekey
    // the element.
    el.connId = obj.getMessage().getConnectionId();
    el.seqNum = obj.getMessage().getSequenceNumber();
    return _offer(el);
  }
  
  public boolean offer(OutgoingObject obj) throws ShutdownedException {
    return offer(obj, 0);
  }
  
  private boolean _offer(Element el) {
    try {
      lock.lock();
      // Only indexed elements count toward capacity.
      if (elHash.size() == capacity) return false;
      Element prev = head.prev;
      Element next = head.next;
      // Find place to insert
      for (;;) {
        if (prev == head || prev.time <= el.time) {
          _insert(el, prev);
          break;
        } else if (next == head || next.time > el.time) {
          _insert(el, next.prev);
          break;
        } else {
          prev = prev.prev;
          next = next.next;
        }
      }
      if (el.seqNum >= 0)
        elHash.put(hashElement(el), el);
      notEmpty.signalAll();
      return true;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns the earliest element once it is due, or null if none is due by now plus timeout ms.
   * The end is capped at Long.MAX_VALUE so poll() doesn't overflow. With timeout 10000 and the
   * head due in 30 s, it waits 10 s and returns null.
   */
  OutgoingObject poll(long timeout) throws InterruptedException {
    final long now = System.currentTimeMillis();
    final long end;
    if (Long.MAX_VALUE - now > timeout)
      end = timeout + now;
    else
      end = Long.MAX_VALUE;
    try {
      lock.lock();
      for (;;) {
        Element first = head.next;
        long pause = Math.min(end, first.time) - System.currentTimeMillis();
        if (pause <= 0) {
          if (first.time <= System.currentTimeMillis()) {
            _remove(first);
            if (first.seqNum >= 0)
              elHash.remove(hashElement(first));            
            return first.data;
          } else {
            return null;
          }
        }
        notEmpty.awaitNanos(TimeUnit.MILLISECONDS.toNanos(pause));
      }
    } catch (InterruptedException e) {
      throw e;
    } finally {
      lock.unlock();
    }
  }
  
  OutgoingObject poll() throws InterruptedException {
    return poll(Long.MAX_VALUE);
  }
  
  OutgoingObject remove(int connId, int seqNum) {
    if (seqNum < 0) return null;
    try {
      lock.lock();
      Element el = elHash.remove(hashElement(connId, seqNum));
      if (el == null) return null;
      _remove(el);
      notEmpty.signalAll();
      return el.data;
    } finally {
      lock.unlock();
    }
  }
  
  /**
   * Uses the message's current ids, which must match those read at offer time.
   */
  void remove(OutgoingObject msg) {
    remove(msg.getMessage().getConnectionId(), msg.getMessage().getSequenceNumber());
  }
  
  private static void _insert(Element el, Element before) {
    el.prev = before;
    el.next = before.next;
    before.next.prev = el;
    before.next = el;
  }

  private static void _remove(Element el) {
    el.next.prev = el.prev;
    el.prev.next = el.next;
    el.next = null;
    el.prev = null;
  }

  private static long hashElement(Element el) {
    return hashElement(el.connId, el.seqNum);
  }

  /**
   * Masking stops a negative connId from sign-extending over the sequence number: connId -1 with
   * seqNum 1 gives 0x00000001FFFFFFFF.
   */
  private static long hashElement(int connId, int seqNum) {
    // The sequence number in the high 32 bits, the connection id in the low 32 bits.
    return ((long) seqNum << 32) | (connId & 0xFFFFFFFFL);
  }

  public boolean isEmpty() {
    try {
      lock.lock();
      return head.next == head;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Counts indexed elements only, so it can be 0 while isEmpty is false.
   */
  public int size() {
    return elHash.size();
  }

  private static final class Element {
    private Element next;
    private Element prev;
    private long time;
    private OutgoingObject data;
    private int connId, seqNum;
  }
}
