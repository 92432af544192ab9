// The second and last attempt of a download: it waits for the first and runs only if that failed.
public final class ConnectTask implements Runnable {

    private final DownloadRunnable download;
    private final HttpSession session;

    ConnectTask(DownloadRunnable download, HttpSession session, DownloadListener listener) {
        this.download = download;
        this.session = session;
    }

    public void run() {
        try {
            while (session.errorCode == 0) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            return;
        }
        if (session.errorCode == 2) {
            download.download(session, 2, 2);
        }
    }
}
