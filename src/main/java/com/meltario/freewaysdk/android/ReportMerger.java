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

    private void mergeReports(JSONObject reportObject, JSONArray reportArray1, JSONArray reportArray2) throws JSONException
    {
        if (reportArray2 != null)
        {
            JSONArray mergedArray = new JSONArray();
            for (int i = 0; i < reportArray2.length(); i++)
            {
                mergedArray.put(reportArray2.getJSONObject(i));
            }

            if(reportArray1 != null)
            {
                for (int i = 0; i < reportArray1.length(); i++)
                {
                    mergedArray.put(reportArray1.getJSONObject(i));
                }
            }
            reportObject.put("reports", mergedArray);
        }
    }

    public void mergeFailedReports(JSONObject rootObject) throws JSONException
    {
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

            rootObject.remove("failedEvents");
        }
    }

    protected void mergeReportObjects(JSONObject object1, JSONObject object2) throws JSONException
    {
        if(object2 != null)
        {
            Iterator<String> bucketKeys = object2.keys();

            if (bucketKeys.hasNext())
            {
                while (bucketKeys.hasNext())
                {
                    String bucketKey = bucketKeys.next();
                    JSONObject reportObject = object2.optJSONObject(bucketKey);

                    if(object1.has(bucketKey))
                    {
                        JSONObject existingBucketObject = object1.optJSONObject(bucketKey);
                        mergeReports(existingBucketObject, existingBucketObject.optJSONArray("reports"), reportObject.optJSONArray("reports"));
                    }
                    else
                    {
                        object1.put(bucketKey, reportObject);
                    }
                }
            }
        }
    }
}
