/*
 * Runs tasks whose completion is driven by messages arriving in mailboxes. start asks the subclass
 * for a mailbox; if one is returned, the task is registered with a single shared processing
 * thread, created on demand, which waits on a static Notifier and after each wake-up pops one
 * message from every registered mailbox. Each message, or null when no mailbox was given, is
 * posted to the task's handler, where onMailReceived decides whether the task is finished.
 * Finished tasks are removed from the thread and their completion listeners run once, and the
 * thread exits when no tasks remain.
 */
package com.brisalio.threading;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public abstract class MailboxTask<T,F> implements ICancellableTask
{
	/**
	 * One instance is passed to every setupEvent call and is the only thing the processing thread
	 * blocks on.
	 */
	private static final Notifier notifier = new Notifier();
	
	private static ProcessingThread thread = null;
	private static final Object threadLock = new Object();
	
	protected Handler handler;
	protected final SettableFuture<F> future = SettableFuture.create();
	
	protected final List<ICompletionListener> completionListeners = new ArrayList<ICompletionListener>();

	public MailboxTask(Handler handler) {
	    Preconditions.checkNotNull(handler);
	    this.handler = handler;
	}

	public void setHandler(Handler handler) {
	    this.handler = handler;
	}

    @Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public ListenableFuture<F> start() {
		
		Mailbox<T> mail = setupEvent(notifier);
		
		if (mail != null) {
			synchronized (threadLock) {
				// The thread is created and given its task under the same lock it takes before its
				// empty check, so a new thread always sees its first task instead of exiting at
				// once.
				if (thread == null) {
					thread = new ProcessingThread();
					thread.start();
				}
				thread.addTask(this, (Mailbox) mail);
			}
		} else {
			mailReceived(null);
		}
		
		return future;
	}
	
	@SuppressWarnings("unchecked")
	private void mailReceived(final @Nullable Object mail) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (MailboxTask.this) {
					
					boolean finished = true;
					
					if (!future.isCancelled()) {
						finished = onMailReceived((T) mail);
					}
					
					// When onMailReceived returns false, the task stays registered and waits for
					// further messages; a cancelled task counts as finished.
					if (finished) {
						synchronized (threadLock) {
							if (thread != null) {
								thread.taskComplete(MailboxTask.this);
							}
						}
						
						for (ICompletionListener listener : completionListeners) {
							listener.onTaskComplete(MailboxTask.this);
						}
						completionListeners.clear();
					}
				}
			}
		});
	}
	
	@Override
	public synchronized void cancel() {
	    future.cancel(true);
	}

	@Override
	public synchronized void addCompletionListener(ICompletionListener listener) {
		completionListeners.add(listener);
	}

	@Override
	public synchronized void removeCompletionListener(ICompletionListener listener) {
        completionListeners.remove(listener);
	}
	
	@Nullable
	protected abstract Mailbox<T> setupEvent(Notifier notifier);
	protected abstract boolean onMailReceived(@Nullable T mail);
	
	private static class ProcessingThread extends Thread
	{

		private ArrayList<Pair<MailboxTask<?,?>, Mailbox<Object>>> tasks = new ArrayList<Pair<MailboxTask<?,?>, Mailbox<Object>>>(); 
		
		@Override
		public void run() {
			Log.i("mailbox", "starting thread");
			while (true) {
				
				synchronized (threadLock) {
					// Checked and cleared under threadLock, so start() either finds this thread
					// before it exits or creates a new one.
					if (tasks.size() == 0) {
						Log.i("mailbox", "shutting down");
						thread = null;
						return;
					}
					Log.i("mailbox", "waiting on " + tasks.size() + " tasks");
				}
				
				notifier.block();
				
				synchronized (threadLock) {
					for (Pair<MailboxTask<?,?>, Mailbox<Object>> task : tasks) {
						Object mail = task.second.pop();
						if (mail != null) {
							Log.i("mailbox", "got mail: " + mail);
							task.first.mailReceived(mail);
						}
					}
				}
			}
		}
		
		public void addTask(MailboxTask<?,?> task, Mailbox<Object> mail) {
			Log.i("mailbox", "adding task: " + task);
			synchronized (threadLock) {
				tasks.add(new Pair<MailboxTask<?,?>, Mailbox<Object>>(task, mail));
			}
		}
		
		public void taskComplete(MailboxTask<?,?> task) {
			Log.i("mailbox", "task complete: " + task);
			synchronized (threadLock) {
				Iterator<Pair<MailboxTask<?,?>, Mailbox<Object>>> i = tasks.iterator();
				while (i.hasNext()) {
					if (i.next().first == task) {
						i.remove();
					}
				}
				// Waking the notifier lets the thread re-check the list and exit if this was the
				// last task.
				notifier.wakeUp();
			}
		}
	}
	
}
