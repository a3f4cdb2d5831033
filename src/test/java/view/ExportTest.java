/*
 * Runs the metadata export through Cli.run and reads the resulting workbook back with Apache POI
 * to check its rows. Each test builds sample files with Samples in a JUnit temporary folder and
 * runs one command line. It then checks both the printed summary and the sheet. rows() flattens
 * the first sheet into strings, so a whole row is compared at once. The cases are a recursive
 * folder scan, an archive, an export target that is a folder, and a missing -fileExp option.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportTest {

    @TempDir
    Path dir;

    /** The workbook's rows, each as its cells' text joined by "|". */
    static List<String> rows(Path file) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(file.toFile())) {
            for (Row row : wb.getSheetAt(0)) {
                StringBuilder text = new StringBuilder();
                // getLastCellNum is one past the last cell index, so every position up to it is
                // visited. A gap comes back null from getCell and is written as empty text, which
                // keeps the columns lined up. An empty row reports -1, so it becomes an empty
                // string.
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    Cell cell = row.getCell(i);
                    text.append(cell == null ? "" : cell.toString()).append("|");
                }
                rows.add(text.toString());
            }
        }
        return rows;
    }

    @Test
    void exportsOneRowEachIntoANewFolder() throws Exception {
        Path docs = Files.createDirectories(dir.resolve("docs/sub"));
        Samples.xls(dir.resolve("docs/a.xls"));
        Samples.pdf(docs.resolve("b.pdf"), "plain");
        Path out = dir.resolve("OUT/meta.xls");
        // -r makes the scan descend into docs/sub. The export target lies in an OUT folder that
        // does not exist yet, so the workbook can only be read back if the run created it.
        String output = new Cli(dir).run("-d", dir.resolve("docs").toString(), "-r", "-type", "pdf,mo,oo", "-metadata", "export", "-fileExp", out.toString());
        assertTrue(output.contains("Processed files: 2"), output);
        List<String> rows = rows(out);
        // One header row plus one row per processed file.
        assertEquals(3, rows.size(), rows.toString());
        assertTrue(rows.get(0).startsWith("File|Compressed file|File type|Title|"), rows.get(0));
        // Empty fields between pipes are columns the sample has no value for, and --- in the
        // second column marks a file that did not come from an archive.
        assertEquals(dir.resolve("docs/a.xls") + "|---|Microsoft Office|My title||Ann||2023-11-14 22:13:20|2024-03-09 16:00:00|7||3|||Bob||||||ACME|||{Project=X1}|", rows.get(1));
        assertEquals(docs.resolve("b.pdf") + "|---|PDF|T1|S1|Ann|k1|2023-11-14 22:13:20|2024-03-09 16:00:00||||C1|P1||||||||||{Project=X1}|", rows.get(2));
    }

    /** A zip holding the files, each at its top. */
    static Path zip(Path zip, Path... files) throws Exception {
        // The "create" option makes the zip file system write a new archive, and closing it at the
        // end of the try block writes the entries to disk.
        try (FileSystem fs = FileSystems.newFileSystem(zip, Map.of("create", "true"))) {
            for (Path file : files) {
                Files.copy(file, fs.getPath(file.getFileName().toString()));
            }
        }
        return zip;
    }

    @Test
    void exportsTheArchiveContentsWithItsName() throws Exception {
        Path zip = zip(dir.resolve("a.zip"), Samples.xls(dir.resolve("a.xls")), Samples.pdf(dir.resolve("b.pdf"), "plain"));
        Path out = dir.resolve("x.xlsx");
        String output = new Cli(dir).run("-f", zip.toString(), "-metadata", "export", "-fileExp", out.toString());
        assertTrue(output.contains("Processed files: 2"), output);
        List<String> rows = rows(out);
        assertEquals(3, rows.size(), rows.toString());
        // For an archive member, the first column is its entry path inside the zip, with a leading
        // slash, and the second column is the archive's own path.
        assertTrue(rows.get(1).startsWith("/a.xls|" + zip + "|Microsoft Office|My title|"), rows.get(1));
        assertTrue(rows.get(2).startsWith("/b.pdf|" + zip + "|PDF|T1|"), rows.get(2));
    }

    @Test
    void anExportFileThatCannotBeWrittenExportsNothing() throws Exception {
        Samples.xls(dir.resolve("a.xls"));
        // A folder under the export name: it exists and cannot be written as a file, root or not
        Path out = Files.createDirectory(dir.resolve("meta.xls"));
        String output = new Cli(dir).run("-f", dir.resolve("a.xls").toString(), "-metadata", "export", "-fileExp", out.toString());
        assertTrue(output.contains("The file meta.xls in " + dir + " is in use or cannot be written"), output);
        assertTrue(output.contains("Processed files: 0"), output);
        // The folder is still there, so the failed export did not replace it.
        assertTrue(out.toFile().isDirectory());
    }

    @Test
    void exportWithoutFileExpProcessesNothing() throws Exception {
        Samples.xls(dir.resolve("a.xls"));
        String output = new Cli(dir).run("-f", dir.resolve("a.xls").toString(), "-metadata", "export");
        assertFalse(output.contains("Exporting") || output.contains("Processed files"), output);
        // The folder may hold only the sample plus install and tmp, which proves that no export
        // file was written here.
        assertEquals(List.of("a.xls", "install", "tmp"), List.of(dir.toFile().list()).stream().sorted().toList());
    }
}
