/*
 * Stores local notification schedules in a SQLite table named Schedule, keyed by a unique
 * alert_id. loadSchedule turns one row into a LocalNotificationScheduler.ScheduleInfo,
 * listAlertIds returns the stored ids and deleteSchedule removes one row; each call opens its own
 * database through the helper and closes it before returning. SQLiteException raised while
 * querying or deleting is swallowed, so callers see null or false instead. The nested OpenHelper
 * creates the table at version 1 and rejects any other target version.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

final class LocalNotificationDatabase {
    /**
     * One helper per instance; its first getReadableDatabase or getWritableDatabase call creates
     * the table.
     */
    @NonNull
    public final OpenHelper helper;

    public LocalNotificationDatabase(@NonNull Context context) {
        helper = new OpenHelper(context);
    }

    /**
     * Returns the schedule for alertId, or null when no row matches or the query throws
     * SQLiteException; only the first row is read, and the UNIQUE constraint on alert_id keeps it
     * the only one.
     */
    public final LocalNotificationScheduler.ScheduleInfo loadSchedule(@NonNull String alertId) {
        LocalNotificationScheduler.ScheduleInfo result = null;
        SQLiteDatabase database = helper.getReadableDatabase();

        try {
            final String tableName = "Schedule";
            final String[] columns = new String[]{
                "_id",
                "alert_id",
                "alert_title",
                "alert_subtitle",
                "alert_body",
                "alert_action",
                "uri",
                "fire_date",
                "badge",
                "interval",
                "channel_id",
                "created",
                "updated"
            };
            final String selection = "alert_id = ?";
            final String[] selectionArgs = new String[]{
                alertId
            };

            Cursor cursor = database.query(tableName, columns, selection, selectionArgs,
                null, null, null);
            if (cursor != null) {
                // A stored interval that fromLabel does not recognise throws
                // IllegalArgumentException, and a null one a NullPointerException from its string
                // switch; neither is caught here, as only SQLiteException is.
                if (cursor.moveToNext()) {
                    long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String title = cursor.getString(cursor.getColumnIndex("alert_title"));
                    String subtitle = cursor.getString(cursor.getColumnIndex("alert_subtitle"));
                    String body = cursor.getString(cursor.getColumnIndex("alert_body"));
                    String action = cursor.getString(cursor.getColumnIndex("alert_action"));
                    String uri = cursor.getString(cursor.getColumnIndex("uri"));
                    long fireDate = cursor.getLong(cursor.getColumnIndex("fire_date"));
                    int badge = cursor.getInt(cursor.getColumnIndex("badge"));
                    String interval = cursor.getString(cursor.getColumnIndex("interval"));
                    String channelId = cursor.getString(cursor.getColumnIndex("channel_id"));
                    long created = cursor.getLong(cursor.getColumnIndex("created"));
                    long updated = cursor.getLong(cursor.getColumnIndex("updated"));

                    // A null uri column stays null rather than being parsed; fire_date is passed
                    // on unchanged and is later compared with System.currentTimeMillis by the
                    // scheduler.
                    result = new LocalNotificationScheduler.ScheduleInfo(
                        title,
                        subtitle,
                        body,
                        uri != null ? Uri.parse(uri) : null,
                        fireDate,
                        LocalNotificationScheduler.RepeatInterval.fromLabel(interval),
                        channelId
                    );
                }
                cursor.close();
            }
        } catch (SQLiteException ignored) {
        } finally {
            // Closing in finally runs even after a swallowed exception; the helper opens the
            // database again on the next call.
            database.close();
        }

        return result;
    }

    /**
     * Returns true only when at least one row was deleted; an SQLiteException leaves effected at
     * -1, so false is returned.
     */
    public final boolean deleteSchedule(@NonNull String alertId) {
        SQLiteDatabase database = helper.getWritableDatabase();
        int effected = -1;
        // The delete runs in a transaction; if setTransactionSuccessful is not reached,
        // endTransaction rolls it back.
        database.beginTransaction();

        try {
            final String tableName = "Schedule";
            final String whereClause = "alert_id = ?";
            final String[] whereArgs = new String[]{
                alertId
            };

            effected = database.delete(tableName, whereClause, whereArgs);
            database.setTransactionSuccessful();
        } catch (SQLiteException ignored) {
        } finally {
            database.endTransaction();
            database.close();
        }

        return effected > 0;
    }

    /**
     * Returns null, not an empty array, when the table has no rows or the query fails, so callers
     * test for null before iterating.
     */
    @Nullable
    public final String[] listAlertIds() {
        String[] result = null;
        SQLiteDatabase database = helper.getReadableDatabase();

        try {
            String tableName = "Schedule";
            String[] columns = new String[]{
                "alert_id"
            };
            Cursor cursor = database.query(tableName, columns, null, null, null, null, null);
            if (cursor != null) {
                List<String> list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String alertId = cursor.getString(cursor.getColumnIndex("alert_id"));
                    list.add(alertId);
                }
                cursor.close();
                if (!list.isEmpty()) {
                    int size = list.size();
                    result = new String[size];
                    for (int i = 0; i < size; i++) {
                        result[i] = list.get(i);
                    }
                }
            }
        } catch (SQLiteException ignored) {
        } finally {
            database.close();
        }

        return result;
    }

    /**
     * Opens api_local_notification.db at version 1; LocalNotification.rescheduleAll checks for
     * this same file name on disk.
     */
    public final class OpenHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "api_local_notification.db";

        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(@NonNull SQLiteDatabase db) {
            // alert_id is UNIQUE, and body, fire date, channel and both timestamps are NOT NULL,
            // so any writer must supply them.
            String create = "CREATE TABLE IF NOT EXISTS Schedule (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id TEXT NOT NULL UNIQUE, alert_title TEXT, alert_subtitle TEXT, alert_body TEXT NOT NULL, alert_action TEXT, uri TEXT, fire_date INTEGER NOT NULL, badge INTEGER, interval TEXT, channel_id TEXT NOT NULL, created INTEGER NOT NULL, updated INTEGER NOT NULL);";
            db.execSQL(create);
            // A fresh database goes through the version check as an upgrade from 0 to 1, which
            // passes.
            checkUpgradeRequest(0, 1);
        }

        @Override
        public final void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            checkUpgradeRequest(oldVersion, newVersion);
        }

        /**
         * Throws IllegalArgumentException when the target version is not DATABASE_VERSION or when
         * the old version is newer than the target; for example (0, 1) and (1, 1) pass, while (2,
         * 1) fails as a downgrade.
         */
        public static void checkUpgradeRequest(int oldVersion, int newVersion) {
            if (newVersion != DATABASE_VERSION) {
                String format = String.format("Illegal upgrade request. got %d, expected %d", newVersion, DATABASE_VERSION);
                throw new IllegalArgumentException(format);
            }

            if (oldVersion > newVersion) {
                String format = String.format("Illegal upgrade request. cannot downgrade from %d to %d.", oldVersion, newVersion);
                throw new IllegalArgumentException(format);
            }
        }
    }

}
