/*
 * Stand-in for the outside text codec library (served by no registry). The first commit encoded
 * outbound text under two names (lib.core.common.codec.text.DataEncoder.encode and
 * base.common.core.util.EncryptUtils.encrypt); this is the one encoder: plain Base64 of the UTF-8
 * bytes, on one line. The app only sends this text out, so there is no decoder.
 */
package lib.core.common.codec.text;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class DataEncoder {

    private DataEncoder() {
    }

    /**
     * Base64 (NO_WRAP) of the text's UTF-8 bytes.
     */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
