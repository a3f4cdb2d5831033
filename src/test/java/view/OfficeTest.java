/*
 * Tests both the zip-based and the older binary Office formats through Cli. f() builds a sample
 * and returns its path, while p() only builds a path. count() tallies how often a text appears, so
 * each expectation is tied to an exact number of files. setUp gives each test a fresh Cli over the
 * temporary folder d. Tests then compare view output, modification times and raw bytes before and
 * after each command.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfficeTest {

    @TempDir
    Path d;
    Cli cli;
    /**
     * The view line expected for a file with nothing left.
     */
    static final String NONE = "The file has no metadata";

    @BeforeEach
    void setUp() throws Exception {
        cli = new Cli(d);
    }

    /** A sample: OOXML for a name ending in x, else an .xls under that name. */
    String f(String name) throws Exception {
        Path p = d.resolve(name);
        // So b.doc in removeInPlace is workbook data despite its name, and it is still handled as
        // a binary Office file.
        return (name.endsWith("x") ? Samples.ooxml(p) : Samples.xls(p)).toString();
    }

    String p(String name) {
        return d.resolve(name).toString();
    }

    static int count(String out, String part) {
        // With limit -1, trailing empty pieces are kept, so the piece count minus one is the
        // number of matches: "a,b," split on "," gives 3 pieces and 2 matches. Pattern.quote keeps
        // characters such as ( and . literal.
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    static String time(String file) throws Exception {
        return Files.getLastModifiedTime(Path.of(file)).toInstant().toString();
    }

    static byte[] bytes(String file) throws Exception {
        return Files.readAllBytes(Path.of(file));
    }

    @Test
    void view() throws Exception {
        String out = cli.run("-f", f("a.docx"), f("b.xlsx"), "-metadata", "view");
        for (String v : new String[]{"Title: My title", "Author: Ann", "Created: 2023-11-14", "Revision: 7", "Edit time (minutes): 3", "Modified by: Bob",
                "Comments: Draft notes", "Template: Normal.dotm", "Company: ACME", "Manager: Carl", "Custom properties: {Project=X1}"}) {
            // Each value must appear exactly twice, once for each document.
            assertEquals(2, count(out, v), v + " in " + out);
        }
    }

    @Test
    void removeInPlace() throws Exception {
        String a = f("a.docx"), b = f("b.doc");
        assertTrue(cli.run("-f", a, b, "-metadata", "remove").contains("Processed files: 2"));
        assertEquals(2, count(cli.run("-f", a, b, "-metadata", "view"), NONE));
        // Removal sets both files to the same fixed time of day.
        assertTrue(time(a).endsWith("T12:43:16Z") && time(b).endsWith("T12:43:16Z"));
        // No removed value left in the bytes (the new streams may happen to overwrite the title alone).
        assertFalse(new String(bytes(b), StandardCharsets.ISO_8859_1).matches("(?s).*(My title|Ann|ACME).*"));
    }

    @Test
    void removeToOutputFolder() throws Exception {
        String a = f("a.pptx");
        byte[] before = bytes(a);
        cli.run("-f", a, "-metadata", "remove", "-o", Files.createDirectories(d.resolve("OUT")).toString());
        assertArrayEquals(before, bytes(a));
        // Of the untouched original and the output copy, only the copy reports no metadata.
        assertEquals(1, count(cli.run("-f", a, p("OUT/a.pptx"), "-metadata", "view"), NONE));
    }

    @Test
    void template() throws Exception {
        // The same checks run twice: once with the template's short name and once with the full
        // path of its properties file in the install folder.
        for (String template : new String[]{"template-1", cli.install.resolve("template-1.properties").toString()}) {
            String a = f("a.docx"), c = f("c.xls");
            cli.run("-f", a, c, "-metadata", template);
            String out = cli.run("-f", a, c, "-metadata", "view");
            for (String v : new String[]{"Title: Annual report", "Author: Documentation team", "Created: 2024-01-31 09:30:00", "Modified by: Bob",
                    "Custom properties: {Project=X1, Department=Finance}"}) {
                assertEquals(2, count(out, v), v + " in " + out);
            }
            assertTrue(time(a).startsWith("2024-02-01T13:44:17") && time(c).startsWith("2024-02-01T13:44:17"));
        }
    }

    @Test
    void badOrEmptyTemplateWritesNothing() throws Exception {
        String a = f("a.docx");
        byte[] before = bytes(a);
        Files.writeString(d.resolve("bad.properties"), "title=X\nrevisionNumber=abc\n");
        Files.writeString(d.resolve("empty.properties"), "");
        Files.writeString(d.resolve("big.properties"), "title=X\neditionTotalTime=99999999999\n");
        // A value that is not a number is reported by its field name. A number too large for its
        // field shows up as a NumberFormatException. An empty template runs without errors.
        assertTrue(cli.run("-f", a, "-metadata", p("bad.properties")).contains("the value of revisionNumber is not valid"));
        assertTrue(cli.run("-f", a, "-metadata", p("big.properties")).contains("big.properties :::: java.lang.NumberFormatException"));
        assertTrue(cli.run("-f", a, "-metadata", p("empty.properties")).contains("Errors: 0"));
        // None of the three runs changed the file.
        assertArrayEquals(before, bytes(a));
    }

    @Test
    void wrongFormatCorruptAndProtected() throws Exception {
        // A docx renamed to .doc must be recognised by its content, not its extension.
        Files.move(Path.of(f("r.docx")), d.resolve("r.doc"));
        byte[] t = bytes(f("t.docx"));
        // Half of a docx is a truncated zip.
        Files.write(d.resolve("t.docx"), Arrays.copyOf(t, t.length / 2));
        Files.write(d.resolve("x.doc"), new byte[600]);
        // Builds a standard-encrypted OOXML file. The plain xlsx bytes are written through the
        // encryptor's stream into an OLE2 container, which is sealed by closing the stream and
        // then saved as p.xlsx.
        POIFSFileSystem fs = new POIFSFileSystem();
        Encryptor enc = new EncryptionInfo(EncryptionMode.standard).getEncryptor();
        enc.confirmPassword("pw");
        try (var os = enc.getDataStream(fs)) {
            os.write(bytes(f("p0.xlsx")));
        }
        fs.writeFilesystem(new FileOutputStream(p("p.xlsx")));
        // The password is set only while p.xls is created, which the run must then report as
        // protected. It is cleared at once so that later samples are written without it.
        Biff8EncryptionKey.setCurrentUserPassword("pw");
        f("p.xls");
        Biff8EncryptionKey.setCurrentUserPassword(null);
        // Three separate runs are joined, so one list of expected messages checks them all.
        String out = cli.run("-f", p("r.doc"), p("t.docx"), "-metadata", "remove") + cli.run("-f", p("x.doc"), p("p.xlsx"), "-metadata", "remove")
                + cli.run("-f", p("p.xls"), "-metadata", "remove");
        for (String v : new String[]{"r.doc :::: Error: wrong file format, the file is a docx document", "t.docx :::: Error: the file is corrupt",
                "x.doc :::: Error: the file is corrupt", "p.xlsx :::: The file is password protected", "p.xls :::: The file is password protected"}) {
            assertTrue(out.contains(v), v + " in " + out);
        }
        assertTrue(cli.run("-f", p("p.xlsx"), "-metadata", "view").contains("The file is password protected"));
    }

    @Test
    void mailFilesToTempFolder() throws Exception {
        String a = f("a.docx");
        byte[] before = bytes(a);
        cli.run("-mailFiles", "-f", a, "-metadata", "remove", "-outlookApp");
        assertArrayEquals(before, bytes(a));
        // With -mailFiles, the cleaned copy goes to a fixed folder under the tmp path and the
        // source keeps its bytes.
        assertEquals(1, count(cli.run("-f", cli.tmp.resolve("tempZipMCCL_x/a.docx").toString(), "-metadata", "view"), NONE));
    }

    @Test
    void blockedOutputFile() throws Exception {
        // A folder where the output file should go makes the write fail, and this is reported as
        // the file being open in another program.
        Files.createDirectories(d.resolve("OUT/a.docx"));
        assertTrue(cli.run("-f", f("a.docx"), "-metadata", "remove", "-o", p("OUT")).contains("is open in another program"));
    }
}
