// Stand-in for the share server (see README), which cannot be had here: the scrapbook API that
// the app's scrapbook sync posts to under the content server's "/share". It keeps what it is sent:
// a scrapbook (a form with public_id, private_id and its JSON content) gets its ids and share url,
// new ones when it has none; a photo (multipart, with the scrapbook's ids) gets a photo id; an
// e-mail request (a form with the address and the scrapbook's public id) is accepted. Ids that do
// not belong together, an unknown scrapbook or a bad address are refused (403 or 400).
package sample.server;

import com.sun.net.httpserver.HttpExchange;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareServer {
    public static final String PATH = "/share";
    private static final Charset BYTES = Charset.forName("ISO-8859-1");

    /** One scrapbook as the server keeps it. */
    public static class Scrapbook {
        public final String publicId;
        final String privateId;
        public volatile String content;
        public final List<byte[]> photos = new CopyOnWriteArrayList<>();
        public final List<String> emails = new CopyOnWriteArrayList<>();

        Scrapbook(String publicId, String privateId) {
            this.publicId = publicId;
            this.privateId = privateId;
        }
    }

    private final String address;
    private final Map<String, Scrapbook> scrapbooks = new ConcurrentHashMap<>();
    private final Set<String> closed = ConcurrentHashMap.newKeySet();

    ShareServer(String address) {
        this.address = address;
    }

    /** The scrapbook with this public id, or null. */
    public Scrapbook scrapbook(String publicId) {
        return scrapbooks.get(publicId);
    }

    /** Stops answering a path of the API (404, as an unreachable service would), or answers it again. */
    public void close(String path, boolean close) {
        if (close) {
            closed.add(path);
        } else {
            closed.remove(path);
        }
    }

    void answer(HttpExchange exchange, String path, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (boundary.find()) {
            multipart(body, boundary.group(1), form, files);
        } else {
            for (String pair : new String(body, "UTF-8").split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        String publicId = form.get("public_id");
        Scrapbook scrapbook = publicId == null ? null : scrapbooks.get(publicId);
        boolean owner = scrapbook != null && scrapbook.privateId.equals(form.get("private_id"));
        Map<String, Object> reply = new LinkedHashMap<>();
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod()) || closed.contains(path)) {
            status = 404;
        } else if (path.equals(PATH + "/api/scrapbook")) {
            if (publicId == null || publicId.isEmpty()) {
                scrapbook = new Scrapbook(UUID.randomUUID().toString(), UUID.randomUUID().toString());
                scrapbooks.put(scrapbook.publicId, scrapbook);
                owner = true;
            }
            if (!owner || form.get("content") == null) {
                status = 403;
            } else {
                scrapbook.content = form.get("content");
                reply.put("public_id", scrapbook.publicId);
                reply.put("private_id", scrapbook.privateId);
                reply.put("url", address + PATH + "/s/" + scrapbook.publicId);
            }
        } else if (path.equals(PATH + "/api/photo")) {
            if (!owner || files.get("photo") == null) {
                status = 403;
            } else {
                scrapbook.photos.add(files.get("photo"));
                reply.put("photo_id", scrapbook.publicId + "-" + scrapbook.photos.size());
            }
        } else if (path.equals(PATH + "/api/email")) {
            String email = form.get("email");
            if (scrapbook == null || email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                status = 400;
            } else {
                scrapbook.emails.add(email);
                reply.put("email", email);
                reply.put("url", address + PATH + "/s/" + scrapbook.publicId);
            }
        } else {
            status = 404;
        }
        byte[] answer = status == 200 ? new ObjectMapper().writeValueAsBytes(reply) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        }
    }

    /** The fields and files of a multipart/form-data body. */
    private static void multipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) throws IOException {
        String text = new String(body, BYTES);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"[^\"]*\")?").matcher(end < 0 ? "" : part.substring(0, end));
            if (!name.find()) {
                continue;
            }
            String value = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (name.group(2) != null) {
                files.put(name.group(1), value.getBytes(BYTES));
            } else {
                form.put(name.group(1), new String(value.getBytes(BYTES), "UTF-8"));
            }
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
