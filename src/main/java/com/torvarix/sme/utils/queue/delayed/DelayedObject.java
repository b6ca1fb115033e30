/*
 * Holds a settable due time, 0 until setNextTime is called, exposed through getTime.
 */
package com.torvarix.sme.utils.queue.delayed;

import com.torvarix.sme.utils.Delayed;

public class DelayedObject implements Delayed
{
  private long nextTime = 0;

  public long getTime()
  {
    return nextTime;
  }

  public void setNextTime(long nextTime) {
    this.nextTime = nextTime;
  }
}
