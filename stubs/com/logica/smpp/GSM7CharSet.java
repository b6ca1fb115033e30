// Stand-in for com.logica.smpp.GSM7CharSet of the Logica SMPP library (no registry serves it);
// the GSM 03.38 table itself comes from ch-commons-charset.
package com.logica.smpp;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.charset.GSMCharset;

import java.io.UnsupportedEncodingException;

/**
 * GSM 03.38 default alphabet, one septet a byte; extension characters take an escape pair.
 */
public class GSM7CharSet {

  public static byte[] encode(String text) throws UnsupportedEncodingException {
    if (!GSMCharset.canRepresent(text))
      throw new UnsupportedEncodingException("Not in the GSM 7-bit alphabet: " + text);
    return CharsetUtil.encode(text, CharsetUtil.CHARSET_GSM);
  }
}
