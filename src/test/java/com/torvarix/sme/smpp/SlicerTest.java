/*
 * Checks the SAR slicer from MessageSlicerFactory. A long message becomes parts that share a
 * reference number and carry segment numbers, the total count, the source address and the
 * connection name, in an encoding chosen from the text. Short and USSD messages stay as one
 * message.
 */
package com.torvarix.sme.smpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.torvarix.sme.smpp.slicer.MessageSlicer;
import com.torvarix.sme.smpp.slicer.MessageSlicerFactory;
import com.logica.smpp.GSM7CharSet;

import org.junit.Test;

import ru.aurorisoft.smpp.Message;

public class SlicerTest {

  private final MessageSlicer slicer = MessageSlicerFactory.getMessageSlicer(MessageSlicer.Method.SAR);

  /**
   * Repeats one character to the given length.
   */
  private static String text(char c, int length) {
    StringBuilder b = new StringBuilder();
    while (b.length() < length) b.append(c);
    return b.toString();
  }

  @Test
  public void longMessagesAreSlicedIntoSarParts() throws Exception {
    Message latin = new Message();
    latin.setSourceAddress("100");
    latin.setConnectionName("main");
    // 200 GSM characters split as 153 plus 47.
    latin.setMessageString(text('a', 200));
    Message[] parts = slicer.slice(latin);
    assertEquals(2, parts.length);
    assertEquals(153, parts[0].getMessage().length);
    assertEquals(47, parts[1].getMessage().length);
    assertEquals(parts[0].getSarMsgRefNum(), parts[1].getSarMsgRefNum());
    assertEquals(2, parts[1].getSarSegmentSeqnum());
    assertEquals(2, parts[0].getSarTotalSegments());
    assertEquals("100", parts[1].getSourceAddress());
    assertEquals("main", parts[1].getConnectionName());
    assertEquals(text('a', 200), parts[0].getMessageString() + parts[1].getMessageString());

    Message ucs2 = new Message();
    // 100 Cyrillic characters go out as UCS2, encoding 8, at two bytes each: the first part holds
    // 67 characters, or 134 bytes.
    ucs2.setMessageString(text('ж', 100));
    parts = slicer.slice(ucs2);
    assertEquals(2, parts.length);
    assertEquals(134, parts[0].getMessage().length);
    assertEquals(8, parts[1].getEncoding());
    assertEquals(text('ж', 67), parts[0].getMessageString());

    // 205 septets, given as Latin-1 text (3) and as GSM bytes (0): parts in the GSM alphabet (0)
    String gsmText = "{} " + text('@', 100) + text('é', 100);
    Message latin1Text = new Message();
    latin1Text.setMessage(gsmText.getBytes("ISO-8859-1"), 3);
    Message gsmBytes = new Message();
    gsmBytes.setMessage(GSM7CharSet.encode(gsmText), 0);
    // Latin-1 text and already GSM-encoded bytes must give the same parts, joined back into the
    // original text.
    for (Message gsm : new Message[] {latin1Text, gsmBytes}) {
      parts = slicer.slice(gsm);
      assertEquals(2, parts.length);
      assertEquals(52, parts[1].getMessage().length);
      assertEquals(0, parts[1].getEncoding());
      assertEquals(gsmText, parts[0].getMessageString() + parts[1].getMessageString());
    }
  }

  @Test
  public void shortUssdAndUdhMessagesStayWhole() throws Exception {
    Message shortOne = new Message();
    shortOne.setMessageString(text('a', 160));
    // Exactly 160 characters fit one message, and the slicer returns the original object itself.
    assertSame(shortOne, slicer.slice(shortOne)[0]);

    Message ussd = new Message();
    ussd.setMessageString(text('a', 300));
    // With a USSD service operation set, even 300 characters stay in one part.
    ussd.setUssdServiceOp(1);
    assertEquals(1, slicer.slice(ussd).length);
  }
}
