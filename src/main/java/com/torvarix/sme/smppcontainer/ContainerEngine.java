/*
 * Routes incoming SMPP messages to pluggable service objects. init reads an XML services config,
 * creates each service by reflection, builds one RequestPattern per configured request and a
 * request-name to service-name map, then creates a fixed thread pool. After start, a single
 * acceptance thread polls the incoming queue and submits one ExecutionTask per message to the
 * pool. Each task picks a matching pattern, builds an SMPPRequest and hands it to the mapped
 * service, or to the default service when no pattern matches or no mapping exists. init must run
 * before start, because the acceptance thread submits to the executor that init creates.
 */
package com.torvarix.sme.smppcontainer;

import com.torvarix.sme.smppcontainer.config.ConfigException;
import com.torvarix.sme.smppcontainer.config.ContainerConfig;
import com.torvarix.sme.smppcontainer.config.SMPPRequestDescriptor;
import com.torvarix.sme.smppcontainer.config.SMPPRequestMapping;
import com.torvarix.sme.smppcontainer.config.SMPPServiceDescriptor;
import com.torvarix.sme.smppcontainer.config.XmlConfigReader;
import com.torvarix.sme.smppcontainer.params.CapturingGroupParam;
import com.torvarix.sme.smppcontainer.params.ConstParam;
import com.torvarix.sme.smppcontainer.params.RequestParam;
import com.torvarix.sme.utils.smpp.IncomingObject;
import com.torvarix.sme.utils.smpp.IncomingQueue;
import com.torvarix.sme.utils.smpp.OutgoingQueue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.SMPPException;

public class ContainerEngine {

  private static Category log = Category.getInstance(ContainerEngine.class);

  private final OutgoingQueue outQueue;
  /**
   * Keyed by request name; filled once in init and afterwards only read, by pool threads.
   */
  private final Map<String, RequestPattern> patterns;
  private final Map<String, SMPPService> services;
  /**
   * Request name to service name; a matched request with no entry here goes to defaultService.
   */
  private final Map<String, String> mappings;

  /**
   * Null when the configured default service name is not among the created services; messages
   * routed to it are then answered with 101 in ExecutionTask.
   */
  private SMPPService defaultService;
  private final RequestAcceptanceThread acceptanceThread;

  private ExecutorService executor;

  /**
   * Only stores the outgoing queue and creates the acceptance thread; nothing runs until init and
   * start are called.
   */
  public ContainerEngine(IncomingQueue inQueue, OutgoingQueue outQueue) {
    this.outQueue = outQueue;
    patterns = new HashMap<String, RequestPattern>();
    services = new HashMap<String, SMPPService>();
    mappings = new HashMap<String, String>();
    defaultService = null;
    acceptanceThread = new RequestAcceptanceThread(inQueue);
  }

