/*
 * Collects the static helpers that the command line shares. It turns the arguments into an option
 * map, lists input files by type, and extracts .zip and .7z inputs into temporary folders under a
 * size budget. It also loads the sync and search settings and talks to the licence, update and
 * dashboard servers named in settings.properties. Search matching reads a file with the reader for
 * its extension and compares values through MetadataExporter.values, so a search and an export see
 * the same text. Dates move between three text forms: formatDate's pattern, the Date.toString()
 * text the readers store, and the shown form that toDisplayDate makes of that text.
 */
package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.FileHandler;

import app.office.meta.MetadataReader;
import app.office.meta.OoxmlMetadataReader;
import logging.LogFormatter;
import model.DocumentMetadata;
import model.SyncConfig;

import readers.Mp3MetadataReader;
import readers.OdfMetadataReader;
import readers.PdfMetadataReader;
import readers.RtfMetadataReader;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import view.MetaCleanCL;

/**
 * Shared helpers of the command line.
 */
public class Utils {

    /**
     * Joins the paths of one -f option into a single option string, and listFiles splits them
     * again. String.split reads it as a regex, but it holds no special characters, so it matches
     * literally.
     */
    public static final String SEPARATOR = ":>separador:::";

    /**
     * Office types: the "mo" group of isOfType. matchesSearch sends rtf and the old binary formats
     * to their own readers before it falls back to the OOXML reader for the rest of this list.
     */
    private static final List<String> MO_TYPES = Arrays.asList("doc", "dot", "xls", "xlt", "ppt", "pot", "vsd", "docx", "docm", "dotx", "dotm", "xlsx", "xlsm", "xltx", "xltm", "xlsb", "pptx", "pptm", "potx", "potm", "ppsx", "ppsm", "rtf");

    private static final List<String> OO_TYPES = Arrays.asList("odt", "ods", "odp");

    /**
     * Media types: the "mm" group of isOfType. parseArguments also checks this list to refuse an
     * export of media files.
     */
    private static final List<String> MM_TYPES = Arrays.asList("dcp", "exv", "gif", "hdp", "wdp", "jxr", "jp2", "icc", "icm", "jpf", "j2k", "jpm", "jpx", "jpeg", "jpg", "jpe", "mie", "mos", "mpo", "png", "jng", "mng", "psd", "psb", "thm", "tiff", "tif", "vrd", "dng", "arw", "cr2", "fff", "cs1", "erf", "iiq", "mef", "mrw", "nef", "nrw", "orf", "pef", "raf", "raw", "rw2", "rwl", "sr2", "srw", "x3f", "3g2", "3gp2", "3gp", "3gpp", "dvb", "f4a", "f4b", "f4p", "f4v", "m4a", "m4b", "m4p", "m4v", "mov", "qt", "mp3", "mp4", "mqv", "qtif", "qti", "qif", "avi");

