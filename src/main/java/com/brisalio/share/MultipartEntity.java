package com.brisalio.share;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * Implementation of a multipart/form-data output entity.
 * 
 * Entities are added with {@link #putEntity}; these parts
 * are used when serialized with {@link #writeTo}.
 */
public class MultipartEntity implements HttpEntity {
	// field name -> HttpEntity mapping
	Map<String,HttpEntity> name_to_entity = new HashMap<String,HttpEntity>();
	// field name -> filename mapping
	Map<String,String> name_to_filename = new HashMap<String,String>();

	// multipart boundary
	String boundary;
	
	/** Construct a new empty multipart entity */
	public MultipartEntity() {
		// generate a significantly random but not human readable part
		// NOTE: RFC says boundary can be up to 70 characters
		SecureRandom random = new SecureRandom();
		// Only hex digits go into the boundary, so it needs no quoting in the Content-Type header
		// and cannot contain a CR or LF.
		byte[] rand_data = new byte[64];
		random.nextBytes(rand_data);
		StringBuilder sb = new StringBuilder(rand_data.length*2);
		Formatter formatter = new Formatter(sb, Locale.US);
		try {
			for (byte b : rand_data) {
				// Formatter treats a negative byte as unsigned for %x, so -1 prints as "ff" and
				// every byte gives exactly two digits.
				formatter.format("%02x",b);
			}
			boundary = sb.toString();
		} finally {
			// The builder already holds the text, so closing the formatter here does not lose the
			// boundary.
			formatter.close();
		}
	}
	
	/** Put an HttpEntity without a filename */
	public void putEntity(String name, HttpEntity entity) {
		// Putting again under the same name replaces the entity, but a filename stored by an
		// earlier three-argument call stays attached to that name.
		name_to_entity.put(name, entity);
	}

	/** Put an HttpEntity with the specified filename */
	public void putEntity(String name, HttpEntity entity, String filename) {
		name_to_entity.put(name, entity);
		name_to_filename.put(name, filename);
	}
	
	/** Used to see if we're not sending anything */
	public boolean isEmpty() {
		return name_to_entity.isEmpty();
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		// This entity is write-only; only writeTo produces its bytes.
		throw new IllegalStateException("Not for reading");
	}

	@Override
	public void writeTo(OutputStream outs) throws IOException {
		// Header text goes through this writer, while part content is written straight to outs.
		OutputStreamWriter wrtr = new OutputStreamWriter(outs,"UTF-8");
		// now write a chunk for each entity
		for (Map.Entry<String,HttpEntity> entry : name_to_entity.entrySet()) {
			wrtr.write("--"+boundary+"\r\n");
			// write content type if it's known
			Header h = entry.getValue().getContentType();
			if (h != null) {
				wrtr.write(h.toString()+"\r\n");
			}
			// write content encoding if it's known
			h = entry.getValue().getContentEncoding();
			if (h != null) {
				wrtr.write(h.toString()+"\r\n");
			}
			// write the content-disposition header under which the multipart is submitted
			// TODO: escape the names, in case they contain quotes
			String filename = name_to_filename.get(entry.getKey());
			if (filename != null) {
				wrtr.write("Content-Disposition: form-data; name=\""+entry.getKey()+"\"; filename=\""+filename+"\"\r\n");
			} else {
				wrtr.write("Content-Disposition: form-data; name=\""+entry.getKey()+"\"\r\n");
			}
			// separate the header from the content
			wrtr.write("\r\n");
			// The writer must be flushed before writing raw content to outs; otherwise buffered
			// header bytes would land after the content.
			wrtr.flush();
			// write the content
			entry.getValue().writeTo(outs);
			// separate each chunk
			wrtr.write("\r\n");
		}
		// close off the multipart
		wrtr.write("--"+boundary+"--\r\n");
		wrtr.flush();
	}
	
	@Override
	public void consumeContent() throws IOException {
		throw new IOException("Not for reading");
	}

	@Override
	public Header getContentType() {
		return new BasicHeader("Content-Type","multipart/form-data;boundary="+boundary);
	}

	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public long getContentLength() {
		// The length is unknown until written, so -1 is reported and the entity claims to be
		// chunked.
		return -1;
	}

	@Override
	public boolean isChunked() {
		return true;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

}
