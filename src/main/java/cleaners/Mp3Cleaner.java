/*
 * Loads the MP3 with mp3agic and either removes its ID3v1, ID3v2 and custom tags or writes the
 * template's title, artist, comment and publisher into them. It saves the result under docFileName
 * and passes it to Utils.completeClean.
 */
package cleaners;

import java.io.IOException;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import core.Utils;
import model.DocumentMetadata;

/**
 * Drops the ID3v1, ID3v2 and custom tags of an MP3, or sets the template's values in its tags.
 */
public class Mp3Cleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        if (metadata.isDummy()) {
            return "correcto::::Dummie";
        }
        try {
            Mp3File mp3 = new Mp3File(pathFile);
            if (metadata.isRemoveAll()) {
                mp3.removeId3v1Tag();
                mp3.removeId3v2Tag();
                mp3.removeCustomTag();
            } else {
                // An ID3v2 tag is created when missing, so the publisher below always has a tag to
                // go into.
                if (!mp3.hasId3v2Tag()) {
                    mp3.setId3v2Tag(new ID3v24Tag());
                }
                // The ID3v2 tag is listed with the ID3v1 tag so both get the same values; a file
                // without an ID3v1 tag gives null here, which is skipped.
                for (ID3v1 tag : new ID3v1[]{mp3.getId3v2Tag(), mp3.getId3v1Tag()}) {
                    if (tag != null && metadata.getTitle() != null) {
                        tag.setTitle(metadata.getTitle());
                    }
                    if (tag != null && metadata.getAuthor() != null) {
                        tag.setArtist(metadata.getAuthor());
                    }
                    if (tag != null && metadata.getComments() != null) {
                        tag.setComment(metadata.getComments());
                    }
                }
                if (metadata.getCompany() != null) {
                    mp3.getId3v2Tag().setPublisher(metadata.getCompany());
                }
            }
            mp3.save(docFileName);
        } catch (IOException e) {
            return "error";
        } catch (Exception e) {
            return "ficheroCorrupto";
        }
        return Utils.completeClean(pathFile, docFileName, metadata, saveFileOriginal);
    }
}
