package core;

import java.io.IOException;

import model.DocumentMetadata;

public class SyncMonitor {

    public SyncMonitor(String[][] rows, DocumentMetadata template) throws IOException {
        throw new UnsupportedOperationException("watching folders: the watch issue");
    }

    public void stop() {
    }
}
