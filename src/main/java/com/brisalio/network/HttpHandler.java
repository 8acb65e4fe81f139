/*
 * Reads one HTTP request from a socket, hands it to the subclass's serve, and writes the reply,
 * always with Connection: close. The request line, the headers up to the blank line and a body of
 * Content-Length bytes are read in that order. The path is percent-decoded, and the form fields
 * from the query string and from a urlencoded body go into one payload map; body fields are parsed
 * second, so they replace query fields of the same name. The reply head is built only after the
 * Result's addHeaders has run, and writeBody then streams the body after it.
 */
package com.brisalio.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Speaks HTTP/1.1 for one request per connection: reads the request line, headers and body into a
 * TristanHttpRequest, asks serve for the Result, and writes its status line, headers and body.
 * Subclasses do the routing.
 */
public abstract class HttpHandler implements HandlerInterface {

  /**
   * One reply: the status text (such as "200 OK"), the headers that addHeaders adds through
   * addResponseHeader, then the body.
   */
  public static abstract class Result {
    private final String status;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public Result(String status) {
      this.status = status;
    }

    protected abstract void writeBody(OutputStream output) throws IOException;

    protected abstract void addHeaders();

    protected void addResponseHeader(String name, String value) {
      headers.put(name, value);
    }
  }

  protected abstract HttpHandler.Result serve(TristanHttpRequest request);

  @Override
  public void handleConnection(Socket socket) throws IOException {
    InputStream input = new BufferedInputStream(socket.getInputStream());
    OutputStream output = new BufferedOutputStream(socket.getOutputStream());

    String requestLine = readLine(input);
    // A missing or one-word request line, such as "GET" alone, gets 400 before any header is read;
    // parts[0], the method, is never looked at.
    String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
    if (parts.length < 2) {
      output.write("HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
      output.flush();
      return;
    }

    int contentLength = 0;
    String contentType = null;
    String line;
    // Header names are compared in lowercase, and only Content-Length and Content-Type are kept.
    // The loop stops at the first empty line or at the end of the stream.
    while ((line = readLine(input)) != null && !line.isEmpty()) {
      int colon = line.indexOf(':');
      if (colon > 0) {
        String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
        String value = line.substring(colon + 1).trim();
        if (name.equals("content-length")) {
          contentLength = Integer.parseInt(value);
        } else if (name.equals("content-type")) {
          contentType = value;
        }
      }
    }
    // A negative or absent length reads no body. If the stream ends early, read stays short and
    // only those bytes are used below.
    byte[] body = new byte[Math.max(contentLength, 0)];
    int read = 0;
    while (read < body.length) {
      int n = input.read(body, read, body.length - read);
      if (n < 0) {
        break;
      }
      read += n;
    }

    TristanHttpRequest request = new TristanHttpRequest();
    String target = parts[1];
    int query = target.indexOf('?');
    // The path is decoded with form set to false, so "/a+b" stays "/a+b" instead of becoming "/a
    // b".
    request.uri = decode(query < 0 ? target : target.substring(0, query), false);
    if (query >= 0) {
      parseForm(target.substring(query + 1), request.payload);
    }
    // A body is taken as form fields only when its type is absent or urlencoded. Any other body is
    // read but then left unused.
    if (read > 0 && (contentType == null || contentType.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded"))) {
      parseForm(new String(body, 0, read, "UTF-8"), request.payload);
    }

    Result result = serve(request);
    // Result's headers map is only filled here, so this call has to come before the head is built
    // from it.
    result.addHeaders();
    StringBuilder head = new StringBuilder("HTTP/1.1 ").append(result.status).append("\r\n");
    for (Map.Entry<String, String> header : result.headers.entrySet()) {
      head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
    }
    head.append("Connection: close\r\n\r\n");
    output.write(head.toString().getBytes("UTF-8"));
    result.writeBody(output);
    output.flush();
  }

  /** One line without its line break, or null at the end of the stream. */
  private static String readLine(InputStream input) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    // A line ends at '\n', and every '\r' is dropped, not only a trailing one. The bytes are
    // decoded as UTF-8.
    while ((c = input.read()) >= 0 && c != '\n') {
      if (c != '\r') {
        line.write(c);
      }
    }
    // A final line with no line break is still returned; null means the stream ended before any
    // byte was read.
    if (c < 0 && line.size() == 0) {
      return null;
    }
    return line.toString("UTF-8");
  }

  private static void parseForm(String form, Map<String, String> into) {
    for (String pair : form.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int equals = pair.indexOf('=');
      if (equals < 0) {
        // A field without '=' maps to the empty string. A later duplicate of a key replaces the
        // earlier value.
        into.put(decode(pair, true), "");
      } else {
        into.put(decode(pair.substring(0, equals), true), decode(pair.substring(equals + 1), true));
      }
    }
  }

  /** Percent-decodes; '+' is a space only in form fields. A malformed escape is kept as it is. */
  private static String decode(String text, boolean form) {
    try {
      // URLDecoder always turns '+' into a space, so outside forms each '+' is escaped to %2B
      // first and then decodes back to '+'.
      return URLDecoder.decode(form ? text : text.replace("+", "%2B"), "UTF-8");
    } catch (IllegalArgumentException e) {
      return text;
    } catch (UnsupportedEncodingException e) {
      return text;
    }
  }
}
