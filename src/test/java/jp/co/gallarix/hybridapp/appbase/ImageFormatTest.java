/*
 * Checks ImageFormat.detect on hand-built headers: known signatures, WebP VP8X flag bytes, HEIF
 * brands, input too short to decide, and that a markable stream is left at its start.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

/** Media's format sniffing: signatures, WebP chunk flags, HEIF brands, short input, stream position. */
public class ImageFormatTest {

  /**
   * Builds the input from an ISO-8859-1 string, which maps each char up to 0xFF to one byte,
   * followed by the tail values cast to bytes.
   */
  private static ImageFormat detect(String ascii, int... tail) {
    byte[] head = ascii.getBytes(StandardCharsets.ISO_8859_1);
    byte[] data = Arrays.copyOf(head, head.length + tail.length);
    for (int i = 0; i < tail.length; i++) {
      data[head.length + i] = (byte) tail[i];
    }
    return ImageFormat.detect(new ByteArrayInputStream(data));
  }

  @Test
  public void recognisesSignaturesAndVariants() {
    assertEquals(ImageFormat.JPEG, detect("\u00ff\u00d8\u00ff\u00e0"));
    assertEquals(ImageFormat.PNG, detect("\u0089PNG\r\n\u001a\n"));
    assertEquals(ImageFormat.GIF, detect("GIF89a"));
    assertEquals(ImageFormat.WEBP_LOSSLESS, detect("RIFF\0\0\0\0WEBPVP8L\0\0\0\0"));
    // The byte after the VP8X chunk size holds the flags. 0x12 sets both the alpha and the
    // animation bits and yields ANIMATED, while 0x10 alone gives the alpha variant.
    assertEquals(ImageFormat.WEBP_ANIMATED, detect("RIFF\0\0\0\0WEBPVP8X\0\0\0\0", 0x12));
    assertEquals(ImageFormat.WEBP_EXTENDED_WITH_ALPHA, detect("RIFF\0\0\0\0WEBPVP8X\0\0\0\0", 0x10));
    assertEquals(ImageFormat.HEIF_HEIC, detect("\0\0\0\u0018ftypheic"));
    assertEquals("image/heif", detect("\0\0\0\u0018ftypmif1").mimeType);
  }

  @Test
  public void shortOrUnknownInputIsUnknownAndMarkedStreamIsRewound() {
    assertEquals(ImageFormat.UNKNOWN, detect("\u0089PNG"));
    // The same VP8X header without its flag byte is too short to decide, so the result is UNKNOWN.
    assertEquals(ImageFormat.UNKNOWN, detect("RIFF\0\0\0\0WEBPVP8X\0\0\0\0"));
    assertEquals(ImageFormat.UNKNOWN, detect("\0\0\0\u0018ftypisom"));
    ByteArrayInputStream in = new ByteArrayInputStream("GIF87a-rest".getBytes(StandardCharsets.US_ASCII));
    assertEquals(ImageFormat.GIF, ImageFormat.detect(in));
    // ByteArrayInputStream supports mark, so detect resets it and the first read still returns G.
    assertEquals('G', in.read());
  }
}
