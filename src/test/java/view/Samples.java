package view;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Date;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.SummaryInformation;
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
     * A docx, xlsx or pptx (by the name) with core, extended and custom properties.
     */
    public static Path ooxml(Path file) throws Exception {
        String name = file.toString();
        try (POIXMLDocument doc = name.endsWith(".xlsx") ? new XSSFWorkbook() : name.endsWith(".pptx") ? new XMLSlideShow() : new XWPFDocument();
                FileOutputStream out = new FileOutputStream(file.toFile())) {
            var core = doc.getProperties().getCoreProperties();
            core.setTitle("My title");
            core.setCreator("Ann");
            core.setDescription("Draft notes");
            core.setLastModifiedByUser("Bob");
            core.setRevision("7");
            core.setCreated(new Nullable<>(new Date(1700000000000L)));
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
