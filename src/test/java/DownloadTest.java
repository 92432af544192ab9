/*
 * Runs DownloadRunnable on the test thread against HttpServer instances on loopback. The listener
 * counts reports in completes and errors. download() sets DataStore.current, waits up to five
 * seconds for a first report, then waits half a second more so that a late duplicate would change
 * the counts. The tests check the stored record and the new current after a 200, an error and no
 * record after a 404, and a single error for a port with nothing listening.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** DownloadRunnable and its helpers against servers on loopback, with the game's record stores. */
public class DownloadTest implements DownloadListener {

    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * JUnit creates a new instance for each test, so both counters start at 0 in every test.
     */
    private int completes;
    private int errors;

    public void onComplete() {
        completes++;
    }

    public void onError() {
        errors++;
    }

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    /** Downloads DataStore.current as a record named id, then waits for a late second report. */
    private void download(int id, String url) throws Exception {
        DataStore.current = new CacheRecord((url + "\n" + id + "\n0").getBytes("UTF-8"));
        new DownloadRunnable(this).run();
        // Fifty polls of 100 ms: up to five seconds for the first report.
        for (int i = 0; i < 50 && completes + errors == 0; i++) {
            Thread.sleep(100);
        }
        // The extra half second lets a second report arrive before the assertions run.
        Thread.sleep(500);
    }

    /**
     * Every path under / gets the same code and body.
     */
    private static HttpServer serve(final int code, final String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void aServedRecordIsStoredUnderTheOldIdAndBecomesCurrent() throws Exception {
        // The served record names another url and id 9; the test expects the url to be taken, id 4
        // to be kept and time to be restamped.
        HttpServer server = serve(200, "http://" + HOST + "/next\n9\nserved");
        long before = System.currentTimeMillis();
        download(4, "http://" + HOST + ":" + server.getAddress().getPort() + "/r");
        server.stop(0);
        assertEquals(1, completes);
        assertEquals(0, errors);
        CacheRecord current = DataStore.current;
        assertEquals("http://" + HOST + "/next", current.url);
        assertEquals(4, current.id);
        // The time must be a millisecond clock value taken no earlier than the download started.
        assertTrue(Long.parseLong(current.time) >= before);
        RecordStore store = RecordStore.openRecordStore("cache", false);
        assertArrayEquals(current.toBytes(), store.getRecord(4));
        store.closeRecordStore();
    }

    @Test
    public void anotherCodeIsAnErrorAndStoresNothing() throws Exception {
        HttpServer server = serve(404, "missing");
        String url = "http://" + HOST + ":" + server.getAddress().getPort() + "/r";
        download(7, url);
        server.stop(0);
        assertEquals(0, completes);
        assertEquals(1, errors);
        assertEquals(url, DataStore.current.url);
        RecordStore store = RecordStore.openRecordStore("cache", true);
        // DataStore.store adds records only up to the id it writes, so a next id of at most 7
        // shows that record 7 was never created.
        assertTrue(store.getNextRecordID() <= 7);
        store.closeRecordStore();
    }

    @Test
    public void aFailedConnectionIsReportedOnceByTheSecondAttempt() throws Exception {
        // Binding and then closing a socket yields a port that nothing listens on, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // The first attempt reports nothing: the one error is the second attempt's.
        download(5, "http://" + HOST + ":" + closed.getLocalPort() + "/r");
        assertEquals(0, completes);
        assertEquals(1, errors);
    }
}
