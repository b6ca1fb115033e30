/*
 * Represents one segment of a parent OutgoingObject's message. It forwards each response and error
 * to the parent together with this segment's number.
 */
package com.torvarix.sme.smpp;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.PDU;

class OutgoingObjectSegment extends OutgoingObject {
  private final OutgoingObject parentObject;
  private final short segmentNo;

  OutgoingObjectSegment(OutgoingObject parent, Message message, short segmentNo) {
    this.parentObject = parent;
    this.segmentNo = segmentNo;
    setMessage(message);
  }

  void onResponse(PDU pdu) {
    parentObject.onSegmentResponse(pdu, segmentNo);
  }

  void onError() {
    parentObject.onError(segmentNo);
  }
}
