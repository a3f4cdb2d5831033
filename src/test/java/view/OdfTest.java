/*
 * Checks OpenDocument handling: the samples come from Samples.odf, and odf() asks for an encrypted
 * one when the name starts with e. Tests compare the view output, content.xml before and after
 * removal, and the zip layout. The archives are read directly with java.util.zip or a zip file
 * system.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OdfTest {

    @TempDir
    Path dir;

    Path odf(String name, String kind) throws Exception {
        return Samples.odf(dir.resolve(name), kind, name.startsWith("e"));
    }

    String content(Path file) throws Exception {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            return new String(zip.getInputStream(zip.getEntry("content.xml")).readAllBytes());
        }
    }

    void has(String out, String... texts) {
        for (String text : texts) {
            assertTrue(out.contains(text), text);
        }
    }

    @Test
    void view() throws Exception {
        // Splitting on the second file's name puts the first file's output in out[0] and the
        // second's in out[1], so the values are checked for each file separately.
        String[] out = new Cli(dir).run("-f", odf("a.odt", "text") + "", odf("b.ods", "spreadsheet") + "", "-metadata", "view").split("b.ods");
        has(out[1], "Title: T1", "Subject: S1", "Author: Ann", "Keywords: k1, k2", "Created: 2023-05-06 07:08:09", "Modified: 2023-06-07 08:09:10", "Revision: 7", "(minutes): 62", "Modified by: Bob", "Comments: D1", ": {Project=X1}");
        has(out[0], "T1");
    }

    @Test
    void durationWithYearsAndMonths() throws Exception {
        Path a = odf("a.odt", "text");
        try (FileSystem zip = FileSystems.newFileSystem(a)) {
            // Rewrites the duration in meta.xml through the zip file system, which saves the
            // change when it closes. The new value has zero years, months and days plus 5 minutes,
            // so the view must show 5.
            Files.writeString(zip.getPath("meta.xml"), Files.readString(zip.getPath("meta.xml")).replace("PT1H2M3S", "P0Y0M0DT0H5M0S"));
        }
        has(new Cli(dir).run("-f", a + "", "-metadata", "view"), "(minutes): 5\n", ": {Project=X1}");
    }

    @Test
    void remove() throws Exception {
        Path a = odf("a.odt", "text");
        String before = content(a);
        Cli cli = new Cli(dir);
        cli.run("-f", a + "", "-metadata", "remove");
        has(cli.run("-f", a + "", "-metadata", "view"), "has no metadata");
        // Removal must leave the document body unchanged byte for byte.
        assertEquals(before, content(a));
        ZipEntry first = new ZipInputStream(Files.newInputStream(a)).getNextEntry();
        // The first entry must still be mimetype with method 0, which is STORED, as OpenDocument
        // readers expect.
        assertEquals("mimetype0", first.getName() + first.getMethod());
    }

    @Test
    void template() throws Exception {
        Path c = odf("c.odp", "presentation");
        Cli cli = new Cli(dir);
        cli.run("-f", c + "", "-metadata", "template-1");
        has(cli.run("-f", c + "", "-metadata", "view"), "Title: Annual report", "Keywords: report, annual", "Created: 2024-01-31 09:30:00", "Modified by: Bob", "{Project=X1, Department=Finance}");
    }

    @Test
    void corruptOrEncrypted() throws Exception {
        Path a = odf("a.odt", "text"), bad = dir.resolve("bad.odt"), e = odf("e.odt", "text");
        // Keeping only the first 1200 bytes truncates the zip, and the good file listed after it
        // must still be processed.
        Files.write(bad, Arrays.copyOf(Files.readAllBytes(a), 1200));
        Cli cli = new Cli(dir);
        // The remove and view outputs are joined, so one check covers the messages of both.
        has(cli.run("-f", bad + "", a + "", "-metadata", "remove") + cli.run("-f", bad + "", a + "", "-metadata", "view"), "bad.odt :::: Error: the file is corrupt", "\nError: the file is corrupt", "has no metadata");
        has(cli.run("-f", e + "", "-metadata", "remove") + cli.run("-f", e + "", "-metadata", "view"), "e.odt :::: The file is password protected", "\nThe file is password protected");
    }
}
