/*
 * Runs a loopback HTTP server that answers /record with a three-line cache record (its own url, id
 * 0, time "served"). It points DataStore.current at that url with id 1 and runs DownloadRunnable
 * on a new thread, while the calling thread polls the outcome field that the listener callbacks
 * set. It then prints record 1 of the "cache" store, stops the server and downloads again.
 * download() clears outcome before each run so that an earlier result is not read as the new one.
 */
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * An example caller of DownloadRunnable, outside the game: it serves a cache record on loopback,
 * downloads it into the record store and prints what is stored, then stops the server and
 * downloads again.
 */
public class DownloadExample extends MIDlet implements DownloadListener {

    /**
     * Null while a download runs; onComplete or onError set it from the download thread.
     */
    private String outcome;

    public void onComplete() {
        outcome = "complete";
    }

    public void onError() {
        outcome = "error";
    }

    protected void startApp() {
        try {
            // Port 0 lets the system choose a free port, and the url is built from the port
            // actually bound.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            final String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/record";
            server.createContext("/record", new HttpHandler() {
                public void handle(HttpExchange exchange) throws java.io.IOException {
                    // The body uses the CacheRecord text layout: url line, id line, time line.
                    byte[] body = (url + "\n0\nserved").getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            server.start();
            // Id 1 makes this download write record 1, which is the record read back below.
            DataStore.current = new CacheRecord((url + "\n1\n0").getBytes("UTF-8"));
            download();
            // False opens only an existing store, so this throws if nothing was stored.
            RecordStore store = RecordStore.openRecordStore("cache", false);
            System.out.println("stored as record 1: " + new String(store.getRecord(1), "UTF-8").replace('\n', ' '));
            store.closeRecordStore();
            server.stop(0);
            System.out.println("server stopped");
            // The served record names the same url, so this download asks the stopped server.
            download();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exits the VM, ending any download thread that is still running.
        System.exit(0);
    }

    // Runs a download of DataStore.current and waits for its outcome.
    private void download() throws InterruptedException {
        outcome = null;
        new Thread(new DownloadRunnable(this)).start();
        // Polls every 100 ms with no time limit, so it waits until one of the callbacks is called.
        while (outcome == null) {
            Thread.sleep(100);
        }
        System.out.println("download " + DataStore.current.url + ": " + outcome);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
