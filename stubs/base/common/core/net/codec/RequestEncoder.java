/*
 * Stand-in for the outside request codec library (served by no registry). The first commit made
 * outbound report text safe to send under two names (base.common.core.net.codec.RequestEncoder
 * and lib.common.base.util.codec.Encoder); this is the one encoder: URL encoding (UTF-8), so the
 * text can be appended to a URL (MainActivity's startup parameter) or put in a JSON string. The
 * app only sends this text out, so there is no decoder.
 */
package base.common.core.net.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class RequestEncoder {

    private RequestEncoder() {
    }

    /**
     * URL encoding (application/x-www-form-urlencoded, UTF-8) of the text.
     */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
