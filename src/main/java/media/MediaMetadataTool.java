package media;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import meta.MetadataTable;
import tags.TagSet;
import view.MetaCleanCL;

/**
 * Reads and writes the metadata of media files through ExifTool, one process kept open
 * (-stay_open True -@ -) for every file of the run. Its path is the setting "exiftool".
 */
public class MediaMetadataTool {

    private Process process;
    private Writer in;
    private BufferedReader out;

    public MediaMetadataTool(ToolFeature feature) {
    }

    /**
     * Every tag, grouped: a header "---- Group ----" with a null value, then "Group TagName" keys.
     */
    public MetadataTable readMetadata(File file, TagSet tags) throws IOException {
        MetadataTable table = new MetadataTable();
        String group = "ExifTool";
        for (String line : execute(List.of("-g", "-S", file.getAbsolutePath())).split("\n")) {
            int i = line.indexOf(": ");
            if (line.startsWith("---- ")) {
                group = line.substring(5, line.length() - 5);
                table.getProperties().put(line, null);
            } else if (i > 0) {
                table.getProperties().put(group + " " + line.substring(0, i), line.substring(i + 2));
            }
        }
        return table;
    }

    /**
     * Writes each entry as key=value, in place or into outputDirectory; answers the tool's output.
     */
    public String writeTags(File file, Map tags, String outputDirectory) throws IOException {
        List<String> args = new ArrayList<>();
        for (Object entry : tags.entrySet()) {
            args.add(((Map.Entry) entry).getKey() + "=" + ((Map.Entry) entry).getValue());
        }
        if (outputDirectory == null || outputDirectory.isEmpty()) {
            args.add("-overwrite_original");
        } else {
            args.add("-o");
            args.add(outputDirectory + File.separator);
        }
        args.add(file.getAbsolutePath());
        return execute(args);
    }

    /**
     * Runs one command in the open process (started on first use) and answers its output.
     */
    private synchronized String execute(List<String> args) throws IOException {
        if (process == null) {
            String tool = MetaCleanCL.licenseManager.getSetting("exiftool", MetaCleanCL.licenseManager.isWindows() ? "exiftool.exe" : "exiftool");
            process = new ProcessBuilder(tool, "-stay_open", "True", "-@", "-").redirectErrorStream(true).start();
            in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }
        in.write(String.join("\n", args) + "\n-execute\n");
        in.flush();
        StringBuilder text = new StringBuilder();
        for (String line = out.readLine(); line != null && !line.equals("{ready}"); line = out.readLine()) {
            text.append(line).append("\n");
        }
        return text.toString();
    }

    /**
     * Ends the open process.
     */
    public synchronized void close() {
        if (process != null) {
            try {
                in.write("-stay_open\nFalse\n");
                in.close();
                process.waitFor(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                // ended below
            }
            process.destroy();
            process = null;
        }
    }
}
