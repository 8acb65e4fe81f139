package com.brisalio.network;

import java.io.IOException;
import java.net.Socket;

/**
 * What TristanWebServer runs each accepted connection through: routes by URI pattern to delegates.
 */
public interface HandlerInterface {

  /**
   * Requests whose URI matches pattern go to delegate.
   */
  public void addHandler(String pattern, TristanWebServer.Delegate delegate);

  public void removeHandler(TristanWebServer.Delegate delegate);

  public void clearHandlers();

  /**
   * How many handlers are registered.
   */
  public int handlerCount();

  /** Reads one request from the socket and writes the reply; the caller closes the socket. */
  public void handleConnection(Socket socket) throws IOException;
}
