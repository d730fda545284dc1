/*
 * Turns an HTTP response stream into a ResponseObject holding a JSONObject. The stream is first
 * read as text through StringResponseParser and logged, then parsed as JSON with the same length
 * passed through.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.Utils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonResponseParser implements ResponseParser {
    JsonResponseParser() {
        super();
    }

    @Override
    public ResponseObject parse(InputStream inputStream, int length) {
        ResponseObject parsed;
        ResponseObject raw = new StringResponseParser().parse(inputStream, length);
        try {
            if ((raw != null) && (raw.data != null)) {
                Logger.debugWithDetail(FreewayApi.logTag, "", ((String) raw.data));
            }

            // A top-level JSON array is wrapped in an object under "root"
            if (((String) raw.data).startsWith("[")) {
                // For a body of [1,2] the result is {"root":[1,2]}, so both branches hand callers
                // a JSONObject.
                JSONObject root = new JSONObject();
                root.put("root", new JSONArray(((String) raw.data)));
                parsed = new ResponseObject(root, length);
            }
            else {
                parsed = new ResponseObject(new JSONObject((String) raw.data), length);
            }
        }
        catch(JSONException e) {
            // Invalid JSON is rethrown as a FreewayException of type PARSE_FAILED with the
            // JSONException as its cause, so no partially parsed object is returned.
            e.printStackTrace();
            throw new FreewayException(FreewayExceptionType.PARSE_FAILED, Utils.decodeString(""), e);
        }

        return parsed;
    }
}
