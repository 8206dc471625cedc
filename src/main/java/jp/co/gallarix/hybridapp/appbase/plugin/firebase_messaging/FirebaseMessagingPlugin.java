/*
 * Plugin state shared by MessagingReceiver and MessagingService: the listener lists they notify,
 * and a LevelDB store that the receiver writes incoming messages into. attach opens the store in a
 * leveldb folder under the app's no-backup files directory, and detach closes it. Both change the
 * database field while holding lock. The receiver holds the same lock while writing, so a write
 * cannot run against a closed store.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

public class FirebaseMessagingPlugin
implements IPluginBase {
    /**
     * Each list is wrapped by Collections.synchronizedList, so code that iterates must hold the
     * list's own monitor, as MessagingReceiver and MessagingService do.
     */
    public final List<OnNewTokenListener> newTokenListeners = Collections.synchronizedList(new ArrayList<>());
    public final List<OnMessageReceivedListener> messageListeners = Collections.synchronizedList(new ArrayList<>());
    public final List<OnDeletedMessagesListener> deletedMessagesListeners = Collections.synchronizedList(new ArrayList<>());
    public final Object lock = new Object();
    public LevelDB database;

    @Override
    public final void attach(BaseApplication application) {
        LevelDB.OptionsBuilder builder = new LevelDB.OptionsBuilder();
        // Every option except the first comes from a default OptionsBuilder.
        LevelDB.Options options = new LevelDB.Options(
                true,
                builder.write_buffer_size,
                builder.max_open_files,
                builder.block_size,
                builder.block_restart_interval,
                builder.max_file_size,
                builder.compression.value);
        File noBackupFilesDir = application.getNoBackupFilesDir();
        File databasePath = new File(
                noBackupFilesDir,
                "databases" + File.separator + "plugin_firebase_messaging" + File.separator + "leveldb");
        // mkdirs also creates the missing databases and plugin_firebase_messaging parent folders.
        if (!databasePath.exists()) {
            databasePath.mkdirs();
        }
        synchronized (this.lock) {
            this.database = new LevelDB(
                    databasePath.getPath(),
                    options);
        }
    }

    @Override
    public final void detach(BaseApplication application) {
        // Setting the field to null under the lock is what lets the receiver notice that the
        // plugin has been detached.
        synchronized (this.lock) {
            if (this.database != null) {
                this.database.close();
                this.database = null;
            }
        }
    }

    public interface OnGetTokenListener {
        void onGetToken(String token, Exception error);
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(String messageId, HashMap message);
    }

    public interface OnDeletedMessagesListener {
        void onMessagesDeleted();
    }

    public interface OnCompleteListener {
        void onComplete(Exception error);
    }

    public interface OnNewTokenListener {
        void onNewToken(String token);
    }
}
