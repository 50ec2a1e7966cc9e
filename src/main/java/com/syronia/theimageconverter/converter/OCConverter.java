/*
 * Drives a conversion on the Online-Convert API with XML posts. insert queues a job for the
 * uploaded file's URL and returns the hash from the reply. check waits, then posts that hash to
 * the queue-status endpoint and returns the direct download link, an "Error: " string, or "In
 * Progress: " with the hash so the caller can poll again.
 */
package com.syronia.theimageconverter.converter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syronia.theimageconverter.R;

public class OCConverter extends Converter {
    public OCConverter(String to_ext,String file_path,String cType, Context context) {
        super(to_ext,file_path,cType, context);
        api = "Online-Convert";
    }
    String ocApiKey = "";

    public String insert(String amazonUrl) {
        Log.v("OCConverter","inserting");
        // The target method comes from toFile's lowercased extension, e.g. ".../cat.JPG" gives
        // "convert-to-jpg"; the source URL is HTML-encoded so characters such as & in it keep the
        // XML well formed.
        String xml_request = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
                "<queue>" +
                "<apiKey>"+ocApiKey+"</apiKey>"+
                "<targetType>"+type+"</targetType>"+
                "<targetMethod>convert-to-"+fileUtil.getExtension(toFile).toLowerCase()+"</targetMethod>"+
                "<testMode>false</testMode>" +
                "<sourceUrl>"+TextUtils.htmlEncode(amazonUrl)+"</sourceUrl>"+
                "</queue>";

        try {
            String response = fileUtil.postToUrl(xml_request,"http://api.online-convert.com/queue-insert");

            Log.v("OC RESPONSE",""+response);
            // Returns the text between the hash tags of the reply.
            return fileUtil.grab(response,"<hash>","</hash>");
        } catch (Exception e) {
            e.printStackTrace();
            return "Error: "+e.getLocalizedMessage()+"----Error inserting OC:"+e.getMessage();
        }
    }

    public String check(String hash) {
        // The first poll waits firstSleep (4 s) and later ones wait sleep (11 s), giving the
        // service time to work between requests.
        if(!checked_once) {
            sleepFor(firstSleep);
        } else {
            sleepFor(sleep);
        }
        Log.v("OCConverter","checking");
        String xml_request = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                "<queue>"+
                "<apiKey>"+ocApiKey+"</apiKey>"+
                "<hash>"+hash+"</hash>"+
                "</queue>";

        String response = fileUtil.postToUrl(xml_request,"http://api.online-convert.com/queue-status");
        // Set after any reply, including a null one, so every later call uses the longer wait.
        checked_once = true;
        if(response == null) {
            return "Error: "+context.getString(R.string.error_checking_file_conversion_please_try_again_)+"----Error checking OC, null response";
        } else {
            // Success text is tested first, so a reply containing both it and "error" counts as
            // finished; any reply with neither is treated as still running.
            if(response.contains("successfully converted")) {
                return fileUtil.grab(response,"<directDownload>","</directDownload>");
            } else if(response.contains("error")) {
                return "Error: "+context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_)+"----Error during OC conversion";
            } else {
                Log.v("note done yet", "yet");
                return "In Progress: " + hash;
            }
        }
    }
}
