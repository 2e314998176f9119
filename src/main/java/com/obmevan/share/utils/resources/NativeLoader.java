package com.obmevan.share.utils.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads native libraries from files on disk or from resources bundled on the classpath.
 */
public final class NativeLoader {

    public final static String NAME = NativeLoader.class.getSimpleName();
    private final static Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Candidates under this folder that are no file on disk are classpath resources.
     */
    public final static String RESOURCE_DIR = "/natives/";

    /**
     * Base class that holds one loaded native library per subclass.
     */
    public static abstract class LibraryMultiton {

        private final static Set<Class<?>> _loaded = ConcurrentHashMap.newKeySet();

        /**
         * Whether the library of this subclass is loaded already.
         */
        protected boolean isLibraryLoaded() {
            return _loaded.contains(getClass());
        }

        /**
         * Tries the candidates in order, skipping null ones, and returns true at the first that
         * loads: a file on disk, or a bundled resource copied to a temporary file first.
         */
        protected boolean load(String[] candidates) {
            for (String candidate : candidates) {
                if (candidate == null) {
                    continue;
                }

                try {
                    File file = new File(candidate);
                    if (!file.isFile() && candidate.startsWith(RESOURCE_DIR)) {
                        file = extractResource(candidate);
                    }

                    if (file != null && file.isFile()) {
                        System.load(file.getAbsolutePath());
                        _loaded.add(getClass());
                        LOGGER.log(Level.INFO, "Loaded native library {0}.", candidate);
                        return true;
                    }
                } catch (IOException | UnsatisfiedLinkError e) {
                    LOGGER.log(Level.WARNING, "Cannot load native library " + candidate + ".", e);
                }
            }

            return false;
        }

        /**
         * Copies a classpath resource to a temporary file, or returns null when there is none.
         */
        private File extractResource(String resource) throws IOException {
            try (InputStream in = getClass().getResourceAsStream(resource)) {
                if (in == null) {
                    return null;
                }

                File file = File.createTempFile("native-", "-" + new File(resource).getName());
                file.deleteOnExit();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return file;
            }
        }
    }
}
