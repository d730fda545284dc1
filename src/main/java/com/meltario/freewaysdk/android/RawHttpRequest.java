/*
 * Builds the text of an HTTP/1.0 request from a method, a target, parameters, a body and headers.
 * SocketHttpExecutor joins buildRequestLine, buildHeaders and getBody with a blank line. Headers
 * keep their insertion order, with one entry per name regardless of case.
 */
package com.meltario.freewaysdk.android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.MethodNotSupportedException;
import org.apache.http.message.BasicNameValuePair;

public class RawHttpRequest {

    private final HttpMethod method;
    private final String path;
    private final String host;

    private final List params;
    private final String body;
    private final List headers;

    public RawHttpRequest(HttpMethod method, String url, String host, List params, String body, String contentType) {
        this.method = method;
        this.path = url;
        this.host = host;
        this.params = params;
        this.body = body;
        this.headers = new ArrayList();
        addHeader(new BasicNameValuePair("Host", this.host));
        // buildHeaders skips an empty value like this one, so the line is sent only if addHeaders
        // replaces it with a value.
        addHeader(new BasicNameValuePair("Accept-Language", ""));
        if (this.method == HttpMethod.POST) {
            // Content-Length counts bytes in the platform default charset, not characters, and is
            // fixed at construction. The body and params must be assigned before this line,
            // because getBodyBytes reads them.
            addHeader(new BasicNameValuePair("Content-Length", Integer.toString(getBodyBytes().length )));
            addHeader(new BasicNameValuePair("Content-Type", contentType));
        }
    }

    public String buildRequestLine() {
        StringBuilder request = new StringBuilder();
        // GET appends the parameters to the target, while POST sends them in the body (see
        // getBody). The target is written exactly as given, and SocketHttpExecutor passes the full
        // URL.
        if (HttpMethod.GET == method) {
            SocketHttpExecutor.appendIfPresent(request, "", "GET", " ");
            SocketHttpExecutor.appendIfPresent(request, "", this.path, "");
            SocketHttpExecutor.appendIfPresent(request, "",
                    SocketHttpExecutor.buildQueryString(this.params, this.method), "");
        } else if (HttpMethod.POST == method) {
            SocketHttpExecutor.appendIfPresent(request, "", "POST", " ");
            SocketHttpExecutor.appendIfPresent(request, "", this.path, "");
        } else {
            // sneakyThrow never returns; the throw satisfies the compiler's flow analysis while
            // the checked exception propagates undeclared.
            throw sneakyThrow(new MethodNotSupportedException(method + " method is not supported"));
        }
        SocketHttpExecutor.appendIfPresent(request, " ", "HTTP/1.0", HttpExecutor.CRLF);
        return request.toString();
    }

    /**
     * Replacing a header removes the earlier entry and appends the new one. For example, adding
     * "host" after "Host" leaves a single Host entry, now last in the order.
     */
    public void addHeader(BasicNameValuePair header) {
        String name = header.getName();
        List headerList = this.headers;
        Iterator it = headerList.iterator();
        while (it.hasNext()) {
            BasicNameValuePair n = (BasicNameValuePair) it.next();
            if (n.getName().equalsIgnoreCase(name)) {
                headerList.remove(n);
                break;
            }
        }
        headerList.add(header);
    }

    public String buildHeaders() {
        StringBuilder request = new StringBuilder();
        List list = this.headers;
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            BasicNameValuePair header = (BasicNameValuePair) it.next();
            SocketHttpExecutor.appendIfPresent(request, header.getName() + ": ", header.getValue(), HttpExecutor.CRLF);
        }
        return request.toString();
    }

    /**
     * An explicit body wins. Otherwise a POST with parameters sends their query string, and every
     * other case sends an empty body.
     */
    public String getBody() {
        if (this.body != null) {
            return this.body;
        }
        if (method == HttpMethod.POST && !this.params.isEmpty()) {
            List list = this.params;
            StringBuilder stringBuilder = new StringBuilder();

            SocketHttpExecutor.appendIfPresent(stringBuilder, "", SocketHttpExecutor.buildQueryString(list, method), "");
            return stringBuilder.toString();
        }
        return "";
    }

    public byte[] getBodyBytes() {
        return getBody().getBytes();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
