package jp.co.gallarix.hybridapp.appbase;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * Detected image formats with their MIME types; several WebP and HEIF variants share one type.
 */
public enum ImageFormat {
    UNKNOWN("image/unknown"),             // Unknown format

    JPEG("image/jpeg"),                   // Joint Photographic Experts Group image(Lossy)
    PNG("image/png"),                     // Portable Network Graphics(Lossless)
    GIF("image/gif"),                     // GIF image
    BMP("image/bmp"),                     // BMP format(Lossless)
    ICO("image/x-icon"),                  // Icon format

    WEBP_SIMPLE("image/webp"),            // Lossy WebP format
    WEBP_LOSSLESS("image/webp"),          // Lossless WebP format
    WEBP_ANIMATED("image/webp"),          // Lossy or lossless animated WebP format
    WEBP_EXTENDED_WITH_ALPHA("image/webp"), // Lossy WebP that contains transparency
    WEBP_EXTENDED("image/webp"),          // Lossy WebP that doesn't contain transparency

    HEIF_HEIC("image/heic"),              // HEIF: HEVC image with HEIF
    HEIF_HEIX("image/heic"),              // HEIF: 10bit HEVC image with HEIF
    HEIF_HEVC("image/heic-sequence"),     // HEIF: HEVC image sequence with HEIF
    HEIF_HEVX("image/heic-sequence"),     // HEIF: 10bit HEVC image sequence with HEIF
    HEIF_MIF1("image/heif"),              // HEIF: single AVC image with HEIF
    HEIF_MSF1("image/heif");              // HEIF: AVC image sequence with HEIF

    /** JPEG signature. */
    public static final byte[] JPEG_SIGNATURE
    = { (byte) 0xff, (byte) 0xd8, (byte) 0xff };

