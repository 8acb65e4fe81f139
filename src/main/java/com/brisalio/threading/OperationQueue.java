/*
 * Runs queued runnables one at a time, highest priority first, on a service thread that is created
 * by enqueue when none exists and ends when the queue empties. Operations wait while the queue is
 * paused, and the queue starts paused, so nothing runs until resume() is called. Listeners are
 * told after every enqueue, every clear and every completed operation, while the queue's lock is
 * held.
 */
package com.brisalio.threading;

import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class OperationQueue implements Iterable<OperationQueue.Op> {
	
	public static final int PRIO_HIGH = 1000;
	public static final int PRIO_MED = 500;
	public static final int PRIO_LOW = 200;
	
	public static interface Listener {
        void operationQueueChanged(OperationQueue operationQueue);
	}
	
	public static class Op implements Comparable<Op>
	{
		public final Runnable runnable;
		public final int priority;
		public Op (Runnable r, int priority) {
			this.runnable = r;
			this.priority = priority;
		}
		@Override
		public int compareTo(Op another) {
			// Reversed so that the queue's head has the highest priority: comparing 1000 with 200
			// gives -800, which places the 1000 op first. Ties have no set order.
			return another.priority - priority;
		}
	}

    private final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();
	private PriorityQueue<Op> q;
	private Thread serviceThread;
	
	private Op runningOp;
	private final Object runningMutex = new Object();
	/**
	 * Starts false, so the first operation blocks until resume() is called.
	 */
	private boolean running = false;
	
	public OperationQueue() {
		q = new PriorityQueue<OperationQueue.Op>();
		serviceThread = null;
	}
	
	public synchronized boolean addListener(Listener l) {
		return listeners.add(l);
	}
	
	public synchronized boolean removeListener(Listener l) {
		return listeners.remove(l);
	}
	
	public void enqueue(Runnable runnable, int priority) {
		synchronized (this) {
			q.add(new Op(runnable, priority));

            for (Listener listener : listeners) {
                listener.operationQueueChanged(this);
            }

			if (serviceThread == null) {
				serviceThread = new Thread(new Runnable() {
					@Override
					public void run() {
						runOperations();
					}
				}, "OperationQueue Starting");
				serviceThread.start();
			}
		}
	}
	
	public void pause() {
		synchronized (runningMutex) {
			running = false;
		}
	}
	
	public void resume() {
		synchronized (runningMutex) {
			running = true;
			runningMutex.notifyAll();
		}
	}

	public synchronized boolean isEmpty() {
		return q.isEmpty();
	}
	
	public boolean isRunning() {
		synchronized (runningMutex) {
			return running;
		}
	}
	
	public synchronized Runnable clearQueue() {
		q.clear();

        for (Listener listener : listeners) {
            listener.operationQueueChanged(this);
        }
        
        if (runningOp != null) {
        	// The op already taken by the service thread, possibly still waiting for resume, is
        	// not removed and will still run; its runnable is what gets returned.
        	return runningOp.runnable;
        } else {
        	return null;
        }
	}
	
	private void runOperations() {
		while (true) {
			// Take the next op from the queue under lock
			final Op op;
			synchronized (this) {
				if (q.size() == 0) {
					// Cleared under the same lock that enqueue checks, so a later enqueue starts a
					// fresh thread instead of relying on this one.
					serviceThread = null;
					return;
				} else {
					op = q.remove();
					runningOp = op;
				}
			}
			
			// if we've been paused, then wait till
			// we've been resumed before continuing
			synchronized(runningMutex) {
				// Pausing is checked only before an op starts; an op that is already running is
				// not interrupted.
				while (!running) {
					try {
						runningMutex.wait();
					} catch (InterruptedException e) { }
				}
			}
			
			Thread currentThread = Thread.currentThread();
			currentThread.setName("OperationQueue Running: " + op.runnable.getClass().getSimpleName());
			op.runnable.run();
			currentThread.setName("OperationQueue Pending");

            synchronized (this) {
                runningOp = null;
                for (Listener listener : listeners) {
                    listener.operationQueueChanged(this);
                }
            }
		}
	}

	/**
	 * Unsynchronized (!) iterator to the operation queue
	 */
	@Override
	public Iterator<Op> iterator() {
		return q.iterator();
	}

}
