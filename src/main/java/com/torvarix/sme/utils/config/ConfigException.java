/*
 * Checked exception for failures while reading or parsing configuration, with an optional cause.
 */
package com.torvarix.sme.utils.config;

/**
 * Ошибка чтения или разбора конфигурации.
 */
public class ConfigException extends Exception {

  public ConfigException(String message) {
    super(message);
  }

  public ConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
