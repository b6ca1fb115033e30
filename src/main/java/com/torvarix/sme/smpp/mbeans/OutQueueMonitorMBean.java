/*
 * Makes one OutgoingQueue readable over JMX. The constructor registers a single attribute
 * descriptor in the inherited attributes list. Each read of that attribute asks the queue afresh,
 * and writes and operations have no effect.
 */
package com.torvarix.sme.smpp.mbeans;

import com.torvarix.sme.smpp.OutgoingQueue;
import com.torvarix.sme.utils.jmx.mbeans.AbstractDynamicMBean;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;

/**
 * JMX dynamic MBean that exposes the outgoing queue size as a read-only attribute.
 */
public class OutQueueMonitorMBean extends AbstractDynamicMBean {

  private final OutgoingQueue outQueue;

  public OutQueueMonitorMBean(OutgoingQueue outQueue) {
    super(OutQueueMonitorMBean.class, "Outgoing queue monitor");
    this.outQueue = outQueue;

    // The flags declare the attribute as readable, not writable, and not an is-style getter.
    attributes.add(new MBeanAttributeInfo("size", "java.lang.Integer", "Outgoing queue size", true, false, false));
  }

  public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException {
    // The value comes from OutgoingQueue.size, which counts only entries with a sequence number of
    // 0 or more and takes no lock.
    if (attributeName.equals("size"))
      return outQueue.size();
    throw new AttributeNotFoundException("Attribute " + attributeName + " not found");
  }

  /**
   * Every write is silently ignored, which matches the attribute being declared read-only.
   */
  public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
  }

  public Object invoke(String actionName, Object[] objects, String[] strings) throws MBeanException, ReflectionException {
    // Any action name returns null without doing anything.
    return null;
  }
}
