/*
 * FIFO queue whose readers block while it is empty and whose writers fail when a positive capacity
 * is reached. put appends and wakes all readers. getObject, getObjects and firstObject wait at
 * most once, so a reader woken with nothing queued, as by notifyWaiters, gets null or an empty
 * Vector.
 */
package com.torvarix.sme.utils.queue.blocking;

import com.torvarix.sme.utils.queue.QueueOverflowException;

import java.util.LinkedList;
import java.util.Vector;

public class BlockingQueue
{
	private final LinkedList  list;
	private       boolean     isEmpty = true;
	/**
	 * A value of 0 or less, such as the default -1, means no limit.
	 */
	private final int         maxQueueSize;

	public BlockingQueue(int maxQueueSize)
	{
		this.list = new LinkedList();

		this.maxQueueSize = maxQueueSize;
	}

	public BlockingQueue()
	{
		this(-1);
	}

	public synchronized void put(Object obj)
			throws QueueOverflowException
	{
		// A null element is ignored and wakes nobody.
		if(obj == null) return;

		synchronized(list) {
			if(maxQueueSize > 0 && list.size() >= maxQueueSize)
            throw new QueueOverflowException();

			list.addLast(obj);

			isEmpty = false;
		}

		notifyAll();
	}

	public synchronized void put(Object[] objs)
			throws QueueOverflowException
	{
		if(objs == null) return;

		synchronized(list) {

			// A batch goes in whole or not at all: with capacity 3 and 2 queued, adding 2 throws
			// and adds nothing.
			if(maxQueueSize > 0 && list.size() + objs.length > maxQueueSize)
            throw new QueueOverflowException();

			for (int i = 0; i < objs.length; i++) {
        list.addLast(objs[i]);
      }

			isEmpty = false;
		}

		notifyAll();
	}

	public synchronized Vector getObjects()
	{
		if(isEmpty) {
      try{wait();}catch(InterruptedException e){}
    }

		Vector vect;
		synchronized (list) {
			// Drains every queued element in one call.
			vect = new Vector(list);
	    	list.clear();
	    	isEmpty = true;
		}
		return vect;
	}

	public synchronized void notifyWaiters() {

		notifyAll();
	}
	public final synchronized Object getObject()
	{
		if(isEmpty) {
      try{wait();}catch(InterruptedException e){}
    }

		synchronized (list) {

			if (list.isEmpty()) return null;

			Object obj = list.removeFirst();

			// The flag is recomputed so that later readers wait only when the list is actually
			// empty.
			isEmpty = list.isEmpty();

			return obj;
		}
	}

	public synchronized Object firstObject()
	{
		if(isEmpty) {
      try{wait();}catch(InterruptedException e){}
    }

		synchronized (list) {
			if (list.isEmpty()) return null;
			return list.getFirst();
		}
	}
	
	public int size(){
		synchronized(list){
			return list.size();
		}
	}

	public boolean isEmpty(){
		synchronized(list){
			return list.isEmpty();
		}
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}
}