    /**
     * The one text form that formatDate writes and parseDate tries first. The processed log and
     * the search dates use it.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Reads the command line into option keys. A forbidden combination or a missing required
     * option gives a map holding only "error" with its message.
     */
    public static HashMap parseArguments(String[] args, ResourceBundle messages) {
        HashMap options = new HashMap();
        // With no arguments at all, the run only shows the help.
        if (args == null || args.length == 0) {
            options.put("help", "true");
            return options;
        }
        boolean preprocess = false;
        String logSize = "1";
        for (int i = 0; i < args.length; i++) {
            // Only the option name is lower-cased, so "-watchDir" and "-watchdir" both match. The
            // value keeps its case, and so do the paths.
            String arg = args[i].toLowerCase();
            // The value is only looked at here. It is consumed by the i++ further down, and only
            // for options that take a value.
            String value = (i + 1 < args.length) ? args[i + 1] : null;
            if (arg.equals("-f")) {
                List<String> files = new ArrayList<>();
                // Gathers paths until the next token that starts with "-". For example, "-f a.docx
                // b.pdf -metadata export" gives inputFiles "a.docx" SEPARATOR "b.pdf" and then
                // reads -metadata as usual. A path that itself begins with "-" ends the list.
                while (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                    files.add(args[++i]);
                }
                if (files.isEmpty()) {
                    return error(messages.getString("msgFaltaValorParametro").replace("XXX", arg));
                }
                options.put("inputFiles", String.join(SEPARATOR, files));
                continue;
            } else if (arg.equals("-updatemetaclean")) {
                // Every later token is joined with spaces and handed on whole, and the loop stops
                // so that none of them is read as an option.
                options.put("updateMetaClean", String.join(" ", Arrays.copyOfRange(args, i + 1, args.length)));
                break;
            }
            String key;
            switch (arg) {
                case "-help":
                    options.put("help", "true");
                    continue;
                case "-v":
                    options.put("version", "true");
                    continue;
                case "-metacleanid":
                    options.put("MetaCleanID", "true");
                    continue;
                case "-sendmetadata":
                    options.put("sendMetadata", "true");
                    continue;
                case "-processedfiles":
                    // The count is read from the trial store while the arguments are parsed, not
                    // when the option is acted on.
                    options.put("processedFiles", Integer.toString(MetaCleanCL.licenseManager.getProcessedFiles()));
                    continue;
                case "-r":
                    options.put("recursive", "true");
                    continue;
                case "-syncmixed":
                    MetaCleanCL.licenseManager.setSyncMixed(true);
                    continue;
                case "-activate":
                    key = "codActivacion";
                    break;
                case "-d":
                    key = "inputDirectory";
                    break;
                case "-watchdir":
                    key = "inputWatchDir";
                    break;
                case "-type":
                    key = "type";
                    break;
                case "-o":
                    key = "outputDirectory";
                    break;
                case "-metadata":
                    key = "metadata";
                    break;
                case "-fileexp":
                    key = "fileExport";
                    break;
                case "-search":
                    key = "metaSearch";
                    break;
                case "-log":
                    key = "log";
                    break;
                case "-logsize":
                    key = "logSize";
                    break;
                case "-preprocess":
                    key = "preprocess";
                    break;
                case "-protectpdfsigned":
                    key = "ProtectMetadatosPDFSigned";
                    break;
                default:
                    // -mailFiles and -outlookApp, and the mail mode's own words, are read by main
                    if (arg.equals("-mailfiles") || arg.equals("-outlookapp") || MetaCleanCL.licenseManager.isMailFiles()) {
                        // Mail mode skips any token it does not know instead of failing, so the
                        // words that main reads pass through.
                        continue;
                    }
                    return error(messages.getString("msgParametroDesconocido").replace("XXX", args[i]));
            }
            // A missing value, or one that looks like the next option, is an error that names the
            // option. For example, "-o -metadata export" fails on "-o".
            if (value == null || value.startsWith("-")) {
                return error(messages.getString("msgFaltaValorParametro").replace("XXX", args[i]));
            }
            // Skips the value so that the loop does not read it again as an option.
            i++;
            if (key.equals("logSize")) {
                logSize = value;
            } else if (key.equals("preprocess")) {
                preprocess = value.equalsIgnoreCase("true");
            } else if (key.equals("inputWatchDir") && value.equalsIgnoreCase("sync")) {
                options.put("configSync", MetaCleanCL.licenseManager.getInstallDirectory() + File.separator + "sync.properties");
            } else {
                options.put(key, value);
            }
        }
        // Pairs of option key and flag name. Each pair is tested against every later pair, so any
        // two input sources together give msgParametrosIncompatibles. For example, -f with -d
        // names "-d" as XXX and "-f" as YYY.
        String[] principal = {"inputFiles", "-f", "inputDirectory", "-d", "inputWatchDir", "-watchDir", "configSync", "-watchDir"};
        for (int i = 0; i < principal.length; i += 2) {
            for (int j = i + 2; j < principal.length; j += 2) {
                if (options.containsKey(principal[i]) && options.containsKey(principal[j])) {
                    return error(messages.getString("msgParametrosIncompatibles").replace("XXX", principal[j + 1]).replace("YYY", principal[i + 1]));
                }
            }
        }
        // An explicit file list cannot take -r or -type. When both are given, the message names
        // -type.
        if (options.containsKey("inputFiles") && (options.containsKey("recursive") || options.containsKey("type"))) {
            return error(messages.getString("msgParametrosIncompatibles").replace("XXX", options.containsKey("type") ? "-type" : "-r").replace("YYY", "-f"));
        }
        boolean files = options.containsKey("inputFiles") || options.containsKey("inputDirectory") || options.containsKey("inputWatchDir");
        // Options that act on files need a source. A sync configuration counts as one, because its
        // folders come from sync.properties.
        if (!files && !options.containsKey("configSync") && (options.containsKey("metadata") || options.containsKey("outputDirectory") || options.containsKey("metaSearch") || options.containsKey("fileExport"))) {
            return error(messages.getString("msgParametroObligatorio").replace("XXX", "-f/-d/-watchDir"));
        }
        // Any direct input needs the action. A sync run takes its actions from its rows instead.
        if (files && !options.containsKey("metadata")) {
            return error(messages.getString("msgParametroObligatorio").replace("XXX", "-metadata"));
        }
        // Folder inputs must say which types to take. With -f the listed files are taken as they
        // are.
        if ((options.containsKey("inputDirectory") || options.containsKey("inputWatchDir")) && !options.containsKey("type")) {
            return error(messages.getString("msgParametroObligatorio").replace("XXX", "-type"));
        }
        // For example, "-metadata export -type pdf,.jpg" fails: ".jpg" becomes "jpg", which is in
        // MM_TYPES. A group name of "mm" fails in the same way.
        if ("export".equalsIgnoreCase((String) options.get("metadata")) && options.containsKey("type")) {
            // As for -f: no export of media files (the help's note on the mm type)
            for (String t : ((String) options.get("type")).toLowerCase().split(",")) {
                t = StringUtils.removeStart(t.trim(), ".");
                if (t.equals("mm") || MM_TYPES.contains(t)) {
                    return error(messages.getString("ScheduledTaskMsg36").replace("XXX", "export"));
                }
            }
        }
        // Preprocessing is on unless a watch or sync run starts without "-preprocess true". For
        // example, "-d x -type pdf -metadata export" preprocesses, and "-watchDir x ..." alone
        // does not.
        MetaCleanCL.licenseManager.setPreprocess(preprocess || (!options.containsKey("inputWatchDir") && !options.containsKey("configSync")));
        if (options.containsKey("log")) {
            String log = (String) options.get("log");
            try {
                // The folders of the log path are made first. An absolute file has no parent only
                // at the root.
                if (new File(log).getAbsoluteFile().getParentFile() != null) {
                    new File(log).getAbsoluteFile().getParentFile().mkdirs();
                }
                // The log is rotated over 5 numbered files of logSize MB each, appending. For
                // example, "logs/run.log" with the default "1" gives "logs/run_%g.log" and 1048576
                // bytes. A name without a dot, or a size that is not a number, throws and ends in
                // the log error.
                MetaCleanCL.logFileHandler = new FileHandler(log.substring(0, log.lastIndexOf(".")) + "_%g.log", Integer.parseInt(logSize) * 1024 * 1024, 5, true);
                MetaCleanCL.logger.setUseParentHandlers(false);
                MetaCleanCL.logger.addHandler(MetaCleanCL.logFileHandler);
                MetaCleanCL.logFileHandler.setFormatter(new LogFormatter());
            } catch (Exception e) {
                return error("Error in log file creation: " + e.getMessage());
            }
        }
        return options;
    }

