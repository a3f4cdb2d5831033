/*
 * Runs the program once per case as a child JVM through Cli and checks its printed output. Each
 * test starts from a fresh temporary folder, trial store and generated xls sample. Inside a test,
 * each run adds the number of files it processed to the trial store, which -processedFiles reads
 * back, so the order of runs matters. Argument errors must print the parameter error and count
 * nothing.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line core: help, version, identification, Office 97 view, the trial, the log, the
 * argument errors, the Spanish messages and mail mode.
 */
class CommandLineTest {

    @TempDir
    Path dir;

    Cli cli;

    String xls;

    @BeforeEach
    void setUp() throws Exception {
        cli = new Cli(dir);
        // Created before every test in that test's own temporary folder, so trial counts do not
        // carry over between tests.
        xls = Samples.xls(dir.resolve("a.xls")).toString();
    }

    @Test
    void helpWithOptionAndWithoutArguments() throws Exception {
        // The same help text is expected with -help and with no arguments at all.
        for (String output : new String[]{cli.run("-help"), cli.run()}) {
            assertTrue(output.contains(" DESCRIPTION:") && output.contains("-watchDir [full_path_to_input_files_directory|sync]"), output);
        }
    }

    @Test
    void versionAndAddInVersion() throws Exception {
        // The version text must match exactly after trimming; adding -outlookApp prints the add-in
        // version instead.
        assertEquals("MetaClean Command Line v.3.6.0 -Personal Edition (Trial License)-", cli.run("-v").trim());
        assertEquals("v.5.3.3", cli.run("-v", "-outlookApp").trim());
    }

    @Test
    void identificationCodeIsStable() throws Exception {
        String id = cli.run("-MetaCleanID").trim();
        // The code is four groups of four upper-case hex digits joined by hyphens, and a second
        // run must print the same code.
        assertTrue(id.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"), id);
        assertEquals(id, cli.run("-MetaCleanID").trim());
    }

    @Test
    void viewOffice97FilesSkipsMissingOne() throws Exception {
        String ppt = Samples.ppt(dir.resolve("b.ppt")).toString();
        // The missing none.doc must be skipped silently: its name may not appear anywhere in the
        // output.
        String output = cli.run("-f", xls, dir.resolve("none.doc").toString(), "-metadata", "view");
        assertTrue(output.contains("File metadata: " + xls) && output.contains("Title: My title") && output.contains("Author: Ann"), output);
        assertTrue(output.contains("Modified by: Bob") && output.contains("Revision: 7") && output.contains("Edit time (minutes): 3"), output);
        // Times print in UTC because Cli starts the child with -Duser.timezone=UTC.
        assertTrue(output.contains("Created: 2023-11-14 22:13:20") && output.contains("Modified: 2024-03-09 16:00:00"), output);
        assertTrue(output.contains("Company: ACME") && output.contains("{Project=X1}") && !output.contains("none.doc"), output);
        output = cli.run("-f", ppt, "-metadata", "view");
        assertTrue(output.contains("Title: Slides") && output.contains("Modified by: Dan"), output);
    }

    @Test
    void trialLimitsAndStore() throws Exception {
        // Three files in one run give a warning, and the runs of two and one that follow bring the
        // count to 2 and then 3, so the warning run counted nothing.
        assertTrue(cli.run("-f", xls, xls, xls, "-metadata", "view").contains("fewer than 3 files in each run (3 selected) :::: Warning"));
        cli.run("-f", xls, xls, "-metadata", "view");
        assertEquals("2", cli.run("-processedFiles").trim());
        cli.run("-f", xls, "-metadata", "view");
        assertEquals("3", cli.run("-processedFiles").trim());
        Path count = cli.tmp.resolve("mcclTrial.dat");
        // Writing the count file by hand must make the next run report that the limit was reached
        // or the data changed, and process nothing.
        Files.writeString(count, "1");
        String output = cli.run("-f", xls, "-metadata", "view");
        assertTrue(output.contains("limit was reached or its data was changed") && !output.contains("Title:"), output);
        // With the companion file removed, the run must report the missing trial files in that tmp
        // folder.
        Files.delete(cli.tmp.resolve("mcclTrial.chk"));
        output = cli.run("-f", xls, "-metadata", "view");
        assertTrue(output.contains("trial data files in " + cli.tmp + " are missing") && !output.contains("Title:"), output);
    }

    @Test
    void trialEndsAtItsTotal() throws Exception {
        for (int i = 0; i < 25; i++) {
            // Twenty-five runs of two files each use up the trial, so the single-file run that
            // follows is refused.
            cli.run("-f", xls, xls, "-metadata", "view");
        }
        String output = cli.run("-f", xls, "-metadata", "view");
        assertTrue(output.contains("limit was reached") && !output.contains("Title:"), output);
    }

    @Test
    void logFileGetsTheOutput() throws Exception {
        // With -log the output goes only to the log file, named with _0 before its extension, and
        // nothing about the file is printed.
        String output = cli.run("-log", dir.resolve("out/run.log").toString(), "-logSize", "1", "-f", xls, "-metadata", "view");
        assertFalse(output.contains("Title:"), output);
        String log = Files.readString(dir.resolve("out/run_0.log"));
        // Each log line begins with a date and time, then the level.
        assertTrue(log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d INFO MetaClean Command Line.*INFO Title: My title.*"), log);
    }

    @Test
    void argumentErrorsProcessNothing() throws Exception {
        // runs[i] must print "Error: the parameter " followed by errors[i], so the two arrays must
        // stay the same length and in the same order.
        String[][] runs = {{"-d", dir.toString(), "-f", xls, "-metadata", "view"}, {"-d", dir.toString(), "-metadata", "view"},
            {"-f", xls}, {"-f", xls, "-type", "mo", "-metadata", "view"}, {"-watchDir", dir.toString(), "-d", dir.toString(), "-type", "mo", "-metadata", "view"},
            {"-f", xls, "-metadata"}, {"-f", xls, "-metadata", "view", "-bogus"}, {"-bogus"}, {xls}, {"-metadata", "view"}, {"-o", dir.toString()},
            {"-f", "-metadata", "view"}};
        String[] errors = {"-d is not allowed with -f", "-type is required", "-metadata is required", "-type is not allowed with -f",
            "-watchDir is not allowed with -d", "-metadata needs a value", "-bogus is not known", "-bogus is not known", xls + " is not known",
            "-f/-d/-watchDir is required", "-f/-d/-watchDir is required",
            "-f needs a value"};
        for (int i = 0; i < runs.length; i++) {
            String output = cli.run(runs[i]);
            assertTrue(output.contains("Error: the parameter " + errors[i]) && output.contains(":::: Error") && !output.contains("Title:"), output);
        }
        // None of the failed runs may count toward the trial.
        assertEquals("0", cli.run("-processedFiles").trim());
    }

    @Test
    void spanishLocale() throws Exception {
        // Must be set before run(), because start() passes the locale to the child as
        // -Duser.language and -Duser.country.
        cli.locale = new String[]{"es", "ES"};
        String output = cli.run("-f", xls, "-metadata", "view");
        assertTrue(output.contains("Metadatos del fichero: " + xls) && output.contains("Título: My title") && output.contains("Modificado por: Bob"), output);
    }

    @Test
    void mailModePrintsValuesOnly() throws Exception {
        // In mail mode with -outlookApp the values are printed without the trial banner.
        String output = cli.run("-mailFiles", "-f", xls, "-metadata", "view", "-outlookApp");
        assertTrue(output.contains("Title: My title") && !output.contains("Trial License"), output);
    }
}
