/*
 * Base for HTTP clients. Subclasses implement execute to turn an HttpRequest into an ApiResponse,
 * and can use the static helpers to encode parameters and close streams. As an Initializable, an
 * instance bound through ServiceLocator has init called after registration.
 */
package com.meltario.freewaysdk.android;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class HttpExecutor implements Initializable {

    /** Line end of HTTP/1.x request and header lines. */
    static final String CRLF = "\r\n";

    /**
     * Builds name=value pairs joined by '&', URL-encoding values as UTF-8 and leaving names as
     * they are, with a leading '?' for GET. For example, GET with a=1 and b="x y" gives
     * "?a=1&b=x+y", and POST gives "a=1&b=x+y".
     */
    protected static String buildQueryString(List<BasicNameValuePair> params, HttpMethod httpMethod) {
        // A null or empty list yields an empty string, even for GET.
        if (params == null || params.isEmpty()) return "";
        StringBuffer sb = new StringBuffer();
        if (httpMethod == HttpMethod.GET)
            sb.append('?');
        try {
            for (final BasicNameValuePair param : params) {
                // Null pairs and pairs with null values are skipped rather than written as empty
                // values.
                if (param == null)
                    continue;
                final String paramVal = param.getValue();
                if (paramVal == null)
                    continue;
                sb.append(param.getName());
                sb.append('=');
                sb.append(URLEncoder.encode(paramVal, "UTF-8"));
                sb.append('&');
            }
        } catch (UnsupportedEncodingException e) {
            FileLogger.logThrowable(e);
            return "";
        }
        // Remove last ampersand
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        // If every pair was skipped under GET, the lone '?' is the last character and is removed,
        // so the result is an empty string.
        return sb.toString();
    }

    abstract ApiResponse execute(HttpRequest request) throws IOException, URISyntaxException;

    /**
     * Unlike HashUtils.closeQuietly, returns true for null and false only when close throws.
     */
    public static final boolean closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                FileLogger.logThrowable(e);
                return false;
            }
        }
        return true;
    }
}
