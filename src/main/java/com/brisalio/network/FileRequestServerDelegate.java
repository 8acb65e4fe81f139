package com.brisalio.network;

import com.brisalio.autour.db.Datastore;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Serves the site's content files by name (the request's uri is the part of the path after the
 * prefix it is registered on, such as "static"): 200 with the file, or 404 when the content holds
 * no such file or it is not on disk.
 */
public class FileRequestServerDelegate implements TristanWebServer.Delegate {

  @Override
  public void start() {
  }

  @Override
  public TristanHttpResponse fetch(TristanHttpRequest request) {
    TristanHttpResponse response = new TristanHttpResponse();
    // Per the class comment, null means the content has no file of that name.
    File file = Datastore.getFile(request.uri);
    // isFile also turns away directories.
    if (file == null || !file.isFile()) {
      response.status = HttpURLConnection.HTTP_NOT_FOUND;
      return response;
    }
    // Guessed from the name's extension; an unknown type is sent as application/octet-stream.
    String type = URLConnection.guessContentTypeFromName(request.uri);
    response.status = HttpURLConnection.HTTP_OK;
    response.body = file;
    response.headers.put("Content-Type", type == null ? "application/octet-stream" : type);
    // Taken from the file's length at the moment of the request.
    response.headers.put("Content-Length", String.valueOf(file.length()));
    return response;
  }

  @Override
  public void stop() {
  }
}
