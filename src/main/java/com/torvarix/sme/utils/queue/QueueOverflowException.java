/*
 * Unchecked exception that BlockingQueue.put throws when a bounded queue is full.
 */
package com.torvarix.sme.utils.queue;

public class QueueOverflowException extends RuntimeException {

}
