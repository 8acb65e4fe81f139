package com.brisalio.network;

import android.text.TextUtils;

import com.brisalio.threading.Flag;
import com.brisalio.threading.Mailbox;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * A worker thread that takes Requests off a blocking queue, does them, and posts responses to mailboxes
 * indicated in the Request object.
 */
public class WebConnection implements Runnable {
	
	// Flag to enable debugging output!
	private static final boolean DEBUG_WEBCONNECTION = false;
	
	public enum ConnectionStatus {
		SUCCESS, CANCELLED, CONNECTION_ERROR, 
		IO_ERROR, CORRUPT_DATA, INVALID_RESPONSE
	}
		
	public enum RequestPriority {
		PRIORITY_LOW, PRIORITY_HIGH
	}
	
	/**
	 * Numerical HTTP result codes.
	 */
	public static final int 
		OK = 200,
		BAD_REQUEST = 400,
		NOT_FOUND = 404,
		NOT_MODIFIED = 304,
		CONFLICT = 409,
		SERVICE_UNAVAILABLE = 503,
		SERVER_ERROR = 500,
		
		// use this code to indicate that the response code
		// is not applicable for this response.
		NOT_APPLICABLE = -1
		;
	
	// WebConnection specific attributes
	final Flag exit = new Flag();
	/**
	 * The thread starts in the constructor, so it is running as soon as the object exists.
	 */
	final Thread thread = new Thread(this, "webconnection");
	BlockingQueue<Request> requests;
	boolean zstream_active;
	int last_progress_current_pos;

	/** Start the worker thread and wait for requests. */
	public WebConnection(BlockingQueue<Request> requests) {
		this.requests = requests;
		thread.start();
	}
	
	/** Tell the worker thread it can exit when current request is finished. */
	public void close() {
		synchronized(exit) {
			exit.set(true);
			// The interrupt wakes the thread if it is blocked in take() or waiting for the
			// network; the loop then sees exit and ends.
			thread.interrupt();
		}
	}
    
    private static String join(Collection<String> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iter = s.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (iter.hasNext()) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }
 
	/**
	 * Send the given Request to the appropriate host and take the response and place it in the
	 * indicated Mailbox in the Request object.
	 */
	public static void doRequest(Request request) {
	    // This sets a process-wide property, so keep-alive is turned off for every
	    // HttpURLConnection in the app, not only for this request.
	    java.lang.System.setProperty("http.keepAlive", "false");
	    InputStream input = null;
	    HttpURLConnection connection = null;
		
		OutputStream output = null;
		boolean saved_to_file = false;
		String filename = "";
		String temp_filename = null;
		
		// Stays CONNECTION_ERROR with code -1 unless the request gets as far as reading a status.
		Response response = new Response(request, ConnectionStatus.CONNECTION_ERROR, NOT_APPLICABLE);

		try {
			// Sanity check on request
			if (request == null || TextUtils.isEmpty(request.getAddress()))
				throw new IllegalArgumentException("Missing request address");
			
			if (!WebConnectionManager.hasNetworkConnection())
			  throw new IllegalStateException("No network connection.");

			HttpURLConnection hcon = (HttpURLConnection) 
					new URL(request.getAddress()).openConnection();
			connection = hcon;
			hcon.setUseCaches(false);
			hcon.setDoInput(true);
			// Records whether the caller asked for gzip before that header is overwritten below.
			boolean encoded = request.getHeaders().containsKey("Accept-Encoding") &&
					"gzip".equals(request.getHeaders().get("Accept-Encoding"));

			// All requests to WebConnection return raw, uncompressed file data,
			// so don't ask the server for gzipped responses.
			request.getHeaders().put("Accept-Encoding", "");
        	
        	// Write custom HTTP headers
			for (Map.Entry<String, String> e : request.getHeaders().entrySet())
				hcon.setRequestProperty(e.getKey(), e.getValue());
			hcon.setRequestProperty("User-Agent", "Tristan Android");
			
			// If filename is provided, the result of this request will be saved to a file instead of to memory.
			filename = request.getFilename();
			// A null or empty filename means the body is kept in memory.
			saved_to_file = (filename != null && !"".equals(filename));
      
			// If there's any data for POST, write it!
			Debug.print(
			  "sending http request to " + request.getAddress() + (saved_to_file ? " to file: " + request.getFilename() :  ""), 
			  false);
			if (request.getPost() != null && request.getPost().length > 0) {
				hcon.setDoOutput(true);
				// The fixed length tells the connection the exact body size in advance, so the
				// post is not buffered first.
				hcon.setFixedLengthStreamingMode(request.getPost().length);
				OutputStream post_out = hcon.getOutputStream();
				post_out.write(request.getPost());
				post_out.flush();
			}
			// Get results from server
			response.result = ConnectionStatus.SUCCESS;
			// The body is read only for a 200 response; any other code returns headers only, with
			// no data and a size of 0.
			response.code = hcon.getResponseCode();
			response.mimetype = hcon.getContentEncoding();
			
			// Let's get the data!
			if (response.code == HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream manual = null;
				if (saved_to_file) {
					// Write to file
					temp_filename = filename + ".tmp." + Thread.currentThread().getId();
					output = new BufferedOutputStream(Platform.openFileOutput(temp_filename), 8192);
				} else {
					// Write to memory
					manual = new ByteArrayOutputStream(1024);
					output = manual;
				}
				input = new BufferedInputStream(hcon.getInputStream(), 8192);
				
				// Pump sockets data into OS
				final int MINIMUM_BUFFER_SIZE = 8192;
				byte[] buffer = new byte[MINIMUM_BUFFER_SIZE];
				int read = 0;
				int total = 0;
				while ((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);
					total += read;
					if (request.getProgressReceiver() != null)
						request.getProgressReceiver().push(new Progress(read, total, -1));
				}
				response.size = total;
				if (!saved_to_file)
					response.setData(manual.toByteArray());
				// The stream must be closed before the rename, so the data is fully written before
				// the file appears under its final name.
				output.close();
				// streaming finished; later failures leave the output alone
				output = null;
				if (saved_to_file) {
					// The file gets its final name only after a complete download, so a failed one
					// never replaces an existing file. The rename result is not checked.
					Platform.getFile(temp_filename).renameTo(Platform.getFile(filename));
				}
			}

			// do this within the same try/catch... stick read headers into response.headers
			for (Map.Entry<String, List<String>> header : hcon.getHeaderFields().entrySet()){
			    String key = header.getKey();
			    String value = join(header.getValue(), " ");
			    // The key is null for the HTTP status line. Keys are stored in lower case to match
			    // Response.getHeader.
			    if (key != null) {
                  response.headers.put(key.toLowerCase(), value);
			    }
	        }
			hcon.disconnect();
		} catch (Exception e) {
			response.result = ConnectionStatus.IO_ERROR;
			response.code = NOT_APPLICABLE;
			TristanLogger.error(e);
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {

				}
			}
			if (connection != null)
				connection.disconnect();
            // On failure the partial output is closed and the temp file removed. After a
            // successful rename output is null, so the final file is kept.
            if (output != null) {
                try {
                    output.close();
                    if (temp_filename != null) {
                        Platform.getFile(temp_filename).delete();
                    }
                } catch (IOException ex) {

                }
            }
        }
		
