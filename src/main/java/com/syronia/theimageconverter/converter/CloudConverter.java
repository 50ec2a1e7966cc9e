/*
 * Runs a conversion on a remote service through steps driven by Converter. insert validates the
 * extensions with a gateway, stores the returned process URL in hash and posts the source file URL
 * to it. check polls that URL until it reports finished or error, and download streams the result
 * into toFile, while cancel and delete remove the remote process and the S3 object. Failures come
 * back as strings starting "Error: ", with a user message and a log message separated by "----".
 * check may repoint toFile to a .zip path, which download then writes to.
 */
package com.syronia.theimageconverter.converter;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.syronia.theimageconverter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudConverter extends Converter {
	String ccApiKey = "";
	/**
	 * Reset to null at the start of each insert and set to the process URL after validation
	 * succeeds; check, cancel and delete all work against it.
	 */
	String hash = "";

	public CloudConverter(String to_ext, String file_path, String cType, Context context) {
		super(to_ext, file_path, cType, context);		
		api = "CloudConvert";
	}

	@Override
	public String insert(String amazonUrl) {
		Log.v("CloudConverter", "initiating");
	
		JSONObject initObj = new JSONObject();
		try {
			initObj.put("apikey", ccApiKey);
			initObj.put("a", amazonUrl);
			String fromExt = fileUtil.getExtension(fromFile);
			String toExt = fileUtil.getExtension(toFile);
			// A missing extension becomes an empty string so that toLowerCase below does not hit
			// null.
			if(fromExt == null) {
				fromExt = "";
			}
			if(toExt == null) {
				toExt = "";
			}
			
			initObj.put("i", fromExt.toLowerCase());
			initObj.put("o", toExt.toLowerCase());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		// Cleared first so that a failed validation does not leave a URL from an earlier call.
		this.hash = null;
		
		try {
			String iresponse = fileUtil.postJSONToUrl(initObj, "https://conversion-gateway.example/validate.php");
			if(iresponse == null) {
				// A null reply is reported the same way as an explicit unsupported-type error.
				return "Error: conversiontype is not supported----Error creating CC conversion";
			}
			Log.v("CC RESPONSE", "" + iresponse);
			JSONObject responseObj = new JSONObject(iresponse);
			if(responseObj.has("error")) {
				if(responseObj.get("error").equals("This conversiontype is not supported!")) {
					return "Error: conversiontype is not supported----Error creating CC conversion";
				} else {
					return "Error: " + context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_) + "----Error creating CC conversion";
				}
			}		
			// The service returns the URL without a scheme, so "https:" is prefixed.
			this.hash =  "https:" + responseObj.getString("url");
			Log.v("HASH", "" + this.hash);
		} catch (Exception e) {
			e.printStackTrace();
			return "Error: " + context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_) + "----Error creating CC conversion";
		}
		
		Log.v("CloudConverter", "inserting");

		JSONObject insertObj = new JSONObject();
		try {
			insertObj.put("input", "download");
			insertObj.put("file", amazonUrl);
			insertObj.put("outputformat", fileUtil.getExtension(toFile).toLowerCase());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			// The reply is only logged; success is assumed unless the post throws, and the process
			// URL becomes the handle passed to check.
			String response = fileUtil.postJSONToUrl(insertObj, this.hash);
			Log.v("CC INSERT RESPONSE", "" + response);
		} catch (Exception e) {
			e.printStackTrace();
			return "Error: " + context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_) + "----Error inserting CC conversion";
		}
		
		return this.hash;
	}

	@Override
	public String check(String hash) {
		String response;
		// The first poll waits firstSleep and later polls wait sleep; checked_once is set only
		// after a poll that neither finished nor reported an error.
		if(!checked_once) {
			sleepFor(firstSleep);
		} else {
			sleepFor(sleep);
		}
		
		try {
			response = fileUtil.getHTML(hash);
			JSONObject responseObj = new JSONObject(response);
			Log.v("CC CHECK RESPONSE", "" + response);

			responseObj.getString("step");
			
			// Finished counts only when an output object is present; a finished reply without one
			// falls through to the in-progress handling below.
			if(responseObj.getString("step").equals("finished") && responseObj.has("output")) {
				// If the service zipped the output while a different extension was requested,
				// multizip and oldExt are recorded and toFile is repointed, so out/page.png
				// becomes out/page.zip; replace changes every ".png" in the path.
				if(responseObj.getJSONObject("output").getString("ext").equals("zip") && !fileUtil.getExtension(toFile).equals("zip")) {
					multizip = true;
					oldExt = fileUtil.getExtension(toFile);
					toFile = new File(toFile.getAbsolutePath().replace("." + oldExt, ".zip"));
				}
				// The download URL joins the scheme-relative output url and the filename with a
				// slash.
				return "https:" + responseObj.getJSONObject("output").getString("url") + "/" + responseObj.getJSONObject("output").getString("filename");
			} else if(responseObj.getString("step").equals("error")) {
				return "Error: " + context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_) + "----Error during CC conversion: " + responseObj.getString("message");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any network or parse failure, including a reply without step, ends polling with the
			// exception's message.
			return "Error: " + e.getLocalizedMessage() + "----Error inserting CC:" + e.getMessage();
		}
		checked_once = true;
		
		if(response == null) {
			return "Error: " + context.getString(R.string.error_checking_file_conversion_please_try_again_) + "----Error checking CC, null response";
		} else if(response.contains("error")) {
			return "Error: " + context.getString(R.string.conversion_error_make_sure_input_file_is_an_audio_video_file_and_is_not_drm_protected_) + "----Error during CC conversion";
		} else {
			Log.v("note done yet", "yet");
			return "In Progress: " + hash;
		}
	}
	
	@Override
	public String cancel() {
		String response = null;
		try {
			// The flag is set before any network call, so it stays true even if a delete fails;
			// any exception makes the method return null instead of "Cancelled".
			cancelled = true;
			fileUtil.httpDelete(this.hash);
			// The S3 client uses the credentials held by Converter and removes the object
			// s3Filename from bucketName.
			final AmazonS3 s3 = new AmazonS3Client(new BasicAWSCredentials(amazonKey, amazonSecret));
			final DeleteObjectRequest delObject = new DeleteObjectRequest(bucketName, s3Filename);
			s3.deleteObject(delObject);
			response = "Cancelled";
		} catch (Exception e) {
		}
		return response;
	}
	
	@Override
	public String delete() {
		String response = null;
		try {
			// Same removal as cancel, but without setting cancelled; if the first delete throws,
			// the S3 step is skipped and null is returned.
			fileUtil.httpDelete(this.hash);
			final AmazonS3 s3 = new AmazonS3Client(new BasicAWSCredentials(amazonKey, amazonSecret));
			final DeleteObjectRequest delObject = new DeleteObjectRequest(bucketName, s3Filename);
			s3.deleteObject(delObject);
			response = "Deleted";
		} catch (Exception e) {
		}
		return response;
	}

	@Override
	public String download(String downloadUrl) {
		int count;
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		String response = null;

		try {
			try {
				URL url = new URL(downloadUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					response = "Server returned HTTP "
							+ connection.getResponseCode() + " "
							+ connection.getResponseMessage();
					return response;
				}

				// getContentLength returns -1 when the server reports no length.
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(toFile);
				byte data[] = new byte[4096];
				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					if (fileLength > 0) // only if total length is known
						downloadPercentage = (int) (total * 100 / fileLength);
					output.write(data, 0, count);
					// success only counts once the full length has been received
					if(downloadPercentage >= 100) {
						response = "Success: " + toFile.getAbsolutePath();
						break;
					}
				}
				// with no length reported (-1), the stream's end is the file's end
				if (fileLength == -1)
					response = "Success: " + toFile.getAbsolutePath();
			} catch (Exception e) {
				// Failures inside the inner try become the exception's text, without the "Error: "
				// prefix.
				response = e.toString();
			} finally {
				// Close errors are ignored so that the connection is still disconnected.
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
		} catch (Exception e) {
			Log.v("error downloading cloudconvert", "error downloading cloudconvert");
			e.printStackTrace();
			response = "Error: " + e.getMessage() + "----Error downloading file: " + e.getMessage();
			return response;
		}
		
		// Reached when no success or error string was set, for example when the stream ended
		// before the reported length was counted.
		if(response == null) {
			response = "Error: " + context.getString(R.string.download_failed_please_check_your_internet_connection_and_try_again_) + "----Error downloading file, but no exception";
		}
		return response;
	}
}
