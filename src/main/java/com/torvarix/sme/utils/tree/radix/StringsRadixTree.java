package com.torvarix.sme.utils.tree.radix;

import java.util.ArrayList;
import java.util.List;

/**
 * Хранит значения по строковым ключам в radix дереве: общие префиксы ключей хранятся один раз.
 * Ключи при вставке сравниваются keysComparator, при поиске ключ узла сравнивается с искомой
 * строкой searchComparator. Не потоко безопасен.
 */
public class StringsRadixTree<T> {

  private final CharArraysComparator keysComparator;
  private final CharArraysComparator searchComparator;
  private final Node<T> root = new Node<T>(new char[0]);

  public StringsRadixTree(CharArraysComparator keysComparator, CharArraysComparator searchComparator) {
    this.keysComparator = keysComparator;
    this.searchComparator = searchComparator;
  }

  /**
   * Puts the value under the key, replacing the value the key had.
   */
  public void put(String key, T value) {
    Node<T> node = root;
    char[] rest = key.toCharArray();
    CharArraysCompareResult r = new CharArraysCompareResult();
    descend:
    while (rest.length > 0) {
      for (int i = 0; i < node.children.size(); i++) {
        Node<T> child = node.children.get(i);
        keysComparator.compare(child.label, rest, r);
        if (r.commonPrefix.length == 0)
          continue;
        if (r.suffix1.length > 0) {
          // split the child at the end of the common prefix
          Node<T> middle = new Node<T>(r.commonPrefix);
          child.label = r.suffix1;
          middle.add(child);
          node.children.remove(i);
          node.add(middle);
          child = middle;
        }
        node = child;
        rest = r.suffix2;
        continue descend;
      }
      Node<T> leaf = new Node<T>(rest);
      node.add(leaf);
      node = leaf;
      break;
    }
    node.value = value;
    node.hasValue = true;
  }

  /**
   * Looks for the key whose match of the string comes first: children are tried in the order of
   * their first character, a literal character before '?' and '?' before '*'.
   * @return its value, or null when no key matches
   */
  public T get(String str) {
    Node<T> node = find(root, new StringBuilder(), str.toCharArray(), new CharArraysCompareResult());
    return node == null ? null : node.value;
  }

  private Node<T> find(Node<T> node, StringBuilder key, char[] str, CharArraysCompareResult r) {
    key.append(node.label);
    if (node.hasValue) {
      searchComparator.compare(key.toString().toCharArray(), str, r);
      if (r.suffix1.length == 0 && r.suffix2.length == 0)
        return node;
    }
    for (Node<T> child : node.children) {
      Node<T> found = find(child, key, str, r);
      if (found != null)
        return found;
    }
    key.setLength(key.length() - node.label.length);
    return null;
  }

  private static class Node<T> {
    private char[] label;
    private T value;
    private boolean hasValue;
    private final List<Node<T>> children = new ArrayList<Node<T>>();

    Node(char[] label) {
      this.label = label;
    }

    /**
     * Keeps the children ordered by the rank of their first character.
     */
    void add(Node<T> child) {
      int i = 0;
      while (i < children.size() && rank(children.get(i).label[0]) <= rank(child.label[0]))
        i++;
      children.add(i, child);
    }

    private static int rank(char c) {
      return c == '*' ? 2 : c == '?' ? 1 : 0;
    }
  }
}
