/*
 * Runs at application start and end. Kind 19 reschedules all local notifications. Any other kind
 * opens the local-storage LevelDB database under the no-backup files directory and stores it in
 * the shared static LocalStorage.database, which onTerminate closes and clears.
 */
package app.components;

import java.io.File;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotification;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;

public final class AppServiceHandler
		implements ApiClassSpec.OnApplicationCreate, ApiClassSpec.OnApplicationTerminate {
	public final int kind;

	public AppServiceHandler(int kind) {
		this.kind = kind;
	}

	@Override
	public void onCreate(BaseApplication application) {
		switch (kind) {
			case 19: {
				LocalNotification.rescheduleAll(application);
				break;
			}
			default: {
				// The options take the builder's default values, with true passed as the first
				// argument.
				LevelDB.OptionsBuilder builder = new LevelDB.OptionsBuilder();
				LevelDB.Options options = new LevelDB.Options(true, builder.write_buffer_size, builder.max_open_files,
						builder.block_size, builder.block_restart_interval, builder.max_file_size, builder.compression.value);
				File file = application.getNoBackupFilesDir();
				file = new File(file, "databases/api_localstorage/leveldb");
				// mkdirs also creates the missing databases and api_localstorage parent
				// directories.
				if (!file.exists()) {
					file.mkdirs();
				}
				String path = file.getPath();
				LocalStorage.database = new LevelDB(path, options);
			}
		}
	}

	@Override
	public void onTerminate() {
		LevelDB database = LocalStorage.database;
		if (database != null) {
			database.close();
			// Clearing the shared field makes a repeated onTerminate do nothing rather than close
			// the database twice.
			LocalStorage.database = null;
		}
	}
}
