/*
 * Runs JsonLoadTask against a real HTTP server on a free loopback port. Each test sets the status
 * and body the server answers with, and the server counts requests. load() starts a task and spins
 * the main looper through Loops.runUntil until the task stops running. Tests cover parsing of
 * objects and arrays, errors from HTTP status and bad JSON, retry after a prevented error finish,
 * and the internet lock.
 */
package rs.lib.json;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.Loops;
import rs.lib.net.InternetLock;
import rs.lib.task.TaskEvent;

/**
 * The JSON download job: JsonLoadTask through LoaderTask against a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonLoadTaskTest {
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads these while the test thread changes them
     * between loads.
     */
    private volatile int status = 200;
    private volatile String body = "{}";

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress() when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The body's byte length is sent up front, so the response has a fixed length.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The lock is global, so it is lifted after each test to keep it from reaching later ones.
        InternetLock.setLocked(false);
    }

    private JsonLoadTask load() {
        JsonLoadTask task = new JsonLoadTask("http://127.0.0.1:" + server.getAddress().getPort() + "/q?x=1");
        task.start();
        Loops.runUntil(() -> !task.isRunning());
        return task;
    }

    @Test
    public void objectAndArrayAreParsed() throws Exception {
        body = "{\"location\":{\"id\":\"2950159\"}}";
        JsonLoadTask task = load();
        assertTrue(task.isSuccess());
        assertEquals("2950159", task.getJson().getJSONObject("location").getString("id"));

        body = "[{\"a\":1},{\"a\":2}]";
        task = load();
        assertTrue(task.isSuccess());
        assertEquals(2, task.getJsonArray().length());
    }

    @Test
    public void httpAndParseErrorsFinishWithError() {
        status = 500;
        JsonLoadTask task = load();
        assertNotNull(task.getError());

        status = 200;
        body = "not json";
        task = load();
        assertNotNull(task.getError());
        assertEquals("org.json.JSONException", task.getError().getId());
    }

    @Test
    public void preventedFailureIsRetried() {
        status = 503;
        JsonLoadTask task = new JsonLoadTask("http://127.0.0.1:" + server.getAddress().getPort() + "/q?x=1");
        AtomicInteger finishes = new AtomicInteger();
        task.onFinishSignal.add(e -> {
            finishes.incrementAndGet();
            // The test relies on preventDefault() on the error finish letting retry() load again
            // later. The listener is called for both finishes, so the count reaches 1 and then 2.
            if (task.getError() != null) ((TaskEvent) e).preventDefault();
        });
        task.start();
        Loops.runUntil(() -> finishes.get() == 1);
        assertNotNull(task.getError());

        status = 200;
        body = "{\"ok\":true}";
        task.retry(task.getError(), true);
        Loops.runUntil(() -> finishes.get() == 2);
        assertTrue(task.isSuccess());
        // One request for the 503 answer and one for the retried load.
        assertEquals(2, requests.get());
    }

    @Test
    public void lockedInternetFailsWithoutRequest() {
        // The application's start applies the remote config's lock on a later turn; that comes first.
        shadowOf(Looper.getMainLooper()).idle();
        InternetLock.setLocked(true);
        JsonLoadTask task = load();
        assertNotNull(task.getError());
        // A count of zero shows the lock fails the task before any connection is made.
        assertEquals(0, requests.get());
    }
}
