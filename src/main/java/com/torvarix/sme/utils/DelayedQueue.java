package com.torvarix.sme.utils;

import com.torvarix.sme.utils.queue.delayed.DelayedObject;

/**
 * Typed front of {@link com.torvarix.sme.utils.queue.delayed.DelayedQueue}: each element waits in
 * a DelayedObject holder until its due time.
 */
public class DelayedQueue<T> {

  private final com.torvarix.sme.utils.queue.delayed.DelayedQueue queue = new com.torvarix.sme.utils.queue.delayed.DelayedQueue();

  /**
   * @param time - момент (мс), начиная с которого объект можно получить
   */
  public void offer(T obj, long time) {
    Holder<T> holder = new Holder<T>(obj);
    holder.setNextTime(time);
    queue.addObject(holder);
  }

  /**
   * @return the first element that falls due within the timeout, or null
   */
  public T poll(long timeout) {
    Holder<T> holder = (Holder<T>) queue.removeNextObject(timeout);
    return holder == null ? null : holder.object;
  }

  public void remove(final T obj) {
    queue.removeFirstEquals(new Comparable() {
      public int compareTo(Object o) {
        return ((Holder<T>) o).object == obj ? 0 : 1;
      }
    });
  }

  /**
   * Removes the first element, in due time order, for which comparable.compareTo gives 0.
   * @return the removed element, or null
   */
  public T remove(final Comparable<T> comparable) {
    Holder<T> holder = (Holder<T>) queue.removeFirstEquals(new Comparable() {
      public int compareTo(Object o) {
        return comparable.compareTo(((Holder<T>) o).object);
      }
    });
    return holder == null ? null : holder.object;
  }

  public boolean isEmpty() {
    return queue.size() == 0;
  }

  private static class Holder<T> extends DelayedObject {
    private final T object;

    Holder(T object) {
      this.object = object;
    }
  }
}
