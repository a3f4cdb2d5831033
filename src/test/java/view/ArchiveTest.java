/*
 * End-to-end tests that build zip and 7z archives in a temporary folder, run the program through
 * Cli in a child JVM and check the printed text. They also check the entry names of rebuilt
 * archives and that the input files stay byte-identical. The cases cover viewing documents inside
 * archives, removal in place and into an output folder, and the rejection of text-only, truncated,
 * encrypted, oversized and crowded archives. The temporary extraction folder must be left empty
 * afterwards.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ZIP and 7z archives: view, removal in place and to -o with the rebuild, the extraction rules.
 */
class ArchiveTest {

    @TempDir
    Path dir;

    // A zip or 7z (pw: encrypted): "x/" a folder, .pdf/.docx samples, "0" 11 MB of zeros
    String archive(String name, String pw, String... entries) throws Exception {
        // Samples are generated in folder s, each named after its entry with slashes turned into
        // underscores, which is why directoryRunWritesToOutputOnly can copy s/sub_s.pdf.
        Path file = dir.resolve(name), s = Files.createDirectories(dir.resolve("s"));
        boolean zip = name.endsWith("zip");
        // Only one of the two streams is opened; try-with-resources skips the null one on close.
        try (ZipOutputStream z = zip ? new ZipOutputStream(Files.newOutputStream(file)) : null;
                SevenZOutputFile o = zip ? null : new SevenZOutputFile(file.toFile(), pw == null ? null : pw.toCharArray())) {
            for (String e : entries) {
                Path f = s.resolve(e.replace('/', '_'));
                // 11 << 20 is 11 × 1,048,576 = 11,534,336 zero bytes, a highly compressible entry.
                // Folder entries carry no data, and any other name is written with its own name as
                // content.
                byte[] data = e.endsWith("/") ? new byte[0] : e.equals("0") ? new byte[11 << 20]
                        : Files.readAllBytes(e.endsWith("pdf") ? Samples.pdf(f, "") : e.endsWith("docx") ? Samples.ooxml(f) : Files.write(f, e.getBytes()));
                if (zip) {
                    z.putNextEntry(new ZipEntry(e));
                    z.write(data);
                } else {
                    // The attributes come from folder s, and setDirectory then sets the real kind.
                    // The trailing slash is dropped for 7z, so the expected names list "d" but
                    // "sub/".
                    SevenZArchiveEntry entry = o.createArchiveEntry(s.toFile(), e.replaceAll("/$", ""));
                    entry.setDirectory(e.endsWith("/"));
                    o.putArchiveEntry(entry);
                    o.write(data);
                    o.closeArchiveEntry();
                }
            }
        }
        return file.toString();
    }

