/*
 * Tests the folder monitor mode, which runs as a separate process whose output a reader thread
 * copies into out. A watch counts as started once its lock file appears in the Cli's tmp folder.
 * Whether a file was cleaned is judged by marked from its modification time. The cases cover new
 * files, preprocessing, an output folder, a sync settings file, a second monitor and skipping
 * files already processed.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WatchTest {

    @TempDir
    Path root;

    /**
     * StringBuffer is synchronized, so the reader thread can append to it while the test thread
     * reads it.
     */
    StringBuffer out = new StringBuffer();

    /** Starts a watch and waits for its monitor (its lock file). */
    Process watch(Cli cli, String... args) throws Exception {
        Process p = cli.start(args);
        // Draining the child's output on another thread keeps the process from blocking on a full
        // pipe, and the collected lines are what the assertions search.
        new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(l -> out.append(l).append('\n'))).start();
        until(() -> cli.tmp.resolve("MetaCleanSync.lock").toFile().exists());
        return p;
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Checks at most 600 times, 100 ms apart, which is about 60 s. On timeout it returns
        // quietly and leaves the failure to the assertions that follow.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    /** Carries the mark of a removal (Linux). */
    static boolean marked(Path f) {
        // The modification time is rendered in UTC, and only the time of day is compared. Instant
        // prints a fraction when the milliseconds are not zero, so only a time exactly on that
        // second matches.
        return Instant.ofEpochMilli(f.toFile().lastModified()).toString().endsWith("T12:43:16Z");
    }

    @Test
    void watchCleansNewFilesOnce() throws Exception {
        Path dir = Files.createDirectories(root.resolve("w"));
        // -r is needed so that files in the sub folder are watched too.
        Process p = watch(new Cli(root), "-watchDir", dir.toString(), "-r", "-type", "pdf,mo", "-metadata", "remove");
        Path sub = Files.createDirectories(dir.resolve("sub"));
        // .txt is not among the watched types, so its modification time must stay unchanged.
        Path txt = Files.writeString(sub.resolve("n.txt"), "x".repeat(600));
        long txtTime = txt.toFile().lastModified();
        Path f = Samples.rtf(sub.resolve("a.rtf"));
        until(() -> out.toString().contains("Processed files: 1"));
        // After the first pass, this gives a second pass time to appear in the output; the
        // assertions rule one out.
        Thread.sleep(4000);
        p.destroy();
        assertTrue(marked(f), out.toString());
        assertFalse(out.toString().contains("Processed files: 2"), out.toString());
        assertFalse(out.toString().contains("n.txt"));
        assertEquals(txtTime, txt.toFile().lastModified());
    }

    @Test
    void preprocessCleansFirst() throws Exception {
        Path dir = Files.createDirectories(root.resolve("w"));
        Path f = Samples.rtf(dir.resolve("a.rtf"));
        Process p = watch(new Cli(root), "-watchDir", dir.toString(), "-type", "mo", "-metadata", "remove", "-preprocess", "true");
        // The process is stopped as soon as its lock file appears, so any cleaning of a.rtf must
        // have happened during preprocessing.
        p.destroy();
        assertTrue(marked(f));
        // The file is processed before the monitoring message is printed.
        assertTrue(out.indexOf("Processed files: 1") < out.indexOf("Monitoring"), out.toString());
    }

    @Test
    void watchRunsKeepTheOutputFolder() throws Exception {
        Path dir = Files.createDirectories(root.resolve("w")), outDir = Files.createDirectories(root.resolve("out"));
        // With -o, the cleaned copy is written to outDir and the watched file stays unchanged.
        Process p = watch(new Cli(root), "-watchDir", dir.toString(), "-type", "mo", "-metadata", "remove", "-o", outDir.toString());
        Path f = Samples.rtf(dir.resolve("a.rtf"));
        until(() -> marked(outDir.resolve("a.rtf")));
        p.destroy();
        assertTrue(marked(outDir.resolve("a.rtf")), out.toString());
        assertFalse(marked(f));
    }

    @Test
    void syncWithNoActiveRowEnds() throws Exception {
        Process p = new Cli(root).start("-watchDir", "sync");
        // The run must end by itself within 60 s; otherwise the text "still running" fails the
        // assertion.
        String output = p.waitFor(60, TimeUnit.SECONDS) ? new String(p.getInputStream().readAllBytes()) : "still running";
        p.destroy();
        assertTrue(output.contains("There is no active folder to monitor :::: Warning"), output);
    }

    @Test
    void secondWatchIsRefused() throws Exception {
        // Both runs share one Cli, and so one lock file, which is what makes the second run find a
        // monitor already running.
        Cli cli = new Cli(root);
        String[] args = {"-watchDir", root.toString(), "-type", "mo", "-metadata", "remove"};
        Process p = watch(cli, args);
        Process q = cli.start(args);
        String second = q.waitFor(60, TimeUnit.SECONDS) ? new String(q.getInputStream().readAllBytes()) : "still running";
        q.destroy();
        p.destroy();
        assertTrue(second.contains("A folder monitor is already running"), second);
    }

    @Test
    void syncWatchesActiveRowsIntoLog() throws Exception {
        Cli cli = new Cli(root);
        Path a = Files.createDirectories(root.resolve("a")), b = Files.createDirectories(root.resolve("b"));
        Path log = Files.createDirectories(root.resolve("log"));
        // Row 1 watches folder a and is active, while row 2 watches folder b and is inactive.
        // logFile redirects the program's output.
        Files.writeString(cli.install.resolve("sync.properties"), "directory1=" + a + "\ntype1=mo\nrecursive1=false\nmetadata1=remove\nactive1=true\n"
                + "directory2=" + b + "\ntype2=mo\nmetadata2=remove\nactive2=false\nlogFile=" + log.resolve("sync.log") + "\n");
        Process p = watch(cli, "-watchDir", "sync");
        // The log is written as sync_0.log, not under the sync.log name given in the settings.
        Path logFile = log.resolve("sync_0.log");
        Path fa = Samples.rtf(a.resolve("a.rtf")), fb = Samples.rtf(b.resolve("b.rtf"));
        until(() -> marked(fa));
        // The extra two seconds give the inactive folder b time to be cleaned if it were wrongly
        // watched.
        Thread.sleep(2000);
        p.destroy();
        assertTrue(marked(fa));
        assertFalse(marked(fb));
        assertTrue(Files.readString(logFile).contains("MetaClean Command Line"));
        // The program header goes to the log file instead of standard output.
        assertFalse(out.toString().contains("MetaClean Command Line"), out.toString());
    }

    @Test
    void syncMixedSkipsCleanedFiles() throws Exception {
        Cli cli = new Cli(root);
        Path dir = Files.createDirectories(root.resolve("d"));
        Path f = Samples.rtf(dir.resolve("a.rtf"));
        // -syncMixed is used with a one-off run rather than a watch, and the same arguments are
        // run twice.
        String[] args = {"-d", dir.toString(), "-type", "mo", "-metadata", "remove", "-syncMixed"};
        String first = cli.run(args);
        assertTrue(marked(f), first);
        assertFalse(first.contains("already processed"));
        String second = cli.run(args);
        // The second run recognises a.rtf as already processed and skips it.
        assertTrue(second.contains("a.rtf :::: Its metadata was already processed, skipped"), second);
    }
}
