package com.torvarix.sme.handler;

import com.torvarix.sme.smpp.OutgoingQueue;

import java.util.Properties;

/**
 * Представляет сервис, обрабатывающий запрос от пользователя
 */
public interface SMPPService {

  /**
   * Предоставить сервис запросившему пользователю
   * @param req - запрос
   * @return true если сервис предоставлен и можно завершить обработку запроса,
   * или false - для цепочки сервисов (не предоставлена следующее звено в цепи)
   */
  public boolean serve(SMPPRequest req);


  /**
   * Инициализировать сервис
   * @param outgoingQueue - исходящая очередь для ответа юзеру
   * @param initParams - параметры инициализации сервиса
   * @throws SMPPServiceException - ошибка инициализации сервиса
   */
  public void init(OutgoingQueue outgoingQueue, Properties initParams) throws SMPPServiceException;
}
