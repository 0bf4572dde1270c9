package com.mimelor.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** A browser-like client of the application that the build starts in Jetty (app.url), with its own session. */
public class Web {

    private final CookieManager cookies = new CookieManager();

    public HttpURLConnection open(String path) throws IOException {
        // The cookie handler is process-wide, so it is set again on every open; each request uses
        // the cookies of the instance that opened it, and two instances used in turn keep separate
        // sessions.
        CookieHandler.setDefault(cookies);
        return (HttpURLConnection) new URL(System.getProperty("app.url", "http://127.0.0.1:8080/") + path).openConnection();
    }

    public String get(String path) throws IOException {
        return new String(body(open(path)), "UTF-8");
    }

    /** Posts name/value pairs as a UTF-8 form. */
    public String post(String path, String... pairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Only values are URL-encoded and names are sent as given; pairs must come in an even
            // number, or pairs[i + 1] runs past the end of the array.
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = open(path);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        return new String(body(conn), "UTF-8");
    }

    public static byte[] body(HttpURLConnection conn) throws IOException {
        // Error statuses are read from the error stream, so the caller gets the body of the error
        // page instead of an exception.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, and the loop stops on 0 as well.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
