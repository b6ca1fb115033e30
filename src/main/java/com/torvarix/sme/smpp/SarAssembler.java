/*
 * Holds partly assembled incoming segmented messages, keyed by source address, destination address
 * and message reference, and expires them after a timeout. add stores an object with a deadline of
 * now plus timeout, and get finds it for a later segment. removeObseletes drains every entry whose
 * deadline has passed and returns those entries to the caller.
 */
package com.torvarix.sme.smpp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.aurorisoft.smpp.Message;

class SarAssembler {

  private final Map<Key, AssembledIncomingObject> map = new HashMap<Key, AssembledIncomingObject>(50);
  /**
   * Kept in add order and scanned in full on each expiry pass.
   */
  private final List<Deadline> deadlines = new ArrayList<Deadline>(10);
  /**
   * Milliseconds, 60000 by default; a change affects only later adds.
   */
  private long timeout = 60 * 1000;

  public SarAssembler() {
  }

  public AssembledIncomingObject get(Message m) {
    return map.get(new Key(m));
  }

  public void add(AssembledIncomingObject asm) {
    Key k = new Key(asm);
    map.put(k, asm);
    deadlines.add(new Deadline(System.currentTimeMillis() + timeout, k));
  }

  public void remove(AssembledIncomingObject asm) {
    // Its deadline goes too, so it can't expire a later message under the same key.
    Key k = new Key(asm);
    map.remove(k);
    for (Iterator<Deadline> it = deadlines.iterator(); it.hasNext();)
      if (it.next().getKey().equals(k)) it.remove();
  }

  public List<AssembledIncomingObject> removeObseletes() {
    final List<AssembledIncomingObject> obsoletes = new LinkedList<AssembledIncomingObject>();
    final long now = System.currentTimeMillis();
    for (Iterator<Deadline> it = deadlines.iterator(); it.hasNext();) {
      Deadline d = it.next();
      // The deadline must be strictly before now: an object added at 1000 ms with timeout 60000
      // expires once now reaches 61001.
      if (d.getTime() < now) {
        it.remove();
        AssembledIncomingObject ao = map.remove(d.getKey());
        // Null when the entry was already removed.
        if (ao != null)
          obsoletes.add(ao);
      }
    }
    return obsoletes;
  }

  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  private static class Deadline {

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

  private static class Key {

    private final String oa;
    private final String da;
    private final int mr;

    public Key(AssembledIncomingObject asm) {
      this.oa = asm.getSourceAddress();
      this.da = asm.getDestinationAddress();
      this.mr = asm.getMsgRef();
    }

    public Key(Message m) {
      this.oa = m.getSourceAddress();
      this.da = m.getDestinationAddress();
      // A segment's SAR reference number is matched against the assembled object's getMsgRef.
      this.mr = m.getSarMsgRefNum();
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Key)) return false;

      Key key = (Key) o;

      // Segments match only if all three fields are equal.
      return mr == key.mr &&
              da.equals(key.da) &&
              oa.equals(key.oa);
    }

    public int hashCode() {
      int result = oa.hashCode();
      result = 29 * result + da.hashCode();
      result = 29 * result + mr;
      return result;
    }
  }
}
