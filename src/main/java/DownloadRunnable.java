/*
 * Downloads the resource at the current DataStore URL, wraps the body in a CacheRecord, stores it
 * and reports the outcome to a DownloadListener. run starts a ConnectTask on its own thread,
 * sharing the same HttpSession, then downloads on the calling thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DownloadRunnable implements Runnable {
	private DownloadListener listener = null;

	DownloadRunnable(DownloadListener dl) {
		this.listener = dl;
	}

	public final void run() {
		HttpSession session = new HttpSession();
		ConnectTask ct = new ConnectTask(this, session, this.listener);
		new Thread(ct).start();
		this.download(session, 1, 1);
	}

	private int responseCode;

	/**
	 * flag marks the attempt: after an exception, onError fires only when flag is 2 or the
	 * response was already 200, so other failed attempts stay silent.
	 */
	final void download(HttpSession session, int no, int flag) {
		String url = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		try {
			url = DataStore.current.url;
			this.responseCode = 0;
			this.responseCode = session.open(url, no);
			dis = session.input;
			if (this.responseCode == 200 && dis != null) {
				int len = 0;
				byte[] b = new byte[512];
				baos = new ByteArrayOutputStream();
				// Reads until read returns 0 or -1, holding the whole body in memory before it is
				// stored.
				while ((len = dis.read(b)) > 0) {
					baos.write(b, 0, len);
				}
				CacheRecord cr = new CacheRecord(baos.toByteArray());
				// prepare runs before the record takes DataStore.current's id, so the stored
				// record keeps that id and then replaces current.
				DataStore.prepare();
				cr.id = DataStore.current.id;
				cr.time = String.valueOf(System.currentTimeMillis());
				DataStore.store(cr.toBytes());
				DataStore.current = cr;
				this.listener.onComplete();
			} else {
				this.listener.onError();
			}
			session.close();
		} catch (Exception e) {
			e.printStackTrace();
			session.errorCode = 2;
			try {
				session.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
			// report the failure only for the last attempt or after a successful response
			if (flag == 2 || this.responseCode == 200) {
				this.listener.onError();
			}
		} finally {
			if (baos != null)
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

}
