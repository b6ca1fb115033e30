/*
 * Keeps a list of listener registrations, each a listener with an optional filter and handback
 * object, and delivers notifications to them with an increasing sequence number. Registration,
 * removal and the creation of each notification are synchronized on the broadcaster, but
 * notifyListeners delivers from a snapshot outside the lock, so a listener may add or remove
 * registrations while it is being called. A listener registered more than once receives each
 * notification once per registration.
 */
package com.torvarix.sme.utils.jmx.mbeans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Рассылает уведомления зарегистрированным слушателям. Подкласс описывает их в
 * getNotificationInfo.
 */
public abstract class AbstractNotificationBroadcaster implements NotificationBroadcaster {

  /**
   * Duplicates are allowed: the same listener may appear several times with different filters and
   * handbacks.
   */
  private final List<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
  /**
   * Shared by every notification from this broadcaster; because it is pre-incremented under the
   * lock, the first notification gets 1.
   */
  private long sequenceNumber = 0;

  public synchronized void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws IllegalArgumentException {
    if (listener == null)
      throw new IllegalArgumentException("Listener is null");
    listeners.add(new ListenerEntry(listener, filter, handback));
  }

  /**
   * Removes every registration of the listener.
   */
  public synchronized void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
    boolean found = false;
    for (Iterator<ListenerEntry> iter = listeners.iterator(); iter.hasNext();) {
      // Compares by identity, not equals, and ignores filter and handback, so every registration
      // of the listener goes.
      if (iter.next().listener == listener) {
        iter.remove();
        found = true;
      }
    }
    if (!found)
      throw new ListenerNotFoundException("Listener not found");
  }

  /**
   * Sends a notification of the type to each listener whose filter takes it.
   */
  public void notifyListeners(String type, Object source) {
    List<ListenerEntry> entries;
    Notification notification;
    synchronized (this) {
      // Because the list is copied under the lock, a registration added or removed during delivery
      // takes effect from the next notification, not this one.
      entries = new ArrayList<ListenerEntry>(listeners);
      // Concurrent callers get distinct sequence numbers, but their deliveries can interleave in
      // any order.
      notification = new Notification(type, source, ++sequenceNumber);
    }
    // A null filter accepts every notification; an exception from a filter or listener stops
    // delivery to the remaining entries and reaches the caller.
    for (ListenerEntry entry : entries)
      if (entry.filter == null || entry.filter.isNotificationEnabled(notification))
        entry.listener.handleNotification(notification, entry.handback);
  }

  private static class ListenerEntry {
    private final NotificationListener listener;
    private final NotificationFilter filter;
    private final Object handback;

    ListenerEntry(NotificationListener listener, NotificationFilter filter, Object handback) {
      this.listener = listener;
      this.filter = filter;
      this.handback = handback;
    }
  }
}
