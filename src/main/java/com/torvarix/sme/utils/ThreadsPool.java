/*
 * Runs submitted Runnables on a bounded set of reused daemon worker threads. addTask puts tasks
 * into a BlockingQueue. The pool's own thread, started by the constructor, takes them one at a
 * time and hands each to an idle worker, creating workers until threadsPoolSize are active and
 * waiting after that. A worker that finishes pushes itself back onto the idle stack through join
 * and wakes a waiting dispatcher. close stops the idle workers by handing them a null task.
 */
package com.torvarix.sme.utils;

import com.torvarix.sme.utils.queue.QueueOverflowException;
import com.torvarix.sme.utils.queue.blocking.BlockingQueue;

public class ThreadsPool extends Thread
{
	private final BlockingQueue tasksQueue;

	private final int threadsPoolSize;

	/**
	 * Head of a stack of idle workers, linked through nextThread.
	 */
	private PoolledThread availableThreadsList;

	/**
	 * deficit counts dispatcher waits for a free worker that join has not yet answered with
	 * notify.
	 */
	private int activeThreadsCount, deficit;

	boolean closed = false;

	public ThreadsPool(int maxTasksQueueSize, int threadsPoolSize) {

		tasksQueue = new BlockingQueue(maxTasksQueueSize);
		this.threadsPoolSize = threadsPoolSize;

		start();
	}

	public void addTask(Runnable task)
		throws TasksQueueOverflowException
	{
		synchronized(tasksQueue) {

			try{
				tasksQueue.put(task);

			}catch(QueueOverflowException e) {

				throw new TasksQueueOverflowException();
			}
		}
	}

	public void run() {

		while(!closed)
			start((Runnable)tasksQueue.getObject());
	}

	private void start(Runnable task) {

		PoolledThread thread;

		synchronized (this) {

			while (availableThreadsList == null) {

				try {

					// When every allowed worker is busy, wait for join. Otherwise start a new
					// worker and block until it is idle, at which point it becomes the stack head.
					if (activeThreadsCount == threadsPoolSize) {

						++deficit;

						this.wait();

					} else {

						(availableThreadsList = new PoolledThread(this)).
							waitCompletion();
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			thread = availableThreadsList;
			availableThreadsList = thread.nextThread;

			++activeThreadsCount;
		}

		// wakeUp runs outside the pool lock, and it completes only once the worker is waiting on
		// ready.
		thread.wakeUp(task);
	}

	private synchronized void join(PoolledThread thread) throws InterruptedException {

		thread.waitCompletion();

		synchronized(this) {

			thread.nextThread = availableThreadsList;

			availableThreadsList = thread;

			--activeThreadsCount;

			if(deficit > 0) {

				this.notify(); --deficit;
			}
		}
	}

	public synchronized void close()
	{
		closed = true;

		while(availableThreadsList != null) {

			availableThreadsList.wakeUp(null);

			availableThreadsList = availableThreadsList.nextThread;
		}
	}

	public class TasksQueueOverflowException extends Exception{}

	private final class PoolledThread extends Thread
	{
		PoolledThread nextThread;
		final Object ready = new Object(), done = new Object();
		final ThreadsPool pool;
		Runnable task;
		boolean busy, doneNotificationNeeded;

		public PoolledThread(ThreadsPool pool) {

			this.pool = pool;
			// busy starts true so that the creator's waitCompletion blocks until run first clears
			// it.
			busy      = true;

			setDaemon(true);

			start();
		}

		public void run()
		{
			try {
				// The worker holds ready for its whole loop and gives it up only inside
				// ready.wait. wakeUp therefore cannot set a task and notify before the worker is
				// waiting.
				synchronized(ready) {

					boolean taskExecuted = false;

					while(!pool.closed) {

						synchronized (done) {
							busy = false;
							if (doneNotificationNeeded) done.notify();
						}

						if(taskExecuted)
              pool.join(this);

						ready.wait();

						// a null task is the signal to stop the thread
						if(task != null) {
							// A task that throws is reported, and the thread goes back to the pool.
							try {
								task.run();
							} catch (Throwable e) {
								e.printStackTrace();
							}
							taskExecuted = true;

          } else
							break;
          }
        }

      } catch (InterruptedException e) {
				e.printStackTrace();
      }
    }

		public void wakeUp(Runnable task)
		{
			synchronized(ready) {
				busy         = true;
				doneNotificationNeeded = false;
				this.task    = task;
				ready.notify();
			}
		}

		public void waitCompletion() throws InterruptedException {

			synchronized (done) {

				if (busy) {

					doneNotificationNeeded = true;

					done.wait();
				}
			}
		}
	}
}
