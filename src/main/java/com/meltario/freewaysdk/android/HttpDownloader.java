package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the downloader class for freeway sdk.
 * It will handle http request and response
 */
public class HttpDownloader {

    /** The http url connection. */
    private HttpURLConnection connection = null;

    /** The response listener. */
    private DownloadResponse responseListener;

    /**
     * Sets the cookie to request header.
     *
     * @param urlString the url string
     */
    private void setCookieToRequestHeader(String urlString) {
        // Only logs; no header is set here, so cookies reach the upstream only through the header
        // map handled in addHeaderFieldsToRequestHeader.
        Logger.debugWithDetail("DownloadManager", "", "***************setCookieToRequestHeader*********************");
        Logger.debugWithDetail("DownloadManager", "", "SHOULD_SET_COOKIES_TO_REQUEST_HEADER: false");

        Logger.debugWithDetail("DownloadManager", "", "***************setCookieToRequestHeader*********************");
    }

    /**
     * Open connection.
     *
     * @param requestMethodType the request method type
     * @param urlString the url string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void openConnection(String requestMethodType, String urlString) throws IOException {
        Logger.debugWithDetail("DownloadManager", "", "***************openConnection*********************");
        Logger.debugWithDetail("DownloadManager", "", "requestMethodType: "+requestMethodType+", url: "+urlString);
        // A bad url throws MalformedURLException here, which executeRequest turns into a 500
        // answer whose body is the exception message.
        URL url = new URL(urlString);
        connection = (HttpURLConnection) url.openConnection();
        // The read timeout of 5 s applies to each blocking read and the connect timeout to
        // connecting; a timeout is an IOException and ends in executeRequest's error path.
        connection.setReadTimeout(5000);
        connection.setConnectTimeout(15000);
        // A method HttpURLConnection does not accept throws ProtocolException, an IOException, so
        // it is reported like any other request failure.
        connection.setRequestMethod(requestMethodType);
        Logger.debugWithDetail("DownloadManager", "", "***************openConnection*********************");
    }

    /**
     * Write body conetent to output stream.
     *
     * @param requestMethodType the request method type
     * @param requestBody the request body
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void writeBodyContent(String requestMethodType, byte[] requestBody) throws IOException {
        // A body is only written for POST; for other methods the bytes are not sent.
        if (HttpMethod.POST.name().equalsIgnoreCase(requestMethodType) && requestBody != null) {
            Logger.debugWithDetail("DownloadManager", "", "***************writeBodyContent*********************");
            // setDoOutput must come before getOutputStream, which opens the connection; request
            // properties cannot change after this point.
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            DataOutputStream wr = new DataOutputStream(os);
            wr.write(requestBody);
            wr.flush();
            wr.close();
            os.close();
            Logger.debugWithDetail("DownloadManager", "", "***************writeBodyContent*********************");
        }
    }

    /**
     * Adds the header fileds to request header.
     *
     * @param headerFields the header fields
     * @param urlString the url string
     * @param needToUpdateHost the need to update host
     * @param requestMethodType the request method type
     * @throws MalformedURLException the malformed url exception
     */
    private void addHeaderFieldsToRequestHeader(Map headerFields, String urlString, boolean needToUpdateHost,
                                                String requestMethodType) throws MalformedURLException {
        Logger.debugWithDetail("DownloadManager", "", "***************addHeaderFieldsToRequestHeader*********************");
        Logger.debugWithDetail("DownloadManager", "", "Update request header field for request urlString: " + urlString + " requestMethodType: " + requestMethodType + " needToUpdateHost: " + needToUpdateHost);
        if (headerFields == null) {
            Logger.debugWithDetail("DownloadManager", "", "headerFields map is null");
        } else {
            Logger.debugWithDetail("DownloadManager", "", "headerFields count: " + headerFields.size());
            // For POST every entry is copied, so keys and values must be Strings; any other type
            // throws ClassCastException, which executeRequest does not catch.
            if (HttpMethod.POST.name().equalsIgnoreCase(requestMethodType)) {
                Set<String> keySet = headerFields.keySet();
                for (String key : keySet) {
                    String val = (String) headerFields.get(key);
                    Logger.debugWithDetail("DownloadManager", "", "key: " + key + " val: " + val);
                    connection.addRequestProperty(key,val);
                }
            } else {
                // Other methods forward only the cookie, looked up as "cookie" then "Cookie"; a
                // key with any other case, such as "COOKIE", sends no cookie.
                String cookieStr = (String) headerFields.get("cookie");
                if (TextUtils.isEmpty(cookieStr)) {
                    cookieStr = (String) headerFields.get("Cookie");
                }
                if (!TextUtils.isEmpty(cookieStr)) {
                    connection.addRequestProperty("Cookie", cookieStr);
                }
            }
        }
        // if host is updated then add host request header
        if(needToUpdateHost){
            // The Host value is the url's host without its port, and setRequestProperty replaces
            // any Host copied from the map above.
            URL url = new URL(urlString);
            String host = url.getHost();
            Logger.debugWithDetail("DownloadManager", "", "Updating host request property for Host: "+host+" for urlString: " + urlString);
            connection.setRequestProperty("Host",host);
        }
        Logger.debugWithDetail("DownloadManager", "", "***************addHeaderFieldsToRequestHeader*********************");
    }

