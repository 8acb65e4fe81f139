package com.brisalio.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Owns one unbounded request queue shared by 5 WebConnection worker threads.
 */
public class WebConnectionManager {
	
	// unlimited mailbox
	private static final int MAILBOX_SIZE = -1;
	
	private static final int CONNECTION_COUNT = 5;
	private static WebConnectionManager instance;
	
	// network availability listener
	private static final ConnectivityManager connectivity = 
			(ConnectivityManager) AutourApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
  
	private static Lock networkLock = new ReentrantLock();
	private static Condition networkAvailable = networkLock.newCondition();
	
	static {
		// Runs once, when the class loads. It wakes every worker waiting in awaitNetworkConnection
		// when the connectivity state changes and a network is present.
		Autour.getAndroidApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				networkLock.lock();
				try {
					if (hasNetworkConnection())
						networkAvailable.signalAll();
				} finally {
					networkLock.unlock();
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	public enum NetworkStatus {
        UNREACHABLE, REACHABLE_UNKNOWN, REACHABLE_WIFI, REACHABLE_WWAN
    }
	
	private BlockingQueue<WebConnection.Request> requests;
	private WebConnection [] connections;
	
	public WebConnectionManager() {
		requests = new LinkedBlockingQueue<WebConnection.Request>();
		connections = new WebConnection[CONNECTION_COUNT];
		for (int ii = 0; ii < connections.length; ii++)
			connections[ii] = new WebConnection(requests);
	}

	public static void start() {
		if (instance == null) {
			instance = new WebConnectionManager();
		}
	}
	
	/**
	 * Closing a worker only asks it to exit. Requests still in the queue are not sent, and the
	 * references are dropped.
	 */
	public void stopInstance() {
		if (connections != null) {
			for (WebConnection wc: connections)
				wc.close();
		}
		connections = null;
		requests = null;
	}
	
	@Override
        protected void finalize() throws Throwable {
            try {
                stopInstance();
            } finally {
                super.finalize();
            }
        }

	public static void stop() {
		if (instance != null) {
			instance.stopInstance();
			instance = null;
		}
	}
	
	public static NetworkStatus getNetworkStatus() {
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
				return NetworkStatus.REACHABLE_WIFI;
			else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
				return NetworkStatus.REACHABLE_WWAN;
			else
				return NetworkStatus.REACHABLE_UNKNOWN;
		}
		return NetworkStatus.UNREACHABLE;
	}
	
	public static boolean isWiFi() {
		return getNetworkStatus() == NetworkStatus.REACHABLE_WIFI;
	}
	
	public static boolean hasNetworkConnection() {
		return getNetworkStatus() != NetworkStatus.UNREACHABLE;
	}
	
	/**
	 * A wait for network connection operation.  MUST NOT be called on UI thread or in synchronized block!!!
	 */
	public static boolean awaitNetworkConnection() throws InterruptedException {
      networkLock.lock();
      
      try {
        if (hasNetworkConnection())
          return true;
        
        // await may return spuriously or on interrupt. The connection is checked again after it,
        // so false means the wait ended without a network.
        networkAvailable.await();
        return hasNetworkConnection();
      }
	  finally {
		networkLock.unlock();
	  }
    }
	
	/**
	 * Convenience method to run a runnable as soon as network connectivity is confirmed.
	 * It is safe to call this method from the UI thread.  On success, it runs the job
	 * on the current thread and returns true.  Otherwise, it returns false and the passed
	 * in job is invoked when a network connection has been established.  
	 */
	public static boolean onNetworkConnection(final Runnable job) {
		if (hasNetworkConnection()) {
			job.run();
			return true;
		} else {
			// This receiver unregisters itself only after the job has run. Each call made while
			// offline adds its own receiver.
			Autour.getAndroidApplication().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
          if (!hasNetworkConnection())
            return;
          job.run();
          context.unregisterReceiver(this);
				}
			}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			return false;
		}
	}
    

	/**
	 * Sends a request into the unlimited web connection queue.
	 */
	public boolean sendGroupedRequest(WebConnection.Request request) {
		return requests.offer(request);
	}
	
	public static boolean sendRequest(WebConnection.Request request) {
		// Throws a NullPointerException if start() has not been called or stop() has already run.
		return instance.sendGroupedRequest(request);
	}

}
