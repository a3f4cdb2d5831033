/*
 * Checks PDF handling by running Cli and then opening the result with PDFBox. info() reduces a
 * file to its information dictionary keys plus whether the catalog still holds an XMP stream, so
 * "[] false" means both are gone. time() gives the modification time of day in UTC, which the
 * commands set. The kind passed to Samples.pdf picks a sample, such as signed or encrypted.
 */
package view;

import static org.apache.commons.lang3.StringUtils.countMatches;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfTest {

    @TempDir
    Path dir;

    /** The information dictionary's keys, then whether an XMP stream is left. */
    static String info(Path pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            return doc.getDocumentInformation().getMetadataKeys() + " " + (doc.getDocumentCatalog().getMetadata() != null);
        }
    }

    static String time(Path file) throws Exception {
        return Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC).toLocalTime() + "";
    }

    Path pdf(String name, String kind) throws Exception {
        return Samples.pdf(dir.resolve(name), kind);
    }

    @Test
    void viewShowsEveryValue() throws Exception {
        String out = new Cli(dir).run("-f", pdf("a.pdf", "") + "", pdf("b.pdf", "") + "", "-metadata", "view");
        for (String line : new String[]{"a.pdf\n", "b.pdf\n", "Title: T1\n", "Subject: S1\n", "Author: Ann\n", "Keywords: k1\n", "Created: 2023-11-14 22:13:20\n",
                "Modified: 2024-03-09 16:00:00\n", "Creator tool: C1\n", "Producer: P1\n", "Custom properties: {Project=X1}\n"}) {
            // File name lines contain a dot and occur once. Every value line must appear twice,
            // once for each of the two identical samples.
            assertEquals(line.contains(".") ? 1 : 2, countMatches(out, line), line);
        }
    }

    @Test
    void removeEmptiesInfoAndXmp() throws Exception {
        Path a = pdf("a.pdf", "");
        Cli cli = new Cli(dir);
        cli.run("-f", a + "", "-metadata", "remove");
        assertEquals("[] false", info(a));
        // Removal also sets the modification time to a fixed time of day.
        assertEquals("12:43:16", time(a));
        assertTrue(cli.run("-f", a + "", "-metadata", "view").contains("The file has no metadata"));
    }

    @Test
    void templateSetsItsValuesAndKeepsTheOthers() throws Exception {
        Path a = pdf("a.pdf", "");
        Cli cli = new Cli(dir);
        cli.run("-f", a + "", "-metadata", "template-1");
        String out = cli.run("-f", a + "", "-metadata", "view");
        // Fields the template sets replace the old ones. The Modified line, checked with its line
        // break, keeps the sample's value, and Producer and the Project custom property survive.
        for (String line : new String[]{"Title: Annual report", "Author: Documentation team", "Subject: Reports", "Keywords: report, annual",
                "Created: 2024-01-31 09:30:00", "Modified: 2024-03-09 16:00:00\n", "Producer: P1", "Department=Finance", "Project=X1"}) {
            assertTrue(out.contains(line), line);
        }
        assertEquals("13:44:17", time(a));
        // No XMP stream is left after the template is applied.
        assertTrue(info(a).endsWith(" false"));
    }

    @Test
    void signedPdfIsLeftAloneUnlessProtectionIsOff() throws Exception {
        Path s = pdf("s.pdf", "signed");
        byte[] before = Files.readAllBytes(s);
        Cli cli = new Cli(dir);
        cli.run("-f", s + "", "-metadata", "remove");
        // By default a signed PDF is not rewritten at all, and only -protectPdfSigned false lets
        // removal go ahead.
        assertArrayEquals(before, Files.readAllBytes(s));
        cli.run("-f", s + "", "-metadata", "remove", "-protectPdfSigned", "false");
        assertEquals("[] false", info(s));
    }

    @Test
    void protectedAndDamagedPdfsAreReportedAndTheRunGoesOn() throws Exception {
        // 600 zero bytes, which no PDF parser can load.
        Path e = pdf("e.pdf", "encrypted"), a = pdf("a.pdf", ""), bad = Files.write(dir.resolve("bad.pdf"), new byte[600]);
        byte[] before = Files.readAllBytes(e);
        Cli cli = new Cli(dir);
        // The protected file is reported and skipped, and a.pdf after it is still cleaned.
        assertTrue(cli.run("-f", e + "", a + "", "-metadata", "remove").contains(e + " :::: Password protected PDF, not processed\n"));
        assertArrayEquals(before, Files.readAllBytes(e));
        assertEquals("[] false", info(a));
        assertTrue(cli.run("-f", e + "", "-metadata", "view").contains("\nPassword protected PDF, not processed"));
        assertTrue(cli.run("-f", bad + "", "-metadata", "remove").contains(bad + " :::: Error: the file is corrupt or damaged :::: Error"));
        assertTrue(cli.run("-f", bad + "", "-metadata", "view").contains("\nError: the file is corrupt or damaged"));
    }
}
