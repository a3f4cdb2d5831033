/*
 * Checks viewing, removal and templating of metadata for pictures, mostly by searching a file's
 * raw bytes for a marker text that the samples carry. tagged() decodes a file as ISO-8859-1, so
 * each byte maps to exactly one char and the marker can be found anywhere in binary data. Each
 * test runs Cli against its own temporary folder, so files and settings do not carry over between
 * tests.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaTest {

    @TempDir
    Path dir;

    String img(String name) throws Exception {
        return Samples.image(dir.resolve(name)).toString();
    }

    static boolean tagged(String file) throws Exception {
        return new String(Files.readAllBytes(Path.of(file)), "ISO-8859-1").contains("ACME");
    }

    @Test
    void viewUsesOneProcessEndedAtExit() throws Exception {
        Cli cli = new Cli(dir);
        Path sh = dir.resolve("tool.sh");
        // The wrapper script appends its own process id to a file and then execs the real tool, so
        // the logged id is the tool's process. settings.properties is then pointed at the wrapper
        // so that the run goes through it.
        Files.writeString(sh, "#!/bin/sh\necho $$ >> " + dir.resolve("pids") + "\nexec exiftool \"$@\"\n");
        sh.toFile().setExecutable(true);
        Files.writeString(cli.install.resolve("settings.properties"), "exiftool=" + sh);
        String out = cli.run("-f", img("a.jpg"), img("b.png"), "-metadata", "view");
        assertTrue(out.contains("\n---- EXIF ----\n") && out.contains("\n---- PNG ----\n") && out.contains("Comment: Hi"), out);
        // Splitting gives three pieces when the block appears twice, once for each picture.
        assertTrue(out.split("Artist: Ann\nYCbCrPositioning: Centered\nCopyright: ACME").length == 3, out);
        assertTrue(out.contains("GPSPosition: 40 deg 24' 0.00\" N, 3 deg 42' 0.00\" W"), out);
        String pid = Files.readString(dir.resolve("pids")).trim();
        // A single numeric id means one process served both files, and an empty ProcessHandle
        // means that process had ended by the time the run returned.
        assertTrue(pid.matches("\\d+") && ProcessHandle.of(Long.parseLong(pid)).isEmpty(), pid);
    }

    @Test
    void removeEmptiesJpegAndTiffIfd0() throws Exception {
        Cli cli = new Cli(dir);
        String a = img("a.jpg"), t = img("t.tif");
        String out = cli.run("-f", a, t, "-metadata", "remove");
        assertTrue(out.contains("Processed files: 2\nErrors: 0"), out);
        out = cli.run("-f", a, t, "-metadata", "view");
        assertTrue(out.contains("FileType: TIFF") && out.contains("FileType: JPEG"), out);
        // (?s) lets .* cross line breaks, so any of these tag names anywhere in the output fails
        // the test.
        assertFalse(out.matches("(?s).*(Artist|Copyright|Make|GPSPosition|Comment):.*"), out);
    }

    @Test
    void removeIntoOutputFolder() throws Exception {
        Cli cli = new Cli(dir);
        String a = img("a.jpg"), o = dir.resolve("OUT").toString();
        String out = cli.run("-f", a, "-metadata", "remove", "-o", o);
        // The source keeps its marker while the copy in the output folder loses it, so -o leaves
        // the input untouched.
        assertTrue(out.contains("Errors: 0") && tagged(a) && !tagged(o + "/a.jpg"), out);
        // The same name in two subfolders gives two copies
        Files.createDirectories(dir.resolve("in/x"));
        img("in/x/b.jpg");
        String b = img("in/b.jpg");
        // The subfolder layout is kept under the output folder, which is why in/x/b.jpg ends up as
        // x/b.jpg and does not clash with in/b.jpg.
        cli.run("-d", dir.resolve("in").toString(), "-r", "-type", "mm", "-metadata", "remove", "-o", o);
        assertTrue(tagged(b) && !tagged(o + "/b.jpg") && !tagged(o + "/x/b.jpg"));
        // A picture inside an archive is cleaned in the rebuilt archive
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(Files.createDirectories(dir.resolve("zin")).resolve("z.zip")))) {
            z.putNextEntry(new ZipEntry("b.jpg"));
            z.write(Files.readAllBytes(Path.of(b)));
        }
        // Only the folder holding the archive is scanned, and the rebuilt archive is checked by
        // reading its entry back.
        cli.run("-d", dir.resolve("zin").toString(), "-type", "zip,mm", "-metadata", "remove", "-o", o);
        try (ZipFile z = new ZipFile(o + "/z.zip")) {
            assertFalse(new String(z.getInputStream(z.getEntry("b.jpg")).readAllBytes(), "ISO-8859-1").contains("ACME"));
        }
    }

    @Test
    void templateRemovesTagsAndSetsFileDates() throws Exception {
        String a = img("a.jpg");
        String out = new Cli(dir).run("-f", a, "-metadata", "template-1");
        assertTrue(out.contains("Errors: 0") && !tagged(a), out);
        // The pattern fixes the time of day and leaves the month and day open.
        assertTrue(Files.getLastModifiedTime(Path.of(a)).toString().matches("2024-0.-..T13:44:17Z"));
    }

    @Test
    void exportOfMediaDirectoryIsRefused() throws Exception {
        Files.createDirectory(dir.resolve("D"));
        String b = Samples.image(dir.resolve("D/b.png")).toString(), x = dir.resolve("x.xls").toString();
        String out = new Cli(dir).run("-d", dir.resolve("D").toString(), "-type", "mm", "-metadata", "export", "-fileExp", x);
        // The refusal comes before any work: the picture keeps its marker and no export file
        // appears.
        assertTrue(out.contains("-metadata export is not available for multimedia files") && tagged(b) && !Files.exists(Path.of(x)), out);
    }

    @Test
    void badJpegErrsAndRunGoesOn() throws Exception {
        // 600 bytes of text under a .jpg name. The valid file after it must still be cleaned.
        Path bad = Files.writeString(dir.resolve("bad.jpg"), "x".repeat(600));
        String a = img("a.jpg");
        String out = new Cli(dir).run("-f", bad.toString(), a, "-metadata", "remove");
        assertTrue(out.contains("bad.jpg :::: Error: Not a valid JPG") && out.contains("Errors: 1") && !tagged(a), out);
    }
}