  /**
   * A service that fails to load or initialize aborts the whole init with
   * SMPPServiceContainerException, so start is never reached with only some of the services.
   */
  public void init(String configPath, int poolSize) throws SMPPServiceContainerException {
    try {
      ContainerConfig config = XmlConfigReader.readConfig(configPath);

      for (Iterator<SMPPServiceDescriptor> serviceIter = config.getServices().iterator(); serviceIter.hasNext();) {
        SMPPServiceDescriptor serviceDescriptor = serviceIter.next();
        try {
          // The class needs a public no-argument constructor and must extend SMPPService,
          // otherwise one of the reflective or cast exceptions below is thrown.
          SMPPService service = (SMPPService) Class.forName(serviceDescriptor.getClassName()).newInstance();
          // Each service gets the shared outgoing queue here, so the messages it sends go through
          // the same sender.
          service.init(outQueue, serviceDescriptor.getInitParams());
          services.put(serviceDescriptor.getServiceName(), service);

        } catch (SMPPServiceException ex) {
          log.error("Exception in service " + serviceDescriptor.getServiceName() +
              " initialization.", ex);
          throw new SMPPServiceContainerException(ex);
        } catch (InstantiationException ex) {
          throw new SMPPServiceContainerException(ex);
        } catch (IllegalAccessException ex) {
          throw new SMPPServiceContainerException(ex);
        } catch (ClassNotFoundException ex) {
          throw new SMPPServiceContainerException(ex);
        } catch (ClassCastException ex) {
          throw new SMPPServiceContainerException(ex);
        }
      }
      for (Iterator<SMPPRequestDescriptor> requestIter = config.getRequests().iterator(); requestIter.hasNext();) {
        SMPPRequestDescriptor descriptor = requestIter.next();
        RequestPattern pattern = new RequestPattern();
        pattern.setName(descriptor.getName());
        pattern.setMessagePattern(descriptor.getMessagePattern());
        pattern.setConnectorName(descriptor.getConnectorName());
        pattern.setDestinationAddress(descriptor.getDestinationAddress());
        pattern.setReceipt(descriptor.isReceipt());
        RequestParam param;

        for (Iterator<Map.Entry<Object, Object>> paramIter = descriptor.getParams().entrySet().iterator(); paramIter.hasNext();) {
          Map.Entry entry = paramIter.next();
          String paramName = (String) entry.getKey();
          String paramValue = (String) entry.getValue();
          // A value in braces is read as a number: "{2}" yields the substring "2" and a
          // CapturingGroupParam built from the request's message pattern and 2; any other value,
          // such as "yes", becomes a ConstParam.
          if (paramValue.startsWith("{")) {
            param = new CapturingGroupParam(descriptor.getMessagePattern(), Integer.parseInt(paramValue.substring(1, paramValue.length() - 1)));
          } else {
            param = new ConstParam(paramValue);
          }
          pattern.addParam(paramName, param);
        }
        patterns.put(descriptor.getName(), pattern);
      }
      for (Iterator<SMPPRequestMapping> mappingIter = config.getMappings().iterator(); mappingIter.hasNext();) {
        SMPPRequestMapping mapping = mappingIter.next();
        mappings.put(mapping.getRequestName(), mapping.getServiceName());
      }
      // A missing or unknown default service name leaves defaultService null.
      defaultService = services.get(config.getDefaultService());      
      // poolSize limits how many services run at once; the pool's own queue holds the extra tasks,
      // so the acceptance thread does not wait for a free thread.
      executor = Executors.newFixedThreadPool(poolSize);      
    } catch (ConfigException ex) {
      throw new SMPPServiceContainerException(ex);
    }
  }