    /**
     * Gathers the entry names of every given archive into one sorted list, so the assertions do
     * not depend on entry order.
     */
    List<String> names(String... files) throws Exception {
        List<String> names = new ArrayList<>();
        for (String file : files) {
            if (file.endsWith("zip")) {
                try (ZipFile z = new ZipFile(file)) {
                    z.stream().forEach(e -> names.add(e.getName()));
                }
            } else {
                try (SevenZFile s = SevenZFile.builder().setFile(file).get()) {
                    s.getEntries().forEach(e -> names.add(e.getName()));
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    @Test
    void viewShowsEachDocumentInTheArchive() throws Exception {
        // Each document inside the archive must be listed as the archive path, " --> " and its
        // in-archive path with a leading slash, followed by its sample title.
        String zip = archive("a.zip", null, "sub/", "sub/s.docx", "sub/s.pdf");
        String out = new Cli(dir).run("-f", zip, "-metadata", "view");
        assertTrue(out.contains(zip + " --> /sub/s.docx") && out.contains(zip + " --> /sub/s.pdf") && out.contains("Title: My title") && out.contains("Title: T1"), out);
    }

    @Test
    void removeRebuildsZipAnd7zInPlace() throws Exception {
        Cli cli = new Cli(dir);
        String zip = archive("a.zip", null, "sub/", "sub/s.docx", "r.txt"), sz = archive("b.7z", null, "d/", "d/s.pdf");
        String out = cli.run("-f", zip, sz, "-metadata", "remove");
        assertTrue(out.contains(zip + " :::: Successful") && out.contains(sz + " :::: Successful") && out.contains("Errors: 0"), out);
        // Every entry must survive the rebuild under its own name, including the folders and the
        // non-document r.txt.
        assertEquals(List.of("d", "d/s.pdf", "r.txt", "sub/", "sub/s.docx"), names(zip, sz));
        out = cli.run("-f", zip, sz, "-metadata", "view");
        // Viewing the rebuilt archives shows that the sample titles are gone.
        assertTrue(out.contains(zip + " --> /sub/s.docx") && out.contains(sz + " --> /d/s.pdf") && !out.contains("My title") && !out.contains("Title: T1"), out);
    }

    @Test
    void directoryRunWritesToOutputOnly() throws Exception {
        Cli cli = new Cli(dir);
        // The zip sits one level down in in/deep with a pdf beside that folder, so the recursive
        // -d run over "in" must recreate the deep subfolder under -o.
        Path in = Files.createDirectories(dir.resolve("in/deep")), zip = Files.move(Path.of(archive("a.zip", null, "sub/", "sub/s.pdf")), in.resolve("a.zip"));
        Path pdf = Files.copy(dir.resolve("s/sub_s.pdf"), in.resolve("../c.pdf")), out = Files.createDirectory(dir.resolve("out"));
        byte[] zb = Files.readAllBytes(zip), xb = Files.readAllBytes(pdf);
        String text = cli.run("-d", in.getParent().toString(), "-r", "-type", "zip,pdf", "-metadata", "remove", "-o", out.toString());
        assertTrue(text.contains(out + "/deep/a.zip :::: Successful") && text.contains("Errors: 0"), text);
        // Both inputs must stay byte-identical; only the copies under out are cleaned.
        assertArrayEquals(zb, Files.readAllBytes(zip));
        assertArrayEquals(xb, Files.readAllBytes(pdf));
        assertEquals(List.of("sub/", "sub/s.pdf"), names(out + "/deep/a.zip"));
        text = cli.run("-f", out + "/deep/a.zip", out + "/c.pdf", "-metadata", "view");
        assertTrue(text.contains("a.zip --> /sub/s.pdf") && text.contains("c.pdf") && !text.contains("Title: T1"), text);
    }

    @Test
    void unusableArchivesAreReportedAndLeftAlone() throws Exception {
        Cli cli = new Cli(dir);
        String text = archive("t.zip", null, "a.txt"), locked = archive("e.zip", null, "s.pdf");
        byte[] b = Files.readAllBytes(Path.of(locked));
        b[b.length - 65] |= 1; // encrypted, in the central directory
        Files.write(Path.of(locked), b);
        // bad.zip is the first 20 bytes of the altered archive, too short to be read as a zip;
        // t.zip holds only text, so it has no document to clean.
        String out = cli.run("-f", text, Files.write(dir.resolve("bad.zip"), Arrays.copyOf(b, 20)).toString(), "-metadata", "remove") + cli.run("-f", locked, "-metadata", "remove");
        assertTrue(out.contains("compatibles en el fichero: t.zip") && out.contains("lectura del fichero: bad.zip"), out);
        assertTrue(out.contains("contraseña: e.zip") && !out.contains("Successful"), out);
        // The encrypted archive must not be rewritten.
        assertArrayEquals(b, Files.readAllBytes(Path.of(locked)));
        // The program's temporary folder under the child's tmpdir must exist and be empty even
        // after these failures.
        assertEquals(0, cli.tmp.resolve("tempZipMCCL_xx").toFile().list().length);
    }

    @Test
    void bombsEncryptedAndCut7z() throws Exception {
        Cli cli = new Cli(dir);
        String[] names = new String[10001];
        // Entries named 0 to 10000 (10001 of them) make many.zip; bomb.zip pairs a pdf with the 11
        // MB entry of zeros, and the run must refuse both.
        Arrays.setAll(names, i -> i + "");
        String bomb = archive("bomb.zip", null, "s.pdf", "0"), many = archive("many.zip", null, names);
        Path cut = Path.of(archive("cut.7z", null, "s.pdf"));
        // Keeping only the first 300 bytes leaves a 7z that cannot be read to its end.
        Files.write(cut, Arrays.copyOf(Files.readAllBytes(cut), 300));
        String out = cli.run("-f", bomb, many, "-metadata", "view") + cli.run("-f", archive("e.7z", "pw", "s.pdf"), cut.toString(), "-metadata", "view");
        assertTrue(out.contains("equipo: bomb.zip") && out.contains("equipo: many.zip"), out);
        assertTrue(out.contains("contraseña: e.7z") && out.contains("lectura del fichero: cut.7z"), out);
        assertEquals(0, cli.tmp.resolve("tempZipMCCL_xx").toFile().list().length);
    }
}