		Debug.print(
      "received response " + response.code + 
      " size " + response.size + 
      " headers " + response.headers, 
      false);
		
		// If saved to file, post notification
		if (saved_to_file)
			Debug.print(
			  "file saved in " + filename, 
			  false);

		// Finally put response in mailbox.
		if (!request.getReceiver().push(response))
			throw new RuntimeException("receiver full");
	}
	
	@Override
	/** Continually take requests off blocking queue, do them, and place responses in indicated mailbox. */
	public void run() {
		while (!exit.get()) {
			Request request = null;
			try {
				// Waits for a connection before taking a request, so a worker does not remove work
				// it cannot do.
				if (!WebConnectionManager.awaitNetworkConnection())
					continue;
				
				request = requests.take();
				
				// always check that we still have network before doing the request! 
				// (catches the case where requests are outstanding and connectivity goes down)
				if (!WebConnectionManager.hasNetworkConnection()) {
					// The request goes back to the queue but at the tail, so its order relative to
					// other requests is lost.
					requests.offer(request);
					continue;
				}
				
				doRequest(request);
			} catch (Exception e) {
				// A request that throws goes back on the queue and will be tried again later, with
				// no limit on retries.
				if (request != null)
					requests.offer(request);
				TristanLogger.warn(e);
			}
		}
		Debug.print(
      "[WebConnection#run()]: exiting...", 
      false);
	}
	
	/**
	 * A Request to be processed by the WebConnection class.
	 */
	public static class Request  {
		public Mailbox<Response> receiver;
		public Mailbox<Progress> progressReceiver;
		public Map<String, String> headers;
		public byte[] post;
		public String address;
		public String filename;

		public Request(Mailbox<Response> receiver, String address) {
			this.receiver = receiver;
			this.address = address;
			this.post = new byte[0];
			this.headers = new HashMap<String, String>();
		}

		public String getFilename() {
			return filename;
		}

		public Mailbox<Progress> getProgressReceiver() {
			return progressReceiver;
		}

		public Mailbox<Response> getReceiver() {
			return receiver;
		}

		public Map<String, String> getHeaders() {
			return headers;
		}
		
		public String getHeader(String name) {
			return headers.get(name);
		}
		
		public byte[] getPost() {
			return post;
		}

		public String getAddress() {
			return address;
		}

		public void setFilename(String filename) {
			this.filename = filename;
		}

		public void setProgressReceiver(Mailbox<Progress> progressReceiver) {
			this.progressReceiver = progressReceiver;
		}

		public void setHeader(String name, String value) {
			this.headers.put(name, value);
		}

		public void setPost(byte[] post) {
			this.post = post;
		}

		public void setAddress(String address) {
			this.address = address;
		}
	}
	
	/**
	 * Response object for Request above.
	 */
	public static class Response  {
		public Request request;
		public ConnectionStatus result;
		public int code;
		public int size;
		public byte[] data;
        public Map<String, String> headers;
		public String mimetype ;
		
		public Response(Request request, ConnectionStatus result, int code) {
			this.request = request;
			this.code = code;
			this.result = result;
			this.headers = new HashMap<String, String>();
		}

		public int getCode() {
			return code;
		}

		public ConnectionStatus getResult() {
			return result;
		}

		public byte[] getData() {
			return data;
		}

		public Request getRequest() {
			return request;
		}
		
		/**
		 * Looks up headers without regard to case and returns "" when a header is missing, never
		 * null.
		 */
		public String getHeader (String key) {
		    String result = this.headers.get(key.toLowerCase());
            return (result == null) ? "" : result;
		}
		
		public int getSize() {
			return size;
		}
		
		public void setData(byte[] data) {
			this.data = data;
		}
	}
	
	/**
	 * Delta of amount that has been downloaded at any given time.
	 * This is available if a progress receiver is set up in the Request object.  
	 */
	public static class Progress {
		public int delta;
		public int current;
		public int total;
		
		public Progress(int delta, int current, int total) {
			this.delta = delta;
			this.current = current;
			this.total = total;
		}

		public int getDelta() {
			return delta;
		}

		public int getCurrent() {
			return current;
		}

		public int getTotal() {
			return total;
		}
	}
}
