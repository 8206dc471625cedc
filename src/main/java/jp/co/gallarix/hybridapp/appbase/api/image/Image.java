/*
 * Implements a "resize" call that loads an image from a file path or Base64 data, applies its EXIF
 * orientation, scales it and writes JPEG or PNG to a file or returns it as Base64. Steps run in a
 * fixed order: validate options, resolve files, read bounds and EXIF without decoding pixels, pick
 * a sample size, decode, transform, then encode. Each failure goes to reportError with a code and
 * ends the call, while success sends one result map to fireEvent.
 */
package jp.co.gallarix.hybridapp.appbase.api.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import androidx.exifinterface.media.ExifInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image API for Device API
 */
public final class Image extends ApiExecutor {
    /**
     * These MIME types pick the output format when none is requested; any other type is refused
     * with code 1000.
     */
    public static final List<String> SUPPORTED_JPEG_TYPES = Arrays.asList("image/jpeg", "image/jpg");
    public static final List<String> SUPPORTED_PNG_TYPES = Collections.singletonList("image/png");

    /**
     * Image format
     */
    public enum Format {
        /**
         * Each code equals the number accepted in the format option and returned as format in the
         * result.
         */
        UNSPECIFIED(-1), JPEG(0), PNG(1);
        public final int code;

        Format(int inCode) {
            code = inCode;
        }
    }

    /**
     * Construct an Image object with a context
     *
     * @param inContext A context
     */
    public Image(Context inContext) {
        super(inContext);
        registerObjectArgsMethod("resize", (callbackId, args) -> resizeImage(this, callbackId, args));
    }

    /**
     * Error codes used here: 1 for invalid options or sources and for decode or transform
     * failures, 1000 for a path that is not a file or an unsupported image type, 1001 for a
     * missing input file, and 1002 for a write failure.
     */
    public static void resizeImage(Image inOwner, String inCallbackId, JSONObject inOptions) {
        String inPath;
        String outPath;
        String data;
        int outWidth;
        int outHeight;
        int quality;
        int format;
        try {
            // Absent options take the defaults shown: null paths and data, 0 for width and height,
            // 80 for quality and -1 for format.
            inPath = JSONUtilities.optString(inOptions, "inputPath", null).orNull();
            outPath = JSONUtilities.optString(inOptions, "outputPath", null).orNull();
            data = JSONUtilities.optString(inOptions, "data", null).orNull();
            outWidth = JSONUtilities.optInt(inOptions, "width", 0).get();
            outHeight = JSONUtilities.optInt(inOptions, "height", 0).get();
            quality = JSONUtilities.optInt(inOptions, "quality", 80).get();
            format = JSONUtilities.optInt(inOptions, "format", -1).get();
        } catch (JSONException | NoSuchElementException e) {
            inOwner.reportError(1, inCallbackId);
            return;
        }

        // A width or height of 0 means derive it later; negative sizes and a quality outside 1 to
        // 100 are rejected.
        if (outWidth < 0 || outHeight < 0 || quality <= 0 || 100 < quality) {
            inOwner.reportError(1, inCallbackId);
            return;
        }

        Format outFormat = Format.UNSPECIFIED;
        switch (format) {
            case -1:
                outFormat = Format.UNSPECIFIED;
                break;
            case 0:
                outFormat = Format.JPEG;
                break;
            case 1:
                outFormat = Format.PNG;
                break;
            default:
                inOwner.reportError(1, inCallbackId);
                return;
        }

        ContentsManager contentsMgr = ContentsManager.getInstance();
        Context context = inOwner.context;

        File inputFile = null;
        // The input file must resolve, exist and be a regular file. When both inputPath and data
        // are given, the file is what gets decoded below.
        if (null != inPath) {
            inputFile = contentsMgr.resolveFile(context, inPath, null);
            if (null == inputFile) {
                inOwner.reportError(1, inCallbackId);
                return;
            }
            if (!inputFile.exists()) {
                inOwner.reportError(1001, inCallbackId);
                return;
            }
            if (!inputFile.isFile()) {
                inOwner.reportError(1000, inCallbackId);
                return;
            }
        }

        File outputFile = null;
        if (null != outPath) {
            outputFile = contentsMgr.resolveFile(context, outPath, null);
            if (null == outputFile) {
                inOwner.reportError(1, inCallbackId);
                return;
            }
        }

        // Writing over the input file is refused. File.equals compares paths and is false when
        // there is no input file.
        if (null != outputFile && outputFile.equals(inputFile)) {
            inOwner.reportError(1, inCallbackId);
            return;
        }

        byte[] dataBytes = null;
        if (null != data) {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, and the empty
                // catch leaves dataBytes null so the check below reports code 1.
                dataBytes = Base64.decode(data, Base64.DEFAULT);
            } catch (IllegalArgumentException ignored) {
            }
            if (null == dataBytes) {
                inOwner.reportError(1, inCallbackId);
                return;
            }
        }

