package view;

import java.util.logging.Handler;

/**
 * Runs at exit: writes the export, closes the media tool, stops the monitor and closes the logs.
 */
public class ShutdownHook extends Thread {

    @Override
    public void run() {
        try {
            if (MetaCleanCL.getMetadataExporter() != null) {
                MetaCleanCL.getMetadataExporter().write();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        if (MetaCleanCL.mediaTool != null) {
            MetaCleanCL.mediaTool.close();
        }
        if (MetaCleanCL.syncMonitor != null) {
            MetaCleanCL.syncMonitor.stop();
        }
        for (Handler handler : MetaCleanCL.logger.getHandlers()) {
            handler.close();
        }
    }
}
