/*
 * Contract for comparing two char arrays into a caller-supplied result holder.
 */
package com.torvarix.sme.utils.tree.radix;

public interface CharArraysComparator {

  public void compare(char[] c1, char[] c2, CharArraysCompareResult result);
}
