/*
 * An empty package-private class with no fields or methods.
 */
package com.torvarix.sme.smpp;

class OutgoingQueue$1 {
}
