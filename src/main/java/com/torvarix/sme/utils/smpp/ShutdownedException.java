package com.torvarix.sme.utils.smpp;

/**
 * Запросы не принимаются выключенным адаптером.
 */
public class ShutdownedException extends Exception {
}
