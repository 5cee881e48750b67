/*
 * Static wrappers around single platform calls for font building, text shaping and a
 * network-request option.
 */
package app.platform;

import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.net.NetworkRequest;

public abstract class PlatformHelpers {
    public static Font.Builder newFontBuilder(Font base) {
        return new Font.Builder(base);
    }

    public static Font firstGlyphFont(PositionedGlyphs glyphs) {
        return glyphs.getFont(0);
    }

    public static PositionedGlyphs shapeTextRun(Paint paint) {
        // Shapes a single space left-to-right at the origin with the given paint; firstGlyphFont
        // can then read the font used for glyph 0.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0.0f, 0.0f, false, paint);
    }

    /**
     * Lets the request also match networks owned by other UIDs.
     */
    public static void includeOtherUidNetworks(NetworkRequest.Builder builder) {
        builder.setIncludeOtherUidNetworks(true);
    }
}
