/*
 * Starts LocalServer with a fake Provider and talks raw HTTP to it over a socket. It checks that
 * only GET paths under the token reach the provider, that the provider's content type comes back
 * as a header, and that a wrong path or a failing provider gives 404.
 */
package com.app.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LocalServerTest {
    /**
     * The fake throws for "broken", returns null for "missing", sets application/pdf for "bill/0"
     * and otherwise returns "body of <path>".
     */
    private final LocalServer server = new LocalServer(new LocalServer.Provider() {
        public InputStream open(String path, String[] ct) throws IOException {
            if (path.equals("broken")) throw new IOException("gone");
            if (path.equals("bill/0")) ct[0] = "application/pdf";
            return path.equals("missing") ? null
                    : new ByteArrayInputStream(("body of " + path).getBytes(StandardCharsets.UTF_8));
        }
    });

    @After
    public void stop() {
        server.stop();
    }

    private static String request(int port, String line) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            // A minimal request: the given request line, a Host header and the blank line that
            // ends the headers.
            out.write((line + "\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // readAllBytes returns only once the server closes the connection, so each request
            // reads one whole response.
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesUnderTheTokenWithTheProvidersType() throws Exception {
        int port = server.start();
        String pdf = request(port, "GET /" + server.token + "/bill/0 HTTP/1.1");
        assertTrue(pdf, pdf.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(pdf, pdf.contains("Content-Type: application/pdf\r\n"));
        assertTrue(pdf, pdf.endsWith("\r\n\r\nbody of bill/0"));
        // The query string is dropped before the path reaches the provider, and an .html path gets
        // a UTF-8 HTML type when the provider sets none.
        String page = request(port, "GET /" + server.token + "/extract.html?x=1 HTTP/1.1");
        assertTrue(page, page.contains("Content-Type: text/html; charset=utf-8\r\n"));
        assertTrue(page, page.endsWith("body of extract.html"));
    }

    @Test
    public void answersNotFoundWithoutTheTokenForDotsAndWhenTheProviderFails() throws Exception {
        int port = server.start();
        String t = "/" + server.token + "/";
        // The 404 cases in order: no token, a wrong token, a ".." path, a POST, a provider that
        // throws and one that returns null.
        for (String line : new String[] {"GET /bill/0 HTTP/1.1", "GET /0000000000000000/bill/0 HTTP/1.1",
                "GET " + t + "../" + server.token + "/bill/0 HTTP/1.1", "POST " + t + "bill/0 HTTP/1.1",
                "GET " + t + "broken HTTP/1.1", "GET " + t + "missing HTTP/1.1"})
            assertTrue(line, request(port, line).startsWith("HTTP/1.1 404 Not Found\r\n"));
    }
}
