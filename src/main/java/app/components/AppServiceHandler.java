package app.components;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import transport.TransportContext;
import transport.TransportContextImpl;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.messaging.FirebaseMessagingRegistrar;

import messaging.MessagingRpc;
import messaging.ProtoEncoders;

import platforminfo.FragmentRunnable;
import platforminfo.LibraryVersion;
import platforminfo.LibraryVersionRegistrar;
import platforminfo.UserAgentPublisher;
import platforminfo.UserAgentPublisherImpl;

import eventstore.LaunchCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotification;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;

import tasks.Continuation;
import tasks.Task;

import appconfig.AppConfig;

import registry.ComponentContainer;
import registry.ComponentFactory;
import registry.RegistrarProcessor;

import encoding.Encoding;

import sync.SynchronizationException;

import priority.PriorityMapping;

import reporting.ClientEventReport;

import encoders.ObjectEncoder;

import heartbeat.HeartBeatConsumer;
import heartbeat.HeartBeatController;

import inject.Provider;

/**
 * One handler type serves several callback interfaces; the kind passed to the constructor selects
 * which branch each interface method runs, so a kind only makes sense for the interface it was
 * created for.
 */
public final class AppServiceHandler
		implements ComponentFactory, LaunchCallback.Function, FragmentRunnable.VersionExtractor,
		RegistrarProcessor, Continuation,
		ApiClassSpec.OnApplicationCreate, ApiClassSpec.OnApplicationTerminate {
	public final int kind;

	public AppServiceHandler(int kind) {
		this.kind = kind;
	}

	@Override
	public void onCreate(BaseApplication application) {
		switch (kind) {
			// Kind 19 reschedules stored local notifications; every other kind opens the local
			// storage database.
			case 19: {
				LocalNotification.rescheduleAll(application);
				break;
			}
			default: {
				LevelDB.OptionsBuilder builder = new LevelDB.OptionsBuilder();
				// The first option is fixed to true while the rest keep the builder defaults.
				LevelDB.Options options = new LevelDB.Options(true, builder.errorIfExists, builder.paranoidChecks,
						builder.writeBufferSize, builder.maxOpenFiles, builder.blockSize, builder.compression.value);
				// The database sits under the no-backup directory, so its files are left out of
				// automatic backups.
				File file = application.getNoBackupFilesDir();
				file = new File(file, "databases/api_localstorage/leveldb");
				// Parent directories must exist before LevelDB opens the path; mkdirs creates
				// every missing level.
				if (!file.exists()) {
					file.mkdirs();
				}
				String path = file.getPath();
				// Replaces any previously opened instance without closing it, so this should run
				// once per process.
				LocalStorage.database = new LevelDB(path, options);
			}
		}
	}

	@Override
	public List getComponents(ComponentRegistrar componentRegistrar) {
		return componentRegistrar.getComponents();
	}

	@Override
	public Object apply(Object o) {
		switch (kind) {
			case 2: {
				SQLiteDatabase database = (SQLiteDatabase) o;
				Encoding encoding = LaunchCallback.encoding;
				// The join keeps only contexts that still have at least one event; distinct stops
				// a context from repeating once per event. Rows are mapped by kind 6.
				return (List) LaunchCallback.tryWithCursor(database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
						new String[0]), new AppServiceHandler(6));
			}
			case 3: {
				Throwable e = (Throwable) o;
				Encoding encoding = LaunchCallback.encoding;
				throw new SynchronizationException("Timed out while trying to open db.", e);
			}
			case 4: {
				Cursor cursor = (Cursor) o;
				Encoding encoding = LaunchCallback.encoding;
				// An empty result yields 0 rather than null.
				return cursor.moveToNext() ? cursor.getLong(0) : 0L;
			}
			case 5: {
				Throwable e = (Throwable) o;
				Encoding encoding = LaunchCallback.encoding;
				throw new SynchronizationException("Timed out while trying to acquire the lock.", e);
			}
			case 6: {
				Cursor cursor = (Cursor) o;
				Encoding encoding = LaunchCallback.encoding;
				ArrayList<Object> contexts = new ArrayList<>();
				while (cursor.moveToNext()) {
					TransportContextImpl.Builder builder = TransportContext.builder();
					builder.setBackendName(cursor.getString(1));
					builder.setPriority(PriorityMapping.valueOf(cursor.getInt(2)));
					String extras = cursor.getString(3);
					// Extras are stored Base64 encoded; a null column stays null instead of
					// becoming an empty array.
					builder.extras = extras == null ? null : Base64.decode(extras, 0);
					contexts.add(builder.build());
				}
				return contexts;
			}
			case 7: {
				Cursor cursor = (Cursor) o;
				Encoding encoding = LaunchCallback.encoding;
				// True when the query matched any row, without reading one.
				return cursor.getCount() > 0;
			}
			case 8: {
				return ((Cursor) o).moveToNext();
			}
			case 9: {
				Cursor cursor = (Cursor) o;
				Encoding encoding = LaunchCallback.encoding;
				ArrayList<byte[]> chunks = new ArrayList<>();
				int totalLength = 0;
				// Two passes: the first sums lengths so the result is allocated once. For blobs of
				// 3 and 5 bytes the result has 8 bytes, the second starting at offset 3.
				while (cursor.moveToNext()) {
					byte[] blob = cursor.getBlob(0);
					chunks.add(blob);
					totalLength += blob.length;
				}
				// Joins all blobs into one array
				byte[] result = new byte[totalLength];
				int offset = 0;
				for (int index = 0; index < chunks.size(); index++) {
					byte[] chunk = chunks.get(index);
					System.arraycopy(chunk, 0, result, offset, chunk.length);
					offset += chunk.length;
				}
				return result;
			}
			case 10: {
				Cursor cursor = (Cursor) o;
				Encoding encoding = LaunchCallback.encoding;
				// Unlike kind 4, an empty result yields null here, so callers can tell "no row"
				// from a stored zero.
				return cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : null;
			}
			default: {
				ClientEventReport report = (ClientEventReport) o;
				ObjectEncoder encoder = ProtoEncoders.encoder;
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				try {
					// Writing to an in-memory stream, so an IOException is swallowed and whatever
					// was written so far is returned.
					encoder.encode(report, stream);
				} catch (IOException e) {
				}
				return stream.toByteArray();
			}
		}
	}

	@Override
	public Object create(ComponentContainer container) {
		// Kinds 0 to 3 delegate to the library registrars; any other kind builds the user agent
		// publisher.
		switch (kind) {
			case 0: {
				return TransportRegistrar.a(container);
			}
			case 1: {
				Context context = container.get(Context.class);
				String persistenceKey = container.get(AppConfig.class).getPersistenceKey();
				Set<HeartBeatConsumer> consumers = container.setOf(HeartBeatConsumer.class);
				Provider provider = container.getProvider(UserAgentPublisher.class);
				// The user agent publisher is passed as a provider so it is resolved lazily, when
				// the heartbeat controller asks for it.
				return new HeartBeatController(context, persistenceKey, consumers, provider);
			}
			case 2: {
				return FirebaseInstallationsRegistrar.a(container);
			}
			case 3: {
				return FirebaseMessagingRegistrar.a(container);
			}
			default: {
				Set<LibraryVersion> versions = container.setOf(LibraryVersion.class);
				LibraryVersionRegistrar registrar = LibraryVersionRegistrar.instance;
				// Double-checked locking: the second read inside the lock stops two threads from
				// each creating a registrar.
				if (registrar == null) {
					synchronized (LibraryVersionRegistrar.class) {
						registrar = LibraryVersionRegistrar.instance;
						if (registrar == null) {
							registrar = new LibraryVersionRegistrar();
							LibraryVersionRegistrar.instance = registrar;
						}
					}
				}
				return new UserAgentPublisherImpl(versions, registrar);
			}
		}
	}

	@Override
	public Object getStatus(Task task) {
		Object instance = MessagingRpc.instance;
		// Always returns 403 regardless of the task.
		return 403;
	}

	@Override
	public void onTerminate() {
		// Nulling the field after close keeps a later terminate from closing the same database
		// twice.
		LevelDB database = LocalStorage.database;
		if (database != null) {
			database.close();
			LocalStorage.database = null;
		}
	}
}
