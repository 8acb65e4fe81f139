/*
 * Serves a content file through TristanWebServer and reads it back over HTTP. The test stores a
 * file model in the active pack and writes its bytes to the model's path. It starts the server on
 * a free port with a file delegate under "static", then checks a hit and a miss. The server is
 * stopped in a finally block.
 */
package com.brisalio.network;

import com.brisalio.autour.TestAutourApplication;
import com.brisalio.autour.db.BinarySnapshotV3Test;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Platform;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The local web server as HtmlActivity runs it: content files under /static/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestAutourApplication.class)
public class TristanWebServerTest {

    @Test
    public void staticRequestsAreAnsweredWithTheContentFileOr404() throws Exception {
        Datastore.set_language("en");
        assertTrue(Datastore.load_snapshot_entries(5, BinarySnapshotV3Test.snapshot(3001)));
        // Pack 5, whose snapshot lists only the file, becomes the active snapshot.
        Datastore.set_active_snapshot(Datastore.get_snapshot(5));
        Datastore store = new Datastore();
        assertTrue(store.put_version(new JSONObject("{id:3001, version_id:1, type:'file', name:'game.html', tags:'', content_language:''}")));
        store.finish();
        byte[] page = "<html><body>Game</body></html>".getBytes("UTF-8");
        File file = Platform.getFile(Datastore.get_file(3001).get_path());
        // The model's directory may not exist yet, and Files.write does not create it.
        file.getParentFile().mkdirs();
        Files.write(page, file);

        int port;
        // Binds port 0 to learn a free port, then closes the socket so the server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TristanWebServer server = new TristanWebServer(port);
        server.addDelegateWithPathPattern("static", new FileRequestServerDelegate());
        assertTrue(server.start());
        try {
            HttpURLConnection found = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/static/game.html").openConnection();
            assertEquals(200, found.getResponseCode());
            // The type matches the .html name.
            assertEquals("text/html", found.getContentType());
            assertArrayEquals(page, ByteStreams.toByteArray(found.getInputStream()));

            HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/static/missing.html").openConnection();
            // A name no stored file model has gives 404.
            assertEquals(404, missing.getResponseCode());
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            server.stop();
        }
    }
}
