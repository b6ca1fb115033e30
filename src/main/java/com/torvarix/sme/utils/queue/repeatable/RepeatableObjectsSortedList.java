/*
 * Keeps RepeatableObjects in a doubly linked list ordered by a caller-supplied comparator, so
 * first() returns the head, which sorts lowest. Insertion scans backward from the tail and removal
 * scans forward from the head. Neither takes a lock, so RepeatableObjectsQueue wraps every call in
 * synchronized (list). The iterator walks from head to tail and can remove the element it last
 * returned.
 */
package com.torvarix.sme.utils.queue.repeatable;

import java.util.Comparator;
import java.util.Iterator;

public class RepeatableObjectsSortedList {

  private ListElement first;
  private ListElement last;
  /**
   * Counted on each add and remove so size() need not walk the list, while isEmpty() checks first
   * instead.
   */
  private int size = 0;

  private final Comparator comparator;

  public RepeatableObjectsSortedList(Comparator comparator) {
    this.comparator = comparator;
  }

  public RepeatableObject first() {
    return first == null ? null : first.value;
  }


  public void add(RepeatableObject obj) {
    if (first == null) {
      first = new ListElement();
      first.value = obj;
      last = first;
      size++;
      return;
    }

    ListElement el = last;
    ListElement newEl = new ListElement();
    newEl.value = obj;

    // Walks back from the tail and inserts after the first element the new one does not sort
    // below, so equal keys keep arrival order; with due times 10 and 20, adding 15 passes 20 and
    // lands after 10.
    for (; el != null; el = el.previous) {
      if (comparator.compare(newEl.value, el.value) >= 0) {
        newEl.next = el.next;
        if (newEl.next != null) {
          newEl.next.previous = newEl;
        }
        else {
          last = newEl;
        }
        el.next = newEl;
        newEl.previous = el;
        size++;
        return;
      }
    }

    // No element sorted at or below the new one, so it becomes the head.
    newEl.next = first;
    first.previous = newEl;
    first = newEl;

    size++;
  }


  public void remove(RepeatableObject obj) {
    if (first == null)
      return;
    for (ListElement el = first; el != null; el = el.next) {
      // Only the first element the comparator reports as equal is unlinked; an object not in the
      // list leaves it unchanged.
      if (comparator.compare(obj, el.value) == 0) {
        remove(el);
        return;
      }
    }
  }

  private void remove(ListElement el) {
    if (el.previous != null) {
      el.previous.next = el.next;
    }
    if (el.next != null) {
      el.next.previous = el.previous;
    }
    if (el == last) {
      last = el.previous;
    }
    if (el == first) {
      first = el.next;
    }
    el.next = null;
    el.previous = null;
    size--;
  }


  public boolean isEmpty() {
    return first == null;
  }

  public int size() {
    return size;
  }

  public Iterator iterator() {
    return new SortedListIterator();
  }

  private class ListElement {
    private ListElement next;
    private ListElement previous;
    private RepeatableObject value;
  }

  private class SortedListIterator implements Iterator {

    private ListElement el;

    SortedListIterator() {
      el = new ListElement();
      el.next = first;
    }

    public void remove() {
      // Removing clears the element's links, so a detached element keeps the place of the next one.
      ListElement next = el.next;
      RepeatableObjectsSortedList.this.remove(el);
      el = new ListElement();
      el.next = next;
    }

    public boolean hasNext() {
      return el.next != null;
    }

    public Object next() {
      el = el.next;
      return el.value;
    }
  }

}
