/*
 * Builds single-page PDFs with PDFBox for the tests, writing each given line as its own text line
 * in 11-point Helvetica and saving the result to dir/name.
 */
package com.app.nexus;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.File;
import java.io.IOException;

/** Makes PDF bills for the tests: each line of text a line of the page; no lines, a blank page. */
final class Bills {
    static File pdf(File dir, String name, String... lines) throws IOException {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                for (int i = 0; i < lines.length; i++) {
                    s.beginText();
                    // Lines start 50 points from the left and 740 up, each 16 points below the
                    // last.
                    s.newLineAtOffset(50, 740 - 16 * i);
                    s.showText(lines[i]);
                    s.endText();
                }
            }
            // The content stream's try block has closed it before save, so the page content is
            // finished when the document is written.
            doc.save(file);
        }
        return file;
    }
}
