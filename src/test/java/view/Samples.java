package view;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.imageio.ImageIO;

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

    /**
     * An .rtf written by hand: title, author, last author, creation time, revision and company.
     */
    public static Path rtf(Path file) throws Exception {
        return Files.writeString(file, "{\\rtf1\\ansi{\\fonttbl{\\f0 Times;}}{\\info{\\title My title}{\\author Ann}{\\operator Bob}"
                + "{\\creatim\\yr2023\\mo11\\dy14\\hr22\\min13}{\\version7}{\\*\\company ACME}}\n" + "\\pard Hello world\\par\n".repeat(30) + "}");
    }

    /**
     * An .mp3 (source "sine") or .avi ("testsrc") made by ffmpeg, with a title and an artist.
     */
    public static Path media(Path file, String source) throws Exception {
        new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", source + "=d=1", "-metadata", "title=My title", "-metadata", "artist=Ann", file.toString())
                .inheritIO().start().waitFor();
        return file;
    }

    /**
     * A 32x32 image in its extension's format (jpg, png, tif), tagged by exiftool: Artist Ann,
     * Copyright ACME, a GPS position, Comment Hi, Make Cam (IFD0 values in a TIFF).
     */
    public static Path image(Path file) throws Exception {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 1024; i++) {
            img.setRGB(i % 32, i / 32, i * 7919);
        }
        String name = file.toString();
        ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), file.toFile());
        new ProcessBuilder("exiftool", "-overwrite_original", "-Artist=Ann", "-Copyright=ACME", "-GPSPosition=40.4 N, 3.7 W", "-Comment=Hi", "-Make=Cam", name).start().waitFor();
        return file;
    }
}
