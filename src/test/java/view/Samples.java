/*
 * Builds small sample files of several formats with known metadata values, which the tests then
 * search for, view and remove. Each method writes to the path it is given and returns that same
 * path, so a call can sit inside an expression. Office and PDF files are made through POI and
 * PDFBox, and RTF and ODF are written as text. Media and images come from running ffmpeg and
 * exiftool as outside processes found on the PATH. Values such as the title "My title" and the
 * custom property Project=X1 recur across formats, so one search file can match several kinds.
 */
package view;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.util.Nullable;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Sample documents for the tests, each with metadata set, made with the libraries.
 */
public class Samples {

    /**
     * An .xls with title, author, last author, dates, revision, edit time, company and a custom
     * property.
     */
    public static Path xls(Path file) throws Exception {
        // Both resources are closed when the block ends, after wb.write has finished, so the file
        // is complete before the path is returned.
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            wb.createSheet("s").createRow(0).createCell(0).setCellValue("hello world");
            // A new workbook has no summary property sets until this call, and the two getters
            // below read the sets it creates.
            wb.createInformationProperties();
            SummaryInformation si = wb.getSummaryInformation();
            si.setTitle("My title");
            si.setAuthor("Ann");
            si.setLastAuthor("Bob");
            si.setRevNumber("7");
            // Fixed epoch milliseconds rather than the current time, so the stored dates are the
            // same on every run and tests can match them exactly.
            si.setCreateDateTime(new Date(1700000000000L));
            si.setLastSaveDateTime(new Date(1710000000000L));
            si.setEditTime(3L * 600000000L);
            wb.getDocumentSummaryInformation().setCompany("ACME");
            // Custom property Project=X1, which SearchTest matches by both name and value.
            CustomProperties custom = new CustomProperties();
            custom.put("Project", "X1");
            wb.getDocumentSummaryInformation().setCustomProperties(custom);
            wb.write(out);
        }
        return file;
    }

    /**
     * A .ppt with title, author and a last author.
     */
    public static Path ppt(Path file) throws Exception {
        try (HSLFSlideShow show = new HSLFSlideShow(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            show.createSlide();
            // The property sets of a .ppt belong to the underlying slide show object, so they are
            // created and filled through getSlideShowImpl.
            show.getSlideShowImpl().createInformationProperties();
            show.getSlideShowImpl().getSummaryInformation().setTitle("Slides");
            show.getSlideShowImpl().getSummaryInformation().setAuthor("Carla");
            show.getSlideShowImpl().getSummaryInformation().setLastAuthor("Dan");
            show.write(out);
        }
        return file;
    }

    /**
     * An .rtf written by hand: title, author, last author, creation time, revision and company.
     */
    public static Path rtf(Path file) throws Exception {
        // Java's "\\" gives one backslash, so the file starts with {\rtf1. The info group holds
        // \title, \author, \operator (the last author), \creatim with year, month, day, hour and
        // minute, \version7 and a company inside a {\* ...} group. The body line is repeated 30
        // times, and Files.writeString returns the path it wrote.
        return Files.writeString(file, "{\\rtf1\\ansi{\\fonttbl{\\f0 Times;}}{\\info{\\title My title}{\\author Ann}{\\operator Bob}"
                + "{\\creatim\\yr2023\\mo11\\dy14\\hr22\\min13}{\\version7}{\\*\\company ACME}}\n" + "\\pard Hello world\\par\n".repeat(30) + "}");
    }

    /**
     * An .mp3 (source "sine") or .avi ("testsrc") made by ffmpeg, with a title and an artist.
     */
    public static Path media(Path file, String source) throws Exception {
        // The lavfi input with "=d=1" generates one second of the named test source, and ffmpeg
        // picks the output format from the file's extension. inheritIO sends ffmpeg's errors to
        // the test output, and waitFor blocks until the file is written.
        new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", source + "=d=1", "-metadata", "title=My title", "-metadata", "artist=Ann", file.toString())
                .inheritIO().start().waitFor();
        return file;
    }

    /**
     * A 32x32 image in its extension's format (jpg, png, tif), tagged by exiftool: Artist Ann,
     * Copyright ACME, a GPS position, Comment Hi, Make Cam (IFD0 values in a TIFF).
     */
    public static Path image(Path file) throws Exception {
        // i runs from 0 to 1023 and sets each of the 32x32 pixels once, with column i % 32 and row
        // i / 32. For example, i = 33 sets pixel (1, 1).
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 1024; i++) {
            img.setRGB(i % 32, i / 32, i * 7919);
        }
        String name = file.toString();
        // The ImageIO format name is the text after the last dot, so "a.jpg" gives "jpg".
        ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), file.toFile());
        // exiftool rewrites the file in place without leaving a backup copy. Its output is not
        // read, and waitFor only makes the tags present before the path is returned.
        new ProcessBuilder("exiftool", "-overwrite_original", "-Artist=Ann", "-Copyright=ACME", "-GPSPosition=40.4 N, 3.7 W", "-Comment=Hi", "-Make=Cam", name).start().waitFor();
        return file;
    }

    /**
     * A PDF with every information value (dates 1700000000000 and 1710000000000 ms), a custom entry Project=X1 and an
     * XMP stream; kind "signed" adds a signature, "encrypted" a user password.
     */
    public static Path pdf(Path file, String kind) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            // Each entry "Key=Value" is split at ';' and then at '=', so "Project=X1" gives key
            // Project and value X1. All entries, including the standard keys and the PDF date
            // strings, go into the information dictionary as plain strings, and no value may
            // contain '=' or ';'.
            for (String entry : "Title=T1;Author=Ann;Subject=S1;Keywords=k1;Creator=C1;Producer=P1;CreationDate=D:20231114221320Z;ModDate=D:20240309160000Z;Project=X1".split(";")) {
                doc.getDocumentInformation().setCustomMetadataValue(entry.split("=")[0], entry.split("=")[1]);
            }
            // Attaches an empty metadata stream to the catalog, so the file has an XMP stream to
            // find.
            doc.getDocumentCatalog().setMetadata(new PDMetadata(doc));
            // Any kind other than "signed" or "encrypted", such as "plain", leaves the document
            // unsigned and unprotected.
            if (kind.equals("signed")) {
                doc.addSignature(new PDSignature());
            } else if (kind.equals("encrypted")) {
                // Owner password "o" and user password "u", with the default access permissions.
                doc.protect(new StandardProtectionPolicy("o", "u", new AccessPermission()));
            }
            doc.save(file.toFile());
        }
        return file;
    }

    /**
     * An ODF document (text, spreadsheet, presentation) with meta.xml values, maybe encrypted.
     */
    public static Path odf(Path file, String kind, boolean encrypted) throws Exception {
        // head is a format string whose %s becomes "content" or "meta", giving the root elements
        // o:document-content and o:document-meta.
        String type = "application/vnd.oasis.opendocument." + kind, ns = "urn:oasis:names:tc:opendocument:xmlns:",
                head = "<o:document-%s xmlns:o=\"" + ns + "office:1.0\" xmlns:m=\"" + ns + "meta:1.0\" xmlns:d=\"http://purl.org/dc/elements/1.1/\">";
        // parts holds pairs: each even index is a path in the archive and the next index is its
        // text. When encrypted is true, the manifest entry for content.xml gets an empty
        // encryption-data element, while content.xml itself stays plain.
        String[] parts = {"mimetype", type, "content.xml", String.format(head, "content") + "<o:body><o:" + kind + "/></o:body></o:document-content>",
            "meta.xml", String.format(head, "meta") + "<o:meta><d:title>T1</d:title><d:subject>S1</d:subject><m:keyword>k1</m:keyword><m:keyword>k2</m:keyword><d:description>D1</d:description>"
            + "<m:initial-creator>Ann</m:initial-creator><d:creator>Bob</d:creator><m:creation-date>2023-05-06T07:08:09</m:creation-date><d:date>2023-06-07T08:09:10.123</d:date>"
            + "<m:editing-cycles>7</m:editing-cycles><m:editing-duration>PT1H2M3S</m:editing-duration><m:user-defined m:name=\"Project\">X1</m:user-defined></o:meta></o:document-meta>",
            "META-INF/manifest.xml", "<m:manifest xmlns:m=\"" + ns + "manifest:1.0\"><m:file-entry m:full-path=\"/\" m:media-type=\"" + type
            + "\"/><m:file-entry m:full-path=\"content.xml\" m:media-type=\"text/xml\">" + (encrypted ? "<m:encryption-data/>" : "") + "</m:file-entry></m:manifest>"};
        // The zip file system creates the file and stores entries without compression. The loop
        // writes mimetype first.
        try (FileSystem zip = FileSystems.newFileSystem(file, Map.of("create", "true", "noCompression", "true"))) {
            for (int i = 0; i < parts.length; i += 2) {
                // Index 6 is the pair for META-INF/manifest.xml, and the zip file system needs its
                // directory to exist before a file can be written into it.
                if (i == 6) {
                    Files.createDirectory(zip.getPath("META-INF"));
                }
                Files.writeString(zip.getPath(parts[i]), parts[i + 1]);
            }
        }
        return file;
    }

    /**
     * A docx, xlsx or pptx (by the name) with core, extended and custom properties.
     */
    public static Path ooxml(Path file) throws Exception {
        String name = file.toString();
        // The document type follows the file's ending: ".xlsx" gives a workbook, ".pptx" a slide
        // show, and any other name a word document.
        try (POIXMLDocument doc = name.endsWith(".xlsx") ? new XSSFWorkbook() : name.endsWith(".pptx") ? new XMLSlideShow() : new XWPFDocument();
                FileOutputStream out = new FileOutputStream(file.toFile())) {
            var core = doc.getProperties().getCoreProperties();
            core.setTitle("My title");
            core.setCreator("Ann");
            core.setDescription("Draft notes");
            core.setLastModifiedByUser("Bob");
            core.setRevision("7");
            // setCreated takes the date wrapped in POI's Nullable.
            core.setCreated(new Nullable<>(new Date(1700000000000L)));
            // The extended properties are set on the underlying properties object returned here.
            var ext = doc.getProperties().getExtendedProperties().getUnderlyingProperties();
            ext.setCompany("ACME");
            ext.setManager("Carl");
            ext.setTemplate("Normal.dotm");
            ext.setTotalTime(3);
            doc.getProperties().getCustomProperties().addProperty("Project", "X1");
            doc.write(out);
        }
        return file;
    }
}
