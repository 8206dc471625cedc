package jp.co.gallarix.hybridapp.appbase;

/**
 * Told how an extraction of new contents ended.
 */
public interface ContentsUpdateCallback {
    void onCompleted();

    /**
     * Takes no cause, so a failure reaches the listener without detail.
     */
    void onFailed();
}
