/*
 * Converts '#'-prefixed hex color strings into packed ARGB ints, with alpha in the top byte. Which
 * regex group matched decides the digits per channel and whether alpha is present.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorUtilities {
    /**
     * Accepts 3, 4, 6 or 8 hex digits after '#', and the anchors reject any extra text.
     */
    public static final Pattern hexColorPattern = Pattern.compile(
        "^#(?:([0-9a-fA-F]{3})|([0-9a-fA-F]{4})|([0-9a-fA-F]{6})|([0-9a-fA-F]{8}))$");

    public static int parseColor(String colorString) {

        Matcher m = hexColorPattern.matcher(colorString);
        if (!m.find()) {
            throw new IllegalArgumentException();
        }

        int len = m.groupCount();
        if (len == 0) {
            throw new IllegalArgumentException();
        }

        int hex = 0;
        int groupIndex = 0;
        for (int i = 1; i <= len; i++) {
            String groupText = m.group(i);
            if (groupText != null) {
                // Parsed as a long because eight digits such as FFFFFFFF overflow int; the cast
                // keeps the low 32 bits.
                hex = (int)Long.parseLong(groupText, 16);
                // Records which group matched, 1 to 4.
                groupIndex = i;
            }
        }

        // groups 1 and 2 are the short forms with one hex digit per channel, 3 and 4 use two
        int resolution = groupIndex / 3 + 1;
        int mask = (1 << (resolution * 4)) - 1;
        // Even groups carry alpha as their leading digits, so they read as ARGB or AARRGGBB.
        boolean hasAlpha = (groupIndex % 2 == 0);
        // For #F80, a=F, r=F, g=8 and b=0 become 0xFFFF8800.
        boolean shift = (resolution == 1);

        int b =        hex & mask;
        int g =  (hex >> (resolution * 4)) & mask;
        int r =  (hex >> (resolution * 4 * 2)) & mask;
        // Forms without alpha get the full mask, so they come out opaque.
        int a =  ((hex >> (resolution * 4 * 3)) & mask ) | (hasAlpha ? 0: (1 << (resolution * 4)) - 1) ;
        // short forms repeat each digit to fill a full byte
        return 	((shift ?
                    ((a << 4) +  a)              : a )                  << 24) |
                ((shift ?
                    (((r << 4) +  r ))           : r)                   << 16) |
                ((shift ?
                    (((g << 4) +  g ))           : g)                   << 8   ) |
                (shift ?
                    ((b << 4) +  b)              : b)                   << 0;

    }

}
