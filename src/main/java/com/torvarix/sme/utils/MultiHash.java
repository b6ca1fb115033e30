package com.torvarix.sme.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map that keeps several values under one key. values() lists all of them in insertion order.
 */
public class MultiHash {

  private final Map<Object, List<Object>> map = new HashMap<Object, List<Object>>();
  private final List<Object> values = new ArrayList<Object>();

  public void put(Object key, Object value) {
    List<Object> list = map.get(key);
    if (list == null) {
      list = new KeyValues();
      map.put(key, list);
    }
    list.add(value);
  }

  /**
   * @return the first value of the key, or null
   */
  public Object get(Object key) {
    List<Object> list = map.get(key);
    return list == null || list.isEmpty() ? null : list.get(0);
  }

  /**
   * @return the key's values, or null when there is none; removing through it removes from this
   * map
   */
  public Collection getAll(Object key) {
    List<Object> list = map.get(key);
    return list == null || list.isEmpty() ? null : list;
  }

  /**
   * Removes the first value of the key.
   * @return the removed value, or null
   */
  public Object remove(Object key) {
    List<Object> list = map.get(key);
    return list == null || list.isEmpty() ? null : list.remove(0);
  }

  public void clear() {
    map.clear();
    values.clear();
  }

  public Collection values() {
    return values;
  }

  /**
   * Values of one key; every change is mirrored in the list of all values.
   */
  private class KeyValues extends ArrayList<Object> {

    public boolean add(Object value) {
      values.add(value);
      return super.add(value);
    }

    public Object remove(int index) {
      Object value = super.remove(index);
      removeFromValues(value);
      return value;
    }

    public boolean remove(Object value) {
      if (!super.remove(value))
        return false;
      removeFromValues(value);
      return true;
    }

    private void removeFromValues(Object value) {
      for (int i = 0; i < values.size(); i++)
        if (values.get(i) == value) {
          values.remove(i);
          return;
        }
    }
  }
}
