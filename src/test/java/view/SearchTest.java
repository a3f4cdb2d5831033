/*
 * Runs the command line with a search file and checks that only documents matching every entry in
 * it are viewed or cleaned. Each run call gets a new install folder holding the search file, while
 * the documents sit under dir/docs, which is what -d points at.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchTest {

    /**
     * JUnit injects a new empty folder for each test.
     */
    @TempDir
    Path dir;

    /** Runs -d docs -search metasearch-1 and the arguments, with the given search file. */
    String run(String search, String... args) throws Exception {
        // The Cli is built on a new temporary folder inside dir, so each call writes its search
        // file to its own install folder. A search named "metasearch-1" is read from
        // "metasearch-1.properties" there.
        Cli cli = new Cli(Files.createTempDirectory(dir, "run"));
        Files.writeString(cli.install.resolve("metasearch-1.properties"), search);
        // The fixed arguments come first, followed by the caller's own arguments.
        List<String> all = new ArrayList<>(List.of("-d", dir.resolve("docs").toString(), "-search", "metasearch-1"));
        all.addAll(List.of(args));
        return cli.run(all.toArray(new String[0]));
    }

    /**
     * Lists the metadata of the files of the given types that match the search.
     */
    String view(String type, String search) throws Exception {
        return run(search, "-type", type, "-metadata", "view");
    }

    @Test
    void removeCleansOnlyTheMatches() throws Exception {
        // a.xls and sub/b.pdf have author Ann, and c.ppt has author Carla.
        Path sub = Files.createDirectories(dir.resolve("docs/sub")), xls = Samples.xls(dir.resolve("docs/a.xls")), ppt = Samples.ppt(dir.resolve("docs/c.ppt"));
        byte[] before = Files.readAllBytes(xls), other = Files.readAllBytes(ppt);
        Samples.pdf(sub.resolve("b.pdf"), "plain");
        // The zip holds one matching file and one other
        Path zip = ExportTest.zip(dir.resolve("docs/z.zip"), xls, ppt);
        // "ann" differs in case from the stored "Ann". -r reaches sub/b.pdf, and the zip type
        // makes the run open z.zip.
        String output = run("author=ann\n", "-r", "-type", "pdf,mo,zip", "-metadata", "remove");
        assertTrue(output.contains("Processed files: 3") && output.contains(zip + " :::: Successful"), output);
        // The matching a.xls was rewritten, while c.ppt, whose author does not match, kept every
        // byte.
        assertFalse(Arrays.equals(before, Files.readAllBytes(xls)));
        assertArrayEquals(other, Files.readAllBytes(ppt));
        try (PDDocument pdf = PDDocument.load(sub.resolve("b.pdf").toFile()); FileSystem fs = FileSystems.newFileSystem(zip)) {
            assertNull(pdf.getDocumentInformation().getAuthor());
            // Inside the archive, too, only the matching entry is cleaned.
            assertFalse(Arrays.equals(before, Files.readAllBytes(fs.getPath("a.xls"))));
            assertArrayEquals(other, Files.readAllBytes(fs.getPath("c.ppt")));
        }
    }

    @Test
    void aMissingSearchFileStopsTheRun() throws Exception {
        Samples.xls(dir.resolve("a.xls"));
        Cli cli = new Cli(dir);
        // "nothere.properties" does not exist in the install folder.
        String output = cli.run("-d", dir.toString(), "-type", "mo", "-search", "nothere", "-metadata", "view");
        // The error names both the install folder and the exact path tried.
        assertTrue(output.contains("Error: the search file cannot be read, search files are kept in the install folder " + cli.install
                + " (tried " + cli.install.resolve("nothere.properties") + ") :::: Error"), output);
        // No file is listed, so the run stops before any document is read.
        assertFalse(output.contains("File metadata"), output);
    }

    @Test
    void everyValueMustBeFoundIgnoringCase() throws Exception {
        Samples.xls(Files.createDirectories(dir.resolve("docs")).resolve("a.xls"));
        Samples.ppt(dir.resolve("docs/c.ppt"));
        // Part of the title, another case, a date as shown, a custom property by name and value
        String search = "title=TITLE\ncreationDate=2023-11-14 22:13:20\nproject=x1\nempty=\n";
        String output = view("mo", search);
        // a.xls matches each entry: its title "My title" contains "TITLE" when case is ignored.
        assertTrue(output.contains("File metadata: " + dir.resolve("docs/a.xls")), output);
        // c.ppt is left out because its title "Slides" does not contain "title".
        assertFalse(output.contains("c.ppt"), output);
        // Adding project=x2 conflicts with a.xls's value X1, so nothing is listed: every entry
        // must match, not just any one.
        assertFalse(view("mo", search + "project=x2\n").contains("File metadata"));
        // The author matches, but this modification date is not the value shown for any file, so
        // nothing is listed.
        assertFalse(view("mo", "author=Ann\nmodificationDate=2024-03-09 16:00:01\n").contains("File metadata"));
    }
}
