/*
 * Package-private fields hold a comparison's common prefix and each array's leftover suffix.
 */
package com.torvarix.sme.utils.tree.radix;

public class CharArraysCompareResult {
  char[] commonPrefix;
  char[] suffix1;
  char[] suffix2;
}
