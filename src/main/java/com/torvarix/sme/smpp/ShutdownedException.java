/*
 * A checked exception with no fields, thrown by OutgoingQueue.offer after shutdown.
 */
package com.torvarix.sme.smpp;

public class ShutdownedException extends Exception {
}
