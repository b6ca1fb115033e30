package com.torvarix.sme.utils.tree.radix;

/**
 * Сравнивает шаблон (c1) со строкой (c2): '?' соответствует ровно одному символу, '*' - любой
 * последовательности символов, в том числе пустой. Если шаблон соответствует всей строке, оба
 * остатка пусты.
 */
public class TemplatesComparator implements CharArraysComparator {

  public void compare(char[] c1, char[] c2, CharArraysCompareResult result) {
    if (matches(c1, 0, c2, 0)) {
      StringsComparator.fill(c1, c2, c1.length, c2.length, result);
      return;
    }
    int i = 0;
    while (i < c1.length && i < c2.length && c1[i] != '*' && (c1[i] == '?' || c1[i] == c2[i]))
      i++;
    StringsComparator.fill(c1, c2, i, i, result);
  }

  private static boolean matches(char[] template, int t, char[] str, int s) {
    for (; t < template.length; t++, s++) {
      if (template[t] == '*') {
        for (int rest = s; rest <= str.length; rest++)
          if (matches(template, t + 1, str, rest))
            return true;
        return false;
      }
      if (s == str.length || (template[t] != '?' && template[t] != str[s]))
        return false;
    }
    return s == str.length;
  }
}
