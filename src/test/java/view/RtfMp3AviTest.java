/*
 * Covers RTF, MP3 and AVI handling, with the audio and video samples made by Samples.media from a
 * named source. run() turns any arguments into strings and gives each call a Cli in a fresh
 * subfolder named by System.nanoTime, so repeated runs within one test share no state. Binary
 * files are compared as ISO-8859-1 strings, so each byte maps to one char and containment checks
 * work.
 */
package view;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RtfMp3AviTest {

    @TempDir
    Path dir;

    String run(Object... args) throws Exception {
        return new Cli(dir.resolve("" + System.nanoTime())).run(Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
    }

    String time(Path file) throws Exception {
        // Drops the first ten characters, the calendar date, and keeps the time from T onward,
        // which the commands set to a fixed value.
        return Files.getLastModifiedTime(file).toString().substring(10);
    }

    @Test
    void viewShowsValues() throws Exception {
        String out = run("-f", Samples.rtf(dir.resolve("a.rtf")), Samples.media(dir.resolve("b.mp3"), "sine"), "-metadata", "view");
        assertTrue(out.contains("Title: My title\nAuthor: Ann\nCreated: 2023-11-14 22:13:00\nRevision: 7\nModified by: Bob\nCompany: ACME"), out);
        // The text after the mp3 name is that file's output, which holds fewer fields than the
        // RTF's.
        assertTrue(out.split("b.mp3")[1].contains("Title: My title\nAuthor: Ann\n"), out);
    }

    @Test
    void removeDropsValuesKeepsTextAndAudio() throws Exception {
        Path rtf = Samples.rtf(dir.resolve("a.rtf")), mp3 = Samples.media(dir.resolve("b.mp3"), "sine");
        String text = Files.readString(rtf), audio = new String(Files.readAllBytes(mp3), ISO_8859_1);
        assertTrue(run("-f", rtf, mp3, "-metadata", "remove").contains("Errors: 0"));
        // The reluctant match replaces the info group, up to its first }}, with an empty {\info},
        // so every other part of the RTF must be unchanged.
        assertEquals(text.replaceAll("\\{\\\\info.*?}}", "{\\\\info}"), Files.readString(rtf));
        String cleaned = new String(Files.readAllBytes(mp3), ISO_8859_1);
        // The cleaned file must still be a sizeable run of the original bytes, so the audio was
        // kept, and it must no longer contain the Lavf encoder text.
        assertTrue(cleaned.length() > 8000 && audio.contains(cleaned) && !cleaned.contains("Lavf"));
        assertEquals("T12:43:16Z", time(rtf));
        assertEquals("T12:43:16Z", time(mp3));
        // Three pieces means the no-metadata message appears for both files.
        assertEquals(3, run("-f", rtf, mp3, "-metadata", "view").split("The file has no metadata").length);
    }

    @Test
    void templateWritesValues() throws Exception {
        Path rtf = Samples.rtf(dir.resolve("a.rtf")), mp3 = Samples.media(dir.resolve("b.mp3"), "sine");
        run("-f", rtf, mp3, "-metadata", "template-1");
        // again: the custom property is not written twice
        assertTrue(run("-f", rtf, "-metadata", "template-1").contains("Errors: 0"));
        String out = run("-f", rtf, mp3, "-metadata", "view");
        assertTrue(out.contains("Title: Annual report\nSubject: Reports\nAuthor: Documentation team\nKeywords: report, annual\nCreated: 2024-01-31 09:30:00\n"
                + "Revision: 7\nModified by: Bob\nComments: Reviewed\nCompany: Example Company\nCustom properties: {Department=Finance}\n"), out);
        assertTrue(out.split("b.mp3")[1].contains("Title: Annual report\nAuthor: Documentation team\nComments: Reviewed\nCompany: Example Company\n"), out);
        assertEquals("T13:44:17Z", time(rtf));
        // The document text at the end survives the template.
        assertTrue(Files.readString(rtf).endsWith("\\pard Hello world\\par\n}"));
    }

    @Test
    void aviRemoveLeavesNoMetadataAndViewIsRefused() throws Exception {
        Path avi = Samples.media(dir.resolve("c.avi"), "testsrc");
        assertTrue(run("-f", avi, "-metadata", "remove").contains("Errors: 0"));
        // ffprobe lists the format and the streams. A video stream must remain, and no TAG: line
        // may appear.
        String probe = new String(new ProcessBuilder("ffprobe", "-v", "error", "-show_format", "-show_streams", avi.toString()).start().getInputStream().readAllBytes());
        assertTrue(probe.contains("codec_type=video") && !probe.contains("TAG:"), probe);
        assertEquals("T12:43:16Z", time(avi));
        assertTrue(run("-f", avi, "-metadata", "view").contains("Reading the metadata of avi files is not supported :::: Warning"));
    }

    @Test
    void notRtfAndNotAudioGiveErrorsAndTheRunGoesOn() throws Exception {
        String junk = "not a document ".repeat(40);
        Path rtf = Files.writeString(dir.resolve("x.rtf"), junk), mp3 = Files.writeString(dir.resolve("y.mp3"), junk);
        String out = run("-f", rtf, mp3, "-metadata", "remove");
        // Both errors appear in order, each on its own line, so the first failure did not stop the
        // run.
        assertTrue(out.contains(rtf + " :::: Error: the file is corrupt or damaged :::: Error\n" + mp3 + " :::: Error: the file is corrupt or damaged :::: Error\n"), out);
        assertEquals(3, run("-f", rtf, mp3, "-metadata", "view").split("Error: the file is corrupt or damaged").length);
        // The damaged file is left exactly as it was.
        assertEquals(junk, Files.readString(rtf));
    }
}
