/*
 * Wraps a delayed queue of outgoing objects, each becoming available at a given time, and adds a
 * shutdown flag after which every offer throws ShutdownedException.
 */
package com.torvarix.sme.utils.smpp;

import com.torvarix.sme.utils.DelayedQueue;

import ru.aurorisoft.smpp.Message;

public class OutgoingQueue {

  private final DelayedQueue<OutgoingObject> queue;
  private boolean shutdowned = false;

  OutgoingQueue() {
    this.queue = new DelayedQueue<OutgoingObject>();
  }

  void shutdown() {
    shutdowned = true;
  }

  public void offer(OutgoingObject outObj) throws ShutdownedException {
    // Makes the object available at once.
    offer(outObj, System.currentTimeMillis());
  }

  public void offer(OutgoingObject outObj, long time) throws ShutdownedException {
    if (shutdowned)
      throw new ShutdownedException();
    queue.offer(outObj, time);
  }

  void remove(final OutgoingObject outObj) {
    queue.remove(outObj);
  }

  OutgoingObject remove(final int connectionId, final int sequenceNumber) {
    // The Comparable returns 0 only for an object whose message has this connection id and
    // sequence number, which lets handleResponse match a response to the message it answers.
    return queue.remove(new Comparable<OutgoingObject>() {
      public int compareTo(OutgoingObject o) {
        Message m = o.getMessage();
        return (m.getConnectionId() == connectionId &&
              m.getSequenceNumber() == sequenceNumber) ? 0 : 1;
      }
    });
  }

  OutgoingObject poll(long timeout) {
    return queue.poll(timeout);
  }

  boolean isEmpty() {
    return queue.isEmpty();    
  }

}
