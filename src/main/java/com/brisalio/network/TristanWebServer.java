/*
 * Runs a small HTTP server on a fixed port. start() binds a ServerSocket and launches one thread
 * running run(), which accepts connections in a loop and hands each socket to a pool of five
 * worker threads that pass it to the handler. Delegates are registered on the handler through URI
 * or path patterns. The running flag, guarded by this object's monitor, is shared by start, stop
 * and the accept loop. stop clears the flag, shuts down the pool and closes the socket, which
 * unblocks accept with an exception that run does not log once running is false.
 */
package com.brisalio.network;

import com.brisalio.util.Debug;
import com.brisalio.util.TristanLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TristanWebServer implements Runnable, TristanWebServerInterface {
  
  private static final boolean DEBUG_TRISTAN_WEBSERVER = true;
  
  // request delegates
  public interface Delegate {
    
    public TristanHttpResponse fetch(TristanHttpRequest request);
    
    public void start();
    
    public void stop();
  }
  
  // server stuff
  private ServerSocket serverSocket;
  private boolean running = false;
  /**
   * One handler per server, so registered delegates survive stop and start cycles.
   */
  private HandlerInterface handler = new TristanHttpHandler();
  private ExecutorService executorService;
  
  private int port = 0;
  
  public TristanWebServer(int port) {
    this.port = port;
  }
  
  @Override
  public synchronized boolean isRunning() {
    return running;
  }
  
  @Deprecated
  /**
   * @deprecated use addDelegateWithPathPattern(String pathPattern, Delegate delegate) instead
   */
  public void addDelegateToHandler(String path, Delegate delegate) {
    addDelegateWithPathPattern(path, delegate);
  }

  public void addDelegateWithURIPattern(String uriPattern, Delegate delegate) {
    handler.addHandler(uriPattern, delegate);
  }

  public void addDelegateWithPathPattern(String pathPattern, Delegate delegate) {
    // "files" becomes "^/files/(.*)$", so "/files/a.txt" reaches the delegate with uri "a.txt".
    // pathPattern is inserted as regex syntax, so its special characters are not escaped.
    addDelegateWithURIPattern("^/" + pathPattern + "/(.*)$", delegate);
  }

  public void clearDelegatesFromHandler() {
    handler.clearHandlers();
  }
  
  public void removeDelegateFromHandler(Delegate delegate) {
    handler.removeHandler(delegate);
  }
  
  public int handlerDelegateCount() {
    return handler.handlerCount();
  }
  
  @Override
  public void run() {
    try {
      while (true) {
        synchronized (this) {
          if (!running)
            return;
        }
        if (DEBUG_TRISTAN_WEBSERVER) Debug.print("waiting on socket accept", true);
        // accept blocks outside the monitor, so stop() can take the lock and close the socket to
        // wake it.
        final Socket client = serverSocket.accept();
        if (DEBUG_TRISTAN_WEBSERVER) Debug.print("opened client: " + client.getInetAddress(), true);
        // running is checked again because stop may have run during accept. The task is submitted
        // while holding the lock, so the pool cannot be shut down between that check and submit,
        // which would reject the task.
        synchronized (this) {
          if (!running)
            return;
          
          executorService.submit(new Callable<Void>() {                     
            @Override
            public Void call() throws Exception {
              if (DEBUG_TRISTAN_WEBSERVER) Debug.print("handling client: " + client.getInetAddress(), true);
              try {
                handler.handleConnection(client);
                if (DEBUG_TRISTAN_WEBSERVER) Debug.print("finished handling client: " + client.getInetAddress(), true);
              } catch (IOException e) {
                TristanLogger.error(e, "ERROR handling client: " + client.getInetAddress());
              } finally {
                // The client socket is closed after handling whether the handler succeeded or
                // threw.
                if (!client.isClosed())
                  client.close();
              }
              return null;
            }
          });
        }        
      }
    } catch (IOException e) {
      if (running)
        TristanLogger.error(e, "Exception during run");
    }
  }
  
  @Override
  public synchronized boolean start() {
    if (DEBUG_TRISTAN_WEBSERVER) Debug.print("start entered", true);
    
    boolean successful = false;
    if (!running) {
      // running is set before the bind; if the bind fails, the catch stops the server again
      // (clearing running and closing the socket), so a later start() call tries again.
      running = true;

      // A pool shut down by an earlier stop() cannot take new tasks, so a fresh one is created on
      // restart.
      if (executorService == null || executorService.isShutdown())
        executorService = Executors.newFixedThreadPool(5);
      
      try {
        if (DEBUG_TRISTAN_WEBSERVER) Debug.print("opening socket...", true);
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(port));
        
        if (DEBUG_TRISTAN_WEBSERVER) Debug.print("starting thread", true);
        new Thread(TristanWebServer.this, "autourWebServer").start();
        successful = true;
      } catch (IOException e) {
        successful = false;
        TristanLogger.error(e, "cannot open socket");
        stop();
      } 
    } else {
      // Calling start on a server that is already running counts as success and binds nothing new.
      successful = true;
    }

    if (DEBUG_TRISTAN_WEBSERVER) Debug.print("start finishing", true);
    
    return successful;
  }
  
  @Override
  public synchronized void stop() {
    if (DEBUG_TRISTAN_WEBSERVER) Debug.print("stop called", true);
    if (running) {
      if (DEBUG_TRISTAN_WEBSERVER) Debug.print("shutting down executorService", true);
      
      running = false;
      // shutdown lets queued and running client tasks finish but refuses new ones.
      executorService.shutdown();
      
      try {
        if (DEBUG_TRISTAN_WEBSERVER) Debug.print("closing socket", true);
        serverSocket.close();
      } catch (Exception e) {
        TristanLogger.error(e, "ERROR closing socket");
      }
      // Clearing the field means the next start() always opens a new socket.
      serverSocket = null;
    }
    
    if (DEBUG_TRISTAN_WEBSERVER) Debug.print("stop finishing", true);
  }
}
