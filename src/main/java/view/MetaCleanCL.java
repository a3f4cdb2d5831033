/*
 * Runs a command-line metadata tool. main sets the mail-file and isOutlookApp modes, the locale
 * and the message bundle, then builds the instance. The constructor parses options and either
 * answers a one-shot command (version, ID, activation, update, help) or gathers files from a list,
 * a directory listing or extracted archives, optionally filtered by a search template. Each file
 * goes to processFile, which picks a cleaner or reader by extension and reports through
 * showMessage; showMessage tags, counts and routes every message. Static state (options,
 * licenseManager, the counters, extractedArchives) links these steps: the exporter is opened
 * before the loop, and archives are rebuilt and their extraction folders deleted after it.
 */
package view;

import cleaners.AviCleaner;
import cleaners.Mp3Cleaner;
import cleaners.OdfCleaner;
import cleaners.Office97Cleaner;
import cleaners.OoxmlCleaner;
import cleaners.PdfCleaner;
import cleaners.RtfCleaner;

import core.ExportResult;
import core.LicenseManager;
import core.MetadataExporter;
import core.SyncMonitor;
import core.Utils;

import logging.LogFormatter;

import lombok.SneakyThrows;

import media.MediaMetadataTool;
import media.ToolFeature;

import meta.MetadataTable;

import model.DocumentMetadata;
import model.SyncConfig;

import app.office.meta.MetadataReader;
import readers.Mp3MetadataReader;
import readers.OdfMetadataReader;
import app.office.meta.OoxmlMetadataReader;
import readers.PdfMetadataReader;
import readers.RtfMetadataReader;

import sevenzip.SevenZipCompressor;

import tags.TagSet;

import util.PdfDates;

import zip.ZipBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Main class MetaCleanCL
 */
public class MetaCleanCL {

    /**
     * Max file size in bytes.
     */
    public static long maxFileSize = 1024L * 1024 * 1024;

    /**
     * Chosen in main from the default language. Spanish selects es_ES and anything else en_US; the
     * value only feeds the bundle lookup.
     */
    public static Locale locale;

    /**
     * Loaded in main before the constructor runs. Nearly every message is a key looked up here, so
     * code that uses it before main sets it fails with a null reference.
     */
    public static ResourceBundle messages;

    /**
     * Shared license and mode state read by every method: trial and edition checks, platform
     * tests, the mail-file and isOutlookApp flags, the preprocess, sync-mixed and debug switches,
     * and lastError after archive rebuilds.
     */
    public static final LicenseManager licenseManager = new LicenseManager();

    /**
     * A trial batch goes ahead only when it has fewer files than this. With the value 3, two files
     * pass the constructor's trial checks and three do not. main raises the value to 10000 in the
     * isOutlookApp mode.
     */
    private static int maxTrialFiles = 3;

    /**
     * Scratch folder under the system temp directory. Processed copies are written here with a
     * random suffix when no output folder applies. Its write permission is checked before the
     * loop, and main empties it in the isOutlookApp mode.
     */
    public static String tempInputDir = Paths.get(System.getProperty("java.io.tmpdir") + File.separator + "tempZipMCCL_x").toString();

    /**
     * Folder name that tempOutputDir is built from. Any path containing it is treated as coming
     * from an extracted archive, which changes output naming, ownership handling and how messages
     * describe the file.
     */
    public static String zipExtractDirName = "tempZipMCCL_xx";

    /**
     * Folder whose paths are mapped back to their source archive during view and export, by
     * matching against the folders recorded in extractedArchives.
     */
    public static String tempOutputDir = Paths.get(System.getProperty("java.io.tmpdir") + File.separator + zipExtractDirName).toString();

    /**
     * Gets a FileHandler only when a sync configuration names a writable log file. Once a handler
     * is set, showMessage and printMetadata write here instead of to the console.
     */
    public static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("SchedulerTask");

    public static java.util.logging.Logger syncLogger = java.util.logging.Logger.getLogger("CheckSyncStart");

    public static FileHandler logFileHandler, backupLogHandler;

    /**
     * verbose gates the per-file success line in processFile and the trial-limit message in
     * validateFiles.
     */
    public static Boolean verbose = false, quietMode = false;

    /**
     * Parsed argument map shared by the constructor, loadMetadata, outputPath and processFile. It
     * is replaced by the parser, and it is cleared when export meets a media file or a search
     * template fails, so later checks see only what is left.
     */
    static HashMap options = new HashMap(100);

    /**
     * Maps each archive path (the key) to its extraction folder (the value). A value may instead
     * hold a status word such as ZipReadError or ZipBomb, which the reporting code finds by
     * substring. The map stays null when no archive is involved.
     */
    static HashMap extractedArchives = null;

    /**
     * Created with STAY_OPEN on the first media file and reused for every later media file in the
     * run.
     */
    public static MediaMetadataTool mediaTool = null;

    /**
     * Output folder with a trailing separator, or null to write into the temp folder. outputPath
     * appends relative names straight onto it, so the trailing separator has to stay.
     */
    private String outputDir = null;

    /**
     * Set false by validateFiles when a trial check fails. After that, archive files are not
     * merged, the monitor does not start and the no-files message is not shown.
     */
    private boolean persistent = true;

    /**
     * Opened by the constructor for export runs and used by the export branch of processFile.
     * getMetadataExporter exposes it.
     */
    private static MetadataExporter metadataExporter = null;

    /**
     * Latest status from opening the export file or exporting one file. After opening, the
     * constructor checks that the status contains correcto.
     */
    ExportResult exportResult = null;

    /**
     * Raised by showMessage for each message tagged Error, and printed in the end-of-run summary.
     */
    private static int errorCount = 0;

    /**
     * Raised by showMessage for each message tagged Warning, and printed in the summary.
     */
    private static int warningCount = 0;

    /**
     * Raised for each saved or exported file in processFile, and for each file that
     * needsProcessing skips as already handled.
     */
    private static int processedCount = 0;

    /**
     * Validated files found inside extracted archives. After the loop it decides which archives
     * are rebuilt, and describeZipEntry uses it to name an entry.
     */
    private DefaultListModel zipFileList = null;

    /**
     * Monitor built by startMonitor. In watch and sync runs it is started after the batch.
     */
    public static SyncMonitor syncMonitor = null;

    /**
     * Non-null only when the configSync option is given. It switches the constructor to monitor
     * mode, skips the upfront file listing and makes startMonitor build the five-row table.
     */
    public static SyncConfig syncConfig = null;

    public static DefaultListModel fileListModel = new DefaultListModel();

    public static BufferedWriter logWriter = null;

    public static final String lineSeparator = System.lineSeparator();

    /**
     * Directory for the log files to be sent.
     */
    public static String sendLogDirectory = new File(licenseManager.getProcessedLogFile()).getParent() + File.separator + "metaCleanSendLogFiles";

