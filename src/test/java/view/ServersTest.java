/*
 * Checks activation, update download and dashboard sending against a local HTTP server started
 * from stubs/ as a separate Java process. setUp picks a free port, points settings.properties at
 * the server, starts it and waits for its first output line; tearDown stops the server after each
 * test. The server's folder holds the update jars it offers and receives the dashboard uploads, so
 * tests put files into it and read them back.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Activation, update and dashboard against the stand-in server of stubs/, on a free local port.
 */
class ServersTest {

    @TempDir
    Path dir;

    Cli cli;

    Path folder;

    Process server;

    String address;

    @BeforeEach
    void setUp() throws Exception {
        // A new Cli and server are set up for each test.
        cli = new Cli(dir);
        folder = Files.createDirectories(dir.resolve("server"));
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed at once so the
        // server process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        address = "http://localhost:" + port;
        // Only the license and update addresses are written here, with no dashboard address, which
        // is what the first assertion of the dashboard test expects.
        Files.writeString(cli.install.resolve("settings.properties"), "licenseServer=" + address + "/license\nupdateServer=" + address + "/update\n");
        // Runs the server source file with the java launcher of the JDK running the tests. The
        // path is relative to the working directory.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/StandInServer.java", Integer.toString(port), folder.toString())
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line after starting to listen. Because error
        // output is merged in, a startup error line also ends the wait.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterEach
    void tearDown() {
        server.destroy();
    }

    @Test
    void activationIsRefusedAndTheTrialStays() throws Exception {
        String[] before = cli.install.toFile().list();
        // The server refuses with status 403, and that refusal must not be reported as a
        // connection failure.
        assertFalse(cli.run("-activate", "ABC-123").contains("Error contacting the server"));
        // The install folder's file list is unchanged, so the refusal writes nothing.
        assertArrayEquals(before, cli.install.toFile().list());
        assertTrue(cli.run("-v").contains("(Trial License)"));
    }

    @Test
    void updateDownloadsOnlyANewerVersion() throws Exception {
        // A jar with the same version as the running program, which the expected message shows is
        // 3.6.0, is not downloaded.
        Files.writeString(folder.resolve("MetaClean Command Line 3.6.0.jar"), "same");
        assertEquals("Version 3.6.0 is up to date", cli.run("-updateMetaClean").trim());
        // Versions are compared number by number: 3.10.0 against 3.9.1 gives 3 = 3, then 10 - 9 =
        // 1 > 0, so 3.10.0 is chosen even though it sorts before 3.9.1 as text.
        Files.writeString(folder.resolve("MetaClean Command Line 3.10.0.jar"), "newer");
        Files.writeString(folder.resolve("MetaClean Command Line 3.9.1.jar"), "older");
        Path jar = cli.install.resolve("MetaClean Command Line 3.10.0.jar");
        assertEquals("Version 3.10.0 downloaded to " + jar, cli.run("-updateMetaClean").trim());
        // The downloaded jar has the bytes of the file served by the server.
        assertArrayEquals("newer".getBytes(), Files.readAllBytes(jar));
        assertEquals("Version 5.3.3 is up to date", cli.run("-updateMetaClean", "-outlookApp").trim());
        // waitFor makes sure the process has ended, so the next call finds nothing listening.
        server.destroy();
        server.waitFor();
        assertTrue(cli.run("-updateMetaClean").startsWith("Error contacting the server: Connection refused"));
    }

    @Test
    void dashboardGetsTheProcessedMediaLog() throws Exception {
        // exiftool gives the image metadata for the remove run to clean.
        String jpg = Samples.image(dir.resolve("a.jpg")).toString();
        // The settings written in setUp have no dashboard address yet.
        assertTrue(cli.run("-sendMetadata").contains("The dashboard settings are missing"));
        // APPEND keeps the license and update entries.
        Files.writeString(cli.install.resolve("settings.properties"), "dashboardServer=" + address + "/dashboard\n", StandardOpenOption.APPEND);
        // The remove run records what it processed, and that record is what -sendMetadata uploads.
        cli.run("-f", jpg, "-metadata", "remove");
        assertTrue(cli.run("-sendMetadata").contains("Processed metadata sent"));
        try (Stream<Path> received = Files.list(folder)) {
            // This test put no jar in the folder, so its first file is the upload. The upload
            // holds ";jpg;" followed by the image's path.
            assertTrue(Files.readString(received.findFirst().get()).contains(";jpg;" + jpg));
        }
        // After a successful send, the pending log is gone and exactly one copy is kept in the
        // folder of sent logs.
        assertFalse(Files.exists(cli.install.resolve("preProcessedMetadataValues.log")));
        assertEquals(1, cli.install.resolve("metaCleanSendLogFiles").toFile().list().length);
    }

    @Test
    void refusedSendKeepsTheLog() throws Exception {
        // The settings are overwritten without APPEND. The server has no /nowhere context, so the
        // request gets a 404.
        Files.writeString(cli.install.resolve("settings.properties"), "dashboardServer=" + address + "/nowhere\n");
        Path log = Files.writeString(cli.install.resolve("preProcessedMetadataValues.log"), "record\n");
        assertTrue(cli.run("-sendMetadata").contains("Error contacting the server: 404"));
        // A failed send leaves the pending log in place.
        assertTrue(Files.exists(log));
    }
}
