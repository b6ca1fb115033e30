/*
 * Splits long messages into SAR-tagged parts. slice chooses a per-part byte limit from the
 * encoding code and length, and sliceMessage cuts the payload into chunks, clones the original for
 * each and stamps a shared reference number, the total count and a 1-based sequence number. A
 * message with UDH or a USSD service op, a null payload, or a length that fits is returned
 * unchanged in a one-element array.
 */
package com.torvarix.sme.smpp.slicer;

import com.torvarix.sme.smpp.Utils;
import com.logica.smpp.GSM7CharSet;

import java.io.UnsupportedEncodingException;

import ru.aurorisoft.smpp.Message;

class SarMessageSlicer implements MessageSlicer{

  /**
   * Reference counter shared by every instance; as a short, incrementing past 32767 wraps it to
   * negative values.
   */
  private static short currentMR = 0;

  /**
   * Synchronized, so concurrent slice calls each receive a different number.
   */
  protected static synchronized short getMR() {
    return ++currentMR;
  }

  public Message[] slice(Message message) throws MessageSlicerException {
    if (message == null)
      return null;
    
    if (message.getMessage() == null || !canSlice(message))
      return new Message[] {message};

    // UCS2 message
    if (message.getEncoding() == 8 && message.getMessage().length > 140) {
      return sliceUcs2Message(message);
    }

    // binary message
    if (message.getEncoding() == 4 && message.getMessage().length > 140) {
      return sliceBinaryMessage(message);
    }

    try {
      // GSM7 message
      if (message.getEncoding() == 3 && GSM7CharSet.encode(message.getMessageString()).length > 160) {
        return sliceLatinMessage(message);
      }

      // ISO-1 message
      if (message.getEncoding() == 0 && message.getMessage().length > 160) {
        return sliceLatinMessage(message);
      }
    } catch (UnsupportedEncodingException e) {
      throw  new MessageSlicerException(e);
    }

    return new Message[]{message};
  }

  public boolean canSlice(Message message) {
    return !(message.hasUDH() || message.hasUssdServiceOp());
  }

  private static Message[] sliceLatinMessage(Message message) throws UnsupportedEncodingException {

    byte[] data = message.getEncoding() == 3 ? GSM7CharSet.encode(message.getMessageString()) : message.getMessage();
    // Mutates the caller's message: a GSM7 payload is replaced by its encoded bytes with encoding
    // 0, so every part carries encoding 0.
    message.setMessage(data, 0);

    return sliceMessage(message, 153);
  }

  private static Message[] sliceUcs2Message(Message message) {
    return sliceMessage(message, 134);
  }

  private static Message[] sliceBinaryMessage(Message message) {
    return sliceMessage(message, 134);
  }

  private static Message[] sliceMessage(Message message, int maxPartLength) {
    int bytes = message.getMessage().length;

    // Ceiling division, e.g. 400 bytes at 153 per part gives (400 + 152) / 153 = 3 parts, of 153,
    // 153 and 94 bytes.
    short partsCount = (short)((bytes + maxPartLength - 1) / maxPartLength);

    int i;
    short mr = getMR();
    Message[] parts = new Message[partsCount];

    for (i = 0; i < parts.length; i++) {
      // Every chunk takes maxPartLength bytes except the last, which takes whatever remains.
      byte[] data = new byte[(bytes - i * maxPartLength) > maxPartLength ? maxPartLength : (bytes - i * maxPartLength)];
      System.arraycopy(message.getMessage(), i * maxPartLength, data, 0, data.length);
      Message part = Utils.cloneMessage(message);
      part.setMessage(data, message.getEncoding());
      part.setConnectionName(message.getConnectionName());
      part.setSarMsgRefNum(mr);
      part.setSarTotalSegments((short)parts.length);
      part.setSarSegmentSeqnum((short)(i + 1));

      parts[i] = part;
    }

    return parts;
  }

}
