/*
 * Static factory for the incoming-queue overflow notification and for its JMX description; it
 * cannot be instantiated.
 */
package com.torvarix.sme.smpp.mbeans;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;

public class SMPPNotifications {

  public static final String TYPE_IN_QUEUE_OVERFLOW = "InQueueOverflow";


  private SMPPNotifications() {}


  /**
   * The sequence number is supplied by the caller and is not generated here.
   */
  public static Notification inQueueOverflow(Object source, int sequenceNumber) {
    return new Notification(TYPE_IN_QUEUE_OVERFLOW, source, sequenceNumber, "Incoming queue overflow");
  }

  /**
   * Declares one notification type with the plain Notification class, in the form returned from
   * getNotificationInfo.
   */
  public static MBeanNotificationInfo inQueueOverflowInfo() {
    return new MBeanNotificationInfo(
        new String[] { TYPE_IN_QUEUE_OVERFLOW }, Notification.class.getName(), "Incoming queue overflow"
    );
  }

}
