// Stand-in: plays the browser engine that runs assets/web/extract.html, since Robolectric's WebView runs no JavaScript.
package com.app.nexus;

import android.webkit.WebView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Like extract.html: on loadUrl it reads the file count after the "#", fetches each bill/i from
 * the page's own server over HTTP and, on its own thread, calls the page's Nexus object with the
 * text (PDF by Apache PDFBox, image by Debian's tesseract command) or with why it failed.
 */
@Implements(WebView.class)
public class ShadowExtractWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        final Object nexus = getJavascriptInterface("Nexus");
        int hash = url.indexOf('#');
        if (nexus == null || hash < 0) return;
        final int n = Integer.parseInt(url.substring(hash + 1));
        final String base = url.substring(0, url.lastIndexOf('/', hash) + 1);
        Thread page = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < n; i++) {
                    try {
                        call(nexus, "text", i, read(new URL(base + "bill/" + i)));
                    } catch (Exception e) {
                        call(nexus, "fail", i, String.valueOf(e.getMessage()));
                    }
                }
            }
        }, "extract.html");
        page.setDaemon(true);
        page.start();
    }

    private static String read(URL url) throws IOException, InterruptedException {
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        if (http.getResponseCode() != 200)
            throw new IOException("the file could not be opened (" + http.getResponseCode() + ")");
        String type = String.valueOf(http.getContentType());
        byte[] data;
        try (InputStream in = http.getInputStream()) {
            data = in.readAllBytes();
        }
        if (type.contains("pdf")) {
            try (PDDocument pdf = Loader.loadPDF(data)) {
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setSortByPosition(true);
                return stripper.getText(pdf);
            }
        }
        File image = File.createTempFile("bill", ".img");
        try {
            Files.write(image.toPath(), data);
            Process p = new ProcessBuilder("tesseract", image.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("the image could not be read");
            return text;
        } finally {
            image.delete();
        }
    }

    private static void call(Object nexus, String name, int i, String arg) {
        try {
            // The method is found by name and made accessible without checking
            // @JavascriptInterface, whereas a real WebView lets a page call only methods carrying
            // that annotation.
            Method m = nexus.getClass().getMethod(name, int.class, String.class);
            m.setAccessible(true);
            m.invoke(nexus, i, arg);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
