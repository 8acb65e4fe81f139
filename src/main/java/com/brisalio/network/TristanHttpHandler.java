/*
 * Routes each incoming HTTP request to a registered delegate whose regular expression is found in
 * the request URI, then streams that delegate's response back. Patterns map to delegates in one
 * concurrent map, and compiled Patterns are cached by their source string in a second map so they
 * are reused across requests. When the matching pattern has a capture group, the first group
 * replaces request.uri before the delegate sees it. A response body can be a File, an InputStream
 * or a byte array, and any status outside a small known set is reported as 500.
 */
package com.brisalio.network;

import com.brisalio.util.TristanLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Override serve to handle specific requests.
 */
public class TristanHttpHandler extends HttpHandler {
  private static final boolean DEBUG = false;
  
  // pattern -> delegate mapping
  private ConcurrentHashMap<String, TristanWebServer.Delegate> handlers = new ConcurrentHashMap<String, TristanWebServer.Delegate>();
  
  private Map<String, Pattern> match_patterns = new ConcurrentHashMap<String, Pattern>();
  
  // add delegates (path -> delegate mapping) 
  @Override
  public void addHandler(String pattern, TristanWebServer.Delegate delegate) {
    handlers.put(pattern, delegate);
  }
  
  // support for removing delegates when they finish their tasks
  @Override
  public void removeHandler(TristanWebServer.Delegate delegate) {
    // remove(pattern, delegate) drops an entry only while it still maps to this delegate, so a
    // delegate registered under several patterns loses all of them and other delegates keep
    // theirs.
    if (handlers.containsValue(delegate)) {
      Set<String> patterns = handlers.keySet();
      for (String pattern : patterns) {
        handlers.remove(pattern, delegate);
      }
    }
  }

  // clear all delegates
  @Override
  public void clearHandlers() {
    handlers.clear();
  }
  
  @Override
  public int handlerCount() {
    return handlers.size();
  }
  
  /**
   * Clearing groups first keeps results from an earlier pattern out of the list. Because find() is
   * used, an unanchored pattern can match anywhere in the target. The list gets group 0 (the whole
   * match) followed by each capture group, so a size of at least 2 means the pattern had a group.
   */
  private boolean match(String target, String pattern_string, List<String> groups) {
    groups.clear();

    Pattern pattern = match_patterns.get(pattern_string);
    if (pattern == null) {
      pattern = Pattern.compile(pattern_string);
      match_patterns.put(pattern_string, pattern);
    }
    
    Matcher matcher = pattern.matcher(target);
    if (!matcher.find())
      return false;

    for (int ii = 0; ii <= matcher.groupCount(); ++ii)
      groups.add(matcher.group(ii));
    
    return true;
  }
  
  @Override
  protected HttpHandler.Result serve(TristanHttpRequest request) {
    final String uri = request.uri;
    
    // match request to delegates
    List<String> groups = new ArrayList<String>();
    TristanWebServer.Delegate delegate = null;
    // Patterns are tried in the map's iteration order, not in registration order, so overlapping
    // patterns have no fixed winner.
    for (String pattern : handlers.keySet()) {
      if (match(uri, pattern, groups)) {
        // For pattern "^/files/(.*)$" and URI "/files/a/b.txt", groups is ["/files/a/b.txt",
        // "a/b.txt"], and the delegate sees uri "a/b.txt".
        if (groups.size() >= 2) {
          request.uri = groups.get(1);
        }
        delegate = handlers.get(pattern);
        break;
      }
    }
    
    // don't send anything if we don't have a delegate that handles that request,
    // otherwise forward that request to it
    final TristanHttpResponse response = (delegate != null) ?
        delegate.fetch(request) :
          new TristanHttpResponse();
    
    // The status line comes from response.status. The body and headers are written later through
    // the overrides below.
    return new Result(resultCodeToString(response.status)) {
      
      @Override
      protected void writeBody(OutputStream output) {
        
        try {
          // A body of any other type, including null, writes no body bytes.
          if (response.body instanceof File || response.body instanceof InputStream) {
            InputStream content;
            if (response.body instanceof File) {
              File file = (File)response.body;
              // If the file cannot be opened, the IOException is caught by the outer handler and
              // only logged.
              content = new FileInputStream(file.getAbsolutePath());
            } else {
              content = (InputStream)response.body;
            }
            
            try {
              byte[] data = new byte[1024];
              int read;
              // read returns -1 at end of stream, which ends the copy in 1024-byte chunks.
              while ((read = content.read(data)) > 0) {
                output.write(data, 0, read);
              }
            } catch (SocketException e) {
              TristanLogger.error(e);
            } finally {
              // The stream is closed here even when the delegate supplied it, so the delegate must
              // not reuse it.
              content.close();
            }
          } else if (response.body instanceof byte[]) {
            byte[] data = (byte[])response.body;
            output.write(data);
          }
        } catch (IOException e) {
          TristanLogger.error(e);
        }
      }
      
      @Override
      protected void addHeaders() {
        for (Map.Entry<String, String> entry : response.headers.entrySet()) {
          addResponseHeader(entry.getKey(), entry.getValue());
        }
      }      
    };
  }

  /**
   * Codes not listed, such as 204 or 403, fall through to "500 Internal Server Error".
   */
  private static String resultCodeToString(int code) {
    switch (code) {
      case HttpURLConnection.HTTP_OK:        return "200 OK";
      case HttpURLConnection.HTTP_MOVED_TEMP: return "302 Found";
      case HttpURLConnection.HTTP_MOVED_PERM: return "301 Moved Permanently";
      case HttpURLConnection.HTTP_BAD_REQUEST: return "400 Bad Request";
      case HttpURLConnection.HTTP_NOT_FOUND: return "404 Not Found";
      default:
        return "500 Internal Server Error";
    }
  }  
}
