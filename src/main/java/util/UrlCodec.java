package util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent-decoding for field values that arrive URL-encoded.
 */
public class UrlCodec {

    /**
     * Decodes every valid {@code %XX} escape as UTF-8; a '%' not followed by two hex digits (as in
     * "%%") and every other character, '+' included, are kept as they are.
     */
    public static String decode(final String s) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            final char c = s.charAt(i);
            // Both hex digits must exist, so a trailing "%4" or "%" is kept as it is. s must not
            // be null.
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                // Writes one raw byte; "%C3%A9" joins into a single "é" once all bytes are
                // decoded.
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 3;
            } else {
                final int cp = s.codePointAt(i);
                // Other characters go back in as UTF-8, so they mix with the decoded bytes; a
                // surrogate pair is one code point.
                final byte[] bytes = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i += Character.charCount(cp);
            }
        }
        // Byte sequences that are not valid UTF-8 become the replacement character.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
