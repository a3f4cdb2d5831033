package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

/**
 * Licence state, the trial store, run state and the settings of the install directory. There is
 * no licence here: the program runs as a trial, and only a licence server could grant one.
 */
@Getter
@Setter
public class LicenseManager {

    /**
     * Files a trial may process in all.
     */
    public static final int TRIAL_TOTAL_FILES = 50;

    private boolean trial = true;
    private boolean enterprise = false;
    private String licenseType = "";
    private String subscriptionEnd = "";
    private boolean licenseInvalid = false;
    private String licenseMessage = "";
    private String versionText = "";
    private boolean mailFiles = false;
    private boolean outlookApp = false;
    private boolean preprocess = true;
    private boolean syncMixed = false;
    private boolean processingStopped = false;
    private boolean rejectedPropertyFound = false;
    private String processedLogFile;
    public String lastError = "";

    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private final Properties settings = new Properties();

    /**
     * The trial store: the processed-file count and its check value.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private final File countFile, checkFile;

    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private final int startCount;

    public LicenseManager() {
        processedLogFile = getInstallDirectory() + File.separator + "preProcessedMetadataValues.log";
        File settingsFile = new File(getInstallDirectory(), "settings.properties");
        if (settingsFile.isFile()) {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(settingsFile), StandardCharsets.UTF_8)) {
                settings.load(in);
            } catch (IOException e) {
                // Without settings every option keeps its default
            }
        }
        String tmpDir = System.getProperty("java.io.tmpdir");
        countFile = new File(tmpDir, "mcclTrial.dat");
        checkFile = new File(tmpDir, "mcclTrial.chk");
        if (!countFile.exists() && !checkFile.exists()) {
            writeTrialStore(0);
        }
        startCount = getProcessedFiles();
    }

    /**
     * A setting of settings.properties, or the default when it is not set.
     */
    public String getSetting(String key, String defaultValue) {
        String value = settings.getProperty(key, "").trim();
        return value.isEmpty() ? defaultValue : value;
    }

    public boolean isDebugMode() {
        return Boolean.parseBoolean(getSetting("debugMode", "false"));
    }

    public boolean isSkipArchiveRebuild() {
        return Boolean.parseBoolean(getSetting("skipArchiveRebuild", "false"));
    }

    public boolean isDashboardEnabled() {
        return !getSetting("dashboardServer", "").isEmpty();
    }

    public boolean isRejectFilterEnabled() {
        return Boolean.parseBoolean(getSetting("rejectFilter", "false"));
    }

    /**
     * The "name=value" pairs of rejectedProperties, comma separated.
     */
    public String[] getRejectedProperties() {
        String value = getSetting("rejectedProperties", "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    public boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    public boolean isMacOs() {
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    /**
     * The installDir system property, else the folder of the running jar (or the classes folder).
     */
    public String getInstallDirectory() {
        if (System.getProperty("installDir") != null) {
            return new File(System.getProperty("installDir")).getAbsolutePath();
        }
        try {
            File location = new File(LicenseManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (location.isFile()) ? location.getParent() : location.getAbsolutePath();
        } catch (Exception e) {
            return new File("").getAbsolutePath();
        }
    }

    /**
     * Both store files are there and can be written, so the count can grow.
     */
    public boolean hasTempFiles() {
        return countFile.isFile() && checkFile.isFile() && countFile.canWrite() && checkFile.canWrite();
    }

    public boolean areTempFilesTampered() {
        try {
            return hasTempFiles() && !readText(checkFile).equals(checkValue(readText(countFile)));
        } catch (IOException e) {
            return true;
        }
    }

    public boolean isTrialLimitReached() {
        return getProcessedFiles() >= TRIAL_TOTAL_FILES;
    }

    /**
     * The limit was already met when this run started.
     */
    public boolean isTrialSecondRun() {
        return startCount >= TRIAL_TOTAL_FILES;
    }

    public boolean isTrialCountEnabled() {
        return countFile.getParentFile().canWrite();
    }

    /**
     * The processed-file count of the trial store, 0 when it cannot be read.
     */
    public int getProcessedFiles() {
        try {
            return Integer.parseInt(readText(countFile));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writes the count and its check value to the trial store.
     */
    public void writeTrialStore(int count) {
        try {
            Files.write(countFile.toPath(), Integer.toString(count).getBytes(StandardCharsets.UTF_8));
            Files.write(checkFile.toPath(), checkValue(Integer.toString(count)).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            lastError = e.getMessage();
        }
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static String checkValue(String count) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((count + "#" + Utils.getMetaCleanId()).getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (byte b : hash) {
                text.append(String.format("%02x", b));
            }
            return text.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
