/*
 * Splits two char arrays into their longest common prefix and the two remainders, written as new
 * arrays into the result object.
 */
package com.torvarix.sme.utils.tree.radix;

/**
 * Сравнивает строки посимвольно: общий префикс и остатки обеих строк.
 */
public class StringsComparator implements CharArraysComparator {

  public void compare(char[] c1, char[] c2, CharArraysCompareResult result) {
    int i = 0;
    while (i < c1.length && i < c2.length && c1[i] == c2[i])
      i++;
    // For "abcd" and "abx", i stops at 2, giving prefix "ab" and suffixes "cd" and "x".
    fill(c1, c2, i, i, result);
  }

  /**
   * Common prefix c1[0..end1), suffixes c1[end1..] and c2[end2..].
   */
  static void fill(char[] c1, char[] c2, int end1, int end2, CharArraysCompareResult result) {
    result.commonPrefix = copy(c1, 0, end1);
    result.suffix1 = copy(c1, end1, c1.length);
    result.suffix2 = copy(c2, end2, c2.length);
  }

  /**
   * Returns a new array every time, which is empty when from equals to.
   */
  private static char[] copy(char[] c, int from, int to) {
    char[] result = new char[to - from];
    System.arraycopy(c, from, result, 0, result.length);
    return result;
  }
}
