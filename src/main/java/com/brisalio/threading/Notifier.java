/*
 * Counting signal: each wakeUp adds one pending wake-up, and block waits until one is pending and
 * then consumes it, ignoring interrupts.
 */
package com.brisalio.threading;

public class Notifier {
	
	private final Object mutex = new Object();
	private int notify = 0;
	
	public void block() {
		synchronized (mutex) {
			while (notify == 0) {
				try {
					mutex.wait();
				} catch (InterruptedException e) { }
			}
			notify--;
			if (notify < 0) {
				notify = 0;
			}
		}
	}
	
	public void wakeUp() {
		synchronized (mutex) {
			notify++;
			mutex.notifyAll();
		}
	}
}
