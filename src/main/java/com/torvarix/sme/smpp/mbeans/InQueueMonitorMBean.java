/*
 * Publishes an incoming queue's current size and a running count of overflows as the read-only JMX
 * attributes "size" and "overflows", and sends overflow notifications. Code that detects an
 * overflow calls notifyOverflow, which increments the counter and passes the overflow notification
 * type to an inner broadcaster. Listener registration and the notification description are
 * delegated to that same broadcaster. No operations are exposed, and attribute writes have no
 * effect.
 */
package com.torvarix.sme.smpp.mbeans;

import com.torvarix.sme.smpp.IncomingQueue;
import com.torvarix.sme.utils.jmx.mbeans.AbstractDynamicMBean;
import com.torvarix.sme.utils.jmx.mbeans.AbstractNotificationBroadcaster;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;

public class InQueueMonitorMBean extends AbstractDynamicMBean implements NotificationBroadcaster {

  private final IncomingQueue inQueue;

  /**
   * The inner broadcaster advertises only the in-queue-overflow notification type, so
   * getNotificationInfo reports just that one entry.
   */
  private final AbstractNotificationBroadcaster broadcaster = new AbstractNotificationBroadcaster() {
    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
      return new MBeanNotificationInfo[] { SMPPNotifications.inQueueOverflowInfo() };
    }
  };

  /**
   * Volatile so that JMX reads made on another thread see the latest count.
   */
  private volatile int numberOfOverflows = 0;


  public InQueueMonitorMBean(IncomingQueue inQueue) {
    super(InQueueMonitorMBean.class, "Incoming queue monitor");
    this.inQueue = inQueue;

    // These attribute names must match the strings tested in getAttribute, or a client listed the
    // attribute would get AttributeNotFoundException.
    attributes.add(new MBeanAttributeInfo("size", "java.lang.Integer", "Incoming queue size", true, false, false));
    attributes.add(new MBeanAttributeInfo("overflows", "java.lang.Integer", "Number of overflows", true, false, false));
  }


  public int getIncomingQueueSize() {
    return inQueue.size();
  }

  public void notifyOverflow()  {
    numberOfOverflows++;
    // The bean itself is passed along with the type, so listeners can tell which monitor raised
    // the overflow.
    broadcaster.notifyListeners(SMPPNotifications.TYPE_IN_QUEUE_OVERFLOW, this);
  }

  public void addNotificationListener(NotificationListener notificationListener, NotificationFilter notificationFilter, Object o) throws IllegalArgumentException {
    broadcaster.addNotificationListener(notificationListener, notificationFilter, o);
  }

  public void removeNotificationListener(NotificationListener notificationListener) throws ListenerNotFoundException {
    broadcaster.removeNotificationListener(notificationListener);
  }

  public MBeanNotificationInfo[] getNotificationInfo() {
    return broadcaster.getNotificationInfo();
  }

  /**
   * No operations are declared, so any action name returns null.
   */
  public Object invoke(String actionName, Object[] objects, String[] strings) throws MBeanException, ReflectionException {
    return null;
  }

  /**
   * Names are compared case-sensitively, and a null name throws NullPointerException from equals.
   */
  public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException {
    if (attributeName.equals("size"))
      return getIncomingQueueSize();
    else if (attributeName.equals("overflows"))
      return numberOfOverflows;
    else
      throw new AttributeNotFoundException("Attribute " + attributeName + " not found");
  }

  /**
   * Both attributes are declared read-only, so any write is ignored and no exception is thrown.
   */
  public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
  }
}
