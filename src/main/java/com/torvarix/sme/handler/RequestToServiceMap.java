package com.torvarix.sme.handler;

import com.torvarix.sme.handler.config.SMPPRequestDescriptor;
import com.torvarix.sme.handler.config.SMPPRequestMapping;
import com.torvarix.sme.handler.config.SMPPServiceDescriptor;
import com.torvarix.sme.handler.config.ServicesConfig;
import com.torvarix.sme.handler.services.ServiceChain;
import com.torvarix.sme.smpp.IncomingObject;
import com.torvarix.sme.smpp.OutgoingQueue;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.aurorisoft.smpp.Message;

/** Этот класс предоставляет отображение паттернов запросов к смпп сервисам */
public class RequestToServiceMap {

  /** Этот класс представляет запись, отображающую RequestPattern к SMPPService */
  public static class Entry {
    private final RequestPattern pattern;
    private final SMPPService service;

    public Entry(RequestPattern pattern, SMPPService service) {
      this.pattern = pattern;
      this.service = service;
    }

    public RequestPattern getPattern() {
      return pattern;
    }

    public SMPPService getService() {
      return service;
    }
  }

  private final List<Entry> mappings = new LinkedList<Entry>();
  private SMPPService defaultService;

  /**
   * Инициализирует разбиратель запросов - получает паттерны запросов, инициализирует все
   * сервисы, упоминаемые в конфигурации, выставляет отображения запросов к паттернам
   * @param config - конфигурация сервисов
   * @param outgoingQueue - исходящаЯ очередь
   * @throws HandlerException - ошибка во время инициализации сервисов
   */
  public RequestToServiceMap(ServicesConfig config, OutgoingQueue outgoingQueue) throws HandlerException {
    // All services are created and initialised even if no mapping refers to them.
    Map<String, SMPPService> services = initServices(config.getServices(), outgoingQueue);
    List<RequestPattern> patterns = initPatterns(config.getRequests());
    // Patterns are visited in config order, so getEntry tries them in that order. For each
    // pattern, only the first mapping whose request names match is kept, because setMapping
    // ignores later ones.
    for (RequestPattern p : patterns) {
      for (SMPPRequestMapping m : config.getMappings()) {
        // The service is resolved for every pattern and mapping pair, even when the names do not
        // match. For a chain, this builds a new ServiceChain each time.
        SMPPService s = getOrCreateSMPPService(m.getServiceName(), m.getServiceChain(), services);
        if (matchRequestNameToPattern(p.getName(), m.getRequestName()))
          setMapping(p, s);
      }
    }
    // The chain argument is null, so the default service must be given by name.
    setDefaultService(getOrCreateSMPPService(config.getDefaultService(), null, services));
  }


  /**
   * Инициализирует список паттернов на основе данных о запросах из конфигурации
   * @param requests - данные о запросах
   * @return список паттернов
   */
  private static List<RequestPattern> initPatterns(List<SMPPRequestDescriptor> requests) {
    List<RequestPattern> result = new LinkedList<RequestPattern>();
    for (SMPPRequestDescriptor rd : requests) {
      RequestPattern p = new RequestPattern();
      p.setName(rd.getName());
      p.setMessagePattern(rd.getMessagePattern());
      p.setConnectorName(rd.getConnectorName());
      p.setDestinationAddress(rd.getDestinationAddress());
      p.setSourceAddress(rd.getSourceAddress());
      p.setReceipt(rd.isReceipt());
      for (Map.Entry<String, String> me : rd.getParams().entrySet())
        p.addParam(me.getKey(), me.getValue());
      result.add(p);
    }
    return result;
  }

  /**
   * Иницализировать сервисы
   * @param services - список сервисов из конфига
   * @param outgoingQueue - исходящая очередь, передаваемая сервисам
   * @return - мапу (имя сервиса) - (сервис)
   * @throws HandlerException - ошибка при инициализации
   */
  private static Map<String, SMPPService> initServices(List<SMPPServiceDescriptor> services, OutgoingQueue outgoingQueue) throws HandlerException {
    Map<String, SMPPService> map = new HashMap<String, SMPPService>(10);
    for (SMPPServiceDescriptor sd : services) {
      try {
        // The class is loaded by name and needs a public no-argument constructor. Only
        // SMPPServiceException gets the service name added to the message; other failures are
        // wrapped as they are.
        Class _class = Class.forName(sd.getClassName());
        SMPPService service = (SMPPService) _class.newInstance();
        service.init(outgoingQueue, sd.getInitParams());
        // If two services share a name, the later one replaces the earlier.
        map.put(sd.getServiceName(), service);
      } catch (SMPPServiceException e) {
        throw new HandlerException("Exception in service " + sd.getServiceName() + " initialization.", e);
      } catch (Exception e) {
        throw new HandlerException(e);
      }
    }
    return map;
  }

  /**
   * Takes a comma-separated list in which '*' matches any characters, and the whole name must
   * match. For example, "sub*, help" matches "subscribe" and "help" but not "helpme". Other regex
   * characters in a token keep their regex meaning.
   */
  private static boolean matchRequestNameToPattern(String requestName, String pattern) {
    StringTokenizer st = new StringTokenizer(pattern, ",");
    while (st.hasMoreTokens()) {
      if (requestName.matches(st.nextToken().trim().replace("*", ".*")))
        return true;
    }
    return false;
  }

  private static SMPPService getOrCreateSMPPService(String svcName, String svcChain, Map<String, SMPPService> services) {
    // An unknown name yields null rather than an error, and a chain may then contain null members.
    if (svcName != null)
      return services.get(svcName);
    else {
      StringTokenizer st = new StringTokenizer(svcChain, ",");
      ServiceChain chain = new ServiceChain();
      while (st.hasMoreTokens()) chain.addService(services.get(st.nextToken().trim()));
      return chain;
    }
  }

  /**
   * Выставляет отображение паттерна к сервису
   * @param pattern - паттерн
   * @param service - сервис
   */
  public void setMapping(RequestPattern pattern, SMPPService service) {
    // Patterns are compared by identity, and the first service mapped to a pattern wins.
    for (Entry e : mappings)
      if (e.pattern == pattern) return;
    mappings.add(new Entry(pattern, service));
  }

  /**
   * Возвращает отображение, стоящее в таблице на первой позиции, паттерн в
   * котором совпадает с сообщением в входящем запросе
   * @param inObj - входящий запрос
   * @return - найденное отображение, или null
   */
  public Entry getEntry(IncomingObject inObj) {
    Message msg = inObj.getMessage();
    // The first matching entry in insertion order wins, and null is returned when none matches.
    for (Entry e : mappings)
      if (e.pattern.matches(msg))
        return e;
    return null;
  }

  /**
   * То же что и getEntry, только собирает трассу выполнения
   * @param inObj - входящий запрос
   * @param trace - трасса выпонения
   * @return - найденное отображение, или null
   */
  public Entry getEntryWithTrace(IncomingObject inObj, StringBuilder trace) {
    Message msg = inObj.getMessage();
    for (Entry e : mappings) {
      // Adds one line per tried pattern, for example "Match subscribe: false", and stops at the
      // first match.
      trace.append("Match ").append(e.pattern.getName()).append(": ");
      if (e.pattern.matches(msg)) {
        trace.append("true\n");
        return e;
      }
      trace.append("false\n");
    }
    return null;
  }

  public SMPPService getDefaultService() {
    return defaultService;
  }

  public void setDefaultService(SMPPService defaultService) {
    this.defaultService = defaultService;
  }
}
