/*
 * Holds the receive settings of one SMPP connection: filters for incoming messages, safe mode, and
 * SAR reassembly with a SarAssembler owned by this connection alone. The field defaults here are
 * all off; MessageListener.init sets each from configuration with its own defaults.
 */
package com.torvarix.sme.smpp;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ConnectionProperties {

  private boolean skipReceipts = false;
  private boolean skipEmptySrcAddress = false;
  private boolean skipBinary = false;
  private boolean safeMode = false;
  private final Set<String> ignoredSourceAddresses = new HashSet<String>(10);
  private boolean sarEnabled = false;
  private final SarAssembler sarAssembler = new SarAssembler();


  public SarAssembler getSarAssembler() {
    return sarAssembler;
  }

  /**
   * Passes the timeout to this connection's assembler, which decides when partial SAR groups are
   * obsolete.
   */
  public void setSarTimeout(int sarTimeout) {
    sarAssembler.setTimeout(sarTimeout);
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

  public boolean isSarEnabled() {
    return sarEnabled;
  }

  public void setSarEnabled(boolean sarEnabled) {
    this.sarEnabled = sarEnabled;
  }

  public boolean isAddressIgnored(String address) {
    return ignoredSourceAddresses.contains(address);
  }

  /**
   * Adds to the current set rather than replacing it; repeated addresses collapse in the set.
   */
  public void setIgnoredSourceAddresses(List<String> ignoredSourceAddresses) {
    this.ignoredSourceAddresses.addAll(ignoredSourceAddresses);
  }
}
