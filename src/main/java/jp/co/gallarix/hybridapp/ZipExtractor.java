/*
 * Drives native zip extraction: open an archive, extract it into a directory, and cancel if
 * needed. The nativeOnEntry, nativeOnProgress and nativeOnFinish methods forward events to a
 * listener. That listener is held through a WeakReference, so this class does not keep it alive.
 * Each event is silently dropped when no listener was set or when it has been collected.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;
import java.lang.ref.WeakReference;

public class ZipExtractor {
    private native long nativeCreateInstance();
    private native void nativeDestroyInstance(long instance);

    private native boolean nativeOpen(long instance, String zip_file_name);
    private native void nativeExtract(long instance, String dest_dir);
    private native void nativeCancel(long instance);
    private native void nativeClose(long instance);

    private void nativeOnEntry(String dest_dir, String short_name, int index, int size) {
        // A null field means no listener was ever set, and a null get() below means the listener
        // was collected, so both cases return without notifying.
        if (this.listener == null)
            return;
        ZipExtractorListener l = this.listener.get();
        if (l == null)
            return;
        // Only signals that an entry started; the entry's name and size are not passed on.
        l.onUnzipStarted();
    }

    private void nativeOnProgress(String dest_dir, String file_name, int index, int size, int original_size, int compressed_size, int progress_percent, int total_index,  int total_size, int speed) {
        if (this.listener == null)
            return;
        ZipExtractorListener l = this.listener.get();
        if (l == null)
            return;
        // Archive, destination, entry count and entry index are forwarded; the other figures are dropped.
        l.onUnzipProgress(new File(file_name), new File(dest_dir), total_index, index);
    }

    private void nativeOnFinish(int status) {
        if (this.listener == null)
            return;
        ZipExtractorListener l = this.listener.get();
        if (l == null)
            return;
        // The status integer is passed on unchanged.
        l.onUnzipFinished(status);
    }

    public final long handle;
    /**
     * The caller must keep its own strong reference to the listener, or callbacks stop once it is
     * collected.
     */
    public WeakReference<ZipExtractorListener> listener;

    public ZipExtractor() {
        this.listener = null;
        this.handle = nativeCreateInstance();
    }

    @Override
    public final void finalize() {
        nativeDestroyInstance(this.handle);
    }

    public final boolean open(File zipFile) {
        // The result is returned as-is from nativeOpen.
        return this.nativeOpen(this.handle, zipFile.getAbsolutePath());
    }

    public final void extract(File outputDirectory) {
        this.nativeExtract(this.handle, outputDirectory.getAbsolutePath());
    }

    public final void cancel() {
        this.nativeCancel(this.handle);
    }
}
