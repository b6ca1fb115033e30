/*
 * Receiver of Event objects; implementers handle each one through castEvent().
 */
package com.torvarix.sme.utils.statemachine;

public interface EventSink {

  public void castEvent(Event event);
}
