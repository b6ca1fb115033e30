package com.torvarix.sme.utils.queue.repeatable;

/**
 * Holds the time of the next attempt and an attempt counter. Change the time only while the object
 * is outside the queue, since the list fixes the order when the object is added.
 */
public class RepeatableObject {

  private long nextRepeatTime = 0; // User can use it 
                                   // if he doesn't know next repeat time     
  private int repeatNumber = 0;    // User can use it 
                                   //if he doesn't know repeat number

  public long getNextRepeatTime() {
    return nextRepeatTime;
  }

  public void setNextRepeatTime(long nextRepeatTime) {
    this.nextRepeatTime = nextRepeatTime;
  }

  public int getRepeatNumber() {
    return repeatNumber;
  }

  public void setRepeatNumber(int repeatNumber) {
    this.repeatNumber = repeatNumber;
  }
}
