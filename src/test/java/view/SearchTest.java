package view;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchTest {

    @TempDir
    Path dir;

    /** Runs -d docs -type T -metadata view with the given metasearch-1.properties. */
    String view(String type, String search) throws Exception {
        Cli cli = new Cli(Files.createTempDirectory(dir, "run"));
        Files.writeString(cli.install.resolve("metasearch-1.properties"), search);
        return cli.run("-d", dir.resolve("docs").toString(), "-type", type, "-search", "metasearch-1", "-metadata", "view");
    }

    @Test
    void viewShowsOnlyTheMatches() throws Exception {
        Samples.pdf(Files.createDirectories(dir.resolve("docs")).resolve("a.pdf"), "plain");
        try (PDDocument other = new PDDocument()) {
            other.addPage(new PDPage());
            other.getDocumentInformation().setAuthor("Bob");
            other.save(dir.resolve("docs/b.pdf").toFile());
        }
        String output = view("pdf", "author=Ann\n");
        assertTrue(output.contains("File metadata: " + dir.resolve("docs/a.pdf")), output);
        assertFalse(output.contains("b.pdf"), output);
    }

    @Test
    void aMissingSearchFileStopsTheRun() throws Exception {
        Samples.xls(dir.resolve("a.xls"));
        Cli cli = new Cli(dir);
        String output = cli.run("-d", dir.toString(), "-type", "mo", "-search", "nothere", "-metadata", "view");
        assertTrue(output.contains("Error: the search file cannot be read, search files are kept in the install folder " + cli.install
                + " (tried " + cli.install.resolve("nothere.properties") + ") :::: Error"), output);
        assertFalse(output.contains("File metadata"), output);
    }

    @Test
    void everyValueMustBeFoundIgnoringCase() throws Exception {
        Samples.xls(Files.createDirectories(dir.resolve("docs")).resolve("a.xls"));
        Samples.ppt(dir.resolve("docs/c.ppt"));
        // Part of the title, another case, a date as shown, a custom property by name and value
        String search = "title=TITLE\ncreationDate=2023-11-14 22:13:20\nproject=x1\nempty=\n";
        String output = view("mo", search);
        assertTrue(output.contains("File metadata: " + dir.resolve("docs/a.xls")), output);
        assertFalse(output.contains("c.ppt"), output);
        assertFalse(view("mo", search + "project=x2\n").contains("File metadata"));
        assertFalse(view("mo", "author=Ann\nmodificationDate=2024-03-09 16:00:01\n").contains("File metadata"));
    }
}
