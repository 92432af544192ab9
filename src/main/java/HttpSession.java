import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpSession {

    // The body of a 200 response, else null.
    DataInputStream input;
    // 0 while an attempt runs, 1 once it is closed, 2 when it failed, which close() keeps.
    int errorCode;
    private HttpConnection connection;

    // Opens url for attempt no and returns the response code.
    int open(String url, int no) throws IOException {
        System.out.println("HTTP " + no + ": " + url);
        connection = (HttpConnection) Connector.open(url);
        int code = connection.getResponseCode();
        input = code == HttpConnection.HTTP_OK ? connection.openDataInputStream() : null;
        return code;
    }

    void close() throws IOException {
        if (input != null) {
            input.close();
        }
        // connection is null when Connector.open threw.
        if (connection != null) {
            connection.close();
        }
        if (errorCode == 0) {
            errorCode = 1;
        }
    }
}