  /**
   * Returns the first match in HashMap iteration order, so when several patterns match a message,
   * the one chosen does not depend on their order in the config; null when none matches.
   */
  private RequestPattern lookupPatternByMessage(Message message) {
    Iterator<Map.Entry<String, RequestPattern>> iter = patterns.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, RequestPattern> e = iter.next();
      if (e.getValue().matches(message)) {
        return e.getValue();
      }
    }
    return null;
  }


  /**
   * started is set before the thread starts, so the run loop does not find it false and exit at
   * once.
   */
  public void start() {
    acceptanceThread.started = true;
    acceptanceThread.start();
  }

  /**
   * Only clears the flag; the acceptance thread still drains the incoming queue and may take up to
   * the 10-second poll timeout to notice.
   */
  public void stop() {
    acceptanceThread.started = false;
  }

  /**
   * Waits for the acceptance thread first so every message it took is already submitted; shutdown
   * then lets queued tasks finish while refusing new ones, and awaitTermination waits with no
   * practical limit.
   */
  public void join() throws InterruptedException {
    acceptanceThread.join();    
    executor.shutdown();
    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
  }

  private class RequestAcceptanceThread extends Thread {

    /**
     * volatile so the value written by stop on another thread is seen by run.
     */
    private volatile boolean started;
    private final IncomingQueue inQueue;

    public RequestAcceptanceThread(IncomingQueue inQueue) {
      this.inQueue = inQueue;
    }

    @Override
    public void run() {
      // After stop the loop continues while messages remain, so messages already queued are still
      // handled.
      while (started || inQueue.size() > 0) {
        try {
          // The timeout makes the loop recheck started at least every 10 seconds while the queue
          // stays empty.
          IncomingObject inObj = inQueue.poll(10000, TimeUnit.MILLISECONDS);
          if (inObj != null) {
            Runnable task = new ExecutionTask(inObj);
            // A rejected task is retried about every millisecond until the executor accepts it,
            // logging each rejection, so the message is not dropped.
            while (true)
            try {              
              executor.execute(task);
              break;
            } catch (RejectedExecutionException e) {
              log.error("Can't execute task", e);
              // Waiting on a fresh local object is just a pause of about 1 ms; nothing notifies
              // it.
              Object monitor = new Object();
              synchronized (monitor) {
                try {
                  monitor.wait(1);
                } catch (Throwable ignored) {
                }
              }
            }
          }
        } catch (InterruptedException ex) {
          // An interrupt is only logged; the loop goes on and checks started again.
          log.error(ex);
        }
      }
    }
  }

  /**
   * Does all per-message work on a pool thread: pattern lookup, request building, choice of
   * service and the serve call.
   */
  private class ExecutionTask implements Runnable {

    private final IncomingObject inObj;

    public ExecutionTask(IncomingObject inObj) {
      this.inObj = inObj;
    }

    public void run() {
      long startTime=System.currentTimeMillis();      
      if (log.isDebugEnabled()) {
        Message msg = inObj.getMessage();
        StringBuffer buffer = new StringBuffer();
        buffer.append("Handle in msg:");
        buffer.append("oa=").append(msg.getSourceAddress());
        buffer.append("; da=").append(msg.getDestinationAddress());
        buffer.append("; conn=").append(msg.getConnectionName());
        buffer.append("; txt=").append(msg.getMessageString());
        log.debug(buffer);
      }

      SMPPService destinationService = null;
      SMPPRequest smppRequest = null;

      String requestName = null;
      String destServiceName = null;

      Properties requestParameters = null;

      // With no match, the message becomes a request with a null name and no parameters and goes
      // to the default service.
      RequestPattern pattern = lookupPatternByMessage(inObj.getMessage());
      if (pattern != null) {
        if (log.isDebugEnabled()) {
          requestName = pattern.getName();
          // Parameters are computed here only for the debug log; buildRequest computes them again
          // for the request itself.
          requestParameters = pattern.getParameters(inObj.getMessage());
        }
        smppRequest = pattern.buildRequest(inObj);
        destServiceName = mappings.get(pattern.getName());
        // A mapped name with no created service gives null here, which the check below handles.
        destinationService = destServiceName == null ? defaultService : services.get(destServiceName);
      } else {
        if (log.isDebugEnabled()) {
          requestName = "default request";
          requestParameters = new Properties();
        }
        smppRequest = new SMPPRequestImpl(null, inObj, new Properties());
        destinationService = defaultService;
      }
      // A service name that matches no configured service: the message is answered with 101.
      if (destinationService == null) {
        log.error("Service not found: " + (destServiceName != null ? destServiceName : "default service"));
        try {
          inObj.respond(101);
        } catch (SMPPException e) {
          log.error("Can't send response", e);
        }
        return;
      }

      if (log.isDebugEnabled()) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Msg parse res:\n");
        buffer.append("Req name=").append(requestName).append("\n");
        buffer.append("Serv cls=").append(destinationService.getClass().getCanonicalName()).append("\n");
        buffer.append("Req params:\n");
        for (
            Iterator<Map.Entry<Object, Object>> paramIter = requestParameters.entrySet().iterator();
            paramIter.hasNext();) {
          Map.Entry entry = paramIter.next();
          buffer.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
        }
        log.debug(buffer);
      }
      // Throwables from the service are logged and swallowed, so the pool thread stays alive for
      // the next message.
      try {
        destinationService.serve(smppRequest);
      } catch (Throwable e) {
        log.error("Serve request err in " + destinationService.getClass().getName(), e);
      }
      if (log.isDebugEnabled()) {
        log.debug("Process time = " + (System.currentTimeMillis() - startTime));
      }
    }

  }
}
