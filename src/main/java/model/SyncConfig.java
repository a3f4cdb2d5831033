package model;

import lombok.Data;

/**
 * The five watched folders and the log file of sync.properties.
 */
@Data
public class SyncConfig {

    private String directory1, directory2, directory3, directory4, directory5;
    private String type1, type2, type3, type4, type5;
    private boolean recursive1, recursive2, recursive3, recursive4, recursive5;
    private String metadata1, metadata2, metadata3, metadata4, metadata5;
    private boolean active1, active2, active3, active4, active5;
    private String logFile;
    private boolean firstRun;
}
