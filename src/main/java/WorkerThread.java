/*
 * Fetches a response body over HTTP for the licence check: AuthSession starts a fresh instance on
 * its own thread for each attempt, polls finished every 50 ms, reads resultCode and result, then
 * calls prepare to close the connection that run leaves open.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Does one HTTP GET of request and puts the body text in result. resultCode: 1 answered, 2 failed,
 * 3 not permitted (SecurityException). finished is set last.
 */
public final class WorkerThread implements Runnable {
    String request;
    volatile String result;
    /**
     * Volatile because these are written on the worker thread and polled from AuthSession's
     * thread.
     */
    volatile boolean finished;
    volatile int resultCode;
    private HttpConnection connection;

    void prepare() throws IOException {
        finished = false;
        resultCode = 0;
        // Null when Connector.open threw, so there is nothing to close.
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public void run() {
        try {
            connection = (HttpConnection) Connector.open(request);
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Buffers the whole body until end of stream before it is decoded.
            for (int b; (b = in.read()) != -1; ) out.write(b);
            in.close();
            resultCode = 1;
            result = new String(out.toByteArray(), "UTF-8");
        } catch (SecurityException e) {
            resultCode = 3;
        } catch (Exception e) {
            resultCode = 2;
        }
        finished = true;
    }
}
