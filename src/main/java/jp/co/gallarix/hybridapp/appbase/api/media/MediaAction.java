/*
 * Handles two bridge calls, chosen by mode: mode 0 opens the system document picker, and any other
 * mode saves one image into the shared media store. The picker branch parses the arguments into an
 * OPEN_DOCUMENT intent and, on Android 13 and later, may first need media read permissions; it
 * then either launches the intent on the UI thread through ApiRunnable or hands it to
 * MediaPermissionCallback to launch once permission is granted. In both cases PickerResultCallback
 * receives the picked documents. The save branch takes the image from a resolved file or from
 * Base64 data, detects its format, writes it through the media store, broadcasts a scan and fires
 * the success event. Each failure reports a numeric error code through media and returns at once.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Vector;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.FileUtilities;
import jp.co.gallarix.hybridapp.appbase.ImageFormat;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final
class MediaAction implements ApiExecutor.ObjectArgsMethod
{
	/**
	 * Selects the branch in invokeWithArgs: 0 runs the picker, and every other value, negative
	 * ones included, runs the image save.
	 */
	public final int mode;
	public final Media media;

	@Override
	public final
	void invokeWithArgs(final String callbackId, final JSONObject args)
	{
		switch (this.mode)
		{
			case 0:
			{
				// Opens the document picker for the requested MIME types.
				String mimeType;
				String[] mimeTypes;
				boolean multipleChoice;
				boolean requestAsFile;
				boolean requestAsData;
				try
				{
					final JSONArray mimeTypeArray = args.optJSONArray("mimeType");
					mimeType = "*/*";
					if (mimeTypeArray != null)
					{
						// Arrays that hold anything other than strings are rejected with error 1
						// before any copying starts.
						if (!JSONUtilities.isStringArray(mimeTypeArray))
						{
							media.reportError(1, callbackId);
							return;
						}
						final ArrayList<String> list = new ArrayList<>();
						final int length = mimeTypeArray.length();
						for (int index = 0; index < length; index++)
						{
							final String item = mimeTypeArray.optString(index);
							if (item != null)
							{
								list.add(item);
							}
						}
						mimeTypes = new String[list.size()];
						list.toArray(mimeTypes);
					}
					else
					{
						mimeType = JSONUtilities.optString(args, "mimeType", "*/*").get();
						mimeTypes = null;
					}
					// A JSONException or NoSuchElementException from any of these reads is
					// reported as error 1 in the catch below.
					multipleChoice = JSONUtilities.getBoolean(args, "multipleChoice", false).get();
					requestAsFile = JSONUtilities.getBoolean(args, "requestAsFile", false).get();
					requestAsData = JSONUtilities.getBoolean(args, "requestAsData", false).get();
				}
				catch (final JSONException | NoSuchElementException e)
				{
					media.reportError(1, callbackId);
					return;
				}

				final Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
				intent.setType(mimeType);
				intent.addCategory("android.intent.category.OPENABLE");
				intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", multipleChoice);
				if (mimeTypes != null)
				{
					intent.putExtra("android.intent.extra.MIME_TYPES", mimeTypes);
				}
				// The callback is built before the permission check, so the direct launch and the
				// deferred launch after a permission request both deliver results with the same
				// requestAsFile and requestAsData flags.
				final ApiExecutor.ActivityResultCallback resultCallback =
					new PickerResultCallback(media, callbackId, requestAsFile, requestAsData);

				// Android 13 and later need media read permissions for image and video types.
				String[] permissions = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mimeTypes != null)
				{
					boolean requestsImages = false;
					boolean requestsVideos = false;
					for (final String type: mimeTypes)
					{
						requestsImages |= Media.IMAGE_MIME_TYPE_PATTERN.matcher(type).matches();
						requestsVideos |= Media.VIDEO_MIME_TYPE_PATTERN.matcher(type).matches();
					}
					final Vector<String> needed = new Vector<>();
					if (requestsImages)
					{
						needed.add("android.permission.READ_MEDIA_IMAGES");
					}
					if (requestsVideos)
					{
						needed.add("android.permission.READ_MEDIA_VIDEO");
					}
					if (!needed.isEmpty())
					{
						permissions = new String[needed.size()];
						needed.toArray(permissions);
					}
				}

				// If the bridge lacks the permissions but the runtime already holds them, error 2
				// is reported. Otherwise a request is made, and the launch waits for
				// MediaPermissionCallback.
				if (permissions != null && !media.hasBridgePermissions(permissions))
				{
					if (media.hasRuntimePermissions(permissions))
					{
						media.reportError(2, callbackId);
					}
					else
					{
						media.requestPermissions(
							permissions,
							new MediaPermissionCallback(media, permissions, intent, resultCallback, callbackId));
					}
				}
				else
				{
					// The launch is posted to the UI thread, and media.context must be an Activity
					// for this cast to succeed.
					final ApiRunnable runnable = new ApiRunnable(media, intent, resultCallback, 1);
					((Activity) media.context).runOnUiThread(runnable);
				}
				return;
			}
			default:
			{
				// Saves an image, given by path or Base64 data, to the media store.
				final String path;
				final String data;
				try
				{
					// At least one of path or data is required. When both are given, the path wins
					// at the branch below.
					path = JSONUtilities.optString(args, "path", null).orNull();
					data = JSONUtilities.optString(args, "data", null).orNull();
				}
				catch (final JSONException | NoSuchElementException e)
				{
					media.reportError(1, callbackId);
					return;
				}
				if (path == null && data == null)
				{
					media.reportError(1, callbackId);
					return;
				}

				final Context context = media.context;
				File file;
				ImageFormat format;
				byte[] bytes;
				if (path != null)
				{
					// A null result means the path could not be mapped to a file, which is
					// reported as error 1.
					file = ContentsManager.getInstance().resolveFile(context, path, null);
					if (file == null)
					{
						media.reportError(1, callbackId);
						return;
					}
					// The file is opened here only to detect its format. bytes stays null, so the
					// later write steps read the file again from the start.
					try (FileInputStream stream = new FileInputStream(file))
					{
						format = ImageFormat.detect(stream);
					}
					catch (final FileNotFoundException e)
					{
						media.reportError(1002, callbackId);
						return;
					}
					catch (final IOException e)
					{
						// A read failure other than a missing file falls back to UNKNOWN, and so
						// ends as error 1001 below.
						format = ImageFormat.UNKNOWN;
					}
					bytes = null;
				}
				else
				{
					try
					{
						// Flag 0 is Base64.DEFAULT. Malformed input throws
						// IllegalArgumentException, which is reported as error 1.
						bytes = Base64.decode(data, 0);
						try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes))
						{
							format = ImageFormat.detect(stream);
						}
						catch (final IOException e)
						{
							format = ImageFormat.UNKNOWN;
						}
						file = null;
					}
					catch (final IllegalArgumentException e)
					{
						media.reportError(1, callbackId);
						return;
					}
				}

				// The stored MIME type comes from the detected content, never from the path name
				// or from the caller.
				if (ImageFormat.UNKNOWN == format)
				{
					media.reportError(1001, callbackId);
					return;
				}

				final ContentResolver resolver = context.getContentResolver();
				final ContentValues values = new ContentValues();
				values.put("mime_type", format.mimeType);
				Uri uri;
				// Before Android 10, the image is written as a real file under public DCIM, or
				// under Pictures if DCIM is unavailable, and that path is registered through the
				// "_data" column.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				{
					File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
					if (directory == null)
					{
						directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						if (directory == null)
						{
							media.reportError(1003, callbackId);
							return;
						}
					}
					try
					{
						// The file gets a random name ending in ".tmp". The mime_type value, not
						// the extension, describes the content.
						final File imageFile = File.createTempFile("image_", ".tmp", directory);
						if (file != null)
						{
							if (FileUtilities.copyFile(file, imageFile, false, true) == null)
							{
								media.reportError(1003, callbackId);
								return;
							}
						}
						else
						{
							try (FileOutputStream stream = new FileOutputStream(imageFile))
							{
								stream.write(bytes);
								stream.flush();
							}
						}
						values.put("_data", imageFile.getAbsolutePath());
						uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					catch (final IOException e)
					{
						media.reportError(1003, callbackId);
						return;
					}
				}
				else
				{
					values.put("datetaken", Long.valueOf(System.currentTimeMillis()));
					values.put("is_pending", Integer.valueOf(1));
					// From Android 10, the row is inserted with is_pending set to 1, so it stays
					// hidden until its bytes are written and the flag is cleared below.
					uri = resolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), values);
					if (uri != null)
					{
						final CancellationSignal signal = new CancellationSignal();
						try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "w", signal))
						{
							final FileDescriptor fileDescriptor;
							if (descriptor != null)
							{
								fileDescriptor = descriptor.getFileDescriptor();
							}
							else
							{
								fileDescriptor = null;
							}
							if (fileDescriptor == null)
							{
								// A missing descriptor removes the empty pending row, so no blank
								// entry is left behind.
								resolver.delete(uri, null, null);
								media.reportError(1003, callbackId);
								return;
							}
							try (FileOutputStream output = new FileOutputStream(fileDescriptor);
								InputStream input = (file != null) ? new FileInputStream(file) : new ByteArrayInputStream(bytes))
							{
								// Copies in 4096-byte chunks until read returns -1. The same loop
								// serves both the file source and the decoded bytes.
								final byte[] buffer = new byte[4096];
								while (true)
								{
									final int read = input.read(buffer);
									if (read < 0)
									{
										output.flush();
										break;
									}
									output.write(buffer, 0, read);
								}
							}
						}
						catch (final IOException e)
						{
							// The pending item that was never written is removed.
							resolver.delete(uri, null, null);
							media.reportError(1003, callbackId);
							return;
						}
						// The values are cleared so the update changes only is_pending and does
						// not rewrite mime_type or datetaken.
						values.clear();
						values.put("is_pending", Integer.valueOf(0));
						resolver.update(uri, values, null, null);
					}
				}

				// uri is null here only when an insert returned null; both the old and the new
				// storage paths end here in that case.
				if (uri == null)
				{
					media.reportError(1001, callbackId);
					return;
				}
				// A scan request is broadcast for the new content uri before success is reported.
				final Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
				intent.setData(uri);
				context.sendBroadcast(intent);
				media.fireEvent(callbackId);
				return;
			}
		}
	}

	public MediaAction(final Media receiver, final int mode)
	{
		this.mode = mode;
		this.media = receiver;
	}
}
