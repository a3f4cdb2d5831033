package core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import model.DocumentMetadata;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import util.PdfDates;
import view.MetaCleanCL;

/**
 * Exports the metadata of the processed files to an Excel workbook, one row a file. The workbook
 * is kept in memory and written once, at the end of the run.
 */
public class MetadataExporter {

    private String file;

    private Workbook workbook;

    /**
     * Creates the workbook (.xlsx when the name ends so, else .xls) with its header row:
     * "correcto", "ficheroAbierto" when the file exists and cannot be written, or the error text.
     */
    public ExportResult open(String file) {
        if (new File(file).exists()) {
            // Opened for appending, which changes nothing but fails on a file in use or read-only
            try (FileOutputStream probe = new FileOutputStream(file, true)) {
            } catch (IOException e) {
                return new ExportResult("ficheroAbierto");
            }
        }
        try {
            Workbook book = file.toLowerCase().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
            Row row = book.createSheet("Metadata").createRow(0);
            int i = 0;
            // The columns: file, archive, type, the values of values() and the custom properties
            for (String key : new String[]{"exportFichero", "exportArchivo", "exportTipo"}) {
                row.createCell(i++).setCellValue(MetaCleanCL.messages.getString(key));
            }
            for (String key : values(new DocumentMetadata(), file).keySet()) {
                row.createCell(i++).setCellValue(StringUtils.removeEnd(MetaCleanCL.messages.getString(key), ":"));
            }
            row.createCell(i).setCellValue(StringUtils.removeEnd(MetaCleanCL.messages.getString("jCheckPropPersonalizadas"), ":"));
            workbook = book;
            this.file = file;
            return new ExportResult("correcto");
        } catch (Exception e) {
            return new ExportResult(e.toString());
        }
    }

    /**
     * Adds the row of one file: its path (inside the archive for archive contents), archive name,
     * type and values.
     */
    public ExportResult export(DocumentMetadata metadata, String pathFile) throws ParseException {
        Sheet sheet = workbook.getSheetAt(0);
        Row row = sheet.createRow(sheet.getLastRowNum() + 1);
        row.createCell(0).setCellValue(pathFile);
        row.createCell(1).setCellValue(metadata.getArchiveName());
        row.createCell(2).setCellValue(metadata.getFileType());
        int i = 3;
        for (String value : values(metadata, pathFile).values()) {
            row.createCell(i++).setCellValue(value);
        }
        if (!metadata.getCustomProperties().isEmpty()) {
            row.createCell(i).setCellValue(metadata.getCustomProperties().toString());
        }
        return new ExportResult("correcto");
    }

    /**
     * Writes the workbook to the export file; called once, at exit.
     */
    public void write() throws IOException {
        if (workbook != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
        }
    }

    /**
     * The values of a document as printMetadata shows them, keyed by their label in the bundle, in
     * its order; null where it shows nothing. Custom properties are left out.
     */
    static Map<String, String> values(DocumentMetadata metadata, String pathFile) throws ParseException {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("checkTitulo", metadata.getTitle());
        values.put("checkAsunto", metadata.getSubject());
        values.put("checkAutor", metadata.getAuthor());
        values.put("checkPalabrasClave", metadata.getKeywords());
        values.put("checkboxCreado", date(metadata.getCreationDate(), pathFile));
        values.put("checkboxModificado", date(metadata.getModificationDate(), pathFile));
        values.put("jCheckNRevision", "0".equals(metadata.getRevisionNumber()) ? null : metadata.getRevisionNumber());
        values.put("jCheckTipoContenido", metadata.getContentType());
        values.put("jCheckTiempoEdicion", (metadata.getEditionTotalTime() > 0) ? Long.toString(metadata.getEditionTotalTime()) : null);
        values.put("checkCreatorTool", metadata.getCreator());
        values.put("checkProducerTool", metadata.getProducer());
        values.put("jCheckModifiedBy", metadata.getLastModifiedBy());
        values.put("jCheckFechaImpresion", metadata.getLastPrintedDate());
        values.put("jCheckImpresoPor", metadata.getLastPrintedBy());
        values.put("jCheckComentarios", metadata.getComments());
        values.put("jCheckPlantilla", metadata.getTemplate());
        values.put("jCheckCategoria", metadata.getCategory());
        values.put("checkCompany", metadata.getCompany());
        values.put("checkManager", metadata.getManager());
        values.put("jCheckEstatus", metadata.getStatus());
        return values;
    }

    private static String date(String date, String pathFile) throws ParseException {
        if (date == null || date.isEmpty()) {
            return null;
        }
        return pathFile.toLowerCase().endsWith(".pdf") ? Utils.formatPdfDate(PdfDates.parse(date)) : Utils.toDisplayDate(date);
    }
}
