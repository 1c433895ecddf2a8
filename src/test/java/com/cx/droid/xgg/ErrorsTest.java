/*
 * Checks which message VolleyErrHelper gives for each kind of request error and HTTP status. It
 * also checks how DownloadUtil reports failures and that a failed download leaves no file.
 * Downloads call back asynchronously, so download() waits on a future that the listener completes
 * with null for success or with a message for failure.
 */
package com.cx.droid.xgg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cx.droid.xgg.https.VolleyErrHelper;
import com.cx.droid.xgg.utils.DownloadUtil;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Job 13, the request error messages, and DownloadUtil's failure paths. */
public class ErrorsTest extends AppTestBase {

    private static String message(VolleyError error) {
        return VolleyErrHelper.getMessage(error, XggApp.getApp());
    }

    private static String string(int id) {
        return XggApp.getApp().getString(id);
    }

    private static NetworkResponse status(int code) {
        // Builds a response that carries only a status code and a small JSON body, for the errors
        // that come with a response.
        return new NetworkResponse(code, "{\"error\":\"x\"}".getBytes(), false, 0, java.util.Collections.emptyList());
    }

    @Test
    public void eachRequestErrorGetsItsMessage() {
        assertEquals(string(R.string.request_timeout), message(new TimeoutError()));
        assertEquals(string(R.string.network_error), message(new NoConnectionError()));
        assertEquals(string(R.string.name_pwd_error), message(new AuthFailureError(status(401))));
        assertEquals(string(R.string.user_conflict), message(new ServerError(status(409))));
        // Both 404 and 422 share the generic request-error message; only 401 and 409 get their own
        // message among the client statuses tried.
        assertEquals(string(R.string.request_error), message(new ServerError(status(404))));
        assertEquals(string(R.string.request_error), message(new ServerError(status(422))));
        assertEquals(string(R.string.server_issue), message(new ServerError(status(500))));
        // A server error with no response at all gets a different message from one that carries
        // status 500.
        assertEquals(string(R.string.server_error), message(new ServerError()));
    }

    /** Downloads url and returns the failure message, or null on success. */
    private static String download(String url) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        DownloadUtil.get().download("t", url, DownloadUtil.get().getNameFromUrl(url), new DownloadUtil.OnDownloadListener() {
            public void onDownloadSuccess() {
                result.complete(null);
            }

            public void onDownloading(long progress, long size) {
            }

            public void onDownloadFailed(String respMsg) {
                // A null failure message becomes an empty string, so a failure with no message
                // can't be mistaken for success's null.
                result.complete(respMsg == null ? "" : respMsg);
            }

            public void onDownloadStart(long total) {
            }
        });
        // Waits at most 10 seconds; if the listener never calls back, this throws a timeout.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void downloadFailsForMissingFileAndStoppedServer() throws Exception {
        String base = "http://server.example:8080/ggx/files/";
        assertEquals(null, download(base + "adver.png"));
        assertTrue(DownloadUtil.get().hasFile(base + "adver.png"));
        // A missing file fails with the HTTP status line as its message and leaves nothing stored.
        assertEquals("404 Not Found", download(base + "gone.png"));
        assertFalse(DownloadUtil.get().hasFile(base + "gone.png"));
        platform.stop();
        // With the platform stopped the connection fails; any non-null message counts here.
        assertTrue(download(base + "old.png") != null);
        assertFalse(DownloadUtil.get().hasFile(base + "old.png"));

        // the connection drops after 10 of 1000 bytes: no partial file stays
        try (java.net.ServerSocket server = new java.net.ServerSocket(Integer.getInteger("http.proxyPort"))) {
            new Thread(() -> {
                try (java.net.Socket s = server.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                    // Reads header lines up to the blank line that ends the request head, and only
                    // then answers.
                    while (!in.readLine().isEmpty()) {
                        // the request's head
                    }
                    // Promises 1000 bytes but sends 10; the socket closes when the try block ends,
                    // which cuts the body short.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes());
                } catch (java.io.IOException e) {
                    // the download then fails before any file is written
                }
            }).start();
            assertTrue(download(base + "adver.mp4") != null);
            assertFalse(DownloadUtil.get().hasFile(base + "adver.mp4"));
        }
    }
}
