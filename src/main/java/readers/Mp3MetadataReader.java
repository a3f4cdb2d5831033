/*
 * Reads an MP3's ID3 tag into a new DocumentMetadata. It uses the ID3v2 tag when the file has one
 * and the ID3v1 tag otherwise, and only an ID3v2 tag adds the publisher.
 */
package readers;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import model.DocumentMetadata;

/**
 * The ID3 tag of an MP3 (ID3v2, else ID3v1): title, artist as author, comment, publisher as company.
 */
public class Mp3MetadataReader {

    public static DocumentMetadata read(String pathFile) {
        DocumentMetadata meta = new DocumentMetadata();
        try {
            Mp3File mp3 = new Mp3File(pathFile);
            // In mp3agic ID3v2 extends ID3v1, so one variable holds either tag; it is null when
            // the file has neither, and the result then has no fields set.
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tag != null) {
                meta.setTitle(tag.getTitle());
                meta.setAuthor(tag.getArtist());
                meta.setComments(tag.getComment());
                if (tag instanceof ID3v2) {
                    meta.setCompany(((ID3v2) tag).getPublisher());
                }
            }
        } catch (Exception e) {
            // Any failure, a missing file included, gives the ficheroCorrupto key.
            meta.setError(true);
            meta.setErrorMessage("ficheroCorrupto");
        }
        return meta;
    }
}
