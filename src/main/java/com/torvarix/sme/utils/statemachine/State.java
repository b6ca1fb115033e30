/*
 * Marker type for states; it declares no methods.
 */
package com.torvarix.sme.utils.statemachine;

public interface State {
}
