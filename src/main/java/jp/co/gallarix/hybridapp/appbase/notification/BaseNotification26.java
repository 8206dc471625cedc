/*
 * Creates Android notification channels from the app's content config and keeps the system's
 * channels in line with that config. createNotificationBuilder registers the requested channel,
 * and its group if any, and then returns a builder tied to that channel. syncChannels renames or
 * deletes the channels and groups that already exist. Both methods first load the shared
 * ContentsManager config when none is loaded yet and the contents are valid. Group descriptions go
 * through applyGroupDescription, which does nothing here.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

import androidx.core.app.NotificationCompat;

class BaseNotification26
extends BaseNotification {
    @Override
    public final NotificationCompat.Builder createNotificationBuilder(
            Context context,
            String channelId) {
        // Stays null, and no channel is created, when the notification service is missing or the
        // config gives no name for channelId; having no config at all counts as no name.
        NotificationCompat.Builder builder = null;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            ContentsManager contentsManager = ContentsManager.getInstance();
            // Loads the shared config on first use. If the contents are not valid, the config
            // stays null and every config lookup below is skipped.
            if (contentsManager.config == null && contentsManager.hasValidContents(context)) {
                contentsManager.loadConfig(context);
            }
            ContentsConfig contentsConfig = contentsManager.config;
            NotificationChannel channel = null;
            String channelName = null;
            String channelDescription = null;
            String channelGroupId = null;
            // The switch replaces this value for each listed importance. Without a config the
            // value is never used, because no name is found and no channel is built.
            int channelImportance = NotificationManager.IMPORTANCE_UNSPECIFIED;
            if (contentsConfig != null) {
                channelName = contentsConfig.getNotificationChannelName(channelId);
                channelDescription = contentsConfig.getNotificationChannelDescription(channelId);
                channelGroupId = contentsConfig.getNotificationChannelGroupId(channelId);
                switch (contentsConfig.getNotificationChannelImportance(channelId)) {
                    case UNSPECIFIED: {
                        // A channel is created with a level from NONE to MAX, so unspecified is default
                        channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                        break;
                    }
                    case NONE: {
                        channelImportance = NotificationManager.IMPORTANCE_NONE;
                        break;
                    }
                    case MIN: {
                        channelImportance = NotificationManager.IMPORTANCE_MIN;
                        break;
                    }
                    case LOW: {
                        channelImportance = NotificationManager.IMPORTANCE_LOW;
                        break;
                    }
                    case DEFAULT: {
                        channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                        break;
                    }
                    // Both levels map to IMPORTANCE_HIGH, so a MAX rule gives the same channel
                    // importance as HIGH.
                    case HIGH:
                    case MAX: {
                        channelImportance = NotificationManager.IMPORTANCE_HIGH;
                        break;
                    }
                }
            }
            // The name is the only required field for a channel; description and group are applied
            // only when the config provides them.
            if (channelName != null) {
                channel = new NotificationChannel(
                        channelId,
                        channelName,
                        channelImportance);
                if (channelDescription != null) {
                    channel.setDescription(channelDescription);
                }
                if (channelGroupId != null) {
                    String channelGroupName = contentsConfig.getNotificationChannelGroupName(channelGroupId);
                    NotificationChannelGroup channelGroup = new NotificationChannelGroup(
                            channelGroupId,
                            channelGroupName);
                    String groupDescription = contentsConfig.getNotificationChannelGroupDescription(channelGroupId);
                    if (groupDescription != null) {
                        this.applyGroupDescription(
                                channelGroup,
                                groupDescription);
                    }
                    // The group is created before setGroup and createNotificationChannel, so the
                    // channel's group id names a group that already exists.
                    notificationManager.createNotificationChannelGroup(channelGroup);
                    channel.setGroup(channelGroupId);
                }
                // For an id that already exists, the system updates the stored name and
                // description instead of adding a second channel. Calling this for every builder
                // therefore only refreshes the channel, and settings the user changed, such as
                // importance, are kept.
                notificationManager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(
                        context,
                        channel.getId());
            }
        }
        return builder;
    }

    /**
     * Renames channels still listed in the config when it names them in the current language, and
     * deletes every other channel and group; with no config everything is deleted.
     */
    @Override
    public final void syncChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        ContentsManager contentsManager = ContentsManager.getInstance();
        // Same lazy load as in createNotificationBuilder, so sync works even if nothing has loaded
        // the config yet.
        if (contentsManager.config == null && contentsManager.hasValidContents(context)) {
            contentsManager.loadConfig(context);
        }
        ContentsConfig contentsConfig = contentsManager.config;
        // Example: channels a and b exist and the config has a rule only for a. Channel a is
        // renamed if the config has a name for it, and b is deleted.
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        for (NotificationChannel channel : channels) {
            String channelId = channel.getId();
            // Whether a channel is kept depends only on its key in notificationChannelRules; the
            // name lookup only decides whether the channel is updated.
            if (contentsConfig != null &&
                    contentsConfig.notificationChannelRules.containsKey(channelId)) {
                String channelName = contentsConfig.getNotificationChannelName(channelId);
                // Without a name in the current language the channel is kept as it is.
                if (channelName != null) {
                    channel.setName(channelName);
                    channel.setDescription(contentsConfig.getNotificationChannelDescription(channelId));
                    // The list holds copies, so the change is handed back to update the channel.
                    notificationManager.createNotificationChannel(channel);
                }
            } else {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
        // Runs after the channel loop. A group without a rule also loses every channel in it,
        // including channels the first loop kept because they have rules.
        List<NotificationChannelGroup> channelGroups = notificationManager.getNotificationChannelGroups();
        for (NotificationChannelGroup group : channelGroups) {
            String groupId = group.getId();
            if (contentsConfig != null &&
                    contentsConfig.notificationChannelGroupRules.containsKey(groupId)) {
                // The description is passed on even when null; whether it is applied depends on
                // the applyGroupDescription override.
                String groupDescription = contentsConfig.getNotificationChannelGroupDescription(groupId);
                this.applyGroupDescription(
                        group,
                        groupDescription);
                notificationManager.createNotificationChannelGroup(group);
            } else {
                channels = group.getChannels();
                for (NotificationChannel channel : channels) {
                    String channelId = channel.getId();
                    notificationManager.deleteNotificationChannel(channelId);
                }
                notificationManager.deleteNotificationChannelGroup(groupId);
            }
        }
    }

    public BaseNotification26() {
    }

    /**
     * Group descriptions are left unset here; BaseNotification28 overrides this method to set
     * them.
     */
    public void applyGroupDescription(
            NotificationChannelGroup group,
            String description) {
        // noop
    }
}