    /**
     * Log headers.
     *
     * @param headerFields the header fields
     * @param isRequest the is request
     */
    private void logHeaders(Map headerFields, boolean isRequest) {
        // Values must be List<String>, as getRequestProperties and getHeaderFields return them; a
        // map of plain Strings would throw ClassCastException.
        String type = isRequest ? "RequestHeader" : "ResponseHeader";
        Logger.debugWithDetail("DownloadManager", "", "*****************  "+type+" **************");
        if (headerFields == null) {
            Logger.debugWithDetail("DownloadManager", "", type + " map is null");
        } else {
            Logger.debugWithDetail("DownloadManager", "", type + " count: " + headerFields.size());
            Set<String> keySet = headerFields.keySet();
            for (String key : keySet) {
                List<String> values = (List<String>) headerFields.get(key);
                for (String val : values) {
                    Logger.debugWithDetail("DownloadManager", "", "key: " + key + " val: " + val);
                }
            }
        }
        Logger.debugWithDetail("DownloadManager", "", "*****************  " + type + " **************");
    }

    /**
     * Execute request.
     *
     * @param urlString the url string
     * @param isUpdateHostEnable the is update host enable
     * @param requestMethodType the request method type
     * @param httpRequestHeaderFields the http request header fields
     * @param httpRequestBody the http request body
     */
    void executeRequest(String urlString, boolean isUpdateHostEnable, String requestMethodType, Map httpRequestHeaderFields,
            byte[] httpRequestBody) {
        // These defaults are what the listener gets when a step fails before the response: empty
        // headers, code 500, no stream and length 0.
        Map<String, List<String>> responseHeaderFields = new HashMap<>();
        int httpResCode = 500;
        InputStream contentStream = null;
        String contentEncoding = null;
        int contentLength = 0;
        String transferEncoding = null;
        String contentType = null;
        String errorString = null;
        try {
            // Order matters: headers are added and logged before writeBodyContent or
            // getResponseCode connect, because request properties cannot be set or read once
            // connected.
            openConnection(requestMethodType, urlString);
            // add cookie in request header if enable
            setCookieToRequestHeader(urlString);

            // add request header fields
            addHeaderFieldsToRequestHeader(httpRequestHeaderFields,urlString, isUpdateHostEnable, requestMethodType);

            // logging request headers
            logHeaders(connection.getRequestProperties(), true);

            // write body content to output stream
            writeBodyContent(requestMethodType, httpRequestBody);

            // get Http response code
            httpResCode = connection.getResponseCode();

            //get headerFields after connection
            responseHeaderFields = connection.getHeaderFields();

            // logging responseHeaderFields
            logHeaders(responseHeaderFields, false);

            // an error status carries its body on the error stream
            contentStream = httpResCode >= 400 ? connection.getErrorStream() : connection.getInputStream();

            // get Content-Type
            contentType = connection.getContentType();

            // get content-Encoding
            contentEncoding = connection.getContentEncoding();

            // get Content-Length
            contentLength = connection.getContentLength();

            // HttpURLConnection has no getter for Transfer-Encoding, so the first value in the
            // header map is used; the error stream above may be null when an error status has no
            // body.
            transferEncoding = null;
            List<String> strings = responseHeaderFields.get("Transfer-Encoding");
            if (strings != null && strings.size() > 0) {
                transferEncoding = strings.get(0);
            }
        } catch (MalformedURLException malformedUrlException) {
            // Caught before IOException because it is a subclass; either way only the message
            // survives and the code stays 500 unless a status was already read.
            errorString = malformedUrlException.getMessage();
            malformedUrlException.printStackTrace();
        } catch (IOException ioException) {
            // An exception with a null or empty message leaves errorString empty, so no body is
            // substituted and the listener gets whatever stream was set, possibly null.
            errorString = ioException.getMessage();
            ioException.printStackTrace();
        } finally {
            // on failure the error message is sent as the response content
            if (!TextUtils.isEmpty(errorString)) {
                try {
                    // The message replaces any stream obtained before the failure; the length is
                    // its UTF-8 byte count, e.g. "timeout" gives 7.
                    byte[] bytes = errorString.getBytes("UTF-8");
                    contentStream = new ByteArrayInputStream(bytes);
                    contentLength = bytes.length;
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                }
            }

            // Runs in finally, so the listener is called whatever the outcome, always headers
            // first and then data.
            if (responseListener != null) {
                Logger.debugWithDetail("DownloadManager", "", "sending response header");
                responseListener.onResponseHeaders(responseHeaderFields, httpResCode);
                Logger.debugWithDetail("DownloadManager", "", "sending response data");
                responseListener.onResponseData(contentStream, contentLength, contentEncoding, transferEncoding, contentType);
            } else {
                Logger.debugWithDetail("DownloadManager", "", "DownloadResponse interface is null so cannot send header and response");
            }
        }
    }

    /**
     * Start request.
     *
     * @param urlString the url string
     * @param isUpdateHostEnable the is update host enable
     * @param requestMethodType the request method type
     * @param httpRequestHeaderFields the http request header fields
     * @param httpRequestBody the http request body
     * @param responseListener the response listener
     */
    void startRequest(String urlString, boolean isUpdateHostEnable, String requestMethodType, Map httpRequestHeaderFields, byte[] httpRequestBody, DownloadResponse responseListener) {
        // The listener and connection fields belong to this object, so a second request on the
        // same downloader replaces those of one still running.
        this.responseListener = responseListener;
        DownloadThread downloadThread = new DownloadThread(this, urlString, isUpdateHostEnable, requestMethodType, httpRequestHeaderFields, httpRequestBody);
        // Returns at once; the result arrives through the listener on the new thread.
        downloadThread.start();
    }

    /**
     * Disconnect.
     */
    public void disconnect() {
        // Only the most recent connection is closed; before openConnection has run there is none.
        if(connection!=null){
            connection.disconnect();
        }
    }
}
