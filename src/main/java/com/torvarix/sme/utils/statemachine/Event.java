/*
 * Marker type for events passed to EventSink.castEvent(); it declares no methods.
 */
package com.torvarix.sme.utils.statemachine;

public interface Event {
}
