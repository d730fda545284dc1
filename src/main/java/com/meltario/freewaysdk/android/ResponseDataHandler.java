package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.http.server.M3U8Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

/**
 * This class will handle all response data for requested url based on the responses of {@link DownloadResponse}.
 * It will process all response data and generate response as required by proxy server.
 */
public class ResponseDataHandler {

    /** The max buffer size. */
    private final int maxBufferSize = 2 * 1024 * 1024;

    /** The chunk size. */
    private final int chunkSize = 1 * 1024;

    /** The chunked encoding name. */
    private final String chunkedEncodingName = "chunked";

    /** The gzip encoding name. */
    private final String gzipEncodingName = "gzip";

    /** The downloader object. */
    private HttpDownloader downloader = null;

    /** The request url. */
    private String requestUrl;

    /** The response code. */
    int responseCode;

    /** The headers. */
    Map headers;

    /** The content length. */
    long contentLength;

    /** The content encoding. */
    String contentEncoding;

    /** The content type. */
    String contentType;

    /** The response stream. */
    InputStream responseStream;

    /** The body. */
    private byte[] body;

    /** The combine completed. */
    boolean completed;

    /**
     * True only when processBody read the whole body into memory; serve then sends body instead of
     * responseStream.
     */
    private boolean bodyProcessed;

