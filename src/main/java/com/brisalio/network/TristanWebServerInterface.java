package com.brisalio.network;

/**
 * Starting the server again while it is running still reports success.
 */
public interface TristanWebServerInterface {

  public boolean isRunning();

  /** True once the server listens (or already did). */
  public boolean start();

  public void stop();
}
