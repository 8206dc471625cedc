package jp.co.gallarix.hybridapp;

import java.io.File;

/**
 * Receives ZipExtractor's callbacks, on the extraction thread.
 */
public interface ZipExtractorListener {
    void onUnzipStarted();

    /**
     * Called as entries are extracted from source into unzipTo, one position among entryCount.
     */
    void onUnzipProgress(File source, File unzipTo, int entryCount, int entryIndex);

    void onUnzipFinished(int errorCode);
}
