/*
 * Wraps a native content server built from a root directory, a prefix, response headers, a MIME
 * type map, a directory-browsing flag and a table of path pairs. After construction the caller
 * starts it on a port, can suspend, resume or stop it, and asks it for its state and port. Each
 * call forwards the native handle, and finalize frees the native instance. Builder only gathers
 * these settings with empty defaults, and its pathMappings list must be turned into the String[][]
 * this constructor takes.
 */
package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalContentsServer {
    private native long nativeCreateInstance(String root_dir, String prefix, Map<String, String> response_headers, Map<String, String> mime_types, String index_file, boolean dir_browsable, String[][] paths);
    private native void nativeDestroyInstance(long instance);
    private native int nativeStartListening(long instance, int port_number, int num_threads);
    private native boolean nativeIsListening(long instance);
    private native int nativeResumeListening(long instance);
    private native int nativeGetListenPortNumber(long instance);
    private native void nativeStopListening(long instance);
    private native void nativeSuspendListening(long instance);
    private native boolean nativeIsSuspended(long instance);
    private native boolean nativeIsTlsSupported(long instance);

    public final long handle;

    public LocalContentsServer(String root_dir, String prefix, HashMap<String, String> response_headers, HashMap<String, String> mime_types, boolean dir_browsable, String[][] paths) {
        // index_file is always passed as null from this constructor.
        this.handle = nativeCreateInstance(root_dir, prefix, response_headers, mime_types, null, dir_browsable, paths);
    }

    public LocalContentsServer() {
        throw null;
    }

    public final int getListenPortNumber() {
        return nativeGetListenPortNumber(handle);
    }

    public final boolean isListening() {
        return nativeIsListening(handle);
    }

    public final boolean isSuspended() {
        return nativeIsSuspended(handle);
    }

    /**
     * The int result comes straight from native code and is not interpreted here.
     */
    public final int resumeListening() {
        return nativeResumeListening(handle);
    }

    public final int startListening(int port_number) {
        // One worker thread per available processor
        int threadCount = Runtime.getRuntime().availableProcessors();
        return nativeStartListening(handle, port_number, threadCount);
    }

    public final void stopListening() {
        nativeStopListening(handle);
    }

    @Override
    public final void finalize() {
        nativeDestroyInstance(handle);
    }

    public final void suspendListening() {
        nativeSuspendListening(handle);
    }

    public static class Builder {
        public String rootDirectory;
        public String prefix;
        public final HashMap<String, String> headers;
        public final HashMap<String, String> mimeTypes;
        public boolean dirBrowsable;
        /**
         * Each String[] becomes one row of the paths argument, for example through
         * pathMappings.toArray(new String[0][]).
         */
        public final ArrayList<String[]> pathMappings;

        public Builder() {
            this.rootDirectory = "";
            this.prefix = "";
            this.headers = new HashMap<String, String>();
            this.mimeTypes = new HashMap<String, String>();
            this.dirBrowsable = false;
            this.pathMappings = new ArrayList<String[]>();
        }
    }
}
