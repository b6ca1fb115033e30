/*
 * Keeps Delayed objects in a doubly linked list ordered by the given comparator, with the lowest
 * at the head returned by first. add places an element after the last one that compares equal or
 * lower. remove deletes the first element the comparator reports as equal. The iterator walks from
 * head to tail and can unlink the current element. Every insert and removal keeps size in step.
 */
package com.torvarix.sme.utils.queue.delayed;

import com.torvarix.sme.utils.Delayed;

import java.util.Comparator;
import java.util.Iterator;

public class DelayedObjectsList
{
  private final Comparator comparator;

  private ListElement first;
  private ListElement last;
  private int size = 0;

  public DelayedObjectsList(Comparator comparator){

    this.comparator = comparator;
  }

  public Delayed first(){

    return (first == null)? null:first.value;
  }

  public void add(Delayed obj)
  {
    if(first == null){

      first       = new ListElement();
      first.value = obj;
      last        = first;

      size++;

      return;
    }

    // search from the tail for the last element not greater than the new one
    ListElement el = last, newEl = new ListElement();

    newEl.value = obj;

    // Scanning from the tail makes adding in rising order cheap and keeps ties in arrival order.
    // With times 10, 20, 30, another 20 passes 30, stops at the first 20 and goes right after it.
    for (;el != null; el = el.previous) {

      if (comparator.compare(newEl.value, el.value) >= 0){

        newEl.next = el.next;

        if(newEl.next != null)
          newEl.next.previous = newEl;
        else
          last = newEl;

        el.next         = newEl;
        newEl.previous  = el;

        size++;

        return;
      }
    }

    // Lower than every element, so it becomes the new head.
    newEl.next      = first;
    first.previous  = newEl;
    first           = newEl;

    size++;
  }

  public void remove(Delayed obj)
  {
    if(first == null) return;

    for (ListElement el = first; el != null; el = el.next) {
      // Matching goes by the comparator, not identity, so the first element from the head that
      // compares as 0 is removed.
      if (comparator.compare(obj, el.value) == 0) {

        remove(el); return;
      }
    }
  }

  private void remove(ListElement el)
  {
    if(el.previous != null)
      el.previous.next = el.next;

    if(el.next != null)
      el.next.previous = el.previous;

    // The head and tail pointers must move when an end node is removed, or first or last would
    // still point at it.
    if(el == last)  last  = el.previous;
    if(el == first) first = el.next;

    el.next = el.previous = null;

    size--;
  }

  public boolean isEmpty(){

    return (first == null);
  }

  public int size(){

    return size;
  }

  public Iterator iterator(){
    return new SortedListIterator();
  }

  private class ListElement {
    private ListElement next;
    private ListElement previous;
    private Delayed value;
  }

  private class SortedListIterator implements Iterator {
    private ListElement el;

    SortedListIterator(){

      // start from a placeholder element placed before the head
      el      = new ListElement();
      // The placeholder is not linked back from first, so the first next call returns the head's
      // value.
      el.next = first;
    }

    public void remove(){

      remove(el);
    }

    public boolean hasNext(){

      return (el.next != null);
    }

    private void remove(ListElement el){

      if(el.previous != null)
        el.previous.next = el.next;

      if(el.next     != null)
        el.next.previous = el.previous;

      if(el == last)  last  = el.previous;
      if(el == first) first = el.next;

      el.next = el.previous = null;

      DelayedObjectsList.this.size--;
    }

    public Object next(){

      // The node moved onto is the one that remove unlinks.
      this.el = el.next; return el.value;
    }
  }
}
