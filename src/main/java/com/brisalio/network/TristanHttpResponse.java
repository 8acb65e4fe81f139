package com.brisalio.network;

import java.util.HashMap;
import java.util.Map;

/**
 * A delegate's answer: status code (0 is sent as 500), body (a File, an InputStream or a byte[];
 * anything else sends none) and headers.
 */
public class TristanHttpResponse {
  /**
   * Left at 0 until a delegate sets it.
   */
  public int status;
  public Object body;
  public Map<String, String> headers = new HashMap<String, String>();
}
