/*
 * Exposes a request handler over JMX as a dynamic MBean with four attributes, all readable and
 * only maxThreadsNumber writable. The constructor registers the attribute metadata in the
 * inherited attributes list, and getAttribute and setAttribute map attribute names straight onto
 * the wrapped Handler's getters and setter.
 */
package com.torvarix.sme.handler.mbeans;

import com.torvarix.sme.handler.handlers.Handler;
import com.torvarix.sme.utils.jmx.mbeans.AbstractDynamicMBean;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;

public class HandlerMBean extends AbstractDynamicMBean {

  private final Handler handler;


  public HandlerMBean(Handler handler) {
    super(HandlerMBean.class, "SMPP Handler MBean");
    this.handler = handler;

    // The requestHandleStrategy attribute is answered with the handler's name, not a separate
    // strategy value.
    attributes.add(new MBeanAttributeInfo("requestHandleStrategy", "java.lang.String", "Request handle strategy", true, false, false));
    attributes.add(new MBeanAttributeInfo("activeCount", "java.lang.Integer", "Aproximatelly number of active tasks", true, false, false));
    attributes.add(new MBeanAttributeInfo("threadsNumber", "java.lang.Integer", "Current number of handler's threads", true, false, false));
    attributes.add(new MBeanAttributeInfo("maxThreadsNumber", "java.lang.Integer", "Maximum number of handler's threads", true, true, false));
  }

  /**
   * Names are matched exactly and case-sensitively; any other name, including one differing only
   * in case, raises AttributeNotFoundException.
   */
  public Object getAttribute(String s) throws AttributeNotFoundException, MBeanException, ReflectionException {
    if (s.equals("activeCount"))
      return handler.getActiveCount();
    else if (s.equals("threadsNumber"))
      return handler.getThreadsNumber();
    else if (s.equals("maxThreadsNumber"))
      return handler.getMaxThreadsNumber();
    else if (s.equals("requestHandleStrategy"))
      return handler.getName();
    else
      throw new AttributeNotFoundException("Attribute " + s + " not found");
  }

  public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
    // Only maxThreadsNumber is handled; a write to any other attribute name returns without effect
    // or exception.
    if (attribute.getName().equals("maxThreadsNumber")) {
      int n = (Integer)attribute.getValue();
      // Values below 1 are dropped silently, so setting 0 or -5 leaves the handler's maximum
      // unchanged.
      if (n >= 1)
        handler.setMaxThreadsNumber(n);
    }
  }

  public Object invoke(String s, Object[] objects, String[] strings) throws MBeanException, ReflectionException {
    return null;
  }

}
