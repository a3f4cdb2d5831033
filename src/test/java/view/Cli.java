package view;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program as a user does: a child JVM with view.MetaCleanCL, its own fresh
 * java.io.tmpdir (a fresh trial store) and installDir (the sample install files), English locale, UTC.
 */
public class Cli {

    public final Path tmp, install;

    /**
     * Language and country of the child JVM's default locale.
     */
    public String[] locale = {"en", "US"};

    public Cli(Path root) throws IOException {
        tmp = Files.createDirectories(root.resolve("tmp"));
        install = Files.createDirectories(root.resolve("install"));
        for (File sample : new File("install").listFiles()) {
            Files.copy(sample.toPath(), install.resolve(sample.getName()));
        }
    }

    /**
     * Starts the program; its output (standard output and error together) is the process's.
     */
    public Process start(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.io.tmpdir=" + tmp, "-DinstallDir=" + install, "-Duser.language=" + locale[0], "-Duser.country=" + locale[1], "-Duser.timezone=UTC",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "view.MetaCleanCL"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /**
     * Runs the program to its end and answers its output.
     */
    public String run(String... args) throws Exception {
        Process process = start(args);
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(2, TimeUnit.MINUTES);
        return output;
    }
}
