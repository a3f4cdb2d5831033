package view;

import java.io.FileOutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Sample documents for the tests, each with metadata set, made with the libraries.
 */
public class Samples {

    /**
     * An .xls with title, author, last author, dates, revision, edit time, company and a custom
     * property.
     */
    public static Path xls(Path file) throws Exception {
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            wb.createSheet("s").createRow(0).createCell(0).setCellValue("hello world");
            wb.createInformationProperties();
            SummaryInformation si = wb.getSummaryInformation();
            si.setTitle("My title");
            si.setAuthor("Ann");
            si.setLastAuthor("Bob");
            si.setRevNumber("7");
            si.setCreateDateTime(new Date(1700000000000L));
            si.setLastSaveDateTime(new Date(1710000000000L));
            si.setEditTime(3L * 600000000L);
            wb.getDocumentSummaryInformation().setCompany("ACME");
            CustomProperties custom = new CustomProperties();
            custom.put("Project", "X1");
            wb.getDocumentSummaryInformation().setCustomProperties(custom);
            wb.write(out);
        }
        return file;
    }

    /**
     * An ODF document (text, spreadsheet, presentation) with meta.xml values, maybe encrypted.
     */
    public static Path odf(Path file, String kind, boolean encrypted) throws Exception {
        String type = "application/vnd.oasis.opendocument." + kind, ns = "urn:oasis:names:tc:opendocument:xmlns:",
                head = "<o:document-%s xmlns:o=\"" + ns + "office:1.0\" xmlns:m=\"" + ns + "meta:1.0\" xmlns:d=\"http://purl.org/dc/elements/1.1/\">";
        String[] parts = {"mimetype", type, "content.xml", String.format(head, "content") + "<o:body><o:" + kind + "/></o:body></o:document-content>",
            "meta.xml", String.format(head, "meta") + "<o:meta><d:title>T1</d:title><d:subject>S1</d:subject><m:keyword>k1</m:keyword><m:keyword>k2</m:keyword><d:description>D1</d:description>"
            + "<m:initial-creator>Ann</m:initial-creator><d:creator>Bob</d:creator><m:creation-date>2023-05-06T07:08:09</m:creation-date><d:date>2023-06-07T08:09:10.123</d:date>"
            + "<m:editing-cycles>7</m:editing-cycles><m:editing-duration>PT1H2M3S</m:editing-duration><m:user-defined m:name=\"Project\">X1</m:user-defined></o:meta></o:document-meta>",
            "META-INF/manifest.xml", "<m:manifest xmlns:m=\"" + ns + "manifest:1.0\"><m:file-entry m:full-path=\"/\" m:media-type=\"" + type
            + "\"/><m:file-entry m:full-path=\"content.xml\" m:media-type=\"text/xml\">" + (encrypted ? "<m:encryption-data/>" : "") + "</m:file-entry></m:manifest>"};
        try (FileSystem zip = FileSystems.newFileSystem(file, Map.of("create", "true", "noCompression", "true"))) {
            for (int i = 0; i < parts.length; i += 2) {
                if (i == 6) {
                    Files.createDirectory(zip.getPath("META-INF"));
                }
                Files.writeString(zip.getPath(parts[i]), parts[i + 1]);
            }
        }
        return file;
    }
}
