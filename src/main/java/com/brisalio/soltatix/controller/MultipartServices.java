/*
 * Builds and sends a multipart/form-data POST, turning each map entry into one part: File values
 * become file uploads with a guessed content type, and every other value is sent as its toString
 * text. The target URL comes from a format string that getURL fills in, and the caller gets the
 * response back. IO failures are logged and rethrown as unchecked exceptions. getMimeType can also
 * be used on its own to map a URI's file extension to a MIME type.
 */
package com.brisalio.soltatix.controller;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.MultipartContent;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.brisalio.util.Debug;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class MultipartServices {

    /**
     * Every map value must be non-null, because its class is read. Only values whose class is
     * exactly File, not a subclass, are sent as file parts.
     */
    public static HttpResponse post(Map<String, Object> params, String format, Object... args) {
        HttpRequestFactory requestFactory = AndroidHttp.newCompatibleTransport().createRequestFactory();
        MultipartContent content = new MultipartContent();
        HttpMediaType mediaType = new HttpMediaType("multipart/form-data");
        // The boundary is a fixed string, so it must not occur inside any part's bytes.
        mediaType.setParameter("boundary", "__END_OF_PART__");
        content.setMediaType(mediaType);

        for(String key : params.keySet()){
            if(params.get(key).getClass().equals(File.class)){
                File file = (File)params.get(key);

                String contentType = getMimeType(Uri.fromFile(file));
                // isEmpty covers both a null and an empty result, so a file with an unknown or
                // missing extension is uploaded as image/jpeg.
                if(TextUtils.isEmpty(contentType)){
                    contentType = "image/jpeg";
                }
                FileContent fileContent = new FileContent(contentType, file);
                MultipartContent.Part part = new MultipartContent.Part(fileContent);
                part.setHeaders(new HttpHeaders().set(
                        "Content-Disposition", String.format("form-data; name=\"%s\"; filename=\"%s\"",key, file.getName())));
                content.addPart(part);
            }else{
                // Non-file values are encoded with the platform default charset, and the part
                // carries no content type of its own.
                MultipartContent.Part part = new MultipartContent.Part(new ByteArrayContent(null, params.get(key).toString().getBytes()));
                part.setHeaders(new HttpHeaders().set(
                        "Content-Disposition", String.format("form-data; name=\"%s\"",key)));
                content.addPart(part);
            }
        }

        GenericUrl url = new GenericUrl(getURL(format, args));
        try {
            return requestFactory.buildPostRequest(url, content).execute();
        } catch (IOException e) {
            Debug.error("Called: MultipartServices.post on " + url.toString() + " => "+e.toString());
            // propagate always throws, wrapping the IOException in a RuntimeException, so the
            // return after it is never reached.
            Throwables.propagate(e);
            return null;
        }
    }

    /**
     * Returns null when the URI has no extension or the extension has no known type.
     */
    public static String getMimeType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }


    /**
     * Null arguments become empty strings before formatting. For example, format "a/%s/b/%s" with
     * args 7 and null yields "a/7/b/". Locale.US keeps any number conversions in ASCII digits.
     */
    private static String getURL(String format, Object[] args) {
        return String.format(Locale.US, format, FluentIterable.from(Arrays.asList(args))
                .transform(new Function<Object, Object>() {
                    @Nullable
                    @Override
                    public String apply(@Nullable Object input) {
                        return input == null ? "" : input.toString();
                    }
                })
                .toArray(Object.class));
    }


}
