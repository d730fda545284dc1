/*
 * Folds the report buckets listed under a root object's "failedEvents" array back into the root,
 * editing it in place. mergeFailedReports calls mergeReportObjects for each entry. That method
 * adds a bucket key the root lacks as it stands. For a key already present, mergeReports replaces
 * the bucket's "reports" array with the added reports followed by the existing ones.
 * "failedEvents" is then removed.
 */
package com.meltario.freewaysdk.android;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReportMerger
{
    private static final String logTag = "freeway " + ReportMerger.class.getSimpleName();

    private final String uploadingKey = "uploadingObj";
    private final String remainingKey = "remainingObj";
    private final int maxPayloadBytes = 500*1024;

    ReportMerger()
    {
    }

    /**
     * Added reports come first, then existing ones: existing [a, b] plus added [c] gives [c, a,
     * b]. When added is null the bucket is left unchanged. getJSONObject throws JSONException on a
     * non-object entry.
     */
    private void mergeReports(JSONObject reportObject, JSONArray existingReports, JSONArray addedReports) throws JSONException
    {
        if (addedReports != null)
        {
            JSONArray mergedArray = new JSONArray();
            for (int i = 0; i < addedReports.length(); i++)
            {
                mergedArray.put(addedReports.getJSONObject(i));
            }

            if(existingReports != null)
            {
                for (int i = 0; i < existingReports.length(); i++)
                {
                    mergedArray.put(existingReports.getJSONObject(i));
                }
            }
            reportObject.put("reports", mergedArray);
        }
    }

    public void mergeFailedReports(JSONObject rootObject) throws JSONException
    {
        // A null or empty root is left as it is.
        if( (rootObject == null) || !rootObject.keys().hasNext())
        {
            return;
        }

        if(rootObject.has("failedEvents"))
        {
            Logger.debugWithDetail(logTag, "", "\n\n mergeFailedReportArray=> rootObject: " + rootObject + "\n\n");

            JSONArray failedEvents = rootObject.optJSONArray("failedEvents");
            if ( (failedEvents != null) && (failedEvents.length() > 0) )
            {
                for(int i = 0; i < failedEvents.length(); i++)
                {
                    mergeReportObjects(rootObject, failedEvents.optJSONObject(i));
                }
            }

            // Removed even when the value was empty or not an array, since optJSONArray then
            // returns null and the loop is skipped.
            rootObject.remove("failedEvents");
        }
    }

    /**
     * A null source changes nothing. For a key the target already has, the target's bucket and the
     * source's bucket must both be JSON objects.
     */
    protected void mergeReportObjects(JSONObject target, JSONObject source) throws JSONException
    {
        if(source != null)
        {
            Iterator<String> bucketKeys = source.keys();

            if (bucketKeys.hasNext())
            {
                while (bucketKeys.hasNext())
                {
                    String bucketKey = bucketKeys.next();
                    JSONObject reportObject = source.optJSONObject(bucketKey);

                    if(target.has(bucketKey))
                    {
                        JSONObject existingBucketObject = target.optJSONObject(bucketKey);
                        mergeReports(existingBucketObject, existingBucketObject.optJSONArray("reports"), reportObject.optJSONArray("reports"));
                    }
                    else
                    {
                        // The source bucket object is stored by reference, so a later merge into
                        // this key changes that same object.
                        target.put(bucketKey, reportObject);
                    }
                }
            }
        }
    }
}