    /**
     * The error map holds only "error", so a caller can test that one key to know that parsing
     * failed.
     */
    private static HashMap error(String message) {
        HashMap options = new HashMap();
        options.put("error", message);
        return options;
    }

    /**
     * The identification code of this installation, the same on every run.
     */
    public static String getMetaCleanId() {
        // The host name falls back to "localhost" when it cannot be resolved, which keeps the code
        // computable without a network name.
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        try {
            // Hashes host, user, OS name and architecture joined by "|". The code stays the same
            // from run to run only as long as all four stay the same. LicenseManager also mixes it
            // into the trial check value.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((host + "|" + System.getProperty("user.name") + "|" + System.getProperty("os.name") + "|" + System.getProperty("os.arch")).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder();
            // Uses only the first 8 hash bytes, as upper-case hex with a hyphen before bytes 2, 4
            // and 6. This gives the form "AABB-CCDD-EEFF-GGHH", 19 characters.
            for (int i = 0; i < 8; i++) {
                if (i > 0 && i % 2 == 0) {
                    id.append('-');
                }
                id.append(String.format("%02X", hash[i]));
            }
            return id.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sends the code and the identification code to the licence server and answers its reply.
     */
    public static String activate(String code) {
        try {
            // A POST with no body and no strict check, so a reply of 400 or more still comes back
            // as its error text. An empty licenseServer setting gives a malformed URL, which is an
            // IOException and becomes msgErrorServidor.
            return request(MetaCleanCL.licenseManager.getSetting("licenseServer", "") + "?code=" + encode(code) + "&id=" + encode(getMetaCleanId()), "POST", null, false).trim();
        } catch (IOException e) {
            return MetaCleanCL.messages.getString("msgErrorServidor").replace("XXX", e.getMessage());
        }
    }

    /**
     * Asks the update server for the newest version of the product (the running one when empty)
     * and downloads it into the install folder when it is newer.
     */
    public static String updateMetaClean(String product, String args) {
        String running = product.isEmpty() ? MetaCleanCL.licenseManager.getVersionText() : product;
        // Expects the text "<name> v.<version> ...". For example, "MetaClean v.3.2 build" gives
        // the name "MetaClean".
        String name = running.substring(0, running.indexOf(" v.")).trim();
        // The version is the word after " v.": "3.2" in the same example.
        String version = running.substring(running.indexOf(" v.") + 3).split(" ")[0];
        String server = MetaCleanCL.licenseManager.getSetting("updateServer", "");
        try {
            String[] newest = request(server + "?product=" + encode(name), "GET", null, false).trim().split(" ", 2);
            // A one-word answer, or a version that is not newer, reports the running version as
            // current. For example, compareVersions("3.3", "3.2") is positive, so the download
            // goes ahead.
            if (newest.length < 2 || compareVersions(newest[0], version) <= 0) {
                return MetaCleanCL.messages.getString("msgVersionActualizada").replace("XXX", version) + System.lineSeparator();
            }
            // The file is fetched from the update address plus "/" and the encoded file name that
            // the server gave.
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + encode(newest[1])).openConnection();
            // Saved under the server's file name in the install folder, replacing a file of the
            // same name.
            File target = new File(MetaCleanCL.licenseManager.getInstallDirectory(), newest[1]);
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return MetaCleanCL.messages.getString("msgNuevaVersion").replace("XXX", newest[0]).replace("YYY", target.getPath()) + System.lineSeparator();
        } catch (IOException e) {
            return MetaCleanCL.messages.getString("msgErrorServidor").replace("XXX", e.getMessage()) + System.lineSeparator();
        }
    }

    /**
     * Sends the processed log to the dashboard server and, once received, moves it into the sent
     * folder.
     */
    public static void sendMetadata() {
        File log = new File(MetaCleanCL.licenseManager.getProcessedLogFile());
        if (!MetaCleanCL.licenseManager.isDashboardEnabled()) {
            System.out.println(MetaCleanCL.messages.getString("msgDashboardNoConfigurado"));
        } else if (!log.isFile()) {
            System.out.println(MetaCleanCL.messages.getString("msgSinMetadatosEnviar"));
        } else {
            try {
                // A strict request: a status of 400 or more throws. The log is then neither moved
                // nor reported as sent.
                request(MetaCleanCL.licenseManager.getSetting("dashboardServer", ""), "POST", Files.readAllBytes(log.toPath()), true);
                // A millisecond prefix keeps each sent copy apart in the sent folder.
                File sent = new File(MetaCleanCL.sendLogDirectory, System.currentTimeMillis() + "_" + log.getName());
                sent.getParentFile().mkdirs();
                // Moving the log away means that the next registerMetadata starts a new log, so no
                // record is sent twice.
                Files.move(log.toPath(), sent.toPath());
                System.out.println(MetaCleanCL.messages.getString("msgMetadatosEnviados").replace("XXX", sent.getPath()));
            } catch (IOException e) {
                System.out.println(MetaCleanCL.messages.getString("msgErrorServidor").replace("XXX", e.getMessage()));
            }
        }
    }

    /**
     * Appends the file's record (date, type and name) to the processed log; withValues is not used.
     */
    public static void registerMetadata(DocumentMetadata metadata, boolean withValues) {
        // One line per file, "<formatDate text>;<type>;<name>", appended to the log and creating
        // it on the first write.
        String record = formatDate(new Date()) + ";" + metadata.getFileType() + ";" + metadata.getFileName() + System.lineSeparator();
        try {
            Files.write(Paths.get(MetaCleanCL.licenseManager.getProcessedLogFile()), record.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            MetaCleanCL.licenseManager.lastError = e.getMessage();
        }
    }

    /**
     * The server's answer; with strict, an answer of 400 or more throws its status instead.
     */
    private static String request(String address, String method, byte[] body, boolean strict) throws IOException {
        // No request is sent until a response method is called, so the body and the settings below
        // must come first.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod(method);
        // Waits 10 s to connect and 30 s for each read, so an unreachable server gives an
        // IOException instead of hanging.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        // Only strict callers turn a failing status into an exception. The others read the error
        // body below.
        if (strict && connection.getResponseCode() >= 400) {
            throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        // getErrorStream can be null when the server sent no body, which gives an empty answer.
        InputStream in = (connection.getResponseCode() < 400) ? connection.getInputStream() : connection.getErrorStream();
        return (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String encode(String text) throws IOException {
        // URLEncoder writes a space as "+", and this turns it into "%20", so "a b" becomes
        // "a%20b". A literal plus is already "%2B" and stays so.
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    /**
     * Compares dotted versions number by number, with a missing part as 0. For example, "1.10"
     * against "1.9" gives 10 - 9 = 1, newer, and "2" against "2.0" gives 0. A part that is not a
     * number throws NumberFormatException.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * The five rows (directoryN, typeN, recursiveN, metadataN, activeN) and logFile of
     * sync.properties; firstRun when it cannot be read.
     */
    public static SyncConfig loadSyncConfig(String path, String mode) {
        // Builds the SyncConfig for the given path. The mode argument is not read here.
        SyncConfig config = new SyncConfig();
        Properties props = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            props.load(in);
            // Rows 1 to 5, each set through its setter found by name, such as setDirectory1 or
            // setRecursive3.
            for (int i = 1; i <= 5; i++) {
                for (String key : new String[]{"directory", "type", "metadata", "recursive", "active"}) {
                    String value = StringUtils.trimToNull(props.getProperty(key + i));
                    boolean flag = key.equals("recursive") || key.equals("active");
                    // recursiveN and activeN become booleans: "true" or "yes" in any case. A
                    // missing key gives the text "null", which does not match, so it is false. Any
                    // failure here, such as a missing setter, falls to firstRun with the rows read
                    // so far kept.
                    SyncConfig.class.getMethod("set" + StringUtils.capitalize(key) + i, flag ? boolean.class : String.class).invoke(config, flag ? (Object) String.valueOf(value).matches("(?i)true|yes") : value);
                }
            }
            config.setLogFile(StringUtils.trimToNull(props.getProperty("logFile")));
        } catch (Exception e) {
            // A missing or unreadable file also lands here, so a first run has no sync.properties
            // yet.
            config.setFirstRun(true);
        }
        return config;
    }

    /**
     * Whether a folder monitor runs on this computer: the lock a SyncMonitor holds is taken.
     */
    public static boolean isSyncRunning() {
        // A monitor of this process is answered from the field, before any lock is tried.
        if (MetaCleanCL.syncMonitor != null) {
            return true;
        }
        // Closing the channel frees a lock taken here
        try (FileChannel channel = FileChannel.open(SyncMonitor.LOCK, StandardOpenOption.WRITE)) {
            // A null tryLock means that another process holds the lock. The file is opened without
            // CREATE, so when no monitor ever made it, opening throws and the answer is false.
            return channel.tryLock() == null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A search, from <install folder>/<name>.properties or a .properties path: a key naming a value
     * that printMetadata shows sets it (dates as formatDate text), any other key is a custom
     * property; empty values are left out.
     */
    public static DocumentMetadata loadMetaSearch(String name) {
        DocumentMetadata search = new DocumentMetadata();
        // For example, "find" reads "<install folder>/find.properties", while a name ending in
        // .properties is used as a path.
        String file = name.endsWith(".properties") ? name : MetaCleanCL.licenseManager.getInstallDirectory() + File.separator + name + ".properties";
        Properties props = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (IOException e) {
            // An unreadable file gives a search with only the error set, naming both the install
            // folder and the path that was tried.
            search.setError(true);
            search.setErrorMessage(MetaCleanCL.messages.getString("msgErrorBusqueda").replace("XXX", MetaCleanCL.licenseManager.getInstallDirectory()).replace("YYY", file));
            return search;
        }
        // Keys are matched without regard to case. Custom properties keep the key as written, and
        // matchesSearch looks them up without regard to case.
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key).trim();
            if (value.isEmpty()) {
                continue;
            }
            switch (key.toLowerCase()) {
                case "title":
                    search.setTitle(value);
                    break;
                case "subject":
                    search.setSubject(value);
                    break;
                case "author":
                    search.setAuthor(value);
                    break;
                case "keywords":
                    search.setKeywords(value);
                    break;
                // Dates go through searchDate, so they are stored as Date.toString() text, the
                // same form as the readers' values, and MetadataExporter.values can show both
                // alike.
                case "creationdate":
                    search.setCreationDate(searchDate(search, key, value));
                    break;
                case "modificationdate":
                    search.setModificationDate(searchDate(search, key, value));
                    break;
                case "revisionnumber":
                    search.setRevisionNumber(value);
                    break;
                case "contenttype":
                    search.setContentType(value);
                    break;
                // Only digits are taken. A bad value sets the error and message, and the loop goes
                // on, so a later bad key replaces the message.
                case "editiontotaltime":
                    if (isNumeric(value)) {
                        search.setEditionTotalTime(Long.parseLong(value));
                    } else {
                        search.setError(true);
                        search.setErrorMessage(MetaCleanCL.messages.getString("ScheduledTaskMsg19").replace("XXX", key));
                    }
                    break;
                case "creator":
                    search.setCreator(value);
                    break;
                case "producer":
                    search.setProducer(value);
                    break;
                case "lastmodifiedby":
                    search.setLastModifiedBy(value);
                    break;
                case "lastprinteddate":
                    search.setLastPrintedDate(searchDate(search, key, value));
                    break;
                case "lastprintedby":
                    search.setLastPrintedBy(value);
                    break;
                case "comments":
                    search.setComments(value);
                    break;
                case "template":
                    search.setTemplate(value);
                    break;
                case "category":
                    search.setCategory(value);
                    break;
                case "company":
                    search.setCompany(value);
                    break;
                case "manager":
                    search.setManager(value);
                    break;
                case "status":
                    search.setStatus(value);
                    break;
                // Any key that is not a known field is a custom property that the file must
                // contain.
                default:
                    search.getCustomProperties().put(key, value);
            }
        }
        return search;
    }

    /**
     * A search date stored as the readers store dates; a value that is not a date sets the error.
     */
    private static String searchDate(DocumentMetadata search, String key, String value) {
        // Accepts the three forms of parseDate, such as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss".
        Date date = parseDate(value);
        if (date == null) {
            search.setError(true);
            search.setErrorMessage(MetaCleanCL.messages.getString("ScheduledTaskMsg19").replace("XXX", key));
            return null;
        }
        // Stored as Date.toString() text. values() then runs it through toDisplayDate, since the
        // search path "" does not end in .pdf, and the result compares in formatDate form.
        return date.toString();
    }

    /**
     * Whether every value that the search sets is found (ignoring case) in the file's, as the
     * reader for its type reads them; custom properties by name and value.
     */
    public static boolean matchesSearch(DocumentMetadata search, String file) {
        // The extension picks the reader. rtf and the old binary formats are tested before
        // MO_TYPES, which also lists them.
        String extension = FilenameUtils.getExtension(file).toLowerCase();
        DocumentMetadata metadata;
        if (extension.equals("rtf")) {
            metadata = RtfMetadataReader.read(file);
        } else if (Arrays.asList("doc", "dot", "ppt", "pot", "xls", "xlt", "vsd").contains(extension)) {
            metadata = MetadataReader.readMetadata(file);
        } else if (MO_TYPES.contains(extension)) {
            metadata = OoxmlMetadataReader.Office2007(file);
        } else if (OO_TYPES.contains(extension)) {
            metadata = OdfMetadataReader.read(file);
        } else if (extension.equals("pdf")) {
            // The PDF reader takes a metadata object with the file name already set, not a path.
            metadata = new DocumentMetadata();
            metadata.setFileName(file);
            metadata = PdfMetadataReader.read(metadata);
        } else if (extension.equals("mp3")) {
            metadata = Mp3MetadataReader.read(file);
        } else {
            // A type with no reader here, such as an image or an archive, never matches.
            return false;
        }
        try {
            // The file's values, shown as printMetadata shows them. A PDF date is read with
            // PdfDates.
            Map<String, String> found = MetadataExporter.values(metadata, file);
            // The search's own values in the same form. Unset fields are null here, including a
            // revision of "0" and an edit time of 0, and they are skipped.
            for (Map.Entry<String, String> value : MetadataExporter.values(search, "").entrySet()) {
                // Each set value must be a substring, ignoring case, of the file's value. A null
                // file value never contains it, so for example an author of "ann" matches "Joann"
                // but fails when the file has no author.
                if (value.getValue() != null && !StringUtils.containsIgnoreCase(found.get(value.getKey()), value.getValue())) {
                    return false;
                }
            }
        } catch (ParseException e) {
            return false;
        }
        // The file's custom properties are copied into a map with case-insensitive keys, so a
        // search key "Project" finds "project".
        Map<String, String> custom = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        custom.putAll(metadata.getCustomProperties());
        for (Map.Entry<String, String> property : search.getCustomProperties().entrySet()) {
            if (!StringUtils.containsIgnoreCase(custom.get(property.getKey()), property.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Extracts each .zip and .7z of the input into its own folder under MetaCleanCL.tempOutputDir:
     * archive -> that folder, or (the folder removed) the status ZipReadError, NoHayFicherosProcesables,
     * ZipBomb or PasswdProtectedFile inside its path.
     */
    public static HashMap extractArchives(HashMap options) {
        HashMap archives = new HashMap();
        for (String archive : listFiles(options)) {
            File file = new File(archive);
            boolean zip = isOfType(archive, "zip");
            if (!zip && !isOfType(archive, "7z")) {
                continue;
            }
            String status;
            // The first archive's folder prefix is "0_", the next "1_", and so on. This preset
            // value stands when the folder cannot be made, so a status path can still be built.
            Path folder = Paths.get(MetaCleanCL.tempOutputDir, archives.size() + "_");
            try {
                folder = Files.createTempDirectory(Paths.get(MetaCleanCL.tempOutputDir), archives.size() + "_");
                // What may be expanded: 100 times the archive's size, at least 10 MB
                long[] left = {Math.max(100 * file.length(), 10 << 20)};
                // Only one of the two readers is opened, and the other is null. try-with-resources
                // skips a null resource when it closes.
                try (ZipFile zipFile = zip ? ZipFile.builder().setFile(file).get() : null; SevenZFile sevenZ = zip ? null : SevenZFile.builder().setFile(file).get()) {
                    List<ArchiveEntry> entries = new ArrayList<>();
                    if (zip) {
                        entries.addAll(Collections.list(zipFile.getEntries()));
                    } else {
                        sevenZ.getEntries().forEach(entries::add);
                    }
                    // More than 10000 entries is treated as a bomb before any byte is written.
                    if (entries.size() > 10000) {
                        throw new IOException("ZipBomb");
                    }
                    for (ArchiveEntry entry : entries) {
                        // Any encrypted zip entry stops the whole archive with
                        // PasswdProtectedFile.
                        if (zip && ((ZipArchiveEntry) entry).getGeneralPurposeBit().usesEncryption()) {
                            throw new PasswordRequiredException(archive);
                        }
                        // The left array is shared by all entries, so the budget covers the whole
                        // archive. For example, a 50 KB archive gets max(5000 KB, 10485760 bytes)
                        // = 10485760 bytes in all, and a 1 MB archive gets 100 MB.
                        extractEntry(folder, entry, zip ? zipFile.getInputStream((ZipArchiveEntry) entry) : sevenZ.getInputStream((SevenZArchiveEntry) entry), left);
                    }
                }
                HashMap content = new HashMap();
                content.put("inputFiles", folder.toString());
                content.put("recursive", "true");
                content.put("type", options.get("type"));
                // The extracted folder is listed recursively with the caller's type. Only files
                // other than zip or 7z count, so an archive holding only archives is
                // NoHayFicherosProcesables.
                status = Arrays.stream(listFiles(content)).anyMatch(f -> !isOfType(f, "zip,7z")) ? folder.toString() : "NoHayFicherosProcesables";
            } catch (PasswordRequiredException e) {
                status = "PasswdProtectedFile";
            } catch (Exception e) {
                // The budget and entry checks throw "ZipBomb". Any other failure, including an
                // entry that leaves the folder, is ZipReadError.
                status = "ZipBomb".equals(e.getMessage()) ? "ZipBomb" : "ZipReadError";
            }
            // Only a success keeps its folder. Every other outcome removes what was extracted.
            if (!status.equals(folder.toString())) {
                FileUtils.deleteQuietly(folder.toFile());
                // the status inside the removed folder's path: deleting it as a path finds nothing
                status = folder.resolve(status).toString();
            }
            // Every .zip or .7z input gets an entry, and other inputs get none.
            archives.put(archive, status);
        }
        return archives;
    }

    private static void extractEntry(Path folder, ArchiveEntry entry, InputStream in, long[] left) throws IOException {
        // normalize folds ".." parts, so an entry named "../a.txt" resolves outside the folder.
        Path out = folder.resolve(entry.getName()).normalize();
        // Such a name ends the archive with an IOException carrying that name, before anything is
        // written.
        if (!out.startsWith(folder)) {
            throw new IOException(entry.getName());
        }
        // Makes the entry's folder itself, or the parent folder of a file, since entries may come
        // in any order.
        Files.createDirectories(entry.isDirectory() ? out : out.getParent());
        // A folder entry's data is still read into a null stream, so the same loop serves both.
        // Closing data closes the stream that the caller opened.
        try (InputStream data = in; OutputStream os = entry.isDirectory() ? OutputStream.nullOutputStream() : Files.newOutputStream(out)) {
            byte[] buffer = new byte[8192];
            // read answers -1 at the end. With an 8192-byte buffer it never answers 0, so the loop
            // ends only at the end of the data.
            for (int n; (n = data.read(buffer)) > 0; os.write(buffer, 0, n)) {
                // The budget is checked before each chunk is written, so at most the last chunk's
                // bytes are lost when the limit is passed.
                if ((left[0] -= n) < 0) {
                    throw new IOException("ZipBomb");
                }
            }
        }
    }

    /**
     * The files of inputDirectory, inputWatchDir or inputFiles (a list, or one folder), of the
     * given type, into subfolders when recursive is present.
     */
    public static String[] listFiles(HashMap options) {
        // Only one source is read, in the order inputDirectory, inputWatchDir, inputFiles.
        // parseArguments refuses more than one.
        String input = (String) options.get("inputDirectory");
        if (input == null) {
            input = (String) options.get("inputWatchDir");
        }
        if (input == null) {
            input = (String) options.get("inputFiles");
        }
        List<String> files = new ArrayList<>();
        if (input != null) {
            // An inputFiles value may hold several paths joined by SEPARATOR, and each is expanded
            // on its own.
            for (String name : input.split(SEPARATOR)) {
                addFiles(new File(name), (String) options.get("type"), options.containsKey("recursive"), files, true);
            }
        }
        return files.toArray(new String[0]);
    }

    private static void addFiles(File file, String type, boolean recursive, List<String> files, boolean top) {
        // A named folder is always opened one level. Its subfolders are opened only with
        // recursive.
        if (file.isDirectory() && (top || recursive)) {
            File[] children = file.listFiles();
            if (children != null) {
                // Sorting gives the same file order on every run, whatever order the file system
                // lists them in.
                Arrays.sort(children);
                for (File child : children) {
                    addFiles(child, type, recursive, files, false);
                }
            }
        } else if (file.isFile() && isOfType(file.getName(), type)) {
            files.add(file.getPath());
        }
    }

    /**
     * Whether the file's extension is one of the type list (mo, oo, pdf, mm, zip, 7z or
     * extensions, comma separated); every supported type when the list is empty.
     */
    public static boolean isOfType(String fileName, String type) {
        String extension = FilenameUtils.getExtension(fileName).toLowerCase();
        // An empty or null type accepts every supported group and archive. For example, a.jpg
        // passes through "mm" and a.zip through "zip".
        String types = (type == null || type.trim().isEmpty()) ? "mo,oo,pdf,mm,zip,7z" : type.toLowerCase();
        for (String t : types.split(",")) {
            // A leading dot and spaces are dropped, so "mo, .PDF" reads as "mo" and "pdf". For
            // example, "Report.DOCX" with "mo" gives "docx", which is in MO_TYPES.
            t = StringUtils.removeStart(t.trim(), ".");
            if ((t.equals("mo") && MO_TYPES.contains(extension)) || (t.equals("oo") && OO_TYPES.contains(extension))
                    || (t.equals("mm") && MM_TYPES.contains(extension)) || t.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for a folder on a network file system.
     */
    public static boolean isLocalVolume(String dir) {
        try {
            // Decides by the file store's type name. For example, "nfs4" or "cifs" counts as
            // remote, and "ext4" or "ntfs" as local.
            String type = Files.getFileStore(Paths.get(dir)).type().toLowerCase();
            return !(type.startsWith("nfs") || type.contains("cifs") || type.contains("smb") || type.contains("sshfs") || type.contains("afp") || type.contains("webdav") || type.equals("9p"));
        } catch (IOException e) {
            // A folder whose store cannot be read is treated as local.
            return true;
        }
    }

    /**
     * "correcto", or the first permission that is missing.
     */
    public static String checkPermissions(File file, boolean read, boolean write, boolean execute) {
        // Checks run in this order, so a missing file is reported before any permission, and read
        // before write before execute.
        if (!file.exists()) {
            return "ficheroNoExiste";
        } else if (read && !file.canRead()) {
            return "PermisosLectura";
        } else if (write && !file.canWrite()) {
            return "PermisosEscritura";
        } else if (execute && !file.canExecute()) {
            return "PermisosEjecucion";
        }
        return "correcto";
    }

    /**
     * Whether the probe file can be written; a probe made here is removed again.
     */
    public static boolean canWriteFile(File probe) {
        // An existing file is only asked, never opened, so its content and dates stay as they are.
        if (probe.exists()) {
            return probe.canWrite();
        }
        try {
            new FileOutputStream(probe).close();
            // The answer is whether the probe could be removed, so a probe that stays behind
            // counts as not writable.
            return probe.delete();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Moves the rewritten file over the original.
     */
    public static String replaceOriginal(String tmp, String original) {
        File source = new File(tmp);
        File target = new File(original);
        // An empty rewritten file is refused, so a failed write never replaces the original.
        if (!source.exists()) {
            return "ficheroNoExiste";
        } else if (source.length() == 0) {
            return "ficheroVacio";
        } else if (target.exists() && !target.canWrite()) {
            return "PermisosEscritura";
        }
        try {
            // REPLACE_EXISTING lets the copy take the original's place in one move.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return "correcto";
        } catch (FileSystemException e) {
            return "ficheroAbierto";
        } catch (IOException e) {
            return "error";
        }
    }

    /**
     * The template for this file: its name and type set, dummy when it sets nothing and is not a
     * removal.
     */
    public static DocumentMetadata prepareMetadata(DocumentMetadata template, String pathFile) {
        if (template != null) {
            // Changes the same template object on each call, so the name and type always belong to
            // the file being handled now. A null template is returned as null.
            template.setFileName(pathFile);
            template.setFileType(FilenameUtils.getExtension(pathFile).toLowerCase());
            // For example, an empty template that is not a removal is marked dummy, so nothing is
            // set on the file.
            template.setDummy(template.isTemplateEmpty() && !template.isRemoveAll());
        }
        return template;
    }

    /**
     * Sets the template's file dates, then the mark of a removal (12:43:16 UTC, .999 on Windows
     * and macOS) or of a template (13:44:17, .888) on the modified time.
     */
    public static void applyFileDates(DocumentMetadata metadata, String path) {
        try {
            BasicFileAttributeView view = Files.getFileAttributeView(Paths.get(path), BasicFileAttributeView.class);
            Date modified = parseDate(metadata.getModificationDateFile());
            Date accessed = parseDate(metadata.getLastAccessDateFile());
            Date created = parseDate(metadata.getCreationDateFile());
            // setTimes leaves a time unchanged where it gets null. This first call sets only
            // access and creation times, from the template's texts in parseDate form.
            view.setTimes(null, (accessed == null) ? null : FileTime.fromMillis(accessed.getTime()), (created == null) ? null : FileTime.fromMillis(created.getTime()));
            // The mark starts from the template's modified time, or from now when there is none,
            // read in UTC.
            ZonedDateTime mark = ((modified == null) ? Instant.now() : modified.toInstant()).atZone(ZoneOffset.UTC);
            boolean remove = metadata.isRemoveAll();
            // For example, a modified time of 09:05:00 UTC becomes 09:05:00.999 for a removal on
            // Windows or macOS, keeping the wall time.
            if (MetaCleanCL.licenseManager.isWindows() || MetaCleanCL.licenseManager.isMacOs()) {
                mark = mark.withNano((remove ? 999 : 888) * 1000000);
            } else {
                // Elsewhere the time of day is replaced: the same example becomes 12:43:16.000 for
                // a removal, or 13:44:17.000 for a template, on that UTC day.
                mark = mark.withHour(remove ? 12 : 13).withMinute(remove ? 43 : 44).withSecond(remove ? 16 : 17).withNano(0);
            }
            // The modified time is set last and alone, so the mark is the one value that stays on
            // the file.
            view.setTimes(FileTime.from(mark.toInstant()), null, null);
        } catch (IOException e) {
            MetaCleanCL.licenseManager.lastError = e.getMessage();
        }
    }

    /**
     * The last step of every cleaner: the written copy replaces the original when asked, then the
     * file dates go on the final file.
     */
    public static String completeClean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        // Without saveFileOriginal the original is left alone and the written copy counts as done.
        String result = saveFileOriginal ? replaceOriginal(docFileName, pathFile) : "correcto";
        if (result.equals("correcto")) {
            // Dates go on the file that remains: the original's path after a move, else the copy.
            // They are applied only after a successful move.
            applyFileDates(metadata, saveFileOriginal ? pathFile : docFileName);
        }
        return result;
    }

    /**
     * Adds the processed files to the trial count; the count only grows.
     */
    public static void updateTrialCounter(int files, boolean reset) {
        // Reads the stored count, adds the files and writes the count back with a new check value.
        // For example, 48 plus 5 stores 53, after which isTrialLimitReached is true. The reset
        // flag is not read.
        MetaCleanCL.licenseManager.writeTrialStore(MetaCleanCL.licenseManager.getProcessedFiles() + files);
    }

    public static boolean isNumeric(String text) {
        return StringUtils.isNumeric(text);
    }

    /**
     * Whether an ffmpeg executable is on the path.
     */
    public static boolean isAviSupported() {
        // Looks in each PATH folder for an executable named ffmpeg or ffmpeg.exe, so one check
        // serves both kinds of system.
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(dir, "ffmpeg").canExecute() || new File(dir, "ffmpeg.exe").canExecute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A date as formatDate writes it (or its date alone); null when it does not parse.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // The patterns are tried in order. For example, "yyyy-MM-dd'T'HH:mm:ss" text fails the
        // first pattern at the "T" and passes the second, and date-only text passes the third at
        // midnight in the default time zone.
        for (String pattern : new String[]{DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing refuses values out of range, such as month 13, instead of rolling
            // them over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text.trim(), position);
            // A pattern counts only when it uses up the whole trimmed text. Without this,
            // date-only parsing would also accept text with a time after it.
            if (date != null && position.getIndex() == text.trim().length()) {
                return date;
            }
        }
        return null;
    }

    public static String formatDate(Date date) {
        // A new formatter on each call, since SimpleDateFormat keeps state while it works and the
        // sync monitor runs calls on its own thread.
        return (date == null) ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * A date stored by the readers (Date.toString() text) as it is shown.
     */
    public static String toDisplayDate(String date) throws ParseException {
        // Parses Date.toString() text such as "EEE MMM dd HH:mm:ss zzz yyyy". Locale.US keeps the
        // English day and month names readable under any default locale. Other text throws
        // ParseException.
        return formatDate(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date));
    }

    public static String formatPdfDate(Calendar date) {
        // A null calendar gives null, like formatDate, so an absent PDF date stays empty.
        return (date == null) ? null : formatDate(date.getTime());
    }
}