        BitmapFactory.Options inOption;
        Matrix transform;
        ExifInterface inputImageInfo;
        Bitmap inputBitmap;
        try {
            inOption = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decoder only fills in size and MIME type and
            // allocates no pixels.
            inOption.inJustDecodeBounds = true;
            transform = new Matrix();
            if (null != inputFile) {
                inputBitmap = BitmapFactory.decodeFile(inputFile.getPath(), inOption);
                inputImageInfo = new ExifInterface(inputFile);
            } else if (null != dataBytes) {
                inputBitmap = BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length, inOption);
                try (ByteArrayInputStream is = new ByteArrayInputStream(dataBytes)) {
                    inputImageInfo = new ExifInterface(is);
                }
            } else {
                inOwner.reportError(1, inCallbackId);
                return;
            }
        } catch (IllegalArgumentException | IOException e) {
            inOwner.reportError(1, inCallbackId);
            return;
        }

        int inWidth;
        int inHeight;
        Bitmap resizedBitmap;
        try {
            inWidth = inOption.outWidth;
            inHeight = inOption.outHeight;
            String mimeType = inOption.outMimeType;

            // When the decoder could not identify the image, outMimeType is null, matches neither
            // list and ends in code 1000.
            if (Format.UNSPECIFIED == outFormat) {
                if (SUPPORTED_JPEG_TYPES.contains(mimeType)) {
                    outFormat = Format.JPEG;
                } else if (SUPPORTED_PNG_TYPES.contains(mimeType)) {
                    outFormat = Format.PNG;
                } else {
                    inOwner.reportError(1000, inCallbackId);
                    return;
                }
            }

            // EXIF orientation tag; 0 when absent or unreadable
            // An absent or unparseable orientation stays 0, and this switch then applies no
            // transform.
            int orientation = inputImageInfo.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            boolean isRotated = false;
            // Orientations 5 to 8 include a quarter turn, so they set isRotated and swap the
            // image's axes. Values 2 to 4 only mirror or turn by 180 degrees, and 1 or any other
            // value leaves the matrix as identity.
            switch (orientation) {
                case 1:
                    break;
                case 2:
                    transform.postScale(-1.0f, 1.0f);
                    break;
                case 3:
                    transform.postRotate(180.0f);
                    break;
                case 4:
                    transform.postScale(1.0f, -1.0f);
                    break;
                case 5:
                    transform.postRotate(-90.0f);
                    transform.postScale(1.0f, -1.0f);
                    isRotated = true;
                    break;
                case 6:
                    transform.postRotate(90.0f);
                    isRotated = true;
                    break;
                case 7:
                    transform.postRotate(90.0f);
                    transform.postScale(1.0f, -1.0f);
                    isRotated = true;
                    break;
                case 8:
                    transform.postRotate(-90.0f);
                    isRotated = true;
                    break;
            }

            // These are the displayed size after orientation, the frame in which the requested
            // width and height apply.
            int rotWidth = isRotated ? inHeight : inWidth;
            int rotHeight = isRotated ? inWidth : inHeight;

            // Example: a 4000x3000 stored image with orientation 6 displays as 3000x4000, so width
            // 600 with height 0 gives height (int)(600*4000/3000) = 800. When both are given the
            // aspect ratio is not kept, and when both are 0 the displayed size is used.
            if (outWidth > 0 && outHeight == 0) {
                outHeight = (int) ((float) outWidth * rotHeight / rotWidth);
            } else if (outWidth == 0 && outHeight > 0) {
                outWidth = (int) ((float) outHeight * rotWidth / rotHeight);
            } else {
                if (outWidth <= 0) {
                    outWidth = rotWidth;
                }
                if (outHeight <= 0) {
                    outHeight = rotHeight;
                }
            }

            // The target is mapped back to stored axes so it can be compared with inWidth and
            // inHeight; in the example, maxWidth is 800 and maxHeight 600.
            int maxWidth = isRotated ? outHeight : outWidth;
            int maxHeight = isRotated ? outWidth : outHeight;

            // The sample size doubles while half the stored size divided by it still covers the
            // target on both axes, so the decoded image stays at least as large as the target. For
            // 4000x3000 against 800x600 it goes 1, 2, 4 and stops, decoding about 1000x750.
            int inSampleSize = 1;
            if (inHeight > maxHeight || inWidth > maxWidth) {
                final int halfHeight = inHeight / 2;
                final int halfWidth = inWidth / 2;
                while ((halfHeight / inSampleSize >= maxHeight)
                        && (halfWidth / inSampleSize >= maxWidth)) {
                    inSampleSize *= 2;
                }
            }
            // The second decode leaves the subsampled size in inOption.outWidth and outHeight,
            // which the scale factors below depend on.
            inOption.inJustDecodeBounds = false;
            inOption.inSampleSize = inSampleSize;

            if (null != inputFile) {
                inputBitmap = BitmapFactory.decodeFile(inputFile.getPath(), inOption);
            } else if (null != dataBytes) {
                inputBitmap = BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length, inOption);
            }

            // On rotated images the output width maps to the decoded height; in the example both
            // factors are 600/750 = 800/1000 = 0.8. The scale is appended after the orientation
            // steps, so it acts in displayed axes.
            float scaleX = (float) outWidth / (isRotated ? inOption.outHeight : inOption.outWidth);
            float scaleY = (float) outHeight / (isRotated ? inOption.outWidth : inOption.outHeight);
            transform.postScale(scaleX, scaleY);
            resizedBitmap = Bitmap.createBitmap(inputBitmap, 0, 0,
                    inOption.outWidth, inOption.outHeight, transform, true);
        } catch (IllegalArgumentException e) {
            inOwner.reportError(1, inCallbackId);
            return;
        }

        Bitmap.CompressFormat encodeFormat;
        // UNSPECIFIED was resolved from the MIME type above, so outFormat is JPEG or PNG here.
        switch (outFormat) {
            case JPEG:
                encodeFormat = Bitmap.CompressFormat.JPEG;
                break;
            case PNG:
                encodeFormat = Bitmap.CompressFormat.PNG;
                break;
            default:
                encodeFormat = Bitmap.CompressFormat.PNG;
                break;
        }

        HashMap inResults = new HashMap();
        try {
            try {
                ByteArrayOutputStream baos = null;
                // Exactly one sink is used: the output file when outputPath was given, otherwise
                // an in-memory buffer fed through a Base64 encoder that adds no line breaks.
                if (null == outputFile) {
                    baos = new ByteArrayOutputStream();
                }
                try {
                    Base64OutputStream b64os = null;
                    if (null != baos) {
                        b64os = new Base64OutputStream(baos, Base64.NO_WRAP);
                    }
                    try {
                        FileOutputStream fos = null;
                        if (null != outputFile) {
                            fos = new FileOutputStream(outputFile);
                        }
                        try {
                            OutputStream os = null == fos ? b64os : fos;
                            try {
                                // The quality value shapes JPEG output; the PNG encoder ignores
                                // it.
                                resizedBitmap.compress(encodeFormat, quality, os);
                                // Closing before the result is read pushes the buffered output
                                // through; the Base64 stream writes its last block only on close.
                                os.close();

                                inResults.put("format", outFormat.code);
                                inResults.put("width", resizedBitmap.getWidth());
                                inResults.put("height", resizedBitmap.getHeight());
                                // The caller's path string is echoed back, not the resolved file's
                                // path.
                                if (null != outPath) {
                                    inResults.put("path", outPath);
                                } else if (null != baos) {
                                    // Base64 text is ASCII, so reading the buffer as UTF-8 is
                                    // exact.
                                    inResults.put("data", new String(baos.toByteArray(), StandardCharsets.UTF_8));
                                }
                            } finally {
                                // The nested finally blocks close each opened stream even when
                                // compress or an earlier close throws.
                                os.close();
                            }
                        } finally {
                            if (null != fos) {
                                fos.close();
                            }
                        }
                    } finally {
                        if (null != b64os) {
                            b64os.close();
                        }
                    }
                } finally {
                    if (null != baos) {
                        baos.close();
                    }
                }
            } catch (IOException e) {
                // Any IOException while opening, writing or closing ends the call with code 1002
                // and no result event.
                inOwner.reportError(1002, inCallbackId);
                return;
            }
            inOwner.fireEvent(inCallbackId, inResults);
        } finally {
            // The output bitmap's pixels are freed on both the success and the write-failure
            // paths.
            if (null != resizedBitmap) {
                resizedBitmap.recycle();
            }
        }
    }

}
