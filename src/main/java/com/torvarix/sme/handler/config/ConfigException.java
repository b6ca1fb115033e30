/*
 * Checked exception for config errors, wrapping either a message or a cause.
 */
package com.torvarix.sme.handler.config;

/**
 * Ошибка чтения конфигурации сервисов.
 */
public class ConfigException extends Exception {

  public ConfigException(String message) {
    super(message);
  }

  public ConfigException(Throwable cause) {
    super(cause);
  }
}
