/*
 * Builds an ffmpeg command that copies every stream of the input unchanged and drops all its
 * global metadata. Unless everything is to be removed, it adds the template's non-empty values as
 * tags. The written file then goes to Utils.completeClean.
 */
package cleaners;

import java.util.ArrayList;
import java.util.List;

import core.Utils;
import model.DocumentMetadata;

/**
 * Rewrites an AVI with ffmpeg, its streams copied and its metadata dropped, the template's values
 * set.
 */
public class AviCleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        if (metadata.isDummy()) {
            return "correcto::::Dummie";
        }
        // bitexact: no software tag of ffmpeg's own
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-i", pathFile, "-map", "0", "-c", "copy", "-map_metadata", "-1", "-fflags", "+bitexact"));
        // Pairs of tag name then value, so the loop steps by two.
        String[] values = {"title", metadata.getTitle(), "artist", metadata.getAuthor(), "comment", metadata.getComments(), "genre", metadata.getCategory(),
            "date", metadata.getCreationDate(), "ISBJ", metadata.getSubject(), "IKEY", metadata.getKeywords()};
        // With removeAll the loop never runs and no tag is added.
        for (int i = 0; i < values.length && !metadata.isRemoveAll(); i += 2) {
            if (values[i + 1] != null && !values[i + 1].isEmpty()) {
                cmd.add("-metadata");
                cmd.add(values[i] + "=" + values[i + 1]);
            }
        }
        cmd.add(docFileName);
        try {
            // ffmpeg's output is discarded; a non-zero exit code means it could not read or write
            // the file.
            if (new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0) {
                return "ficheroCorrupto";
            }
        } catch (Exception e) {
            return "error";
        }
        return Utils.completeClean(pathFile, docFileName, metadata, saveFileOriginal);
    }
}