    /** PNG signature. */
    public static final byte[] PNG_SIGNATURE
    = { (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a };

    /** GIF 87a signature. */
    public static final byte[] GIF87A_SIGNATURE
    = toAsciiBytes("GIF87a");

    /** GIF 89a signature. */
    public static final byte[] GIF89A_SIGNATURE
    = toAsciiBytes("GIF89a");

    /** BMP signature. */
    public static final byte[] BMP_SIGNATURE
    = toAsciiBytes("BM");

    /** BMP header length. */
    public static final int BMP_SIGNATURE_LENGTH = BMP_SIGNATURE.length;

    /** ICO signature. */
    public static final byte[] ICO_SIGNATURE
    = { 0, 0, 1, 0 };

    /** ICO header length. */
    public static final int ICO_HEADER_LENGTH = ICO_SIGNATURE.length;

    /** RIFF signature. */
    public static final byte[] RIFF_SIGNATURE
    = toAsciiBytes("RIFF");

    /** WEBP image tag. */
    public static final byte[] WEBP_TAG
    = toAsciiBytes("WEBP");

    /** VP8 tag. */
    public static final byte[] VP8_TAG
    = toAsciiBytes("VP8 ");

    /** VP8L tag. */
    public static final byte[] VP8L_TAG
    = toAsciiBytes("VP8L");

    /** VP8X tag. */
    public static final byte[] VP8X_TAG
    = toAsciiBytes("VP8X");

    /** FTYP tag. */
    public static final byte[] FTYP_TAG
    = toAsciiBytes("ftyp");

    /** HEIC brand. */
    public static final byte[] HEIC_BRAND
    = toAsciiBytes("heic");

    /** HEIX brand. */
    public static final byte[] HEIX_BRAND
    = toAsciiBytes("heix");

    /** HEVC brand. */
    public static final byte[] HEVC_BRAND
    = toAsciiBytes("hevc");

    /** HEVX brand. */
    public static final byte[] HEVX_BRAND
    = toAsciiBytes("hevx");

    /** MIF1 brand. */
    public static final byte[] MIF1_BRAND
    = toAsciiBytes("mif1");

    /** MSF1 brand. */
    public static final byte[] MSF1_BRAND
    = toAsciiBytes("msf1");

    /** HEIF brand list. */
    public static final byte[][] HEIF_BRANDS = new byte[][]{
        HEIC_BRAND,
        HEIX_BRAND,
        HEVC_BRAND,
        HEVX_BRAND,
        MIF1_BRAND,
        MSF1_BRAND
    };

    // MIME type strings.
    public final String mimeType;

    /** Required header length of the image file. */
    public static final int HEADER_MAX_LENGTH = Collections.max(Arrays.asList(new Integer[] {
        JPEG_SIGNATURE.length,
        PNG_SIGNATURE.length,
        GIF87A_SIGNATURE.length,
        BMP_SIGNATURE_LENGTH,
        ICO_HEADER_LENGTH,
        21,
        20,
        12
    }));

    // Constructor.
    private ImageFormat(String mime) {
        this.mimeType = mime;
    }

    /**
     * Get image content type.
     *
     * @param imgData Image content data.
     * @return Content type.
     */
    public static ImageFormat detect(InputStream imgData) {
        // Sniffs the leading bytes. An IOException is rethrown through sneakyThrow, so it reaches
        // callers even though none is declared.
        try {
            // HEADER_MAX_LENGTH is the largest signature length or fixed offset: max(3, 8, 6, 2,
            // 4, 21, 20, 12) = 21, enough to reach the VP8X flag byte at index 20.
            byte[] rheader = new byte[HEADER_MAX_LENGTH];
            int l = 0;
            // With mark support the stream is put back where it was; otherwise the header bytes
            // are consumed.
            boolean mark = imgData.markSupported();
            if (!mark) {
                l = quickRead(imgData, rheader, 0, rheader.length);
            } else {
                try {
                    imgData.mark(HEADER_MAX_LENGTH);
                    l = quickRead(imgData, rheader, 0, rheader.length);
                } finally {
                    // Runs even if the read throws, so the position is restored either way.
                    imgData.reset();
                }
            }
            // Every check is gated by l, the count actually read, so the unfilled tail after a
            // short read can't complete a match.
            if (3 <= l && startsWithAt(0, rheader, JPEG_SIGNATURE)) {
                return JPEG;
            } else if (8 <= l && startsWithAt(0, rheader, PNG_SIGNATURE)) {
                return PNG;
            } else if (6 <= l && (startsWithAt(0, rheader, GIF87A_SIGNATURE) || startsWithAt(0, rheader, GIF89A_SIGNATURE))) {
                return GIF;
            } else if (BMP_SIGNATURE_LENGTH <= l && startsWithAt(0, rheader, BMP_SIGNATURE)) {
                return BMP;
            } else if (ICO_HEADER_LENGTH <= l && startsWithAt(0, rheader, ICO_SIGNATURE)) {
                return ICO;
            } else if (20 <= l
            && matchesAt(0, rheader, RIFF_SIGNATURE)
            && matchesAt(8, rheader, WEBP_TAG)) {
                // RIFF layout: "RIFF" at 0, size at 4–7, "WEBP" at 8, first chunk tag at 12.
                if (matchesAt(12, rheader, VP8_TAG)) {
                    return WEBP_SIMPLE;
                } else if (matchesAt(12, rheader, VP8L_TAG)) {
                    return WEBP_LOSSLESS;
                } else if (21 <= l && matchesAt(12, rheader, VP8X_TAG)) {
                    // Extended WebP.
                    boolean isVp8x = matchesAt(12, rheader, VP8X_TAG);
                    // VP8X flags byte at offset 20: bit 1 (0x02) marks animation, bit 4 (0x10)
                    // marks alpha. Animation is checked first, so an animated image with alpha is
                    // WEBP_ANIMATED.
                    boolean hasAnimation = (rheader[20] & 0b00000010) == 0b00000010;
                    if (isVp8x && hasAnimation) {
                        return WEBP_ANIMATED;
                    }
                    boolean hasAlpha = matchesAt(12, rheader, VP8X_TAG);
                    hasAlpha = hasAlpha && (rheader[20] & 0b00010000) == 0b00010000;
                    if (hasAlpha) {
                        return WEBP_EXTENDED_WITH_ALPHA;
                    } else {
                        return WEBP_EXTENDED;
                    }
                }
            } else if (12 <= l
            && rheader[3] >= 8
            && startsWithAt(4, rheader, FTYP_TAG)) {
                // Type brand can defined by everyone, so we should scan all of the
                // current HEIF local store to determine the brand is HEIC or not.
                boolean foundHeif = false;
                // ftyp box: size in bytes 0–3 (rheader[3] is its low byte, required to be at least
                // 8), "ftyp" at 4, major brand at 8. Only the major brand is compared.
                for (byte[] b : HEIF_BRANDS) {
                    if (startsWithAt(8, rheader, b)) {
                        foundHeif = true;
                        break;
                    }
                }
                if (foundHeif) {
                    if (startsWithAt(8, rheader, HEIC_BRAND)) {
                        return HEIF_HEIC;
                    } else if (startsWithAt(8, rheader, HEIX_BRAND)) {
                        return HEIF_HEIX;
                    } else if (startsWithAt(8, rheader, HEVC_BRAND)) {
                        return HEIF_HEVC;
                    } else if (startsWithAt(8, rheader, HEVX_BRAND)) {
                        return HEIF_HEVX;
                    } else if (startsWithAt(8, rheader, MIF1_BRAND)) {
                        return HEIF_MIF1;
                    } else if (startsWithAt(8, rheader, MSF1_BRAND)) {
                        return HEIF_MSF1;
                    }
                }
            }
            // Also reached by a RIFF/WEBP header with an unrecognised chunk tag, or a VP8X header
            // cut short at 20 bytes.
            return UNKNOWN;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Read up to {@code len} bytes, stopping early only at the end of the stream.
     *
     * @return number of bytes read
     */
    private static int quickRead(InputStream in, byte[] b, int off, int len) throws IOException {
        // A single read may return fewer bytes than requested, so this loops. It returns less than
        // len only at end of stream.
        if (len < 0) {
            throw new IndexOutOfBoundsException("|len| is negative");
        }
        int total = 0;
        while (total < len) {
            int result = in.read(b, off + total, len - total);
            if (result < 0) {
                break;
            }
            total += result;
        }
        return total;
    }

    /**
     * Determine if a stream starts with a certain byte array. Similar to
     * {@code java.lang.String.startsWith(String match)}.
     *
     * @param offset Offset in stream to begin compare
     * @param buffer Bytes to check for a match
     * @param match sequence of bytes to match to the start of the stream
     *
     * @return true if start of the stream matches the bytes in {@code match},
     *         false otherwise
     */
    public static boolean startsWithAt(int offset, byte[] buffer, byte[] match) {
        // Returns false rather than throwing when match would run past the buffer's end. For
        // example, offset 8 with a 4-byte match needs a buffer of at least 12 bytes.
        int n;
        if (match.length + offset > buffer.length) {
            return false;
        }
        for (n = 0; n < match.length; n++) {
            if (buffer[n + offset] != match[n]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determine if a stream contains a certain byte array.
     *
     * @param offset Offset in stream to begin compare
     * @param buffer Bytes to check for match
     * @param match sequence of bytes to search for
     *
     * @return true if {@code buffer} contains {@code match}, starting at
     *         index {@code offset}, false otherwise
     */
    public static boolean matchesAt(int offset, byte[] buffer, byte[] match) {
        // Same bounds rule as startsWithAt.
        if (match.length + offset > buffer.length) {
            return false;
        }
        for (int n = 0; n < match.length; n++) {
            if (buffer[n + offset] != match[n]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Convert ASCII string to {@code byte[]}.
     *
     * @param s Input string
     * @return US-ASCII byte array converted from input string
     */
    public static byte[] toAsciiBytes(String s) {
        // Characters outside ASCII are replaced with '?'.
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as unchecked, so the checked exception escapes undeclared.
        // Callers can't catch it by its checked type unless something in the try declares it.
        throw (T) thrown;
    }
}
