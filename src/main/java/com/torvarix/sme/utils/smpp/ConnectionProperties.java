/*
 * Holds one connection's filter switches for receipts, empty source addresses, binary messages and
 * safe mode, all false by default. It also keeps a set of ignored source addresses and its own
 * SarAssembler for rebuilding segmented messages.
 */
package com.torvarix.sme.utils.smpp;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ConnectionProperties {

  private boolean skipReceipts = false;
  private boolean skipEmptySrcAddress = false;
  private boolean skipBinary = false;

  private boolean safeMode = false;

  private final Set<String> ignoredSourceAddresses = new HashSet<String>();

  /**
   * Each instance creates its own assembler, and setSarTimeout only forwards the value to it.
   */
  private final SarAssembler sarAssembler = new SarAssembler();

  public SarAssembler getSarAssembler() {
    return sarAssembler;
  }

  public void setSarTimeout(int timeout) {
    sarAssembler.setTimeout(timeout);
  }

  public boolean isSkipBinary() {
    return skipBinary;
  }

  public void setSkipBinary(boolean skipBinary) {
    this.skipBinary = skipBinary;
  }

  public boolean isSkipEmptySrcAddress() {
    return skipEmptySrcAddress;
  }

  public void setSkipEmptySrcAddress(boolean skipEmptySrcAddress) {
    this.skipEmptySrcAddress = skipEmptySrcAddress;
  }

  public boolean isSkipReceipts() {
    return skipReceipts;
  }

  public void setSkipReceipts(boolean skipReceipts) {
    this.skipReceipts = skipReceipts;
  }

  public void setSafeMode(boolean safeMode) {
    this.safeMode = safeMode;
  }

  public boolean isSafeMode() {
    return safeMode;
  }

  public boolean isAddressIgnored(String address) {
    // Matches exact strings through the HashSet, with no normalisation.
    return ignoredSourceAddresses.contains(address);
  }

  public void setIgnoredSourceAddresses(List ignoredSourceAddresses) {
    // Adds to the set rather than replacing it, so repeated calls accumulate addresses and
    // duplicates collapse.
    this.ignoredSourceAddresses.addAll(ignoredSourceAddresses);
  }

}
