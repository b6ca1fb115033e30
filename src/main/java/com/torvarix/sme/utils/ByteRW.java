/*
 * Writes integers to an OutputStream as fixed-width big-endian bytes, and strings as a byte-count
 * prefix of one, two or four bytes followed by their default-charset bytes. Each string writer
 * reuses the matching integer writer for its prefix.
 */
package com.torvarix.sme.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class represents methods for writing different types to an OutputStream in big-endian order
 *
 */
public class ByteRW {

  /**
   * Only the low 8 bits are written, so 300 becomes 44.
   */
  public static void writeUInt8(OutputStream os, int value) throws IOException {
    os.write(value & 0xff);
  }

  /**
   * The value is a long, so counts up to 4294967295 fit; for 0x01020304 the bytes are 01, 02, 03,
   * 04.
   */
  public static void writeUInt32(OutputStream os, long value) throws IOException {
    os.write((int)((value >> 24) & 0xff));
    os.write((int)((value >> 16) & 0xff));
    os.write((int)((value >> 8) & 0xff));
    os.write((int)(value & 0xff));
  }


  /**
   * The sign lives in the top byte, so -1 gives eight 0xff bytes.
   */
  public static void writeInt64(OutputStream os, long value) throws IOException {

    os.write((int)((value >> 56) & 0xff));
    os.write((int)((value >> 48) & 0xff));
    os.write((int)((value >> 40) & 0xff));
    os.write((int)((value >> 32) & 0xff));

    os.write((int)((value >> 24) & 0xff));
    os.write((int)((value >> 16) & 0xff));
    os.write((int)((value >> 8) & 0xff));
    os.write((int)(value & 0xff));
  }


  /**
   * Bits above the low 16 are dropped, so 65536 writes two zero bytes.
   */
  public static void writeUInt16(OutputStream os, int value) throws IOException {

    os.write((value >> 8) & 0xff);
    os.write(value & 0xff);
  }


  /**
   * The one-byte prefix is the number of default-charset bytes of str masked to 8 bits, followed by
   * those bytes.
   */
  public static void writeString8(OutputStream os, String str) throws IOException {

    byte[] bytes = str.getBytes();
    writeUInt8(os, bytes.length);
    os.write(bytes);
  }

  public static void writeString16(OutputStream os, String str) throws IOException {

    byte[] bytes = str.getBytes();
    writeUInt16(os, bytes.length);
    os.write(bytes);
  }

  public static void writeString32(OutputStream os, String str) throws IOException {

    byte[] bytes = str.getBytes();
    writeUInt32(os, bytes.length);
    os.write(bytes);
  }
}
