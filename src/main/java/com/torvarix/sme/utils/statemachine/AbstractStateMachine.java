/*
 * A State that is also an EventSink; its castEvent() does nothing unless overridden.
 */
package com.torvarix.sme.utils.statemachine;

public abstract class AbstractStateMachine implements EventSink, State {

  public void castEvent(Event event) {
  }
}