    /**
     * Parses the command line arguments and runs the requested action.
     *
     * @param args command line arguments
     */
    public MetaCleanCL(String[] args) {
        // processFiles gates the file loop at the end. Every branch that answers a command by
        // itself, or fails, sets it false. args is reused below as the list of files to process.
        Boolean processFiles = true;
        outputDir = null;
        // Holds the files listed inside extracted archives. ArrayUtils.addAll treats the starting
        // null as empty, so the first listing becomes the whole array.
        String[] archiveFiles = null;
        // Gives suffixes from 0 to 9999 for temp names. Two inputs named report.docx will usually
        // land as report_4821.docx and report_77.docx instead of overwriting each other.
        Random random = new Random();
        // Exactly the two arguments -v -outlookApp print the version before any license check. The
        // substring taken from "v." drops the product name and keeps only the text that starts
        // with v.
        if (args.length == 2 && args[0].contentEquals("-v") && args[1].contentEquals("-outlookApp")) {
            System.out.println("MetaClean for Outlook v.5.3.3".substring("MetaClean for Outlook v.5.3.3".indexOf("v.")));
            return;
        }
        // Each license state picks its own version text. A trial splits on enterprise. Codes 8 and
        // 20 count only when the license is not enterprise, while 21, 22 and 17 stand alone. Any
        // other code, or 8 or 20 on an enterprise license, marks the license invalid with
        // errorLicenseArch.
        if (licenseManager.isTrial()) {
            licenseManager.setVersionText((licenseManager.isEnterprise()) ? "MetaClean Command Line v.3.6.0 -Enterprise Edition (Trial License)-" : "MetaClean Command Line v.3.6.0 -Personal Edition (Trial License)-");
        } else if (licenseManager.getLicenseType().equals("8") && !licenseManager.isEnterprise()) {
            licenseManager.setVersionText("MetaClean Command Line v.3.6.0 -Professional Standard Edition License-");
        } else if (licenseManager.getLicenseType().equals("20") && !licenseManager.isEnterprise()) {
            licenseManager.setVersionText("MetaClean Command Line v.3.6.0 -Professional Extended Edition License-");
        } else if (licenseManager.getLicenseType().equals("21")) {
            licenseManager.setVersionText("MetaClean Command Line v.3.6.0 -Enterprise Standard Edition License-");
        } else if (licenseManager.getLicenseType().equals("22")) {
            licenseManager.setVersionText("MetaClean Command Line v.3.6.0 -Enterprise Extended Edition License-");
        } else if (licenseManager.getLicenseType().equals("17")) {
            /*== MetaClean for Outlook ==*/
            if (args[0].toLowerCase().contentEquals("-mailfiles") || args[0].toLowerCase().contentEquals("-activate") || args[0].toLowerCase().contentEquals("-v") || args[0].toLowerCase().contentEquals("-metacleanid") || args[0].toLowerCase().contentEquals("-updatemetaclean")) {
                // Code 17 accepts only -mailFiles, -activate, -v, -MetaCleanID or -updateMetaClean
                // as the first argument, matched ignoring case. -v answers at once. Any other
                // first argument prints ScheduledTaskMsg4 with that argument filled in and ends
                // the run.
                if (args[0].toLowerCase().contentEquals("-v")) {
                    System.out.println("MetaClean for Outlook -Professional License-");
                    return;
                }
                licenseManager.setVersionText("MetaClean for Outlook -Professional License-");
            } else {
                System.out.println("Microsoft Outlook License Code :::: " + messages.getString("ScheduledTaskMsg4").replace("XXX", args[0]));
                return;
            }
        } else {
            licenseManager.setLicenseInvalid(true);
            licenseManager.setLicenseMessage("errorLicenseArch");
        }
        // From here the options drive everything. args still holds the raw arguments until a
        // branch replaces it with the list of files.
        options = Utils.parseArguments(args, messages);
        // A blocked run only reports. Invalid licenses are always blocked. Trial licenses are
        // blocked when the limit is reached or the temp files were altered, except for ID,
        // version, help and activation requests, which still get through.
        if (licenseManager.isLicenseInvalid() || (licenseManager.isTrial() && !options.containsKey("MetaCleanID") && !options.containsKey("version") && !options.containsKey("help") && !options.containsKey("codActivacion") && (licenseManager.isTrialLimitReached() || licenseManager.areTempFilesTampered()))) {
            if (options.containsKey("inputFiles")) {
                // The level Integer.MAX_VALUE / 200000000 is 10 in integer division, a positive
                // level, so showMessage tags and counts the text. An empty license message falls
                // back to cadenaActivacionDeOtroEquipo.
                showMessage(messages.getString((licenseManager.getLicenseMessage().isEmpty()) ? "cadenaActivacionDeOtroEquipo" : licenseManager.getLicenseMessage()), licenseManager.getVersionText(), Integer.MAX_VALUE / 200000000);
            } else if (args != null && args.length == 1 && args[0].equalsIgnoreCase("-MetaCleanID")) {
                System.out.println(Utils.getMetaCleanId());
            } else {
                System.out.println(licenseManager.getVersionText());
                if (!licenseManager.getLicenseMessage().isEmpty()) {
                    showMessage(messages.getString(licenseManager.getLicenseMessage()), licenseManager.getVersionText(), Integer.MAX_VALUE / 200000000);
                }
            }
        } else {
            // The update option returns in every case. A value that already holds -updateMetaClean
            // or the error phrase is printed as it stands. A value starting with -outlookApp
            // updates using the product string plus that value, and any other value is passed
            // alone.
            if (options.containsKey("updateMetaClean")) {
                if (!((String) options.get("updateMetaClean")).contains("-updateMetaClean") && !((String) options.get("updateMetaClean")).contains("An error occurred while")) {
                    if (((String) options.get("updateMetaClean")).startsWith("-outlookApp")) {
                        System.out.print(Utils.updateMetaClean("MetaClean for Outlook v.5.3.3", ((String) options.get("updateMetaClean"))));
                    } else {
                        System.out.print(Utils.updateMetaClean(((String) options.get("updateMetaClean")), ""));
                    }
                } else {
                    System.out.print(((String) options.get("updateMetaClean")));
                }
                return;
            } else if (options.containsKey("sendMetadata")) {
                // Sends the processed metadata and ends the run without touching any file.
                Utils.sendMetadata();
                return;
            }
            // An expired subscription still accepts an activation code here, before the temp
            // folders are made. Otherwise activation is handled with the other one-shot commands
            // further down.
            if (licenseManager.getLicenseMessage().contentEquals("msgSubscriptionExpired") && options.containsKey("codActivacion")) {
                System.out.println(Utils.activate((String) options.get("codActivacion")));
                return;
            }
            if (options.containsKey("processedFiles")) {
                // The value of this option is printed as it stands, and the run ends.
                System.out.println((String) options.get("processedFiles"));
                return;
            }
            if ((options != null) && (options.containsKey("configSync"))) {
                // A sync configuration replaces the command-line files. args is cleared, so
                // validateFiles later builds an empty list and only the monitor handles files.
                args = null;
                syncConfig = Utils.loadSyncConfig((String) options.get("configSync"), "leeEntradas");
                // firstRun is cleared on the loaded object only; nothing here writes it back to
                // the configuration source.
                if (syncConfig.isFirstRun()) {
                    syncConfig.setFirstRun(false);
                }
                if (syncConfig.getLogFile() != null && !syncConfig.getLogFile().isEmpty()) {
                    String directorio = new File(syncConfig.getLogFile()).getParent();
                    // A log name with no folder part has no parent. In that case no handler is
                    // made and the run goes on without a log file.
                    if (directorio != null) {
                        // The folder must exist and accept a probe file named template.bin before
                        // a handler is made. Otherwise processFiles turns false and
                        // ScheduledTaskMsg34 names the folder.
                        if ((new File(directorio).isDirectory()) && (Utils.canWriteFile(new File(directorio + File.separator + "template.bin")))) {
                            try {
                                // The extension is replaced by _%g.log, and the handler rotates
                                // over five files of 1 MiB each in append mode. For example,
                                // /var/log/clean.log gives clean_0.log through clean_4.log in the
                                // same folder.
                                logFileHandler = new FileHandler(syncConfig.getLogFile().substring(0, syncConfig.getLogFile().lastIndexOf(".")) + "_%g.log", 1024 * 1024, 5, true);
                                // Parent handlers are turned off so log lines reach only the file
                                // and are not printed to the console as well.
                                logger.setUseParentHandlers(false);
                                logger.addHandler(logFileHandler);
                                logFileHandler.setFormatter(new LogFormatter());
                            } catch (Exception e) {
                                // A log setup failure keeps the options but stops directory and
                                // sync processing, because processFiles is now false.
                                processFiles = false;
                                showMessage("Error in log file creation: " + e.getMessage(), messages.getString("ScheduledTaskTitle"), 2);
                            }
                        } else {
                            processFiles = false;
                            showMessage(messages.getString("ScheduledTaskMsg34").replace("XXX", directorio), messages.getString("ScheduledTaskTitle"), 2);
                        }
                    }
                }
            }
            // The isOutlookApp mode always writes into the temp input folder; otherwise -o sets
            // the folder. The added separator lets outputPath append relative names directly.
            if ((options != null) && ((options.containsKey("outputDirectory")) || licenseManager.isOutlookApp())) {
                outputDir = (licenseManager.isOutlookApp()) ? tempInputDir + File.separator : (String) options.get("outputDirectory") + File.separator;
            }
            // Export refuses media files. The first input whose extension is found in the list
            // replaces all options with a single error entry, which the error branch below
            // reports. The test is a substring search of the list, so jpg matches through .jpg.
            if (options != null && options.containsKey("inputFiles") && options.containsKey("metadata") && ((String) options.get("metadata")).contentEquals("export")) {
                args = ((String) options.get("inputFiles")).split(":>separador:::");
                for (int x = 0; x < args.length; x++) {
                    String extension = args[x];
                    if (StringUtils.contains(".dcp, .exv, .gif, .hdp, .wdp, .jxr, .jp2, .icc, .icm, .jpf, .j2k, .jpm, .jpx, .jpeg, .jpg, .jpe, .mie, .mos, .mpo, .png, .jng, .mng, .psd, .psb, .thm, .tiff, .tif, .vrd, .dng, .arw, .cr2, .dng, .fff, .cs1, .erf, .iiq, .mef, .mrw, .nef, .nrw, .orf, .pef, .raf, .raw, .rw2, .rwl, .sr2, .srw, .x3f, .3g2, .3gp2, .3gp, .3gpp, .dvb, .f4a, .f4b, .f4p, .f4v, .m4a, .m4b, .m4p, .m4v, .mov, .qt, .mp3, .mp4, .mqv, .qtif, .qti, .qif, .avi", extension.substring(extension.lastIndexOf(".") + 1).toLowerCase())) {
                        String metadataText = messages.getString("ScheduledTaskMsg36").replace("XXX", "export");
                        // Clearing the map first leaves error as its only entry, and the error
                        // branch reads that entry as the first one in the map.
                        options.clear();
                        options.put("error", metadataText);
                        break;
                    }
                }
            }
            DocumentMetadata metadata = null, metaSearch = null;
            // Any metadata action (a template, remove, export or view) builds its DocumentMetadata
            // now, before the temp folders are made, so a load error can stop the run.
            if (options.get("metadata") != null) {
                metadata = loadMetadata((String) options.get("metadata"));
            }
            if (options.containsKey("metaSearch")) {
                // A search template that fails to load clears all options and stops processing
                // after its message is shown.
                metaSearch = Utils.loadMetaSearch((String) options.get("metaSearch"));
                if (metaSearch.hasError()) {
                    showMessage(metaSearch.getErrorMessage(), messages.getString("ScheduledTaskTitle"), 2);
                    processFiles = false;
                    options.clear();
                }
            }
            File escritura = new File(tempInputDir);
            File lectura = new File(tempOutputDir);
            // Both temp folders are made before any branch lists or extracts files; mkdirs also
            // creates missing parent folders.
            if (!escritura.exists()) {
                escritura.mkdirs();
            }
            if (!lectura.exists()) {
                lectura.mkdirs();
            }
            // A template or export setup error ends the run here with its message, and nothing is
            // listed or processed.
            if (metadata != null && metadata.hasError()) {
                showMessage(metadata.getErrorMessage(), messages.getString("ScheduledTaskTitle"), 2);
                processFiles = false;
            } else if (options != null && !options.containsKey("help")) {
                if (options != null && options.containsKey("MetaCleanID")) {
                    System.out.println(Utils.getMetaCleanId());
                    processFiles = Boolean.FALSE;
                } else if (options != null && options.containsKey("codActivacion")) {
                    System.out.println(Utils.activate((String) options.get("codActivacion")));
                    processFiles = Boolean.FALSE;
                } else if (options != null && options.containsKey("version")) {
                    System.out.println(licenseManager.getVersionText());
                    // Licensed runs also show the subscription end, or Perpetual when none is set.
                    if (!licenseManager.isTrial()) {
                        System.out.println(messages.getString("FechaFinSuscripcion") + " " + (licenseManager.getSubscriptionEnd().isEmpty() ? "Perpetual" : licenseManager.getSubscriptionEnd()));
                    }
                    processFiles = Boolean.FALSE;
                } else if (options != null && (options.containsKey("inputDirectory") && syncConfig == null && !Utils.isLocalVolume((String) options.get("inputDirectory")))) {
                    showMessage("--------------------------------------------------------------------------------------------------------------------------------", "", 2);
                    showMessage(messages.getString("watchDirVolumenesExternos"), "", 2);
                    showMessage("--------------------------------------------------------------------------------------------------------------------------------", "", 2);
                    processFiles = Boolean.FALSE;
                } else if (options != null && options.containsKey("error")) {
                    // The value of the first map entry becomes the license text. When export met a
                    // media file, that entry is the only one, so it holds the error text.
                    licenseManager.setLicenseMessage((String) ((Map.Entry) options.entrySet().iterator().next()).getValue());
                    licenseManager.setLicenseInvalid(true);
                    showMessage(licenseManager.getLicenseMessage(), messages.getString("cadenaActivacionIncorrecta"), 10);
                    processFiles = false;
                } else if (options != null && options.containsKey("inicializacionMetaCleanSync")) {
                    processFiles = false;
                } else if (options != null && options.containsKey("inputFiles")) {
                    // The mail-file mode skips the version banner. Level 0 prints the banner
                    // without any tag.
                    if (!licenseManager.isMailFiles()) {
                        showMessage(licenseManager.getVersionText(), "", 0);
                    }
                    // Input files are held in one string joined by :>separador:::, so splitting it
                    // gives one path per element.
                    args = ((String) options.get("inputFiles")).split(":>separador:::");
                    // Archives among the inputs are extracted. Each extraction folder is then
                    // listed recursively with the run's type filter, and the results are appended
                    // to archiveFiles.
                    extractedArchives = Utils.extractArchives(options);
                    if (extractedArchives != null) {
                        if (extractedArchives.isEmpty() == false) {
                            for (Map.Entry entry : (Set<Map.Entry>) extractedArchives.entrySet()) {
                                HashMap listOptions = new HashMap(3);
                                listOptions.put("inputFiles", entry.getValue());
                                listOptions.put("recursive", "true");
                                listOptions.put("type", (String) options.get("type"));
                                archiveFiles = (String[]) ArrayUtils.addAll(archiveFiles, Utils.listFiles(listOptions));
                            }
                        }
                    }
                    // An empty listing means the archives held nothing to process. Their folders
                    // are removed, each archive's status is reported, and the map is cleared so
                    // nothing is rebuilt later. If extractArchives returned null, archiveFiles stays
                    // null and this block is skipped.
                    if (archiveFiles != null && archiveFiles.length == 0) {
                        for (Map.Entry entry : (Set<Map.Entry>) extractedArchives.entrySet()) {
                            File file = new File((String) entry.getValue());
                            if (file.exists()) {
                                try {
                                    FileUtils.deleteDirectory(file);
                                } catch (IOException e) {
                                    showMessage("Remove file Error: " + (String) entry.getValue() + " :::: " + e.getMessage(), messages.getString("tituloVentanaGuardando"), 2);
                                }
                            }
                            // Each archive's map value is checked for status words by substring. A
                            // value with none of them is printed in front of the archive's name.
                            if (((String) entry.getValue()).contains("ZipReadError")) {
                                showMessage("ZIP_Read: Error en la lectura del fichero: " + new File((String) entry.getKey()).getName() + " :::: Warning", messages.getString("tituloVentanaGuardando"), 2);
                            } else if (((String) entry.getValue()).contains("NoHayFicherosProcesables")) {
                                showMessage("No hay ficheros compatibles en el fichero: " + new File((String) entry.getKey()).getName() + " :::: Warning", messages.getString("tituloVentanaGuardando"), 2);
                            } else if (((String) entry.getValue()).contains("ZipBomb")) {
                                showMessage("El fichero contiene archivos potencialmente peligrosos para el equipo: " + new File((String) entry.getKey()).getName() + " :::: Warning", messages.getString("tituloVentanaGuardando"), 2);
                            } else if (((String) entry.getValue()).contains("PasswdProtectedFile")) {
                                showMessage("Fichero protegido por contraseña: " + new File((String) entry.getKey()).getName() + " :::: Warning", messages.getString("tituloVentanaGuardando"), 2);
                            } else {
                                showMessage(((String) entry.getValue()) + ": " + new File((String) entry.getKey()).getName() + " :::: Warning", messages.getString("tituloVentanaGuardando"), 2);
                            }
                        }
                        extractedArchives.clear();
                    }
                    // A file-list run always continues past this point, because processFiles is
                    // set true whatever the earlier steps left in it.
                    processFiles = true;
                } else if (processFiles && options != null && ((options.containsKey("inputDirectory") && options.containsKey("type")) || (options.containsKey("inputWatchDir") && options.containsKey("type")) || options.containsKey("configSync"))) {
                    showMessage(licenseManager.getVersionText(), "", 0);
                    if (syncConfig == null) {
                        // A plain directory is listed now, and a watched one only when preprocess
                        // is on. Otherwise args becomes null and only the monitor deals with
                        // files.
                        if (!options.containsKey("inputWatchDir") || licenseManager.isPreprocess()) {
                            // Level -1 prints without a newline, so a later line finishes it.
                            showMessage(messages.getString("BuscandoFicheros").replace("XXX", ((options.containsKey("inputWatchDir")) ? (String) options.get("inputWatchDir") : (String) options.get("inputDirectory"))) + " ", "", -1);
                            args = Utils.listFiles(options);
                            // A search template narrows the list to files whose metadata matches
                            // it. matches is never null, so the list is always replaced.
                            if (options.containsKey("metaSearch") && args != null && args.length > 0) {
                                DefaultListModel matches = new DefaultListModel();
                                showMessage(messages.getString("AnalizandoCoincidencias") + " ", "", -1);
                                for (int i = 0; i < args.length; i++) {
                                    if (Utils.matchesSearch(metaSearch, args[i])) {
                                        matches.addElement(args[i]);
                                    }
                                }
                                if (matches != null) {
                                    args = Arrays.copyOf(matches.toArray(), matches.getSize(), String[].class);
                                }
                            }
                        } else {
                            args = null;
                        }
                    }
                    // Trial runs continue only with a non-null list shorter than maxTrialFiles;
                    // with the default of 3, two files pass and three do not. Other licenses
                    // always continue.
                    if ((licenseManager.isTrial() && args != null && args.length < maxTrialFiles) || !licenseManager.isTrial()) {
                        if (processFiles && syncConfig == null) {
                            // Clears any earlier stop request before the batch begins.
                            licenseManager.setProcessingStopped(false);
                            if (!options.containsKey("inputWatchDir") || licenseManager.isPreprocess()) {
                                // Archives are extracted here only when the type filter names zip
                                // or 7z, in any letter case, and only for a directory run or a
                                // preprocessed watch run.
                                if (options.get("type") != null && (((String) options.get("type")).toLowerCase().contains("zip") || ((String) options.get("type")).toLowerCase().contains("7z"))) {
                                    extractedArchives = Utils.extractArchives(options);
                                }
                            }
                            // Same listing as in the file-list branch: each extraction folder is
                            // listed recursively and its files are appended.
                            if (extractedArchives != null) {
                                if (extractedArchives.isEmpty() == false) {
                                    for (Map.Entry entry : (Set<Map.Entry>) extractedArchives.entrySet()) {
                                        HashMap listOptions = new HashMap(3);
                                        listOptions.put("inputFiles", entry.getValue());
                                        listOptions.put("recursive", "true");
                                        listOptions.put("type", (String) options.get("type"));
                                        archiveFiles = (String[]) ArrayUtils.addAll(archiveFiles, Utils.listFiles(listOptions));
                                    }
                                }
                            }
                            // An empty archive listing clears the map, so no rebuild runs after
                            // the loop. When a search template is given, the archive files are
                            // filtered with it one by one.
                            if (archiveFiles != null && archiveFiles.length == 0) {
                                extractedArchives.clear();
                            } else if (options.containsKey("metaSearch") && archiveFiles != null && archiveFiles.length > 0) {
                                DefaultListModel matches = new DefaultListModel();
                                for (int i = 0; i < archiveFiles.length; i++) {
                                    if (Utils.matchesSearch(metaSearch, archiveFiles[i])) {
                                        matches.addElement(archiveFiles[i]);
                                    }
                                }
                                if (matches != null) {
                                    archiveFiles = Arrays.copyOf(matches.toArray(), matches.getSize(), String[].class);
                                }
                                // Ends the progress line left open by the earlier level -1
                                // message.
                                System.out.println();
                            }
                        }
                    }
                }
            } else {
                // The help text sets processFiles false, so the file loop is skipped.
                processFiles = Boolean.FALSE;
                System.out.println("");

                System.out.println(" DESCRIPTION:");
                System.out.println(" ------------");
                System.out.println("   MetaClean Command Line (CLI) is a powerful tool to add, edit, remove, export and view metadata from your documents");
                System.out.println("   with a simple command line interface.");
                System.out.println("");

                System.out.println("   MetaClean Command Line:");
                System.out.println("     * Supports the following document formats: Microsoft Office (Word, Excel, PowerPoint and Visio), Open/Libre Office");
                System.out.println("       (Word processors, Spreadsheets and Presentations), PDF, RTF and MultiMedia files (image, audio and video files).");
                System.out.println("     * Works with compressed files (.ZIP, .7Z).");
                System.out.println("     * Monitors local directories or shared network drives in order to automatically set or remove metadata from documents:");
                System.out.println("         - If a directory is being monitored, the tool will look for documents that have changed or new documents");
                System.out.println("           to automatically add or remove metadata.");
                System.out.println("     * Generates logs automatically.");
                System.out.println("");

                System.out.println(" USAGE:");
                System.out.println(" ------");
                System.out.println("   Principal parameters:");
                System.out.println("   ---------------------");
                System.out.println("       -d [full_path_to_input_files_directory] --> Local directory or shared network drives containing the documents to be processed.");
                System.out.println("                                                   If -d parameter is set then -watchDir and -f parameters are not allowed.");
                System.out.println("       -watchDir [full_path_to_input_files_directory|sync] --> Monitors local directory or shared network drives in order to automatically");
                System.out.println("                                                          set or remove metadata from documents. If -watchDir parameter is set then -d ");
                System.out.println("                                                          and -f parameters are not allowed.");
                System.out.println("                                                          -watchDir sync --> Load config parameters of file sync.properties (located in the");
                System.out.println("                                                          MetaClean installation directory, this file can be customized).");
                System.out.println("       -f [full_path_to_input_files] --> Indicates the absolute path to the file that MetaClean will process. If the -f parameter is set, the -d,");
                System.out.println("                                         -watchDir, -r, and -type parameters are not allowed. You can specify multiple files enclosed in");
                System.out.println("                                         quotation marks each and separated by a space.");
                System.out.println("       -type [mo|oo|pdf|mm|zip|7z|docx|xlsx|jpg|...] --> Type of files to be processed: mo (Microsoft Office files), oo (Open/Libre Office files),");
                System.out.println("                                    pdf (PDF files), mm (MultiMedia files: image, audio and video files), compressed files (.zip, .7z).");
                System.out.println("       -search [metasearch-N] --> Searches for files in the selected directory, where the metadata matches those specified in the");
                System.out.println("                                  <metasearch-N.properties> file, this file is located in the MetaClean installation directory, this file can be");
                System.out.println("                                  customized.");
                System.out.println("       -metadata [template-N|remove|export|view] --> Action to be applied in the document metadata:");
                System.out.println("           template-N: Add, modify or delete custom metadata to documents. To use this option is required go to MetaClean install path and edit");
                System.out.println("                   the <template-N.properties> file.");
                System.out.println("           remove: All metadata will be removed from documents.");
                System.out.println("           export -fileExp [full_path_to_excel_file]: The metadata from documents will be exported to an Excel file.");
                System.out.println("           view: View the metadata from the specified files.");
                System.out.println("");
                System.out.println("           *Notes: export option is not available for MultiMedia files (mm type).");
                System.out.println("                   watchDir option requires MetaClean Command Line Enterprise Extended Edition.");
                System.out.println("");

                System.out.println("   Optional parameters:");
                System.out.println("   --------------------");
                System.out.println("       -r --> Recursive mode flag. The subdirectories will be included in the file processing.");
                System.out.println("       -o [full_path_to_output_files_directory] --> This option is used to keep the original files without any modification of metadata, the modified");
                System.out.println("                                                    documents will be copied in the path specified in this option");
                System.out.println("       -log [full_path_to_log_file] --> Writes a MetaClean log file.");
                System.out.println("       -preprocess [true|false] --> If this option is set to <true> the monitor will start after all the files in the directory have been processed (to use with the -watchDir option).");
                System.out.println("       -logSize [limit] --> Limits the maximum size of the log files, in case the file reaches this size MetaClean will create a");
                System.out.println("                            new one up to a maximum of 5 files. This means that the log files can be overwritten.");
                System.out.println("       -protectPdfSigned [true|false] --> If this option is set to <true> Metaclean will not process the signed PDF files to prevent the metadata");
                System.out.println("                                          from being modified and the signature is invalidated. Default value <true>.");
                System.out.println("");

                System.out.println("   Other parameters:");
                System.out.println("   -----------------");
                System.out.println("       -v --> Displays MetaClean Command Line version.");
                System.out.println("       -MetaCleanID --> Displays the Identification Code of your installation.");
                System.out.println("       -activate [activation_code] --> Activate MetaClean license.");
                // The update entry appears in the help only when a subscription end date is set.
                if (!licenseManager.getSubscriptionEnd().isEmpty()) {
                    System.out.println("       -updateMetaClean --> Update to the latest version available.");
                }
                System.out.println("       -sendMetadata --> Force sending the processed metadata file. Dashboard settings must be configured.");
                System.out.println("       -syncMixed --> Enables integrated operation with MetaClean Sync.");
                System.out.println("");
                System.out.println("");

                System.out.println(" Example 1 (Windows Platform):");
                System.out.println(" -----------------------------");
                System.out.println("   MetaCleanCL.exe -f \"C:\\Documents and Setting\\myDocs\\example1.pdf\" \"C:\\tmp\\docs\\test.docx\" -metadata view");
                System.out.println("");
                System.out.println("   This example displays metadata from the specified input files.");
                System.out.println("");
                System.out.println("");

                System.out.println(" Example 2 (Windows Platform):");
                System.out.println(" -----------------------------");
                System.out.println("   MetaCleanCL.exe -d \"C:\\Documents and Setting\\myDocs\" -r -type pdf,mm -metadata remove -o \"C:\\tmp\" -log \"C:\\tmp\\clean.log\" -logSize 1");
                System.out.println("");
                System.out.println("   The following command line remove metadata from PDF, image, audio and video files located in \"C:\\Documents and Setting\\myDocs\" directory and");
                System.out.println("   subdirectories, the cleaned files are saved in \"C:\\tmp\" folder and the process log is saved to a set of 5 files of 1 Mb, with the filename pattern:");
                System.out.println("   clean_NUMBER.log");
                System.out.println("");
                System.out.println("");

                System.out.println(" Example 3 (Windows Platform):");
                System.out.println(" -----------------------------");
                System.out.println("   MetaCleanCL.exe -watchDir \"C:\\wamp64\\www\\myDocs\" -r -type pdf,mo -metadata remove -protectPdfSigned true -preprocess true");
                System.out.println("");
                System.out.println("   This example removes the metadata from PDF (excluding PDF signed files) and Microsoft Office files from the specified directory and subdirectories, as recursive flag is set (-r).");
                System.out.println("   When this process has finished, MetaClean will monitor the \"C:\\wamp64\\www\\myDocs\" directory (and subdirectories) in order to remove metadata");
                System.out.println("   automatically from new or updated documents. The process output will be displayed on the terminal. (No log files will be created).");
                System.out.println("");
                System.out.println("");

                System.out.println(" Example 4 (Linux, Unix and Mac OS X Platforms):");
                System.out.println(" -----------------------------------------------");
                System.out.println("   java -jar MetaCleanCL.jar -d \"/home/myUser/Documents\" -type pdf,oo,mo,zip -metadata template-1");
                System.out.println("");
                System.out.println("   This example add custom metadata specified in template-1.properties file for all supported documents even they are zipped (PDF, Open/Libre Office, Microsoft Office) in");
                System.out.println("   \"/home/myUser/Documents\" directory (not subdirectories as -r is not set). MetaClean will overwrite the original files to add the custom metadata to them, the process output");
                System.out.println("   will be displayed on the terminal. (No log files will be created).");
                System.out.println("");

                System.out.println(" Example 5 (Linux, Unix and Mac OS X Platforms):");
                System.out.println(" -----------------------------------------------");
                System.out.println("   java -jar MetaCleanCL.jar -d \"/home/myUser/Documents\" -r -type pdf,oo,docx -metadata export -fileExp \"/home/myUser/tmp/metadata.xls\"");
                System.out.println("");
                System.out.println("   This example exports metadata from PDF, Open/Libre Office and Word documents (docx) located in \"/home/myUser/Documents\" directory and subdirectories");
                System.out.println("   and export metadata from them to an excel file in: \"/home/myUser/tmp/metadata.xls\"");
                System.out.println("");

                System.out.println(" Example 6 (Linux, Unix and Mac OS X Platforms):");
                System.out.println(" -----------------------------------------------");
                System.out.println("   java -jar MetaCleanCL.jar -d \"/home/myUser/Documents\" -r -type pdf,xlsx -search metasearch-1 -metadata remove");
                System.out.println("");
                System.out.println("   Among the files found in \"/home/myUser/Documents\" directory and subdirectories, look for those files whose metadata match those specified in the");
                System.out.println("   metasearch-1.properties file.");
                System.out.println("");
            }
            // Trial limits are checked in order: too many listed files, then too many archive
            // files, then any pending license message. Each one prints its text and skips the
            // loop. With 4 listed files, the message shows 4.
            if (licenseManager.isTrial() && (args != null && args.length >= maxTrialFiles) && processFiles) {
                showMessage(messages.getString("LicenciaTrialBatchProcess").replace("XXX", Integer.toString(args.length)), "MetaClean Sync " + messages.getString("frameTituloTrial"), 2);
            } else if (licenseManager.isTrial() && (archiveFiles != null && archiveFiles.length >= maxTrialFiles) && processFiles) {
                showMessage(messages.getString("LicenciaTrialBatchProcessZIP").replace("XXX", Integer.toString(archiveFiles.length)), messages.getString("LicenciaNoValidaTitulo"), 2);
            } else if (licenseManager.isTrial() && (licenseManager.getLicenseMessage() != null && licenseManager.getLicenseMessage().length() > 0) && processFiles) {
                showMessage(messages.getString(licenseManager.getLicenseMessage()), messages.getString("ScheduledTaskTitle"), 2);
            } else if (processFiles) {
                // validateFiles may return an empty list and set persistent false. Archive files
                // are merged only while persistent is still true, and they are added as strings
                // after the listed files.
                DefaultListModel fileList = validateFiles(args);
                if (persistent) {
                    if (archiveFiles != null && archiveFiles.length > 0) {
                        zipFileList = validateFiles(archiveFiles);
                        if (zipFileList != null && zipFileList.isEmpty() == false) {
                            for (int i = 0; i < zipFileList.getSize(); i++) {
                                fileList.addElement(zipFileList.getElementAt(i).toString());
                            }
                        }
                    }
                }
                // The found-files count is not shown in mail-file, sync, watch or preprocess runs.
                // When files were found, level -1 leaves the line open; when there are none, level
                // 0 prints it whole.
                if (!licenseManager.isMailFiles() && !options.containsKey("configSync")) {
                    System.out.println("");

                    if (options.containsKey("inputWatchDir") || licenseManager.isPreprocess()) {

                    } else {
                        showMessage(messages.getString("jLabelFicherosEncontrados") + " " + fileList.size(), "", (fileList.size() > 0) ? -1 : 0);
                        System.out.println("");
                    }

                }
                // Processing goes on when there are files, or in a watch or sync run even with
                // none, so the monitor can start on an empty folder.
                if ((fileList != null && fileList.isEmpty() == false) || ((options.containsKey("inputWatchDir") || options.containsKey("configSync")) && persistent)) {
                    String tempDirPrefix = tempInputDir + File.separator;
                    String tempFilePath = null;
                    Boolean saveFileOriginal = true;
                    String tipoMetadatos = "save";
                    // The temp folder must pass Utils.checkPermissions, or the whole run ends here
                    // with no processing and no monitoring.
                    if (!Utils.checkPermissions(escritura, true, true, true).contains("correcto")) {
                        showMessage(messages.getString("permisosDirectTemporal").replace("XXX", escritura.getAbsolutePath()), "", 2);
                        return;
                    }
                    // With an output folder or in the isOutlookApp mode, files are passed with
                    // saveFileOriginal false; otherwise it stays true.
                    if (options != null && ((options.containsKey("outputDirectory")) || licenseManager.isOutlookApp())) {
                        saveFileOriginal = false;
                    }
                    // The ProcesandoFicheros line shows only when preprocess is on and there is no
                    // mail-file mode, no log option and no sync configuration.
                    if (licenseManager.isMailFiles() || options.containsKey("log") || syncConfig != null || !licenseManager.isPreprocess()) {

                    } else {
                        showMessage(messages.getString("ProcesandoFicheros"), "sssss", 0);
                    }
                    // Export needs an open exporter before the loop, and processFile uses it for
                    // each file. If opening fails, the list is cleared, so the loop runs zero
                    // times and no file is exported.
                    if (options.containsKey("metadata") && ((String) options.get("metadata")).toLowerCase().contentEquals("export")) {
                        String fileExport = metadata.getExportFile();
                        showMessage(messages.getString("ExportandoMetadatos").replace("XXX", fileExport), "sssss", 0);
                        showMessage("================================================================================================================================", messages.getString("tituloVentanaGuardando"), 0);
                        tipoMetadatos = "export";
                        metadataExporter = new MetadataExporter();
                        exportResult = metadataExporter.open(fileExport);

                        if (!exportResult.getStatus().contains("correcto")) {
                            if (exportResult.getStatus().contains("ficheroAbierto")) {
                                showMessage(messages.getString("FicheroEnUso").replace("XXX", new File(fileExport).getName()).replace("YYY", new File(fileExport).getParent()), "sssss", 2);
                            } else {
                                showMessage(exportResult.getStatus(), "sssss", 2);
                            }
                            fileList.clear();
                        }

                    } else if (options.containsKey("metadata") && ((String) options.get("metadata")).toLowerCase().contentEquals("view")) {
                        tipoMetadatos = "view";
                    }
                    for (int i = 0; i < fileList.getSize(); i++) {
                        // Each listed file gets an absolute path, a temp name built from its base
                        // name, and a lower-case extension taken after the last dot.
                        String pathFile = Paths.get(fileList.getElementAt(i).toString()).toAbsolutePath().toString();

                        File fileIn = new File(pathFile);
                        tempFilePath = tempDirPrefix + fileIn.getName();
                        // A path with no dot anywhere yields the whole lower-cased path as its
                        // extension, which sends the file to processFile's unsupported-type
                        // branch.
                        String extension = pathFile.substring(pathFile.lastIndexOf(".") + 1).toLowerCase();
                        // Archive contents are recognised only by the extraction folder name
                        // appearing in their path.
                        Boolean fromZip = pathFile.contains(zipExtractDirName);
                        // needsProcessing is consulted only for sync-mixed, remove-all runs that
                        // write in place on listed or watched inputs; every other run processes
                        // each file. The null test on metadata comes first, so isRemoveAll is
                        // never called on null. Files under 500 bytes, and zip or 7z archives
                        // themselves, are skipped without a message.
                        if ((outputDir != null || fromZip || (!options.containsKey("inputDirectory") && !options.containsKey("inputWatchDir") && !options.containsKey("inputFiles")) || !licenseManager.isSyncMixed() || metadata == null || !metadata.isRemoveAll() || needsProcessing(pathFile, false, metadata.isRemoveAll()))
                                && new File(pathFile).length() >= 500 && !extension.equalsIgnoreCase("zip") && !extension.equalsIgnoreCase("7z")) {
                            String docFileName = "";
                            // With an output folder, plain files keep their relative path under it
                            // through outputPath. Otherwise, and for archive contents, a temp name
                            // is used: plan.pdf becomes plan_315.pdf in the temp folder.
                            if (outputDir != null && !fromZip) {
                                docFileName = outputPath(pathFile);
                            } else {
                                docFileName = tempFilePath.substring(0, tempFilePath.lastIndexOf(".")) + "_" + random.nextInt(10000) + "." + extension;
                            }
                            if (fromZip) {
                                saveFileOriginal = true;
                            }

                            // tipoMetadatos is save, export or view. processFile reports its own
                            // results, so the code it returns is not used here.
                            processFile(extension, pathFile, docFileName, tipoMetadatos.toLowerCase(), saveFileOriginal, metadata);

                        }
                    }
                    // The trial counter grows by the size of the whole list, skipped files
                    // included.
                    if (licenseManager.isTrial() && licenseManager.isTrialCountEnabled()) {
                        Utils.updateTrialCounter(fileList.getSize(), false);
                    }
                    if (extractedArchives != null) {
                        // Archives are rebuilt only after save runs, never after export or view,
                        // and not when skipArchiveRebuild is set.
                        if (extractedArchives.isEmpty() == false && (!options.containsKey("metadata") || !((String) options.get("metadata")).toLowerCase().contentEquals("export")) && (!options.containsKey("metadata") || !((String) options.get("metadata")).toLowerCase().contentEquals("view")) && !licenseManager.isSkipArchiveRebuild()) {
                            ZipBuilder zipBuilder = new ZipBuilder();
                            String metadataText = "correcto";
                            for (Map.Entry entry : (Set<Map.Entry>) extractedArchives.entrySet()) {
                                // An archive is rebuilt only when at least one validated archive
                                // file lies under its extraction folder. Path.startsWith compares
                                // whole name elements, so a folder named a does not match ab.
                                Boolean hasProcessedFiles = false;
                                String extension = FilenameUtils.getExtension((String) entry.getKey());
                                try {
                                    if (zipFileList != null && zipFileList.isEmpty() == false) {
                                        for (int i = 0; i < zipFileList.getSize(); i++) {
                                            if (Paths.get(zipFileList.getElementAt(i).toString()).startsWith(Paths.get((String) entry.getValue()))) {
                                                hasProcessedFiles = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (hasProcessedFiles) {
                                        File file = new File((String) entry.getKey());
                                        String fileOutput = tempDirPrefix + file.getName();
                                        String docFileName = "";
                                        // Without an output folder, the rebuilt archive goes to a
                                        // temp name and is then handed to replaceOriginal. With an
                                        // output folder, it goes to outputPath of the archive's
                                        // own path.
                                        if (outputDir == null) {
                                            docFileName = fileOutput.substring(0, fileOutput.lastIndexOf(".")) + "_" + random.nextInt(10000) + "." + extension;
                                        } else {
                                            docFileName = outputPath((String) entry.getKey());
                                        }

                                        // The archive's own extension picks the builder: zip goes
                                        // through ZipBuilder over the whole folder, and 7z through
                                        // SevenZipCompressor.
                                        if (extension.toLowerCase().contains("zip")) {
                                            zipBuilder.setOutputFile(docFileName);
                                            zipBuilder.setSourceDirectory((String) entry.getValue());
                                            zipBuilder.addFolder(new File((String) entry.getValue()));
                                            zipBuilder.create(docFileName);
                                        } else if (extension.toLowerCase().contains("7z")) {
                                            SevenZipCompressor.compress(docFileName, new File[]{new File((String) entry.getValue())});
                                        }
                                        if (outputDir == null) {
                                            // replaceOriginal is given the temp archive and the
                                            // source path. Any result without correcto is mapped
                                            // to its message, which names the source archive, or
                                            // the temp file for ScheduledTaskMsg14 and
                                            // ficheroAbierto.
                                            metadataText = Utils.replaceOriginal(docFileName, (String) entry.getKey());

                                            if (!metadataText.contains("correcto")) {
                                                if (metadataText.contentEquals("error")) {
                                                    showMessage(messages.getString("errorGuardarFichero").replace("XXX", (String) entry.getKey()), messages.getString("tituloVentanaGuardando"), 2);
                                                } else if (metadataText.contentEquals("ficheroVacio")) {
                                                    showMessage(messages.getString("ficheroVacio").replace("XXX", (String) entry.getKey()), messages.getString("tituloVentanaGuardando"), 2);
                                                } else if (metadataText.contentEquals("PermisosLectura")) {
                                                    showMessage(messages.getString("PermisosLectura").replace("XXX", (String) entry.getKey()), messages.getString("tituloVentanaGuardando"), 2);
                                                } else if (metadataText.contentEquals("PermisosEscritura")) {
                                                    showMessage(messages.getString("PermisosEscritura").replace("XXX", (String) entry.getKey()), messages.getString("tituloVentanaGuardando"), 2);
                                                } else if (metadataText.contentEquals("ficheroNoExiste")) {
                                                    showMessage(messages.getString("ficheroNoExiste").replace("XXX", (String) entry.getKey()), messages.getString("tituloVentanaGuardando"), 2);
                                                } else if (metadataText.contentEquals("ficheroCorrupto")) {
                                                    showMessage(messages.getString("ficheroCorrupto").replace("XXX", (String) entry.getKey()), messages.getString("tituloVentanaGuardando"), 2);
                                                } else if (metadataText.contentEquals("ScheduledTaskMsg14")) {
                                                    showMessage(messages.getString("ScheduledTaskMsg14").replace("XXX", docFileName), messages.getString("tituloVentanaGuardando"), 2);
                                                } else if (metadataText.contentEquals("ficheroAbierto")) {
                                                    showMessage(messages.getString("ficheroAbierto").replace("XXX", docFileName), messages.getString("tituloVentanaGuardando"), 2);
                                                } else {
                                                    showMessage("Error in file: " + (String) entry.getKey() + " :::: " + metadataText, messages.getString("tituloVentanaGuardando"), 2);
                                                }
                                            }
                                        }
                                        // A non-empty lastError on the license manager is shown in
                                        // place of the success line.
                                        if (!licenseManager.lastError.isEmpty()) {
                                            showMessage(licenseManager.lastError, messages.getString("tituloVentanaGuardando"), 2);
                                        } else if (metadataText.contains("correcto") && (!options.containsKey("metadata") || !((String) options.get("metadata")).toLowerCase().contentEquals("export"))) {
                                            // The success line names the source archive, or with
                                            // -o the output copy. The replace turns a doubled
                                            // backslash into one: -o given as C:\tmp\ produces
                                            // C:\tmp\\a.zip, which is shown as C:\tmp\a.zip.
                                            String savedFile = (String) entry.getKey();
                                            if (outputDir != null && !licenseManager.isOutlookApp()) {
                                                savedFile = docFileName.replace("\\\\", "\\");
                                            }
                                            showMessage(messages.getString("ScheduledTaskMsg15").replace("XXX", savedFile), messages.getString("tituloVentanaGuardando"), 2);
                                        }
                                    } else {
                                        // An archive with nothing processed only reports the
                                        // status word held in its map value.
                                        if (((String) entry.getValue()).contains("ZipReadError")) {
                                            showMessage("ZIP_Read: Error en la lectura del fichero: " + new File((String) entry.getKey()).getName() + " :::: Warning", messages.getString("tituloVentanaGuardando"), 2);
                                        } else if (((String) entry.getValue()).contains("NoHayFicherosProcesables")) {
                                            showMessage("No hay ficheros compatibles en el fichero: " + new File((String) entry.getKey()).getName() + " :::: Warning", messages.getString("tituloVentanaGuardando"), 2);
                                        } else if (((String) entry.getValue()).contains("ZipBomb")) {
                                            showMessage("El fichero contiene archivos potencialmente peligrosos para el equipo: " + new File((String) entry.getKey()).getName() + " :::: Warning", messages.getString("tituloVentanaGuardando"), 2);
                                        } else if (((String) entry.getValue()).contains("PasswdProtectedFile")) {
                                            showMessage("Fichero protegido por contraseña: " + new File((String) entry.getKey()).getName() + " :::: Warning", messages.getString("tituloVentanaGuardando"), 2);
                                        } else {
                                            showMessage(((String) entry.getValue()) + ": " + new File((String) entry.getKey()).getName() + " :::: Warning", messages.getString("tituloVentanaGuardando"), 2);
                                        }
                                    }
                                } catch (Exception e) {
                                    showMessage(e.getMessage(), messages.getString("ScheduledTaskTitle"), 2);
                                } finally {
                                    // The extraction folder is deleted after every archive,
                                    // whether it succeeded or failed; a failed deletion is only
                                    // reported.
                                    File file = new File((String) entry.getValue());
                                    if (file.exists()) {
                                        try {
                                            FileUtils.deleteDirectory(file);
                                        } catch (IOException e) {
                                            showMessage("Remove file Error: " + (String) entry.getValue() + " :::: " + e.getMessage(), messages.getString("tituloVentanaGuardando"), 2);
                                        }
                                    }

                                }
                            }
                        }
                    }

                    // The closing rule line shows only for directory or watch runs with preprocess
                    // on, and never in export.
                    if (!tipoMetadatos.contains("export") && !options.containsKey("inputFiles") && licenseManager.isPreprocess()) {
                        showMessage("================================================================================================================================", messages.getString("tituloVentanaGuardando"), 0);
                    }
                    // The summary prints the counts gathered by showMessage and processFile. View
                    // runs, the mail-file mode and sync runs skip it.
                    if (options.containsKey("metadata") && !((String) options.get("metadata")).toLowerCase().contentEquals("view") && !licenseManager.isMailFiles() && syncConfig == null && licenseManager.isPreprocess()) {
                        showMessage(messages.getString("MsgResumenProceso"), messages.getString("tituloVentanaGuardando"), 0);
                        showMessage(messages.getString("ScheduledTaskMsg20").replace("XXX", Integer.toString(processedCount)), messages.getString("tituloVentanaGuardando"), 0);
                        showMessage(messages.getString("ScheduledTaskMsg21").replace("XXX", Integer.toString(errorCount)), messages.getString("tituloVentanaGuardando"), 0);
                        showMessage(messages.getString("ScheduledTaskMsg22").replace("XXX", Integer.toString(warningCount)), messages.getString("tituloVentanaGuardando"), 0);
                        showMessage("--------------------------------------------------------------------------------------------------------------------------------", messages.getString("tituloVentanaGuardando"), 0);
                    }

                    // Watch and sync runs end by starting the monitor, unless the license is
                    // invalid. If Utils.isSyncRunning reports one already running, StartLog is
                    // shown instead.
                    if (options.containsKey("inputWatchDir") || options.containsKey("configSync")) {
                        if (!licenseManager.isLicenseInvalid()) {
                            if (syncConfig == null) {
                                showMessage(messages.getString("watchDirScanning").replace("XXX", (String) options.get("inputWatchDir")), messages.getString("tituloVentanaGuardando"), 0);
                                showMessage("--------------------------------------------------------------------------------------------------------------------------------", messages.getString("tituloVentanaGuardando"), 0);
                            }
                            if (Utils.isSyncRunning()) {
                                showMessage(messages.getString("StartLog"), "Sync Monitor", 2);
                            } else {
                                startMonitor(metadata, syncConfig, options);
                            }
                        }
                    }
                } else if (persistent) {
                    // A run that found no files while persistent is still true gets
                    // ScheduledTaskMsg23.
                    showMessage(messages.getString("ScheduledTaskMsg23"), messages.getString("ScheduledTaskTitle"), 2);
                }
            }
        }
    }

    /**
     * Starts the directory monitor with the sync configuration.
     */
    public final static void startMonitor(DocumentMetadata metadata, SyncConfig syncData, HashMap syncDirData) {
        try {
            final String[][] syncDataTable;
            // Without a sync configuration, one row is built from the options: folder, type, yes
            // or no for recursion, the metadata action, yes for active, then flag and value pairs
            // for output, search and signed-PDF protection. Options that are absent leave null
            // values.
            if (syncData == null) {
                // then "yes" for active and the options that its -f runs take
                syncDataTable = new String[][]{
                    {(String) syncDirData.get("inputWatchDir"), (String) syncDirData.get("type"), (syncDirData.containsKey("recursive") ? "yes" : "no"), (String) syncDirData.get("metadata"), "yes",
                        "-o", (String) syncDirData.get("outputDirectory"), "-search", (String) syncDirData.get("metaSearch"), "-protectPdfSigned", (String) syncDirData.get("ProtectMetadatosPDFSigned")}
                };
                syncMonitor = new SyncMonitor(syncDataTable, metadata);
            } else {
                // A sync configuration gives five rows, one per slot, each with its own active
                // flag. The template object is passed as null here.
                syncDataTable = new String[][]{
                    {syncData.getDirectory1(), syncData.getType1(), ((syncData.isRecursive1()) ? "yes" : "no"), syncData.getMetadata1(), ((syncData.isActive1()) ? "yes" : "no")}, {syncData.getDirectory2(), syncData.getType2(), ((syncData.isRecursive2()) ? "yes" : "no"), syncData.getMetadata2(), ((syncData.isActive2()) ? "yes" : "no")},
                    {syncData.getDirectory3(), syncData.getType3(), ((syncData.isRecursive3()) ? "yes" : "no"), syncData.getMetadata3(), ((syncData.isActive3()) ? "yes" : "no")}, {syncData.getDirectory4(), syncData.getType4(), ((syncData.isRecursive4()) ? "yes" : "no"), syncData.getMetadata4(), ((syncData.isActive4()) ? "yes" : "no")},
                    {syncData.getDirectory5(), syncData.getType5(), ((syncData.isRecursive5()) ? "yes" : "no"), syncData.getMetadata5(), ((syncData.isActive5()) ? "yes" : "no")}
                };
                syncMonitor = new SyncMonitor(syncDataTable, null);
            }
        } catch (Exception e) {
            // Access denial is detected from the exception's text. Console runs use level 2 with
            // short titles, and sync runs use level 15 with the directory label; both levels are
            // positive, so showMessage tags and counts them.
            if (e.toString().contains("java.nio.file.AccessDeniedException")) {
                if (syncConfig == null) {
                    showMessage(messages.getString("watchDirPermisosRWConsola2").replace("XXX", e.getMessage()), "sss", 2);
                } else {
                    showMessage(messages.getString("watchDirPermisosRW").replace("XXX", e.getMessage()), messages.getString("SyncLabelDirectorios"), 15);
                }
            } else {
                if (syncConfig == null) {
                    showMessage(e.getMessage() + " extra: " + e.toString(), "sss", 2);
                } else {
                    showMessage(e.toString(), messages.getString("SyncLabelDirectorios"), 15);
                }
            }
        }
    }

    /**
     * This method determines if the metadata has been removed or customized by
     * MetaClean, depending on the metadata value.
     *
     * @param file The file to be processed.
     * @param saveFileOriginal Whether the original file is kept.
     * @param metaRemove True if the metadata will be removed, false if it will
     * be customized.
     * @return TRUE if the file needs to be processed, and FALSE otherwise.
     */
    public final static boolean needsProcessing(final String file, boolean saveFileOriginal, boolean metaRemove) {
        String modificationDate = "", fileProcessId1, fileProcessId2;
        Path pathToFile = Paths.get(file);
        try {
            // Reads the last-modified time without following links. Its text form is ISO-8601 in
            // UTC ending in Z, with a fraction only when the time has one.
            modificationDate = Files.getAttribute(pathToFile, "basic:lastModifiedTime", LinkOption.NOFOLLOW_LINKS).toString();
            if (licenseManager.isDebugMode()) {
                // Level 999 makes showMessage add a Debug tag without touching the counters.
                showMessage("Analizo Metadatos fichero --> " + ((metaRemove) ? "Borrar_Metadatos" : "Plantilla_Metadatos") + " fichero: " + file + " fechaModificacion: " + modificationDate, "", 999);
            }

            // Outside Windows and macOS, the time of day and the seconds of the last modification
            // are compared with fixed markers (the birth time cannot be set there).
            if (!licenseManager.isWindows() && !licenseManager.isMacOs()) {
                String creationDate = Files.getAttribute(pathToFile, "basic:lastModifiedTime", LinkOption.NOFOLLOW_LINKS).toString();
                // Example: a modified time ending "T12:43:16Z" gives fileProcessId1 "T12:43:16Z",
                // fileProcessId2 ":16Z". A time with fractional seconds
                // keeps the fraction in both parts and never matches.
                fileProcessId1 = modificationDate.substring(modificationDate.lastIndexOf("T"), modificationDate.length());
                fileProcessId2 = creationDate.substring(creationDate.lastIndexOf(":"), creationDate.length());
                if (licenseManager.isDebugMode()) {
                    showMessage("ID-Proceso1 --> " + fileProcessId1.replaceAll(":", "").replaceAll("T", "").replaceAll("Z", "")
                            + " ID-Proceso2 --> " + fileProcessId2.replaceAll(":", "").replaceAll("Z", ""), "", 999);
                }
                // A file is skipped when its time carries the remove marker and metaRemove is set,
                // or the customise marker when the original is kept. The constructor passes
                // saveFileOriginal false, so in that call only the remove marker can cause a skip.
                if ((metaRemove && fileProcessId1.contentEquals("T12:43:16Z") && fileProcessId2.contentEquals(":16Z"))
                        || (saveFileOriginal && !metaRemove && fileProcessId1.contentEquals("T13:44:17Z") && fileProcessId2.contentEquals(":17Z"))) {
                    // A skipped file is reported as already clean, and counted as processed, only
                    // when the original is not kept.
                    if (!saveFileOriginal) {
                        showMessage(messages.getString("PeticionFicheroSinMetadatos").replace("XXX", file), "sss", 0);
                        processedCount++;
                    }
                    return false;
                }
            } else {
                if (licenseManager.isDebugMode()) {
                    if (modificationDate.endsWith(".999Z")) {
                        showMessage("ID-Proceso1 --> Setted Removed", "", 999);
                    } else if (modificationDate.endsWith(".888Z")) {
                        showMessage("ID-Proceso1 --> Setted Customized", "", 999);
                    }
                }
                // On Windows and macOS the markers are the fractions .999Z for removal and .888Z
                // for customisation. A time ending in .999Z with metaRemove true returns false.
                if ((metaRemove && modificationDate.endsWith(".999Z")) || (saveFileOriginal && !metaRemove && modificationDate.endsWith(".888Z"))) {
                    if (!saveFileOriginal) {
                        showMessage(messages.getString("PeticionFicheroSinMetadatos").replace("XXX", file), "sss", 0);
                        processedCount++;
                    }
                    return false;
                }
            }
            if (licenseManager.isDebugMode()) {
                showMessage("Fichero con Metadatos --> " + ((metaRemove) ? "Borrar_Metadatos" : "Plantilla_Metadatos") + " fichero: " + file, "", 999);
            }
        } catch (IOException e) {
            // An unreadable legacy binary file (.doc, .xls, .ppt, .vsd, .dot, .xlt, .pot) is
            // skipped silently. Any other unreadable file is reported and still returns true, so
            // the caller tries to process it.
            if (file.toLowerCase().endsWith(".doc") || file.toLowerCase().endsWith(".xls") || file.toLowerCase().endsWith(".ppt") || file.toLowerCase().endsWith(".vsd") || file.toLowerCase().endsWith(".dot") || file.toLowerCase().endsWith(".xlt") || file.toLowerCase().endsWith(".pot")) {
                return false;
            }
            showMessage(messages.getString("ficheroNoEncontrado") + ": " + file, "sss", 2);
        }
        // Files with no marker, or with the marker for the other action, need processing.
        return true;
    }

    /**
     * Muestra mensajes segun modo ejecución desatendido o no.
     */
    public final static void showMessage(String message, String mainTitle, int optionsTypeInterface) {
        try {
            // A null message is dropped with no output and no counting.
            if (message == null) {
                return;
            }
            // Texts carrying :::: Successful, messages at level 0 or below, and every message in
            // mail-file mode are left untagged and uncounted.
            if (message.contains(":::: Successful") || optionsTypeInterface <= 0 || licenseManager.isMailFiles()) {
                //Keeps the message
            } else {
                if (optionsTypeInterface == 999) {
                    message = message + " :::: Debug";
                } else if (message.toLowerCase().contains("error")) {
                    message = message + " :::: Error";
                    errorCount++;
                } else {
                    message = message + " :::: Warning";
                    warningCount++;
                }
            }
            // With a log file in sync-mixed mode, only levels 0 and up are logged, so level -1
            // progress text is dropped. The log level comes from the case-sensitive words Error
            // and Warning in the final text.
            if (logFileHandler != null && licenseManager.isSyncMixed()) {
                if (optionsTypeInterface >= 0) {
                    if (message.contains("Error")) {
                        logger.log(Level.SEVERE, message);
                    } else if (message.contains("Warning")) {
                        logger.log(Level.WARNING, message);
                    } else {
                        logger.log(Level.INFO, message);
                    }
                }
            } else if (logFileHandler != null) {
                // A log file alone logs messages at every level, and the mail-file mode also
                // echoes each line to the console.
                if (message.contains("Error")) {
                    logger.log(Level.SEVERE, message);
                } else if (message.contains("Warning")) {
                    logger.log(Level.WARNING, message);
                } else {
                    logger.log(Level.INFO, message);
                }
                if (licenseManager.isMailFiles()) {
                    System.out.println(message);
                }

            } else {
                // Without a log file, negative levels print with no newline so that a later line
                // can finish them.
                if (optionsTypeInterface < 0) {
                    System.out.print(message);
                } else {
                    System.out.println(message);
                }
            }
        } catch (Exception e) {
            // Any failure while reporting is printed and swallowed, so showing a message never
            // stops the run.
            System.out.println("Exception in popUpDialog: " + e.getMessage());
        }
    }

    /**
     * Builds the list of files to process, applying the trial license checks.
     */
    private DefaultListModel validateFiles(final String[] args) {

        // Always returns a list, empty when a trial check fails, so the caller can read its size
        // without a null test.
        DefaultListModel files = new DefaultListModel();
        // Trial license checks
        if (licenseManager.isTrial() && licenseManager.isTrialLimitReached()) {
            if (licenseManager.isTrialSecondRun()) {
                showMessage(messages.getString("msgTrialSegundaVuelta"), messages.getString("msgFicherosSeleccionados"), 2);
            } else if (verbose) {
                showMessage(messages.getString("msgMaxFilesReached"), messages.getString("msgFicherosSeleccionados"), 2);
            }
            persistent = false;
            return files;
        } else if (licenseManager.isTrial() && !licenseManager.hasTempFiles()) {
            String tmpDir = System.getProperty("java.io.tmpdir");
            showMessage(messages.getString("msgFicherosTmp").replace("XXX", tmpDir), messages.getString("msgFicherosSeleccionados"), 2);
            persistent = false;
            return files;
        } else if (licenseManager.isTrial() && licenseManager.areTempFilesTampered()) {
            showMessage(messages.getString("msgFicherosTmpManipulados"), messages.getString("msgFicherosSeleccionados"), 2);
            persistent = false;
            return files;
        }
        // A null array, as in watch runs without preprocess, yields an empty list.
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                files.addElement(args[i]);
            }
        }
        return files;
    }

    /**
     * Processes a file according to its extension and the requested action.
     *
     * @return result code
     */
    public final String processFile(String extension, String pathFile, String docFileName, String getData, Boolean saveFileOriginal, DocumentMetadata metadata) {
        // error starts as error, so any branch that sets nothing is reported as a save failure.
        String error = "error";
        Path pathToFile;
        UserPrincipal fileOwner = null;
        GroupPrincipal fileGroup = null;
        String outputDirectory = "";
        pathToFile = Paths.get(pathFile);
        // Only save runs prepare the template for this file. Export and view replace metadata with
        // whatever a reader returns.
        if (!getData.contains("export") && !getData.contains("view")) {
            metadata = Utils.prepareMetadata(metadata, pathFile);
        }
        // Keep the owner and group to restore them after saving
        if (!licenseManager.isWindows() && getData.contains("save")) {
            try {
                fileOwner = Files.readAttributes(pathToFile, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).owner();
                fileGroup = Files.readAttributes(pathToFile, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).group();
            } catch (Exception e) {
                showMessage(e.getMessage(), "", Integer.MAX_VALUE / 400000000);
            }
        }
        // Extensions must be in lower case, as the caller gives them. OOXML types go to
        // processOfficeFile with Office2007, or to OoxmlMetadataReader for export and view.
        if (extension.equals("docx") || extension.equals("docm") || extension.equals("dotx") || extension.equals("dotm") || extension.equals("pptx") || extension.equals("pptm") || extension.equals("potx") || extension.equals("potm") || extension.equals("xlsx") || extension.equals("xlsm") || extension.equals("xltx") || extension.equals("xltm") || extension.equals("xlsb") || extension.equals("ppsm") || extension.equals("ppsx")) {
            if (!getData.contains("export") && !getData.contains("view")) {
                error = processOfficeFile(pathFile, docFileName, "Office2007", saveFileOriginal, metadata);
            } else {
                metadata = OoxmlMetadataReader.Office2007(pathFile);
            }
        } else if (extension.equals("doc") || extension.equals("dot") || extension.equals("ppt") || extension.equals("pot") || extension.equals("xls") || extension.equals("xlt") || extension.equals("vsd")) {
            // Legacy binary types go to the Office97 cleaner, or to MetadataReader.readMetadata
            // when reading.
            if (!getData.contains("export") && !getData.contains("view")) {
                error = processOfficeFile(pathFile, docFileName, "Office97", saveFileOriginal, metadata);
            } else {
                metadata = MetadataReader.readMetadata(pathFile);
            }
        } else if ((extension.equals("odt")) || (extension.equals("ods")) || (extension.equals("odp"))) {
            if (!getData.contains("export") && !getData.contains("view")) {
                error = processOdfFile(pathFile, docFileName, "ODF", saveFileOriginal, metadata);
            } else {
                metadata = OdfMetadataReader.read(pathFile);
            }
        } else if (extension.equals("pdf")) {
            if (!getData.contains("export") && !getData.contains("view")) {
                error = processGeneric(pathFile, docFileName, saveFileOriginal, metadata);
            } else {
                // The PDF reader takes the loaded template object itself, so its file name is set
                // first.
                metadata.setFileName(pathFile);
                metadata = PdfMetadataReader.read(metadata);
            }
        } else if (extension.equals("rtf")) {
            if (!getData.contains("export") && !getData.contains("view")) {
                // The caller passes save, export or view, so in a run that is not reading this
                // test always holds.
                if (getData.contains("save")) {
                    error = RtfCleaner.clean(pathFile, docFileName, metadata, saveFileOriginal);
                }
            } else {
                metadata = RtfMetadataReader.read(pathFile);
            }
        } else if (extension.equals("mp3")) {
            // mp3 is caught here, so it never reaches the media branch below, even though the
            // media list names it too.
            if (!getData.contains("export") && !getData.contains("view")) {
                if (getData.contains("save")) {
                    error = Mp3Cleaner.clean(pathFile, docFileName, metadata, saveFileOriginal);
                }
            } else {
                metadata = Mp3MetadataReader.read(pathFile);
            }
        } else if (extension.equals("avi") && Utils.isAviSupported()) {
            if (getData.contains("view")) {
                error = "lecturaNoPermitida";
            } else if (getData.contains("save") && Utils.isAviSupported()) {
                error = AviCleaner.clean(pathFile, docFileName, metadata, saveFileOriginal);
            }
        } else if (StringUtils.contains(".dcp, .exv, .gif, .hdp, .wdp, .jxr, .jp2, .icc, .icm, .jpf, .j2k, .jpm, .jpx, .jpeg, .jpg, .jpe, .mie, .mos, .mpo, .png, .jng, .mng, .psd, .psb, .thm, .tiff, .tif, .vrd, .dng, .arw, .cr2, .dng, .fff, .cs1, .erf, .iiq, .mef, .mrw, .nef, .nrw, .orf, .pef, .raf, .raw, .rw2, .rwl, .sr2, .srw, .x3f, .3g2, .3gp2, .3gp, .3gpp, .dvb, .f4a, .f4b, .f4p, .f4v, .m4a, .m4b, .m4p, .m4v, .mov, .qt, .mp3, .mp4, .mqv, .qtif, .qti, .qif, .avi", extension) && !metadata.isDummy()) {
            // The tool is started once with STAY_OPEN and kept in the static field for later
            // files.
            if (mediaTool == null) {
                mediaTool = new MediaMetadataTool(ToolFeature.STAY_OPEN);
            }

            File fileInput = new File(pathFile);
            String deleteError = "";

            // A copy already in the output folder is deleted first. If that fails, its message
            // becomes the result and the file is not touched. Archive contents are written in place.
            if (((options.get("outputDirectory") != null) || licenseManager.isOutlookApp()) && !pathFile.contains(zipExtractDirName)) {
                outputDirectory = new File(docFileName).getParent();
                File fileMetadata = new File(outputDirectory + File.separator + fileInput.getName());
                if (fileMetadata.exists()) {
                    try {
                        FileUtils.forceDelete(fileMetadata);
                    } catch (IOException e) {
                        deleteError = e.getMessage();
                    }
                }
            }

            // Checks run in order: delete failure, missing file, zero length, unreadable,
            // unwritable. The first one that applies becomes the result, and the tool is not
            // called.
            if (!deleteError.isEmpty()) {
                error = deleteError;
            } else if (!fileInput.exists()) {
                error = "ficheroNoExiste";
            } else if (fileInput.length() == 0) {
                error = "ficheroVacio";
            } else if (!fileInput.canRead()) {
                error = "PermisosLectura";
            } else if (!fileInput.canWrite()) {
                error = "PermisosEscritura";
            } else {
                try {
                    if (getData.contains("view")) {
                        // Viewing reads every tag set. The result becomes correcto only when at
                        // least one tag came back.
                        metadata.setMediaMetadata(mediaTool.readMetadata(fileInput, TagSet.ALL));
                        if (metadata.getMediaMetadata() != null && metadata.getMediaMetadata().getTags() != null && !metadata.getMediaMetadata().getTags().isEmpty()) {
                            error = "correcto";
                        }
                    } else {
                        // Tag arguments are kept in insertion order, each with an empty value.
                        // TIFF files add IFD0 entries after the general one.
                        LinkedHashMap cleanTag = new LinkedHashMap(20);
                        cleanTag.put("-All:all", "");
                        if (extension.equals("tif") || extension.equals("tiff")) {
                            cleanTag.put("-IFD0:ImageDescription", "");
                            cleanTag.put("-IFD0:Make", "");
                            cleanTag.put("-IFD0:Model", "");
                            cleanTag.put("-IFD0:Artist", "");
                            cleanTag.put("-IFD0:Copyright", "");
                            cleanTag.put("-IFD0:XPTitle", "");
                            cleanTag.put("-IFD0:XPComment", "");
                            cleanTag.put("-IFD0:XPAuthor", "");
                            cleanTag.put("-IFD0:XPKeywords", "");
                            cleanTag.put("-IFD0:XPSubject", "");
                            cleanTag.put("-IFD0:Software", "");
                            cleanTag.put("-IFD0:ModifyDate", "");
                            cleanTag.put("-IFD0:Rating", "");
                            cleanTag.put("-IFD0:RatingPercent", "");
                            cleanTag.put("-IFD0:DNGLensInfo", "");
                            cleanTag.put("-IFD0:PanasonicTitle", "");
                            cleanTag.put("-IFD0:PanasonicTitle2", "");
                        }
                        // The tool writes into outputDirectory, which is empty when the file is
                        // changed in place, and returns a text report.
                        error = mediaTool.writeTags(fileInput, cleanTag, outputDirectory);
                        // With the dashboard on, only the file type and name are registered for
                        // media files, not their tags.
                        if (licenseManager.isDashboardEnabled()) {
                            DocumentMetadata mediaFile = new DocumentMetadata();
                            mediaFile.setFileType(extension);
                            mediaFile.setFileName(pathFile);
                            Utils.registerMetadata(mediaFile, false);
                        }
                    }
                    // The tool's text is mapped to codes. A failed rename of its temp file means
                    // the file is open. One file updated, created or copied, or none updated and
                    // one unchanged, counts as success in save runs.
                    if (error.toLowerCase().contains("error renaming temporary file to")) {
                        error = "ficheroAbierto";
                    } else if ((error.contains("1 image files updated") || error.contains("1 image files created") || error.contains("1 image files copied") || error.contains("0 image files updated 1 image files unchanged")) && (!getData.contains("export") && !getData.contains("view"))) {
                        error = "correcto";
                        // With an output folder, the dates are applied to the copy there, which
                        // must exist or the result becomes ficheroNoExiste.
                        if (!outputDirectory.isEmpty()) {
                            fileInput = new File(outputDirectory + File.separator + fileInput.getName());
                        }
                        if (fileInput.exists()) {
                            Utils.applyFileDates(metadata, fileInput.getAbsolutePath());
                        } else {
                            error = "ficheroNoExiste";
                        }
                    }
                } catch (Exception e) {
                    // An exception's message becomes the result and is reported below; when the
                    // message is null, the exception's text is used instead.
                    error = StringUtils.defaultString(e.getMessage(), e.toString());
                }
            }
        } else if (metadata.isDummy()) {
            // Dummy metadata on any type not handled above yields a success code without any
            // saving.
            error = "correcto::::Dummie";
        } else {
            // Any other type is unsupported and is reported with its extension.
            error = "ScheduledTaskMsg31";
        }
        // Failures are reported for save runs whose result is not a success code. In mail-file
        // mode, archive contents with a Control or DlpWarning result are also reported here, so
        // the message names the archive entry.
        if ((getData.contains("save") && !error.contentEquals("correcto") && !error.contentEquals("correctoPDFSigned") && !error.startsWith("correcto::::Control") && !error.startsWith("correcto::::Dummie") && !error.startsWith("correcto::::DlpWarning"))
                || (getData.contains("save") && licenseManager.isMailFiles() && (error.startsWith("correcto::::Control") || error.startsWith("correcto::::DlpWarning")) && pathFile.contains(zipExtractDirName))) {
            Boolean compressed = false;
            if (pathFile.contains(zipExtractDirName)) {
                // Archive contents are renamed to entry-in-archive text when describeZipEntry
                // finds them.
                pathFile = describeZipEntry(pathFile);
                compressed = true;
            }
            if (error.contentEquals("error")) {
                // Mail-file runs show only the base name of plain files. Archive contents, and
                // every other mode, show the full text.
                showMessage(messages.getString("errorGuardarFichero").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (error.contentEquals("ScheduledTaskMsg31")) {
                showMessage(messages.getString("ScheduledTaskMsg31").replace("XXX", extension), messages.getString("tituloVentanaGuardando"), 2);
            } else if (error.contentEquals("ficheroVacio")) {
                showMessage(messages.getString("ficheroVacio").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (error.contentEquals("PermisosLectura")) {
                showMessage(messages.getString("PermisosLectura").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (error.contentEquals("PermisosEscritura")) {
                showMessage(messages.getString("PermisosEscritura").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (error.contentEquals("ficheroNoExiste")) {
                showMessage(messages.getString("ficheroNoExiste").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (error.contentEquals("formatoFicheroIncorrecto")) {
                // YYY gets the extension plus x, so doc becomes docx in the message.
                showMessage(messages.getString("formatoFicheroIncorrecto").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile).replace("YYY", extension + "x"), messages.getString("tituloVentanaGuardando"), 2);
            } else if (error.contentEquals("ficheroCorrupto")) {
                showMessage(messages.getString("ficheroCorrupto").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (error.contentEquals("ScheduledTaskMsg14")) {
                // When the output went to the temp folder, the source file is named; otherwise the
                // output file is named.
                if (docFileName.startsWith(tempInputDir)) {
                    showMessage(messages.getString("ScheduledTaskMsg14").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile), messages.getString("tituloVentanaGuardando"), 2);
                } else {
                    showMessage(messages.getString("ScheduledTaskMsg14").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(docFileName).getName() : docFileName), messages.getString("tituloVentanaGuardando"), 2);
                }
            } else if (error.contains("ficheroAbierto")) {
                if (docFileName.startsWith(tempInputDir)) {
                    showMessage(messages.getString("ficheroAbierto").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile), messages.getString("tituloVentanaGuardando"), 2);
                } else {
                    showMessage(messages.getString("ficheroAbierto").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(docFileName).getName() : docFileName), messages.getString("tituloVentanaGuardando"), 2);
                }
            } else if (error.contentEquals("OpenXML-Estricto")) {
                showMessage(messages.getString("OpenXML-Estricto").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (error.contains("ficheroProtegido")) {
                showMessage(messages.getString("ficheroProtegidoCL").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (error.contains("PDFContrasenaNoProcesado")) {
                // Level 0 leaves the password message untagged and uncounted.
                showMessage(messages.getString("PDFContrasenaNoProcesado").replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile), messages.getString("tituloVentanaGuardando"), 0);
            } else if (error.startsWith("correcto::::Control")) {
                // The text after correcto:::: is used as a bundle key. Level 0 keeps the message
                // untagged.
                showMessage(messages.getString(error.replace("correcto::::", "")).replace("XXX", ((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile), messages.getString("tituloVentanaGuardando"), 0);
            } else if (error.startsWith("correcto::::DlpWarning")) {
                // The text carries :::: Successful, so showMessage adds no tag.
                showMessage((((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile) + " :::: SuccessfulDlpWarning", messages.getString("tituloVentanaGuardando"), 0);
            } else if (error.contains("VersionJava9o10")) {
                showMessage(messages.getString("VersionJava9o10"), messages.getString("tituloVentanaGuardando"), 2);
            } else {
                // Unknown codes, such as a cleaner's exception text, are printed after
                // MsgErrorFichero and the path.
                showMessage(messages.getString("MsgErrorFichero") + " " + (((licenseManager.isMailFiles()) && (compressed == false)) ? new File(pathFile).getName() : pathFile) + " :::: " + error, messages.getString("tituloVentanaGuardando"), 2);
            }
        } else if ((!getData.contains("export") && !getData.contains("view"))) {
            String shownFileName = pathFile;
            // With -o the shown name is the output copy, with doubled backslashes collapsed. The
            // isOutlookApp mode keeps the source name.
            if (outputDir != null && !licenseManager.isOutlookApp()) {
                shownFileName = docFileName.replace("\\\\", "\\");
            }
            String resultado = messages.getString("ScheduledTaskMsg15").replace("XXX", shownFileName);
            if (error.contentEquals("correctoPDFSigned")) {
                resultado = messages.getString("PDFFirmadoNoProcesado").replace("XXX", shownFileName);
            } else if (error.startsWith("correcto::::Control") || error.startsWith("correcto::::DlpWarning")) {
                // Appends the text after correcto::::, so correcto::::DlpWarning adds DlpWarning
                // to the saved line.
                resultado = resultado + error.split("correcto::::")[1];
            } else if (error.contentEquals("correcto::::Dummie")) {
                resultado = messages.getString("FuncionDummieActiva").replace("XXX", shownFileName);
            }
            // Ownership is restored only when both principals were read and the metadata is not a
            // dummy. A failure replaces the saved line with the exception's message.
            if (!licenseManager.isWindows() && fileOwner != null && fileGroup != null && metadata != null && !metadata.isDummy()) {
                try {
                    Files.getFileAttributeView(Paths.get(pathFile), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setOwner(fileOwner);
                    Files.getFileAttributeView(Paths.get(pathFile), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(fileGroup);
                } catch (IOException e) {
                    resultado = e.getMessage();
                }
            }
            // Every save that reaches this point counts as processed, including signed-PDF and
            // dummy results.
            processedCount++;
            // The saved line prints only in verbose mode and never for archive contents; their
            // archive gets its own line after it is rebuilt.
            if (verbose && (!pathFile.contains(zipExtractDirName))) {
                if (logFileHandler != null) {
                    logger.info(resultado);

                    if (licenseManager.isMailFiles()) {
                        System.out.println(resultado);
                    }
                } else {
                    System.out.println(resultado);
                }
            }
        } else if ((metadata.hasError()) && (!getData.contains("view"))) {
            if (pathFile.contains(zipExtractDirName)) {
                pathFile = describeZipEntry(pathFile);
            }
            if (metadata.getErrorMessage().contains("error")) {
                showMessage(messages.getString("errorGuardarFichero").replace("XXX", pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadata.getErrorMessage().contains("ficheroVacio")) {
                showMessage(messages.getString("ficheroVacio").replace("XXX", pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadata.getErrorMessage().contains("PermisosLectura")) {
                showMessage(messages.getString("PermisosLectura").replace("XXX", pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadata.getErrorMessage().contains("PermisosEscritura")) {
                showMessage(messages.getString("PermisosEscritura").replace("XXX", pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadata.getErrorMessage().contains("ficheroNoExiste")) {
                showMessage(messages.getString("ficheroNoExiste").replace("XXX", pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadata.getErrorMessage().contains("formatoFicheroIncorrecto")) {
                showMessage(messages.getString("formatoFicheroIncorrecto").replace("XXX", pathFile).replace("YYY", extension + "x"), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadata.getErrorMessage().contains("ficheroCorrupto")) {
                showMessage(messages.getString("ficheroCorrupto").replace("XXX", pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadata.getErrorMessage().contains("ficheroProtegido")) {
                showMessage(messages.getString("ficheroProtegidoCL").replace("XXX", pathFile), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadata.getErrorMessage().contains("ScheduledTaskMsg14")) {
                showMessage(messages.getString("ScheduledTaskMsg14").replace("XXX", docFileName), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadata.getErrorMessage().contains("ficheroAbierto")) {
                showMessage(messages.getString("ficheroAbierto").replace("XXX", docFileName), messages.getString("tituloVentanaGuardando"), 2);
            } else {
                showMessage(messages.getString("MsgErrorFichero") + " " + pathFile + " :::: " + metadata.getErrorMessage(), messages.getString("tituloVentanaGuardando"), 2);
            }
        } else if ((getData.contains("view"))) {
            pathToFile = Paths.get(pathFile);
            // A file under an extraction folder is shown as archive --> inner path. For example,
            // key /home/u/a.zip, folder /tmp/tempZipMCCL_xx/a and file
            // /tmp/tempZipMCCL_xx/a/doc/x.pdf give /home/u/a.zip --> /doc/x.pdf.
            if ((pathToFile.toString().contains(Paths.get(tempOutputDir).toString())) && (extractedArchives != null) && (extractedArchives.isEmpty() == false)) {
                for (Map.Entry entry : (Set<Map.Entry>) extractedArchives.entrySet()) {
                    Path pathFileZIP = Paths.get((String) entry.getValue());
                    if (pathToFile.toString().contains(pathFileZIP.toString())) {
                        metadata.setFileName((String) entry.getKey() + " --> " + pathToFile.toString().replace(Paths.get((String) entry.getValue()).toString(), ""));
                        break;
                    }
                }
            } else {
                metadata.setFileName(pathFile);
            }
            if (error.contentEquals("lecturaNoPermitida")) {
                showMessage(messages.getString("lecturaNoPermitida").replace("XXX", extension), messages.getString("tituloVentanaGuardando"), 2);
            } else {
                printMetadata(metadata);
            }
        } else if ((getData.contains("export"))) {
            // --- marks a file outside any archive. An extracted file that matches no recorded
            // folder gets the extension salir, which no branch below exports.
            metadata.setArchiveName("---");
            pathToFile = Paths.get(pathFile);
            if ((pathToFile.toString().contains(Paths.get(tempOutputDir).toString())) && (extractedArchives != null) && (extractedArchives.isEmpty() == false)) {
                for (Map.Entry entry : (Set<Map.Entry>) extractedArchives.entrySet()) {
                    Path pathFileZIP = Paths.get((String) entry.getValue());
                    if (pathToFile.toString().contains(pathFileZIP.toString())) {
                        metadata.setArchiveName((String) entry.getKey());
                        // pathFile becomes the path inside the archive, and it is exported with
                        // the archive name beside it.
                        pathFile = pathToFile.toString().replace(Paths.get((String) entry.getValue()).toString(), "");
                        break;
                    }
                }
                if (metadata.getArchiveName().contentEquals("---")) {
                    extension = "salir";
                }
            }
            // Only PDF, the listed binary, OOXML and RTF types, and ODF are exported, and each
            // success raises processedCount. Other types, mp3 among them, are not exported.
            if (extension.equals("pdf")) {
                metadata.setFileType("PDF");
                try {
                    exportResult = metadataExporter.export(metadata, pathFile);
                    processedCount++;
                } catch (ParseException e) {
                    showMessage(e.getMessage(), "ssss", 2);
                }
            } else if (StringUtils.contains(".doc, .dot, .docx, .docm, .dotx, .dotm, .xls, .xlt, .xlsx, .xlsm, .xltx, .xltm, .xlsb, .ppt, .pot, .pptx, .pptm, .potx, .potm, .ppsx, .ppsm, .vsd, .rtf", extension)) {
                metadata.setFileType("Microsoft Office");
                try {
                    exportResult = metadataExporter.export(metadata, pathFile);
                    processedCount++;
                } catch (ParseException e) {
                    showMessage(e.getMessage(), "ssss", 2);
                }
            } else if (extension.equals("odt") || extension.equals("ods") || extension.equals("odp")) {
                metadata.setFileType("Open Office");
                try {
                    exportResult = metadataExporter.export(metadata, pathFile);
                    processedCount++;
                } catch (ParseException e) {
                    showMessage(e.getMessage(), "ssss", 2);
                }
            }
        }
        return error;
    }

    /**
     * The path in the output folder of a file or archive: in a directory or watch run its path under
     * that folder, so that equal names in different subfolders stay apart. Its subfolders are
     * created in an existing output folder.
     */
    private String outputPath(String pathFile) {
        // The watched folder is used before the input directory. File-list runs have neither, so
        // only the base name is used.
        String inputDir = (String) options.get(options.containsKey("inputWatchDir") ? "inputWatchDir" : "inputDirectory");
        // Both paths are made absolute and normalized before relativize. With input /data/in, file
        // /data/in/a/b.pdf and output /out/, the result is /out/a/b.pdf, and /out/a is created.
        String name = (inputDir == null) ? new File(pathFile).getName() : Paths.get(inputDir).toAbsolutePath().normalize().relativize(Paths.get(pathFile).toAbsolutePath().normalize()).toString();
        // Subfolders are made only when the output folder already exists; otherwise the path is
        // returned without creating anything.
        if (new File(outputDir).isDirectory()) {
            new File(outputDir + name).getParentFile().mkdirs();
        }
        return outputDir + name;
    }

    /**
     * Turns an extracted file's path into MsgFicheroZIP text that names the entry and its archive,
     * or returns the path unchanged. A validated archive file matches when its path starts with
     * the given path and lies under that archive's extraction folder. In mail-file mode the
     * archive is named by its base name only.
     */
    private String describeZipEntry(String docFileName) {
        for (Map.Entry entry : (Set<Map.Entry>) extractedArchives.entrySet()) {
            if (zipFileList != null && zipFileList.isEmpty() == false) {
                for (int i = 0; i < zipFileList.getSize(); i++) {
                    Path pathFileZIP = Paths.get(zipFileList.getElementAt(i).toString());
                    if (pathFileZIP.startsWith(Paths.get(docFileName)) && pathFileZIP.startsWith((String) entry.getValue())) {
                        return messages.getString("MsgFicheroZIP").replace("XXX", pathFileZIP.getFileName().toString()).replace("ZZZ", (licenseManager.isMailFiles()) ? new File((String) entry.getKey()).getName() : (String) entry.getKey());
                    }
                }
            }
        }
        return docFileName;
    }

    /**
     * Returns the PDF cleaner's code unchanged. Any throwable becomes Excepcion al procesar el
     * fichero with its message, which processFile reports through its generic MsgErrorFichero
     * branch.
     */
    public final static String processGeneric(String pathFile, String docFileName, Boolean saveFileOriginal, DocumentMetadata metadata) {
        String result = "correcto";
        try {
            return PdfCleaner.clean(pathFile, docFileName, metadata, saveFileOriginal);
        } catch (Throwable t) {
            result = "Excepcion al procesar el fichero: " + pathFile + " :::: " + t.getMessage();
        }
        return result;
    }

    /**
     * documentType is matched by substring. Any type other than Office97 or Office2007 returns "".
     * Throwables become their message, or their class name when they have none.
     */
    public final static String processOfficeFile(String pathFile, String docFileName, String documentType, Boolean saveFileOriginal, DocumentMetadata metadata) {
        // An empty result is not a success code, so processFile reports it in the generic branch
        // with nothing after the separator.
        String error = "";
        try {
            if (documentType.contains("Office97")) {
                error = Office97Cleaner.clean(pathFile, docFileName, metadata, saveFileOriginal);
            } else if (documentType.contains("Office2007")) {
                error = OoxmlCleaner.clean(pathFile, docFileName, metadata, saveFileOriginal);
            }
        } catch (Throwable t) {
            error = StringUtils.defaultString(t.getMessage(), t.toString());
        }
        return error;
    }

    /**
     * Runs the ODF cleaner only when documentType contains ODF. Otherwise it returns an empty
     * string, which processFile reports as a failure with no detail.
     */
    public final static String processOdfFile(String pathFile, String docFileName, String documentType, Boolean saveFileOriginal, DocumentMetadata metadata) {
        String error = "";
        try {
            if (documentType.contains("ODF")) {
                error = OdfCleaner.clean(pathFile, docFileName, metadata, saveFileOriginal);
            }
        } catch (Throwable t) {
            error = StringUtils.defaultString(t.getMessage(), t.toString());
        }
        return error;
    }

    /**
     * Load user metadata from a properties file.
     *
     * @param fileName The template name, or the path of a .properties file.
     * @return the loaded metadata
     */
    public static final DocumentMetadata loadMetadata(final String fileName) {
        String metadataFile = "";
        // Text fields start as null, the revision as 0 and the edit time as 0, and template keys
        // overwrite them. Remove, view and any action without a template turn the text fields into
        // empty strings at the end.
        DocumentMetadata metadata = new DocumentMetadata();
        metadata.setSubject(null);
        metadata.setAuthor(null);
        metadata.setTitle(null);
        metadata.setKeywords(null);
        metadata.setCreationDate(null);
        metadata.setModificationDate(null);
        metadata.setLastModifiedBy(null);
        metadata.setRevisionNumber("0");
        metadata.setLastPrintedBy(null);
        metadata.setApplication(null);
        metadata.setEditionTotalTime(0);
        metadata.setLastPrintedDate(null);
        metadata.setComments(null);
        metadata.setProducer(null);
        metadata.setCreator(null);
        metadata.setCompany(null);
        metadata.setManager(null);
        metadata.setCategory(null);
        metadata.setStatus(null);
        metadata.setTemplate(null);
        metadata.setContentType(null);
        metadata.setError(false);
        metadata.setCreationDateFile(null);
        metadata.setModificationDateFile(null);
        metadata.setLastAccessDateFile(null);

        // Signed PDFs are processed only when the option is the word false, in any case; a missing
        // or different value keeps them protected.
        if ((options.containsKey("ProtectMetadatosPDFSigned")) && ((String) options.get("ProtectMetadatosPDFSigned")).toLowerCase().contentEquals("false")) {
            metadata.setProcessSignedPdf(true);
        } else {
            metadata.setProcessSignedPdf(false);
        }
        // Remove-all comes from -metadata remove, or from a sync slot whose metadata name is
        // remove.
        if (((options.containsKey("metadata")) && ((String) options.get("metadata")).toLowerCase().contentEquals("remove")) || (options.containsKey("configSync") && fileName.equals("remove"))) {
            metadata.setRemoveAll(true);
        }
        if (options == null) {
            return null;
        }

        // Templates and export need loading, while remove and view go to the final branch. Sync
        // runs load any slot name except remove.
        if (((options.containsKey("metadata")) && !((String) options.get("metadata")).toLowerCase().contentEquals("remove") && !((String) options.get("metadata")).toLowerCase().contentEquals("view")) || (options.containsKey("configSync") && !fileName.equals("remove"))) {
            try {
                if ((options.containsKey("metadata")) && ((String) options.get("metadata")).toLowerCase().contentEquals("export")) {
                    // Export needs -fileExp, and the absolute parent folder of that file is
                    // created when missing. Without the option, the error flag is set with no
                    // message.
                    if (options.containsKey("fileExport")) {
                        File file = new File((String) options.get("fileExport")).getAbsoluteFile();
                        String outputDirectory = file.getParentFile().toString();
                        if (!file.getParentFile().exists() && !new File(outputDirectory).mkdirs()) {
                            metadata.setError(true);
                            metadata.setErrorMessage(messages.getString("MsgErrorCrearDirectorio").replace("XXX", file.getParentFile().toString()));
                        } else {
                            metadata.setExportFile(file.getPath());
                        }
                    } else {
                        metadata.setError(true);
                    }
                } else {
                    // An empty name loads nothing and keeps the defaults.
                    if (!fileName.isEmpty()) {
                        Properties props = new Properties();

                        // A name ending in .properties is used as a path. Any other name is a
                        // template in the install folder, so template-1 becomes
                        // <install>/template-1.properties.
                        if (fileName.endsWith(".properties")) {
                            metadataFile = fileName;
                        } else {
                            metadataFile = licenseManager.getInstallDirectory() + File.separator + fileName + ".properties";
                        }
                        // The file is read as UTF-8 through a reader, so accented values survive,
                        // and the stream is closed when the block ends.
                        try (FileInputStream inputData = new FileInputStream(metadataFile)) {
                            props.load(new InputStreamReader(inputData, StandardCharsets.UTF_8));
                        }
                        // Records whether the template is empty. Keys come from
                        // stringPropertyNames, whose order is not fixed, so when several values
                        // fail, the last one checked sets the message.
                        Set keys = props.stringPropertyNames();
                        metadata.setTemplateEmpty(keys.isEmpty());
                        for (Iterator it = keys.iterator(); it.hasNext();) {
                            String key = (String) it.next();
                            if (key.equalsIgnoreCase("subject")) {
                                metadata.setSubject(props.getProperty("subject").trim());
                            } else if (key.equalsIgnoreCase("author")) {
                                metadata.setAuthor(props.getProperty("author").trim());
                            } else if (key.equalsIgnoreCase("title")) {
                                metadata.setTitle(props.getProperty("title").trim());

                            } else if (key.equalsIgnoreCase("keywords")) {
                                metadata.setKeywords(props.getProperty("keywords").trim());
                            } else if (key.equalsIgnoreCase("producer")) {
                                metadata.setProducer(props.getProperty("producer").trim());
                            } else if (key.equalsIgnoreCase("creator")) {
                                metadata.setCreator(props.getProperty("creator").trim());
                            } else if (key.equalsIgnoreCase("category")) {
                                metadata.setCategory(props.getProperty("category").trim());
                            } else if (key.equalsIgnoreCase("comments")) {
                                metadata.setComments(props.getProperty("comments").trim());
                            } else if (key.equalsIgnoreCase("revisionNumber")) {
                                // An empty value means 0. A non-numeric value sets the error with
                                // ScheduledTaskMsg19 naming the field and leaves the default in
                                // place.
                                if (props.getProperty("revisionNumber").trim().length() > 0) {
                                    if (Utils.isNumeric(props.getProperty("revisionNumber").trim())) {
                                        metadata.setRevisionNumber(props.getProperty("revisionNumber").trim());
                                    } else {
                                        metadata.setError(true);
                                        metadata.setErrorMessage(messages.getString("ScheduledTaskMsg19").replace("XXX", "revisionNumber"));
                                    }
                                } else {
                                    metadata.setRevisionNumber("0");
                                }
                            } else if (key.equalsIgnoreCase("status")) {
                                metadata.setStatus(props.getProperty("status").trim());
                            } else if (key.equalsIgnoreCase("lastModifiedBy")) {
                                metadata.setLastModifiedBy(props.getProperty("lastModifiedBy").trim());
                            } else if (key.equalsIgnoreCase("contentType")) {
                                metadata.setContentType(props.getProperty("contentType").trim());
                            } else if (key.equalsIgnoreCase("company")) {
                                metadata.setCompany(props.getProperty("company").trim());
                            } else if (key.equalsIgnoreCase("template")) {
                                metadata.setTemplate(props.getProperty("template").trim());
                            } else if (key.equalsIgnoreCase("manager")) {
                                metadata.setManager(props.getProperty("manager").trim());
                            } else if (key.equalsIgnoreCase("editionTotalTime")) {
                                // Same rule as the revision number, but the value is stored as an
                                // int after parsing.
                                if (props.getProperty("editionTotalTime").trim().length() > 0) {
                                    if (Utils.isNumeric(props.getProperty("editionTotalTime").trim())) {
                                        metadata.setEditionTotalTime(Integer.parseInt(props.getProperty("editionTotalTime").trim()));
                                    } else {
                                        metadata.setError(true);
                                        metadata.setErrorMessage(messages.getString("ScheduledTaskMsg19").replace("XXX", "editionTotalTime"));
                                    }
                                } else {
                                    metadata.setEditionTotalTime(0);
                                }
                            } else if (key.equalsIgnoreCase("application")) {
                                metadata.setApplication(props.getProperty("application").trim());
                            } else if (key.equalsIgnoreCase("lastPrintedBy")) {
                                metadata.setLastPrintedBy(props.getProperty("lastPrintedBy").trim());
                            } else if (key.equalsIgnoreCase("creationDate")) {
                                // Dates are parsed and reformatted by Utils, and an unparseable
                                // value is an error that names the field. An empty value stores an
                                // empty string for document dates, but null for the three file
                                // dates below.
                                if (props.getProperty("creationDate").trim().length() > 0) {
                                    if (Utils.formatDate(Utils.parseDate(props.getProperty("creationDate").trim())) != null) {
                                        metadata.setCreationDate(Utils.formatDate(Utils.parseDate(props.getProperty("creationDate").trim())));
                                    } else {
                                        metadata.setError(true);
                                        metadata.setErrorMessage(messages.getString("ScheduledTaskMsg19").replace("XXX", "creationDate"));
                                    }
                                } else {
                                    metadata.setCreationDate("");
                                }
                            } else if (key.equalsIgnoreCase("modificationDate")) {
                                if (props.getProperty("modificationDate").trim().length() > 0) {
                                    if (Utils.formatDate(Utils.parseDate(props.getProperty("modificationDate").trim())) != null) {
                                        metadata.setModificationDate(Utils.formatDate(Utils.parseDate(props.getProperty("modificationDate").trim())));
                                    } else {
                                        metadata.setError(true);
                                        metadata.setErrorMessage(messages.getString("ScheduledTaskMsg19").replace("XXX", "modificationDate"));
                                    }
                                } else {
                                    metadata.setModificationDate("");
                                }
                            } else if (key.equalsIgnoreCase("lastPrintedDate")) {
                                if (props.getProperty("lastPrintedDate").trim().length() > 0) {
                                    if (Utils.formatDate(Utils.parseDate(props.getProperty("lastPrintedDate").trim())) != null) {
                                        metadata.setLastPrintedDate(Utils.formatDate(Utils.parseDate(props.getProperty("lastPrintedDate").trim())));
                                    } else {
                                        metadata.setError(true);
                                        metadata.setErrorMessage(messages.getString("ScheduledTaskMsg19").replace("XXX", "lastPrintedDate"));
                                    }
                                } else {
                                    metadata.setLastPrintedDate("");
                                }
                            } else if (key.equalsIgnoreCase("creationDateFile")) {
                                if (props.getProperty("creationDateFile").trim().length() > 0) {
                                    if (Utils.formatDate(Utils.parseDate(props.getProperty("creationDateFile").trim())) != null) {
                                        metadata.setCreationDateFile(Utils.formatDate(Utils.parseDate(props.getProperty("creationDateFile").trim())));
                                    } else {
                                        metadata.setError(true);
                                        metadata.setErrorMessage(messages.getString("ScheduledTaskMsg19").replace("XXX", "creationDateFile"));
                                    }
                                } else {
                                    metadata.setCreationDateFile(null);
                                }
                            } else if (key.equalsIgnoreCase("lastAccessDateFile")) {
                                if (props.getProperty("lastAccessDateFile").trim().length() > 0) {
                                    if (Utils.formatDate(Utils.parseDate(props.getProperty("lastAccessDateFile").trim())) != null) {
                                        metadata.setLastAccessDateFile(Utils.formatDate(Utils.parseDate(props.getProperty("lastAccessDateFile").trim())));
                                    } else {
                                        metadata.setError(true);
                                        metadata.setErrorMessage(messages.getString("ScheduledTaskMsg19").replace("XXX", "lastAccessDateFile"));
                                    }
                                } else {
                                    metadata.setLastAccessDateFile(null);
                                }

                            } else if (key.equalsIgnoreCase("modificationDateFile")) {
                                if (props.getProperty("modificationDateFile").trim().length() > 0) {
                                    if (Utils.formatDate(Utils.parseDate(props.getProperty("modificationDateFile").trim())) != null) {
                                        metadata.setModificationDateFile(Utils.formatDate(Utils.parseDate(props.getProperty("modificationDateFile").trim())));
                                    } else {
                                        metadata.setError(true);
                                        metadata.setErrorMessage(messages.getString("ScheduledTaskMsg19").replace("XXX", "modificationDateFile"));
                                    }
                                } else {
                                    metadata.setModificationDateFile(null);
                                }

                            } else {
                                //Customize and create metadata
                                if (licenseManager.isMailFiles()) {
                                    if (!key.equalsIgnoreCase("MetaCleanPower")
                                            && !key.equalsIgnoreCase("fileType-PDF")
                                            && !key.equalsIgnoreCase("fileType-MO")
                                            && !key.equalsIgnoreCase("fileType-OO")
                                            && !key.equalsIgnoreCase("fileType-MM")
                                            && !key.equalsIgnoreCase("fileType-ZIP")
                                            && !key.equalsIgnoreCase("removeAllMetadata")
                                            && !key.equalsIgnoreCase("fileType-PDFSigned")
                                            && !key.equalsIgnoreCase("excluded-Domains")
                                            && !key.equalsIgnoreCase("keyWordsAlert")
                                            && !key.equalsIgnoreCase("debugMode")
                                            && !key.equalsIgnoreCase("metadataTemplateDashBoardSHA256")) {
                                        metadata.getCustomProperties().put(key, props.getProperty(key));
                                    }
                                } else {
                                    metadata.getCustomProperties().put(key, props.getProperty(key));
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A missing template names both the install folder and the path that was tried.
                // Any other failure names the template and its cause.
                metadata.setError(true);
                metadata.setErrorMessage(messages.getString("ScheduledTaskMsg13").replace("XXX", licenseManager.getInstallDirectory()).replace("YYY", metadataFile));
            } catch (Throwable t) {
                metadata.setError(true);
                metadata.setErrorMessage(messages.getString("MsgErrorFichero") + " " + metadataFile + " :::: " + t);
            }
        } else {

            // Remove, view and any action without a template get empty strings instead of nulls,
            // with revision 0 and edit time 0.
            metadata.setSubject("");
            metadata.setAuthor("");
            metadata.setTitle("");
            metadata.setKeywords("");
            metadata.setCreationDate("");
            metadata.setModificationDate("");
            metadata.setLastModifiedBy("");
            metadata.setRevisionNumber("0");
            metadata.setLastPrintedBy("");
            metadata.setApplication("");
            metadata.setEditionTotalTime(0);
            metadata.setLastPrintedDate("");
            metadata.setComments("");
            metadata.setProducer("");
            metadata.setCreator("");
            metadata.setCompany("");
            metadata.setManager("");
            metadata.setCategory("");
            metadata.setStatus("");
            metadata.setTemplate("");
            metadata.setContentType("");
        }
        return metadata;
    }

    public static final void printMetadata(DocumentMetadata metadata) {
        // Media tags are printed when present. Otherwise the non-empty document fields are
        // collected under localized labels and printed, or a no-metadata notice is shown. Output
        // goes to the log when a handler is set, and to the console otherwise.
        MetadataTable documentProperties = new MetadataTable();
        if (metadata.getMediaMetadata() != null && (metadata.getMediaMetadata().getProperties() != null && metadata.getMediaMetadata().getProperties().isEmpty() == false)) {
            MetadataTable mediaTable = metadata.getMediaMetadata();
            if (logFileHandler != null) {
                logger.log(Level.INFO, messages.getString("metadatosDelFicheroSub"));
                logger.log(Level.INFO, messages.getString("metadatosDelFichero") + ": " + metadata.getFileName());
                logger.log(Level.INFO, messages.getString("metadatosDelFicheroSub"));
            } else {
                // After a blank line, %42s right-aligns the heading in a 42-column field.
                System.out.format("%n%42s%n", messages.getString("metadatosDelFichero") + ": " + metadata.getFileName());
                System.out.format("%42s", messages.getString("metadatosDelFicheroSub"));
            }
            for (Iterator it = mediaTable.getProperties().entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                // A null value under a key starting with ---- is a group heading, printed on its
                // own after a blank line.
                if (entry.getValue() == null && ((String) entry.getKey()).startsWith("----")) {
                    if (logFileHandler != null) {
                        logger.log(Level.INFO, "");
                        logger.log(Level.INFO, (String) entry.getKey());
                    } else {
                        System.out.println();
                        System.out.println((String) entry.getKey());
                    }
                } else {
                    if (logFileHandler != null) {
                        // Only the second space-separated word of the key is printed, so key 12
                        // FileSize with value 3 kB prints FileSize: 3 kB.
                        logger.log(Level.INFO, ((String) entry.getKey()).split(" ")[1] + ": " + (String) entry.getValue());
                    } else {
                        System.out.println(((String) entry.getKey()).split(" ")[1] + ": " + (String) entry.getValue());
                    }
                }
            }
            if (logFileHandler != null) {
                logger.log(Level.INFO, "");
            }
        } else {
            if (metadata.getTitle() != null && !metadata.getTitle().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("checkTitulo"), metadata.getTitle());
            }
            if (metadata.getSubject() != null && !metadata.getSubject().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("checkAsunto"), metadata.getSubject());
            }
            if (metadata.getAuthor() != null && !metadata.getAuthor().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("checkAutor"), metadata.getAuthor());
            }
            if (metadata.getKeywords() != null && !metadata.getKeywords().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("checkPalabrasClave"), metadata.getKeywords());
            }
            if (metadata.getCreationDate() != null && !metadata.getCreationDate().isEmpty()) {
                // PDF dates go through PdfDates.parse and formatPdfDate. Other formats go through
                // toDisplayDate, and a ParseException from it is logged and the field is left out.
                if (metadata.getFileName().toLowerCase().endsWith(".pdf")) {
                    documentProperties.getProperties().put(messages.getString("checkboxCreado"), Utils.formatPdfDate(PdfDates.parse(metadata.getCreationDate())));
                } else {
                    try {
                        documentProperties.getProperties().put(messages.getString("checkboxCreado"), Utils.toDisplayDate(metadata.getCreationDate()));
                    } catch (ParseException ex) {
                        Logger.getLogger(MetaCleanCL.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            if (metadata.getModificationDate() != null && !metadata.getModificationDate().isEmpty()) {
                if (metadata.getFileName().toLowerCase().endsWith(".pdf")) {
                    documentProperties.getProperties().put(messages.getString("checkboxModificado"), Utils.formatPdfDate(PdfDates.parse(metadata.getModificationDate())));
                } else {
                    try {
                        documentProperties.getProperties().put(messages.getString("checkboxModificado"), Utils.toDisplayDate(metadata.getModificationDate()));
                    } catch (ParseException ex) {
                        Logger.getLogger(MetaCleanCL.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            // A revision of 0 is the default and is not shown.
            if (metadata.getRevisionNumber() != null && !metadata.getRevisionNumber().isEmpty() && !metadata.getRevisionNumber().contentEquals("0")) {
                documentProperties.getProperties().put(messages.getString("jCheckNRevision"), metadata.getRevisionNumber());
            }
            if (metadata.getContentType() != null && !metadata.getContentType().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("jCheckTipoContenido"), metadata.getContentType());
            }
            if (metadata.getEditionTotalTime() > 0) {
                documentProperties.getProperties().put(messages.getString("jCheckTiempoEdicion"), Long.toString(metadata.getEditionTotalTime()));
            }
            if (metadata.getCreator() != null && !metadata.getCreator().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("checkCreatorTool"), metadata.getCreator());
            }
            if (metadata.getProducer() != null && !metadata.getProducer().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("checkProducerTool"), metadata.getProducer());
            }
            if (metadata.getLastModifiedBy() != null && !metadata.getLastModifiedBy().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("jCheckModifiedBy"), metadata.getLastModifiedBy());
            }
            if (metadata.getLastPrintedDate() != null && !metadata.getLastPrintedDate().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("jCheckFechaImpresion"), metadata.getLastPrintedDate());
            }
            if (metadata.getLastPrintedBy() != null && !metadata.getLastPrintedBy().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("jCheckImpresoPor"), metadata.getLastPrintedBy());
            }
            if (metadata.getComments() != null && !metadata.getComments().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("jCheckComentarios"), metadata.getComments());
            }
            if (metadata.getTemplate() != null && !metadata.getTemplate().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("jCheckPlantilla"), metadata.getTemplate());
            }
            if (metadata.getCategory() != null && !metadata.getCategory().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("jCheckCategoria"), metadata.getCategory());
            }
            if (metadata.getCompany() != null && !metadata.getCompany().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("checkCompany"), metadata.getCompany());
            }
            if (metadata.getManager() != null && !metadata.getManager().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("checkManager"), metadata.getManager());
            }
            if (metadata.getStatus() != null && !metadata.getStatus().isEmpty()) {
                documentProperties.getProperties().put(messages.getString("jCheckEstatus"), metadata.getStatus());
            }
            if (metadata.getCustomProperties() != null && !metadata.getCustomProperties().isEmpty()) {
                // Custom properties print as one map text, such as {dept=Sales}.
                documentProperties.getProperties().put(messages.getString("jCheckPropPersonalizadas"), metadata.getCustomProperties().toString());
            }
            if (logFileHandler != null) {
                logger.log(Level.INFO, messages.getString("metadatosDelFicheroSub"));
                logger.log(Level.INFO, messages.getString("metadatosDelFichero") + ": " + metadata.getFileName());
                logger.log(Level.INFO, messages.getString("metadatosDelFicheroSub"));
            } else {
                System.out.format("%n%42s%n", messages.getString("metadatosDelFichero") + ": " + metadata.getFileName());
                System.out.format("%42s%n", messages.getString("metadatosDelFicheroSub"));
            }
            if (documentProperties != null && (documentProperties.getProperties() != null && documentProperties.getProperties().isEmpty() == false)) {
                for (Map.Entry entry : (Set<Map.Entry>) documentProperties.getProperties().entrySet()) {
                    if (logFileHandler != null) {
                        logger.log(Level.INFO, (String) entry.getKey() + " " + (String) entry.getValue());
                    } else {
                        System.out.println((String) entry.getKey() + " " + (String) entry.getValue());
                    }
                }
            } else {
                // With no fields to show, the notice is ficheroSinMetadatos without its : XXX
                // slot. If the reader set an error, that key is looked up instead and its
                // placeholders are stripped.
                String notice = messages.getString("ficheroSinMetadatos").replace(": XXX", "");
                if (metadata.getErrorMessage() != null && !metadata.getErrorMessage().isEmpty()) {
                    notice = messages.getString(metadata.getErrorMessage()).replace(": XXX", "").replace("XXX :::: ", "");
                }
                if (logFileHandler != null) {
                    logger.log(Level.INFO, notice);
                } else {
                    System.out.println(notice);
                }
            }
            if (logFileHandler != null) {
                logger.log(Level.INFO, "");
            }
        }
    }

    /**
     * SneakyThrows lets the IOException from Runtime.exec in the catch block leave main without a
     * throws clause.
     */
    @SneakyThrows
    public static final void main(String[] args) {
        MetaCleanCL me = null;
        try {
            if (args != null && args.length > 0) {
                // The mail-file mode needs -mailFiles as the first argument, matched exactly;
                // -outlookApp may appear anywhere after it.
                if (args[0].contentEquals("-mailFiles")) {
                    licenseManager.setMailFiles(true);
                    for (String arg : args) {
                        if (arg.contentEquals("-outlookApp")) {
                            licenseManager.setOutlookApp(true);
                        }
                    }
                    if (licenseManager.isOutlookApp()) {
                        String tempOutlookDir = System.getProperty("java.io.tmpdir");

                        // The isOutlookApp mode lifts the trial cap, moves the processed log and
                        // send folder under the temp directory, and empties both scratch folders
                        // before work begins. A failure in these steps is printed and the run goes
                        // on.
                        maxTrialFiles = 10000;
                        licenseManager.setProcessedLogFile(tempOutlookDir + File.separator + "MetaCleanForOutlook" + File.separator + "preProcessedMetadataValues.log");
                        // Recomputed here because the static initialiser built it from the earlier
                        // log path.
                        sendLogDirectory = new File(licenseManager.getProcessedLogFile()).getParent() + File.separator + "metaCleanSendLogFiles";
                        if (licenseManager.isTrial() && Arrays.asList(args).contains("<UNLOCK_CODE>")) {
                            licenseManager.setTrial(false);
                            licenseManager.setLicenseType("17");
                        }
                        try {
                            if (new File(tempInputDir).exists()) {
                                FileUtils.cleanDirectory(new File(tempInputDir));
                            }
                            if ((new File(tempOutputDir).exists())) {
                                FileUtils.cleanDirectory(new File(tempOutputDir));
                            }
                            if ((!new File(tempOutlookDir + File.separator + "MetaCleanForOutlook").exists())) {
                                new File(tempOutlookDir + File.separator + "MetaCleanForOutlook").mkdirs();
                            }
                        } catch (Exception e) {
                            System.out.println("Error en el tratamiento de unidadades temporales :::: " + e.getMessage());
                        }
                    }

                }
            }
            if (Locale.getDefault().getLanguage().contentEquals("es")) {
                locale = new Locale("es", "ES");
            } else {
                locale = new Locale("en", "US");
            }
            // The bundle must load before the constructor runs, since every message key is
            // resolved against it.
            messages = ResourceBundle.getBundle("properties.MyResources", locale);

            // The shutdown hook is registered before any work begins.
            Runtime.getRuntime().addShutdownHook(new ShutdownHook());

            if (licenseManager.isWindows()) {
                // Any running exiftool.exe is force-ended before the run, and again after a failure.
                Runtime.getRuntime().exec("taskkill /F /IM exiftool.exe");
            }
            // All work happens in the constructor; the instance is kept only so finalize can be
            // called afterwards.
            me = new MetaCleanCL(args);
        } catch (Exception e) {
            showMessage(e.getMessage(), messages.getString("ScheduledTaskTitle"), 2);
            if (licenseManager.isWindows()) {
                Runtime.getRuntime().exec("taskkill /F /IM exiftool.exe");
            }
        } finally {
            // finalize is called directly once the run ends; whatever it throws is reported and
            // not rethrown.
            if (me != null) {
                try {
                    me.finalize();
                } catch (Throwable ex) {
                    showMessage(ex.getMessage(), messages.getString("ScheduledTaskTitle"), 2);
                }
            }
        }
    }

    /**
     * Package-level access to the exporter opened for export runs; it is null when none was
     * opened.
     */
    static final MetadataExporter getMetadataExporter() {
        return metadataExporter;
    }
}
