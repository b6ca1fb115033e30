/*
 * Base state that stores the EventSink passed to its constructor and lends it to subclasses.
 */
package com.torvarix.sme.utils.statemachine;

public abstract class AbstractState implements State {

  private final EventSink eventSink;


  public AbstractState(EventSink eventSink) {
    this.eventSink = eventSink;
  }

  protected EventSink getEventSink() {
    return eventSink;
  }
}
