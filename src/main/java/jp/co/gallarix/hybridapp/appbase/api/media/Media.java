/*
 * Registers the pickup and savePhoto calls, each a MediaAction on this executor with mode 0 or 1,
 * and reads facts about one picked content URI into a map. readMediaInfo first queries the item's
 * MIME type. It then reads the item's bytes in a single pass into an optional Base64 string and an
 * optional temporary cache file, and finally measures image bounds or a video frame. Keys are
 * added only when known, so callers get any subset of mimeType, data, path, width and height.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Media extends ApiExecutor {
    public Media(Context appContext) {
        super(appContext);
        registerObjectArgsMethod ("pickup", new MediaAction(this, 0));
        registerObjectArgsMethod ("savePhoto", new MediaAction(this, 1));
    }
    public static final Pattern IMAGE_MIME_TYPE_PATTERN = Pattern.compile("image/.*");
    public static final Pattern VIDEO_MIME_TYPE_PATTERN = Pattern.compile("video/.*");

    /**
     * writeCacheFile adds a "path" file URI pointing to a temporary copy; readData adds the whole
     * content as unwrapped Base64 under "data". IOException and IllegalArgumentException are
     * swallowed, and the method returns whatever keys were gathered so far, possibly an empty map.
     */
    public final HashMap<String, Object> readMediaInfo(Uri uri, boolean writeCacheFile, boolean readData) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        ContentResolver resolver = context.getContentResolver();

        boolean isImage = false;
        boolean isVideo = false;
        // The cursor is closed by try-with-resources; a null cursor, an empty result, a missing
        // column or a null value all leave both flags false.
        try (Cursor cursor = resolver.query(uri, new String[]{"mime_type"}, null, null, null)) {
            if (cursor != null) {
                if(cursor.moveToFirst()) {
                    int mimeTypeIndex = cursor.getColumnIndex("mime_type");
                    if (0 <= mimeTypeIndex) {
                        String mimeType = cursor.getString(mimeTypeIndex);
                        if (mimeType != null) {
                            map.put("mimeType", mimeType);
                            // Anchored match on the type's prefix, e.g. "image/png" sets isImage
                            // and "video/mp4" sets isVideo.
                            isImage = Pattern.compile("^image/.*$").matcher(mimeType).find();
                            isVideo = Pattern.compile("^video/.*$").matcher(mimeType).find();
                        }
                    }
                }
            }
        }

        try {
            ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
            if (fd != null) {
                try {
                    FileDescriptor fileDescriptor = fd.getFileDescriptor();
                    if (fileDescriptor != null) {
                        // Width and height are measured only when data or a cache file is
                        // requested.
                        if (readData || writeCacheFile) {
                            File cachedFile = null;
                            if (writeCacheFile) {
                                // Created in the app cache directory with a generated unique name.
                                cachedFile = File.createTempFile("api_media_pickup_", ".tmp", context.getCacheDir());
                            }

                            String base64Data = null;
                            try (FileInputStream input = new FileInputStream(fileDescriptor)) {
                                // try-with-resources accepts null resources and skips closing
                                // them, which lets one nested block serve every combination of
                                // readData and writeCacheFile.
                                try (ByteArrayOutputStream dataBuffer = readData ? new ByteArrayOutputStream() : null) {
                                    try (Base64OutputStream base64Stream = (dataBuffer != null) ? new Base64OutputStream(dataBuffer, Base64.NO_WRAP) : null) {
                                       try (FileOutputStream cacheStream = (cachedFile != null) ? new FileOutputStream(cachedFile) : null) {
                                            int readSize = 0;
                                            byte[] readBuffer = new byte[4096];
                                            // read returns -1 at end of stream, which ends the
                                            // loop; each chunk goes to both sinks, so the source
                                            // is read only once.
                                            while (0 <= (readSize = input.read(readBuffer, 0, readBuffer.length))) {
                                                if (base64Stream != null) base64Stream.write(readBuffer, 0, readSize);
                                                if (cacheStream != null) cacheStream.write(readBuffer, 0, readSize);
                                            }

                                            if (base64Stream != null) {
                                                // The Base64 stream writes its last block only
                                                // on close.
                                                base64Stream.close();
                                                // Base64 output is ASCII, so decoding it as UTF-8 is
                                                // exact.
                                                base64Data = new String(dataBuffer.toByteArray(), StandardCharsets.UTF_8);
                                            }
                                            if (cacheStream != null) cacheStream.flush();
                                        }
                                    }
                                }
                            } catch (IOException ignored) {
                                // a partially written cache file is discarded
                                if (cachedFile != null) {
                                    cachedFile.delete();
                                }
                                // Clearing the reference keeps "path" out of the map.
                                cachedFile = null;
                            }
                            if (readData && (base64Data != null)) map.put("data", base64Data);
                            if (writeCacheFile && (cachedFile != null)) {
                                ContentsManager contents = ContentsManager.getInstance();
                                // Only a non-null result from ContentsManager is reported, as a
                                // file URI string.
                                File contentFile = contents.toContentsPath(context, cachedFile);
                                if (contentFile != null) {
                                    map.put("path", Uri.fromFile(contentFile).toString());
                                }
                            }

                            // -1 marks an unknown size, and only positive sizes are put; e.g. an
                            // undecodable image leaves BitmapFactory's outWidth at -1, so no
                            // "width" key is added.
                            int imageWidth = -1;
                            int imageHeight = -1;
                            if (isImage) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Bounds-only decoding reads the dimensions without allocating
                                // pixels.
                                options.inJustDecodeBounds = true;
                                // The copy above has read the descriptor to its end, so the
                                // picked file is opened again from its start.
                                try (InputStream measured = resolver.openInputStream(uri)) {
                                    BitmapFactory.decodeStream(measured, null, options);
                                }
                                imageWidth = options.outWidth;
                                imageHeight = options.outHeight;
                            }
                            if (isVideo) {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(fileDescriptor);
                                // Without a time argument, the retriever picks a representative
                                // frame; its size is used as the video's dimensions, and the
                                // bitmap is recycled at once.
                                Bitmap frame = retriever.getFrameAtTime();
                                if (frame != null) {
                                    imageWidth = frame.getWidth();
                                    imageHeight = frame.getHeight();

                                    frame.recycle();
                                }
                            }
                            if (0 < imageWidth) map.put("width", imageWidth);
                            if (0 < imageHeight) map.put("height", imageHeight);
                        }
                    }
                } finally {
                    // The ParcelFileDescriptor is closed in finally, so it is closed even when a
                    // read fails.
                    fd.close();
                }
            }
        } catch (IOException | IllegalArgumentException ignored) {
        }
        return map;
    }
}
