/*
 * Builds a JMX DynamicMBean's metadata from an attribute list that a subclass fills, and
 * implements the bulk get and set calls on top of the single-attribute getAttribute and
 * setAttribute that subclasses supply. getMBeanInfo reports the class name and description given
 * at construction, the current contents of attributes, no constructors or operations, and
 * notifications only when the concrete object also implements NotificationBroadcaster.
 */
package com.torvarix.sme.utils.jmx.mbeans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotificationBroadcaster;

/**
 * Основа динамических MBean: описание строится из списка attributes, который заполняет подкласс.
 */
public abstract class AbstractDynamicMBean implements DynamicMBean {

  /**
   * getMBeanInfo turns this list into an array on every call, so JMX clients see whatever entries
   * it holds at that moment.
   */
  protected final List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();

  private final Class mbeanClass;
  private final String description;

  protected AbstractDynamicMBean(Class mbeanClass, String description) {
    this.mbeanClass = mbeanClass;
    this.description = description;
  }

  public MBeanInfo getMBeanInfo() {
    // A subclass that also implements NotificationBroadcaster advertises its notifications without
    // overriding this method; otherwise an empty array is passed, not null.
    MBeanNotificationInfo[] notifications = this instanceof NotificationBroadcaster
        ? ((NotificationBroadcaster) this).getNotificationInfo() : new MBeanNotificationInfo[0];
    // Constructors and operations are always reported empty.
    return new MBeanInfo(mbeanClass.getName(), description,
        attributes.toArray(new MBeanAttributeInfo[attributes.size()]),
        new MBeanConstructorInfo[0], new MBeanOperationInfo[0], notifications);
  }

  /**
   * Attributes that can't be read are left out of the result.
   */
  public AttributeList getAttributes(String[] names) {
    AttributeList result = new AttributeList();
    for (String name : names) {
      try {
        // Only JMException is caught, so any runtime exception from getAttribute still reaches the
        // caller; the attributes that are read come back in the order of names.
        result.add(new Attribute(name, getAttribute(name)));
      } catch (JMException e) {
      }
    }
    return result;
  }

  /**
   * Attributes that can't be set are left out of the result.
   */
  public AttributeList setAttributes(AttributeList list) {
    AttributeList result = new AttributeList();
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      Attribute attribute = (Attribute) iter.next();
      try {
        // An attribute is added to the result only after setAttribute returns, so the caller can
        // compare the result with the input to see which ones failed; an element that is not an
        // Attribute fails the cast with ClassCastException.
        setAttribute(attribute);
        result.add(attribute);
      } catch (JMException e) {
      }
    }
    return result;
  }
}