    /**
     * Instantiates a new response data handler.
     */
    public ResponseDataHandler(){
        bodyProcessed = false;
    }
    /**
     * Process the response body
     * @param is the resposne input stream
     * @param length content length
     */
    final void processBody(InputStream is, int length) {
        // Reset on every call, so a failed read leaves serve streaming the response.
        bodyProcessed = false;
        if(is != null){
            // Bodies of 2 MiB or more are not read, so playlists or VAST documents of that size
            // are sent without rewriting.
            if (length < maxBufferSize) {
                // Count and length are equal, so exactly length bytes are read; -1 or 0 makes
                // readBytes return null.
                byte [] byteArray = readBytes(is,length,length);
                if(byteArray != null){
                    bodyProcessed = true;

                    try {
                        //	encoding : UTF-8
                        M3U8Parser m3Parser = new M3U8Parser();
                        VastAdXmlParser vastParser = new VastAdXmlParser();
                        // The body is decoded as UTF-8 whatever charset the response declares.
                        String data = new String(byteArray, "UTF-8");
                        // Playlist detection comes first, the VAST check only for other bodies,
                        // and anything else keeps the original bytes.
                        if(m3Parser.isM3U8(data)){
                            String transformedData = m3Parser.rewritePlaylist(data, requestUrl);
                            body = transformedData.getBytes("UTF-8");
                        } else if(vastParser.loadXml(data)) {
                            String updatedDataFromVastXML = vastParser.getUpdatedXml();
                            body = updatedDataFromVastXML.getBytes("UTF-8");
                        } else {
                            body = byteArray;
                        }
                        // The length follows the rewritten body so serve sends a matching length.
                        contentLength = body.length;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Logger.debugWithDetail("ResponseDataHandler", "" ,"response data stream is null for requestUrl: " + requestUrl);
        }
    }

    /**
     * Read bytes from the provided inputstream
     * @param in the input stream
     * @param count the number of bytes to read
     * @param length the total number of bytes
     * @return bytes read from the input stream, or null when they could not all be read
     */
    private byte[] readBytes(InputStream in, int count, int length) {
        // A zero or negative count gives null, so an empty body is never marked processed.
        if(in == null || count<=0 || length < count) {
            Logger.debugWithDetail("ResponseDataHandler", "" ,"Failed to read bytes from respoase input stream for requestUrl: "+requestUrl + "bytesToRead: "+count + "totalBytes: "+length);
            return null;
        }
        byte[] retVal = null;
        boolean isMarkSupported = true;
        try {
            retVal = new byte[count];

            //save the state of existing stream so that it is ready to read again.
            isMarkSupported = in.markSupported();
            if(isMarkSupported) {
                // For the ByteArrayInputStream set by the decode steps the read limit is ignored
                // and reset rewinds to the start, so a failed read leaves responseStream whole for
                // serve.
                in.mark(0);
            }
            int nextStartIndex = 0;
            int available = count;
            // Loops because read may return fewer bytes than requested.
            while (nextStartIndex < available) {
                int readLength = in.read(retVal, nextStartIndex, (available - nextStartIndex));
                // The stream ended before count bytes, so the partial data is discarded; the reset
                // in finally still runs.
                if (readLength == -1) {
                    Logger.debugWithDetail("ResponseDataHandler", "", "Socket has been closed as read length is -1");
                    return null;
                }
                nextStartIndex += readLength;
            }
        } catch (SSLException e) {
            retVal = null;
            e.printStackTrace();
            Logger.debugWithDetail("ResponseDataHandler", "", "SSLException => " + e.getMessage());
        } catch (IOException e) {
            retVal = null;
            e.printStackTrace();
            Logger.debugWithDetail("ResponseDataHandler", "", "IOException => " + e.getMessage());
        } finally {
            //reading input stream is completed, so reset the stream.
            if(isMarkSupported) {
                //reset to the last mark.
                try {
                    in.reset();
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.debugWithDetail("ResponseDataHandler", "", "IOException => " + e.getMessage());
                }
            }
        }
        return retVal;
    }

    /**
     * Decode gzip content and re-set the responseStream with ByteArrayInputStream.
     */
    void decodeGzipContent() {
        if (this.responseStream != null) {
            try {
                // The whole decompressed body is held in memory; input without a gzip header
                // throws here and leaves the stream and length as they were.
                GZIPInputStream gzipInputStream = new GZIPInputStream(responseStream);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int length;
                while ((length = gzipInputStream.read(buffer,0,2048)) >= 0) {
                    os.write(buffer, 0, length);
                }
                // An empty result keeps the old stream and length.
                if(os.size() > 0){
                    // Removal is exact-case on the copied map; serve also drops a gzip
                    // content-encoding whatever its case.
                    this.headers.remove("Content-Encoding");
                    this.contentLength = os.size();
                    this.responseStream = new ByteArrayInputStream(os.toByteArray());
                    Logger.debugWithDetail("ResponseDataHandler", "" ,"Handled GZIP content encoding input stream.");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decode chunked content with response stream
     * @param inputStream the response stream
     */
    void decodeChunkedContent(InputStream inputStream) {
        if (inputStream != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int length;
            try {
                // Reads to the end of the stream; the upstream body is then held in memory in
                // full.
                while ((length = inputStream.read(buffer,0,2048)) >= 0) {
                    os.write(buffer, 0, length);
                }
                // An empty stream leaves contentLength unchanged, so -1 stays -1.
                if(os.size() > 0){
                    this.headers.remove("Transfer-Encoding");
                    this.contentLength = os.size();
                    this.responseStream = new ByteArrayInputStream(os.toByteArray());
                    Logger.debugWithDetail("ResponseDataHandler", "" ,"Handled chunked transfer encoding input stream.");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request download.
     * It will set the request url and required data in instance variable and then create new HttpDownloader object to download data with given details
     *
     * @param urlToDownload the url to download
     * @param needToUpdateHost the need to update host
     * @param requestMethodType the request method type
     * @param requestHeaders the request headers
     * @param requestBodyBytes the request body bytes
     * @param requestBodyLength the request body length
     */
    public void requestDownload(String urlToDownload, boolean needToUpdateHost, String requestMethodType, Map requestHeaders, byte [] requestBodyBytes, final int requestBodyLength) {
        // requestUrl is later passed to rewritePlaylist; requestHeaders must not be null, as its
        // size is logged.
        this.requestUrl = urlToDownload;
        Logger.debugWithDetail("ResponseDataHandler","","urlToDownload => "+ urlToDownload + ", needToUpdateHost => " + needToUpdateHost+", requestMethodType => "+requestMethodType+", requestHeadersCount => "+requestHeaders.size() + ", requestBody => "+requestBodyLength);
        downloader = new HttpDownloader();
        // Returns at once; completed is set later from the download thread.
        downloader.startRequest(urlToDownload, needToUpdateHost, requestMethodType, requestHeaders, requestBodyBytes, new ResponseDataCallback(this));
    }

    /**
     * Gets the response code.
     *
     * @return the response code
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Gets the headers.
     *
     * @return the headers
     */
    public Map getHeaders() {
        return headers;
    }

    /**
     * Gets the content length.
     *
     * @return the content length
     */
    public long getContentLength() {
        return contentLength;
    }

    /**
     * Gets the content type.
     *
     * @return the content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Gets the response stream.
     *
     * @return the response stream
     */
    public InputStream getResponseStream() {
        return responseStream;
    }

    /**
     * Gets the body.
     *
     * @return the body
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * Check the body of the request is processed or not.
     * @return flag value
     */
    public boolean isBodyProcessed(){
        return bodyProcessed;
    }

    /**
     * Disconnect the connection
     */
    public void disconnect() {
        // Valid only after requestDownload has created the downloader.
        downloader.disconnect();
    }

    /**
     * Checks if combine of response data is completed.
     *
     * @return true, if is completed, false otherwise
     */
    public boolean isCompleted() {
        return completed;
    }
}
