/*
 * Collects the segments of SAR-split messages into assembled incoming objects keyed by source
 * address, destination address and reference number, and expires groups that stay incomplete too
 * long. Each added group gets a deadline timeout milliseconds later; remove drops both the group
 * and its deadline, and removeObseletes returns the groups whose deadlines have passed so the
 * caller can answer them. It holds no locks; the listener calls it only from its synchronized
 * handleMessage.
 */
package com.torvarix.sme.utils.smpp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.aurorisoft.smpp.Message;

class SarAssembler {

  private final Map<Key, AssembledIncomingObject> map;
  /**
   * Kept in insertion order, which is deadline order while the timeout is unchanged;
   * removeObseletes still checks every entry.
   */
  private final List<Deadline> deadlines;
  private long timeout;

  public SarAssembler() {
    this.map = new HashMap<Key, AssembledIncomingObject>();
    this.deadlines = new ArrayList<Deadline>(10);
    // setTimeout affects only groups added after the change.
    timeout = 60000; //1 min
  }

  public AssembledIncomingObject get(Message message) {
    return map.get(new Key(message));
  }

  public void add(AssembledIncomingObject inObj) {
    Key key = new Key(inObj);
    map.put(key, inObj);
    deadlines.add(new Deadline(System.currentTimeMillis() + timeout, key));
  }

  public void remove(AssembledIncomingObject inObj) {
    Key key = new Key(inObj);
    map.remove(key);
    // Scans the whole list and removes each deadline with an equal key.
    for (Iterator<Deadline> iter=deadlines.iterator(); iter.hasNext();)
      if (iter.next().getKey().equals(key))
        iter.remove();
  }

  public List<AssembledIncomingObject> removeObseletes() {
    List<AssembledIncomingObject> result = new LinkedList<AssembledIncomingObject>();
    long now = System.currentTimeMillis();
    for (Iterator<Deadline> iter=deadlines.iterator(); iter.hasNext();) {
      Deadline d = iter.next();
      // A deadline exactly equal to now is kept until a later call.
      if (d.getTime() < now) {
        iter.remove();
        AssembledIncomingObject inObj = map.remove(d.getKey());
        // The map entry may already be gone, and then the deadline is simply dropped.
        if (inObj != null)
          result.add(inObj);
      }
    }
    return result;
  }

  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  private class Key {
    private final String oa;
    private final String da;
    private final int mr;

    /**
     * A key built from a group must equal the one built from any of its segments, because get
     * looks groups up by a segment's fields.
     */
    public Key(AssembledIncomingObject inObj) {
      this.oa = new String(inObj.getSourceAddress());
      this.da = new String(inObj.getDestinationAddress());
      this.mr = inObj.getMsgRef();
    }

    public Key(Message msg) {
      this.oa = new String(msg.getSourceAddress());
      this.da = new String(msg.getDestinationAddress());
      this.mr = msg.getSarMsgRefNum();
    }

    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof Key))
        return false;

      Key key = (Key) o;

      return mr == key.mr && da.equals(key.da) && oa.equals(key.oa);
    }

    /**
     * Uses the same three fields as equals, so equal keys hash alike.
     */
    public int hashCode() {
      int result = oa.hashCode();
      result = 29 * result + da.hashCode();
      result = 29 * result + mr;
      return result;
    }
  }

  private class Deadline {
    private final long time;
    private final Key key;

    public Deadline(long time, Key key) {
      this.time = time;
      this.key = key;
    }

    public Key getKey() {
      return key;
    }

    public long getTime() {
      return time;
    }
  }
}
