package com.meltario.freewaysdk.android;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This class will handle response for download manager based on response header and response data.
 */
class ResponseDataCallback implements DownloadResponse {

    /** The response data handler object. */
    final ResponseDataHandler handler ;

    /**
     * Instantiates a new response data callback.
     *
     * @param handler the response data handler obkect
     */
    ResponseDataCallback(ResponseDataHandler handler) {
        this.handler = handler;
    }

    /*
     * (non-Javadoc)
     * @see com.meltario.freewaysdk.android.DownloadResponse#onResponseData(java.io.InputStream, int, java.lang.String, java.lang.String, java.lang.String)
     *
     * It will Set all required details to ResponseDataHandler object.
     * It will also handle chunked and gzip data if supported
     * It will then perform following operations on response data.
     * If transfer encoding is chunked then decode chunked data from input stream.
     * If content encoding is gzip then decode gzip data from input stream.
     * If content length is -1, then try to get length from input stream
     *
     */
    @Override
    public void onResponseData(InputStream stream, int contentLength, String encoding, String transferEncoding, String mimeType) {
        Logger.debugWithDetail("ResponseDataHandler", "" ,"contentLength: " + contentLength + " contentEncoding: " + encoding + " transferEncoding: " + transferEncoding + " contentType: " + mimeType);
        // Raw values are stored first; the steps below replace contentLength and responseStream on
        // the handler when they buffer the body.
        handler.contentLength = contentLength;
        handler.contentEncoding = encoding;
        handler.contentType = mimeType;
        handler.responseStream = stream;

        //check transfer encoding is chunked or not.
        if("chunked".equalsIgnoreCase(transferEncoding)){
            Logger.debugWithDetail("ResponseDataHandler", "" ,"As Transfer-Encoding is chunked, so handle chunked encoded input stream.");
            handler.decodeChunkedContent(stream);
        }

        //check content encoding is gzip or not.
        if("gzip".equalsIgnoreCase(encoding)){
            Logger.debugWithDetail("ResponseDataHandler", "" ,"As Content-Encoding is gzip, so handle gzip encoded input stream.");
            handler.decodeGzipContent();
        }

        // Still -1 means neither step above produced data, so the stream is read to its end to
        // learn the length; an empty stream leaves -1.
        if(handler.contentLength == -1){
            Logger.debugWithDetail("ResponseDataHandler", "" ,"As content length is still -1 so read input stream to get content");
            handler.decodeChunkedContent(handler.responseStream);
        }

        // processBody buffers and possibly rewrites only bodies under 2 MiB; larger ones stay as
        // responseStream.
        handler.processBody(handler.responseStream,(int)handler.contentLength );

        // Set last because serve polls this flag and then reads every field set above.
        handler.completed = true;
    }

    /*
     * (non-Javadoc)
     * @see com.meltario.freewaysdk.android.DownloadResponse#onResponseHeaders(java.util.Map, int)
     * It will set response code and headers to provide it for proxy server call
     */
    @Override
    public void onResponseHeaders(Map headerFields, int responseCode) {
        Logger.debugWithDetail("ResponseDataHandler", "" ,"headerField()=> httpResCode: " + responseCode);
        // executeRequest calls this before onResponseData, so the headers map exists when the
        // decode steps remove entries from the copy.
        handler.responseCode = responseCode;
        handler.headers = new HashMap();
        handler.headers.putAll(headerFields);
    }
}
