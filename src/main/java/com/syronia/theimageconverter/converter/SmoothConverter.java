/*
 * Drives a conversion on a JSON API. insert posts the source URL, package name, version and
 * language to the convert endpoint for the target format and returns the convert_id. check polls
 * that id's progress endpoint until the step is finished or error, and when the result is an
 * archive it renames toFile to .zip and sets multizip before returning the download link. download
 * is replaced by an HttpURLConnection version that refuses any non-200 reply.
 */
package com.syronia.theimageconverter.converter;

import android.content.Context;

import com.syronia.theimageconverter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SmoothConverter extends Converter {
    public SmoothConverter(String to_ext,String file_path,String cType, Context context) {
        super(to_ext,file_path,cType, context);
        api = "SmoothConvert";
    }

    /**
     * Base address of the conversion service; the endpoint paths are appended to it.
     */
    String apiUrl = "http://converter-api.example/sc/api/v1";
    /**
     * Reset to null at the start of each request and set to the convert_id on success; check uses
     * its parameter, not this field.
     */
    String hash = "";

    public String insert(String amazonUrl) {
        JSONObject initObj = new JSONObject();
        try {
            initObj.put("namespace",context.getPackageName());
            initObj.put("version","4.0");
            initObj.put("file",amazonUrl);
            String lang = Locale.getDefault().getLanguage();
            // Language codes longer than two letters are cut to their first two, e.g. "haw"
            // becomes "ha".
            if(lang.length() > 2) {
                lang = lang.substring(0, 2);
            }
            initObj.put("language",lang);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return "Error: "+context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_)+"----Error creating SC conversion";
        }

        hash = null;
        try {
            String targetFormat = fileUtil.getExtension(toFile).toLowerCase();
            // An empty extension is rejected before any network call, since the endpoint path
            // needs a format.
            if(targetFormat == null || targetFormat.equals("")) {
                return "Error: "+context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_)+"----Error creating SC conversion";
            }
            String iresponse = fileUtil.postJSONToUrl(initObj,apiUrl+"/convert/"+targetFormat);

            if(iresponse == null) {
                return "Error: "+context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_)+"----Error creating SC conversion";
            } else {
                JSONObject responseObj = new JSONObject(iresponse);
                if(!responseObj.has("status")) {
                    return "Error: "+context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_)+"----Error creating SC conversion";
                } else {
                    // A status code of 0 means the job was accepted; any other code returns the
                    // service's own status message after the "Error: " prefix.
                    if(responseObj.getJSONObject("status").getInt("code") != 0) {
                        return "Error: "+responseObj.getJSONObject("status").getString("message")+"----Error creating SC conversion";
                    } else {
                        hash = responseObj.getJSONObject("response").getString("convert_id");
                        return hash;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Error: "+context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_)+"----Error creating SC conversion";
        }
    }

    public String check(String hash) {
        if(!checked_once) {
            sleepFor(firstSleep);
        } else {
            sleepFor(sleep);
        }
        // The progress request sends an empty JSON body; the job is identified by the URL path
        // alone.
        JSONObject initObj = new JSONObject();
        try {
            String iresponse = fileUtil.postJSONToUrl(initObj,apiUrl+"/convert/"+hash+"/progress");
            if(iresponse == null) {
                return "Error: "+context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_)+"----Error creating SC conversion";
            } else {
                JSONObject responseObj = new JSONObject(iresponse);
                if(!responseObj.has("status")) {
                    return "Error: "+context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_)+"----Error creating SC conversion";
                } else {
                    if(responseObj.getJSONObject("status").getInt("code") != 0) {
                        return "Error: "+responseObj.getJSONObject("status").getString("message")+"----Error creating SC conversion";
                    } else {
                        // The step value selects the result: "finished" returns the link, "error"
                        // returns the service message, and anything else means the job is still
                        // running.
                        if(responseObj.getJSONObject("response").getString("step").equals("finished")) {
                            String downloadLink = responseObj.getJSONObject("response").getString("download");

                            String targetFormat = fileUtil.getExtension(toFile).toLowerCase();
                            // E.g. toFile ".../cat.png" with an archive result sets oldExt to
                            // "png" and toFile to ".../cat.zip", so download writes the archive
                            // under a matching name.
                            if(isZip(responseObj.getJSONObject("response"), targetFormat)){

                                multizip = true;
                                oldExt = fileUtil.getExtension(toFile);
                                toFile = new File(toFile.getAbsolutePath().replace("."+oldExt,".zip"));
                            }

                            return downloadLink;
                        } else if(responseObj.getJSONObject("response").getString("step").equals("error")) {
                            return "Error: "+responseObj.getJSONObject("response").getString("message")+"----Error creating SC conversion";
                        } else {
                            // Unlike OCConverter, the flag is set only while the job is still
                            // running, so later polls switch to the longer wait.
                            checked_once = true;
                            return "In Progress: "+hash;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Error: "+context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_)+"----Error creating SC conversion";
        }
    }

    /**
     * Returns false when the requested target is already zip, since the file name then already
     * fits. Otherwise it returns true if the extension, MIME type or download link mention zip;
     * missing keys or JSON errors give false.
     */
    public boolean isZip(JSONObject response, String target) {
        try {

            if(target != null && target.equals("zip")) {
                return false;
            }

            if(response.has("extension") && response.getString("extension").contains("zip")) {
                return true;
            } else if(response.has("mime_type") && response.getString("mime_type").contains("zip")) {
                return true;
            } else if(response.has("download") && response.getString("download").contains(".zip")) {
                return true;
            }
            return false;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Writes the reply body into toFile, which check may have switched to .zip. A non-200 reply
     * returns a "Server returned HTTP" string without the "Error: " prefix, and any exception
     * returns its toString.
     */
    public String download(String downloadUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(toFile);

            // Progress uses long arithmetic in 4 KB reads, e.g. with fileLength 10000 the totals
            // 4096, 8192 and 10000 give 40, 81 and 100, and 100 ends the loop as complete.
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            boolean complete = false;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    downloadPercentage = (int) (total * 100 / fileLength);
                output.write(data, 0, count);
                if(downloadPercentage >= 100) {
                    complete = true;
                    break;
                }
            }
            // stream ended before the full length was received; with no length reported (-1), its end is the file's end
            if (!complete && fileLength != -1) {
                return "Error: "+context.getString(R.string.download_failed_please_check_your_internet_connection_and_try_again_)+"----Error downloading file, but no exception";
            }
            return "Success: "+toFile.getAbsolutePath();
        } catch (Exception e) {
            return e.toString();
        } finally {
            // The finally block runs on every return path, including the early non-200 return,
            // closing whichever streams were opened and then disconnecting.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
    }
}
