/*
 * Identifies a message by its connection id and sequence number, comparing and hashing by value so
 * it can serve as a hash key.
 */
package com.torvarix.sme.smpp;

class MessageKey {

  private final int connectionId;
  private final int sequenceNumber;

  public MessageKey(int connectionId, int sequenceNumber) {
    this.connectionId = connectionId;
    this.sequenceNumber = sequenceNumber;
  }

  @Override
  public int hashCode() {
    // Sequence 7 on connection 5 gives 705; distinct pairs can share a hash, which equals then
    // separates.
    return (sequenceNumber * 100 + connectionId);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof MessageKey) {
      MessageKey key = (MessageKey) o;
      return (key.connectionId == connectionId && key.sequenceNumber == sequenceNumber);
    }
    return false;
  }
}
