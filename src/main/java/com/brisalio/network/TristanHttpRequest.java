package com.brisalio.network;

import java.util.HashMap;
import java.util.Map;

/**
 * One request to the local web server: the path (which routing may cut down to the part a delegate
 * serves) and the form fields from the query string and the urlencoded body.
 */
public class TristanHttpRequest {
  public String uri;
  /**
   * Names and values are percent-decoded; when a name repeats, the later value wins.
   */
  public Map<String, String> payload = new HashMap<String, String>();
}
