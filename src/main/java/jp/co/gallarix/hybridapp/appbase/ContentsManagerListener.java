package jp.co.gallarix.hybridapp.appbase;

/**
 * Told when the local contents server comes back on another port.
 */
public interface ContentsManagerListener {
    /**
     * Carries no port, so the listener reads the new one itself.
     */
    void onServerPortChanged();
}
