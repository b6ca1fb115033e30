package com.torvarix.sme.utils.tree.radix;

/**
 * По аналогии со {@link com.torvarix.sme.utils.tree.radix.StringsRadixTree}
 * хранит значения по ключам, где ключи - строки, при этом '?' и '*' обозначаются
 * как маски в шаблонах.
 * Не потоко безопасен.
 */
public class TemplatesRadixTree<T> extends StringsRadixTree<T> {

  /**
   * Differs from its parent only in the comparators passed to the parent constructor.
   */
  public TemplatesRadixTree() {
    super(new StringsComparator(), new TemplatesComparator());
  }
}
