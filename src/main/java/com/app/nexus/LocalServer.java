/*
 * Serves files over HTTP/1.1 on a random loopback port, answering only GET requests whose path
 * begins with a random token. start opens the socket and runs an accept loop on a daemon thread,
 * and each connection gets its own thread running handle. handle reads the request line, checks
 * the token prefix and asks the Provider for a stream, and write sends the headers and body before
 * the socket is closed. The volatile running flag is shared between stop and the accept loop.
 */
package com.app.nexus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Minimal localhost HTTP/1.1 server. Only GET requests under the random
 * token path component are served; bytes come from the injected provider.
 */
final class LocalServer {
    /**
     * Receives the path after the token prefix and a one-element array holding the guessed MIME
     * type, which it may overwrite; returning null or throwing gives a 404.
     */
    interface Provider { InputStream open(String path, String[] ct) throws IOException; }

    final String token;
    private final Provider provider;
    private ServerSocket server;
    private volatile boolean running;

    LocalServer(Provider p) {
        provider = p;
        StringBuilder sb = new StringBuilder();
        Random r = new SecureRandom();
        // Each nextInt(16) yields one hex digit, so the token is 16 hex characters, or 64 random
        // bits.
        for (int i = 0; i < 16; i++) sb.append(Integer.toHexString(r.nextInt(16)));
        token = sb.toString();
    }

    /** Binds an ephemeral loopback port and starts serving; returns the port. */
    int start() throws IOException {
        // Port 0 lets the OS pick a free port, and 16 is the backlog.
        server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        running = true;
        Thread t = new Thread(new Runnable() { public void run() {
            while (running) {
                try {
                    final Socket s = server.accept();
                    new Thread(new Runnable() { public void run() { handle(s); } }).start();
                } catch (IOException e) {
                    // Closing the socket in stop makes accept throw; the loop exits only when
                    // running is false and keeps accepting after other errors.
                    if (!running) return;
                }
            }
        }}, "nexus-local-server");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    void stop() {
        // The flag is cleared before the close so that the resulting accept exception is treated
        // as shutdown.
        running = false;
        try { if (server != null) server.close(); } catch (IOException ignored) {}
    }

    static String mimeFor(String path) {
        // Matching is case-insensitive, so "App.JS" gets the JavaScript type.
        String p = path.toLowerCase();
        if (p.endsWith(".html")) return "text/html; charset=utf-8";
        if (p.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (p.endsWith(".wasm")) return "application/wasm";
        if (p.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    private void handle(Socket s) {
        try {
            s.setSoTimeout(15000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String req = in.readLine();
            String line; // drain headers
            // Headers are read and thrown away up to the blank line; no request body is ever read.
            while ((line = in.readLine()) != null && line.length() > 0) {}
            OutputStream out = s.getOutputStream();
            if (req == null) { s.close(); return; }
            String[] parts = req.split(" ");
            // For "GET /<token>/index.html?v=2 HTTP/1.1" this gives "/<token>/index.html" once the
            // query is cut off.
            String path = parts.length > 1 ? parts[1] : "/";
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            String prefix = "/" + token + "/";
            if (!"GET".equals(parts[0]) || !path.startsWith(prefix)
                    || path.contains("..")) {
                write(out, 404, "text/plain", null);
            } else {
                // "/<token>/lib/a.wasm" becomes "lib/a.wasm", with ct[0] set to
                // "application/wasm".
                String asset = path.substring(prefix.length());
                String[] ct = new String[]{ mimeFor(asset) };
                InputStream data = null;
                try { data = provider.open(asset, ct); } catch (IOException ignored) {}
                if (data == null) write(out, 404, "text/plain", null);
                else write(out, 200, ct[0], data);
            }
            out.flush();
            s.close();
        } catch (IOException ignored) {
            try { s.close(); } catch (IOException x) {}
        }
    }

    private void write(OutputStream out, int code, String type, InputStream body)
            throws IOException {
        // Only 200 and 404 are ever passed in, so every other code is labelled Not Found.
        String status = code == 200 ? " OK" : " Not Found";
        // No Content-Length is sent; the client finds the end of the body when the connection
        // closes.
        out.write(("HTTP/1.1 " + code + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
        if (body != null) {
            byte[] buf = new byte[32768];
            int n;
            try {
                while ((n = body.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                // The provider's stream is closed even if writing to the socket fails.
                body.close();
            }
        }
    }
}
