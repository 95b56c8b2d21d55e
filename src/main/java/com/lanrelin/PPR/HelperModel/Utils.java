/*
 * HTTP helpers. sendHttp makes a request without a body, using the given method and timeout.
 * sendPOST writes a UTF-8 form body with fixed 10-second timeouts. Both pass the connection to
 * readResponse, which builds a two-item list (status code text, trimmed body). Because
 * readResponse reads error statuses from the error stream, an HTTP error comes back as a result
 * rather than an exception. Only a connection or I/O failure throws.
 */
package com.lanrelin.PPR.HelperModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP helpers for the registration service. Each call returns the status code as text, then the
 * body.
 */
public class Utils {
    /**
     * In milliseconds, used for both the connect and the read timeout of sendPOST.
     */
    private static final int POST_TIMEOUT = 10000;

    public static List<String> sendHttp(String method, String url, int timeOut) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        // timeOut is in milliseconds; HttpURLConnection treats 0 as no limit.
        con.setConnectTimeout(timeOut);
        con.setReadTimeout(timeOut);
        return readResponse(con);
    }

    /**
     * Sends body as a form-encoded POST. headers may be null.
     */
    public static List<String> sendPOST(String url, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setConnectTimeout(POST_TIMEOUT);
        con.setReadTimeout(POST_TIMEOUT);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (headers != null) {
            // Applied after Content-Type, so a caller header with that name replaces the form
            // type.
            headers.forEach(con::setRequestProperty);
        }
        con.setDoOutput(true);
        // Closing the stream ends the body before readResponse asks for the status.
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return readResponse(con);
    }

    private static List<String> readResponse(HttpURLConnection con) throws IOException {
        try {
            int status = con.getResponseCode();
            // A status of 400 or more, such as 404, reads the error stream, so no
            // FileNotFoundException is thrown for it.
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            List<String> resp = new ArrayList<>();
            resp.add(String.valueOf(status));
            // A missing stream gives an empty body; trim drops surrounding whitespace such as a
            // trailing newline.
            resp.add(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            return resp;
        } finally {
            con.disconnect();
        }
    }
}
