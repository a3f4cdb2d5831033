package view;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchTest {

    @TempDir
    Path dir;

    /** Runs -d docs -search metasearch-1 and the arguments, with the given search file. */
    String run(String search, String... args) throws Exception {
        Cli cli = new Cli(Files.createTempDirectory(dir, "run"));
        Files.writeString(cli.install.resolve("metasearch-1.properties"), search);
        List<String> all = new ArrayList<>(List.of("-d", dir.resolve("docs").toString(), "-search", "metasearch-1"));
        all.addAll(List.of(args));
        return cli.run(all.toArray(new String[0]));
    }

    String view(String type, String search) throws Exception {
        return run(search, "-type", type, "-metadata", "view");
    }

    @Test
    void removeCleansOnlyTheMatches() throws Exception {
        Path sub = Files.createDirectories(dir.resolve("docs/sub"));
        byte[] xls = Files.readAllBytes(Samples.xls(dir.resolve("docs/a.xls")));
        byte[] ppt = Files.readAllBytes(Samples.ppt(dir.resolve("docs/c.ppt")));
        Samples.pdf(sub.resolve("b.pdf"), "plain");
        String output = run("author=ann\n", "-r", "-type", "pdf,mo", "-metadata", "remove");
        assertTrue(output.contains("Processed files: 2"), output);
        assertFalse(Arrays.equals(xls, Files.readAllBytes(dir.resolve("docs/a.xls"))));
        assertArrayEquals(ppt, Files.readAllBytes(dir.resolve("docs/c.ppt")));
        try (PDDocument pdf = PDDocument.load(sub.resolve("b.pdf").toFile())) {
            assertNull(pdf.getDocumentInformation().getAuthor());
        }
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
