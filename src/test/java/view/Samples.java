package view;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Date;

import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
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
     * A .ppt with title, author and a last author.
     */
    public static Path ppt(Path file) throws Exception {
        try (HSLFSlideShow show = new HSLFSlideShow(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            show.createSlide();
            show.getSlideShowImpl().createInformationProperties();
            show.getSlideShowImpl().getSummaryInformation().setTitle("Slides");
            show.getSlideShowImpl().getSummaryInformation().setAuthor("Carla");
            show.getSlideShowImpl().getSummaryInformation().setLastAuthor("Dan");
            show.write(out);
        }
        return file;
    }
}
