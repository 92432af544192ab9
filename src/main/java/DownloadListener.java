/**
 * Callbacks a download makes when it ends: one for success and one for failure.
 */
public interface DownloadListener {

    void onComplete();

    void onError();
}
