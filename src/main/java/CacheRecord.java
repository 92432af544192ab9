// A record of the download cache: UTF-8 lines of its url, its id and the time it was stored.
public final class CacheRecord {

    String url;
    int id;
    String time;

    CacheRecord(byte[] bytes) throws java.io.IOException {
        String text = new String(bytes, "UTF-8");
        int end = text.indexOf('\n');
        int idEnd = text.indexOf('\n', end + 1);
        url = text.substring(0, end);
        id = Integer.parseInt(text.substring(end + 1, idEnd));
        time = text.substring(idEnd + 1);
    }

    byte[] toBytes() throws java.io.IOException {
        return (url + "\n" + id + "\n" + time).getBytes("UTF-8");
    }
}
