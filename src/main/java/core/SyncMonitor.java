package core;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.WRITE;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import model.DocumentMetadata;

import view.MetaCleanCL;

/**
 * Watches the folders of the rows ({dir, type, "yes"/"no" recursive, metadata action[, "yes"/"no"
 * active, option, value...]}) and hands each new or changed file of a row's type to a -f run with
 * the row's action and options (that run loads the template again by name). With no folder, or a
 * lock that another monitor holds, it says so and ends. Holds the lock Utils.isSyncRunning reads and keeps
 * the program alive until stop().
 */
public class SyncMonitor {

    static final Path LOCK = Paths.get(System.getProperty("java.io.tmpdir"), "MetaCleanSync.lock");

    private final WatchService watcher = FileSystems.getDefault().newWatchService();

    /**
     * Watched folder -> its row.
     */
    private final Map<Path, String[]> dirs = new HashMap<>();

    /**
     * File -> time of its last event; handed once quiet for a second, when it is complete.
     */
    private final Map<Path, Long> pending = new HashMap<>();

    /**
     * File -> modified time its run left, so the program's own rewrite is not handed again.
     */
    private final Map<Path, FileTime> done = new HashMap<>();

    private final FileChannel channel;

    public SyncMonitor(String[][] rows, DocumentMetadata template) throws IOException {
        for (String[] row : rows) {
            if (row[0] != null && !row[0].isEmpty() && (row.length < 5 || "yes".equals(row[4]))) {
                register(Paths.get(row[0]), row, false);
            }
        }
        channel = FileChannel.open(LOCK, CREATE, WRITE);
        if (channel.tryLock() == null || dirs.isEmpty()) {
            MetaCleanCL.showMessage(MetaCleanCL.messages.getString(dirs.isEmpty() ? "SyncSinCarpetas" : "StartLog"), "Sync Monitor", 2);
            stop();
            return;
        }
        new Thread(this::watch, "SyncMonitor").start();
    }

    /**
     * Watches the folder (and its subfolders when recursive); scan queues the files already there.
     */
    private void register(Path dir, String[] row, boolean scan) throws IOException {
        try (Stream<Path> paths = "yes".equals(row[2]) ? Files.walk(dir) : Stream.of(dir)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (path == dir || Files.isDirectory(path)) {
                    path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
                    dirs.put(path, row);
                } else if (scan && Utils.isOfType(path.toString(), row[1])) {
                    pending.put(path, System.currentTimeMillis());
                }
            }
        }
    }

    private void watch() {
        while (true) {
            try {
                WatchKey key = watcher.poll(250, TimeUnit.MILLISECONDS);
                if (key != null) {
                    String[] row = dirs.get((Path) key.watchable());
                    for (WatchEvent<?> event : key.pollEvents()) {
                        Path file = (event.context() == null) ? null : ((Path) key.watchable()).resolve((Path) event.context());
                        if (file != null && Files.isDirectory(file)) {
                            if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && "yes".equals(row[2])) {
                                register(file, row, true);
                            }
                        } else if (file != null && Utils.isOfType(file.toString(), row[1])) {
                            pending.put(file, System.currentTimeMillis());
                        }
                    }
                    key.reset();
                }
                for (Iterator<Map.Entry<Path, Long>> it = pending.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<Path, Long> entry = it.next();
                    Path file = entry.getKey();
                    if (System.currentTimeMillis() - entry.getValue() > 1000) {
                        it.remove();
                        if (Files.isRegularFile(file) && !Files.getLastModifiedTime(file).equals(done.get(file))) {
                            try {
                                String[] row = dirs.get(file.getParent());
                                List<String> args = new ArrayList<>(Arrays.asList("-f", file.toString(), "-metadata", row[3]));
                                for (int i = 5; i + 1 < row.length; i += 2) {
                                    if (row[i + 1] != null) {
                                        args.add(row[i]);
                                        args.add(row[i + 1]);
                                    }
                                }
                                // A -f run does not search its files, so the search is applied here
                                int search = args.indexOf("-search");
                                if (search < 0 || Utils.matchesSearch(Utils.loadMetaSearch(args.get(search + 1)), file.toString())) {
                                    new MetaCleanCL(args.toArray(new String[0]));
                                }
                            } catch (Exception e) {
                                MetaCleanCL.showMessage(e.getMessage(), "Sync Monitor", 2);
                            }
                            done.put(file, Files.getLastModifiedTime(file));
                        }
                    }
                }
            } catch (ClosedWatchServiceException | InterruptedException e) {
                return;
            } catch (IOException e) {
                MetaCleanCL.showMessage(e.toString(), "Sync Monitor", 2);
            }
        }
    }

    /**
     * Ends the watch and frees the lock.
     */
    public void stop() {
        try {
            watcher.close();
            channel.close();
        } catch (IOException e) {
            // ending anyway
        }
    }
}
