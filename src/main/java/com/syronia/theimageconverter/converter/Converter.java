/*
 * Converts an image by handing a source file to a remote service and fetching the result, with the
 * service-specific steps left to subclasses. A local source is uploaded to an S3 bucket under a
 * random name and made publicly readable, while a remote source URL is passed through unchanged.
 * The returned URL goes to insert, which here returns null and is replaced by subclasses, as is
 * check for polling a job. download then streams the result into toFile. Progress lives in
 * uploadPercentage and downloadPercentage for other threads to read, and failures come back as
 * strings starting "Error: ", with a user message and a detail part split by "----".
 */
package com.syronia.theimageconverter.converter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.syronia.theimageconverter.FileUtils;
import com.syronia.theimageconverter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Converter {
    String amazonKey = "";
    String amazonSecret = "";
    /**
     * Read from string resources in the constructor, and used by upload, delete and cancel to name
     * the target bucket.
     */
    String bucketName = "";

    public String api = "";

    /**
     * When false, urlPath holds the original path, and upload returns it without sending anything.
     */
    public boolean local;
    String type;
    String toExt;

    public File fromFile;
    public File toFile;
    String urlPath;
    FileUtil fileUtil = new FileUtil();
    Context context;
    /**
     * Only ever raised by the upload progress listener, so late or out-of-order events never move
     * it backwards; a remote source jumps straight to 100.
     */
    public int uploadPercentage;
    int downloadPercentage = 0;
    public long startTime;
    /**
     * Both values are seconds passed to sleepFor by subclasses' check: firstSleep before the first
     * poll and sleep before later ones, chosen by checked_once.
     */
    int sleep = 11;
    int firstSleep = 4;
    boolean checked_once = false;
    /**
     * A 15-character random name plus the source extension, set only when a local file is
     * uploaded; delete and cancel remove the object under this key.
     */
    public String s3Filename;
    /**
     * Set by SmoothConverter when the service returns an archive instead of the requested format.
     */
    public boolean multizip = false;
    CognitoCachingCredentialsProvider credentialsProvider;

    @SuppressLint("NewApi")
    public Converter(String to_ext,String file_path,String cType, Context cContext) {
        context = cContext;
        toExt = to_ext;
        bucketName = context.getString(R.string.bucket);
        local = FileUtils.isLocal(file_path);
        if (!local) {
            urlPath = file_path;
        }
        fromFile = new File(file_path);
        // The folder is created here so the FileOutputStream opened later by download has a parent
        // directory.
        new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+context.getString(R.string.DIR_NAME)).mkdirs();
        String filename = fileUtil.getFilenameWithoutExt(fromFile);
        toFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+context.getString(R.string.DIR_NAME)+"/"+filename+"."+to_ext);
        type = cType;
        startTime = System.currentTimeMillis();
    }

    /**
     * The provider is created lazily and cached in the field, so every S3 client made by upload,
     * delete and cancel shares one credentials cache.
     */
    public CognitoCachingCredentialsProvider getAWSCredentialsProvider() {
        if (credentialsProvider == null) {
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    context,
                    "YOUR_IDENTITY_POOL_ID", // Identity Pool ID
                    Regions.US_EAST_1 // Region
            );
        }
        return credentialsProvider;
    }

    public Boolean localConvert() {
        return false;
    }

    /**
     * Returns the URL the conversion service should read, or an "Error: " string. The bucket is
     * checked first, and any exception during that check (such as no network) returns the default
     * connection message.
     */
    public String upload() {

        AmazonS3 s3 = new AmazonS3Client(getAWSCredentialsProvider());
        String result = "Error: There is a problem with your internet connection. Please check your connection and try again.";

        try {
            if (!s3.doesBucketExist(bucketName)) { //this means bucket doesn't exist
                return "Error: "+context.getString(R.string.you_are_using_an_outdated_version_of_this_app_you_must_upgrade_to_the_latest_version_to_convert_files_)+"----Bucket doesn't exist: "+bucketName;
            }
        } catch(Exception e) {
            return result;
        }
        if (!local) {
            uploadPercentage = 100;
            result = urlPath;
        } else {
            // The random name keeps uploads of files with the same name from landing on the same
            // key.
            s3Filename = fileUtil.randomStr(15) + "." + fileUtil.getExtension(fromFile);
            if (fromFile.exists()) {
                try {
                    PutObjectRequest putObject = new PutObjectRequest(bucketName, s3Filename, fromFile);

                    ObjectMetadata metaData = new ObjectMetadata();
                    metaData.setContentType("application/octet-stream");
                    metaData.setServerSideEncryption("AES256");
                    putObject.setMetadata(metaData);
                    // Public read access lets the plain URL built after the upload be fetched
                    // without credentials.
                    putObject.withCannedAcl(CannedAccessControlList.PublicRead);
                    putObject.setProgressListener(new ProgressListener() {
                        // This method is called periodically as your transfer progresses
                        long bytesComplete=0;
                        public void progressChanged(ProgressEvent progressEvent) {
                            // Bytes are summed across events and compared with the file size, e.g.
                            // 1,250,000 of 5,000,000 bytes gives 25; after cancel sets the flag,
                            // events no longer change the percentage.
                            if(!cancelled) {
                                bytesComplete += progressEvent.getBytesTransfered();
                                int percent = (int) (((float) bytesComplete / (float) fromFile.length()) * 100);
                                if (percent > uploadPercentage) {
                                    uploadPercentage = percent;
                                }
                            }
                        }
                    });
                    s3.putObject(putObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures are told apart by substrings of the exception message; anything
                    // else returns the default connection-error text.
                    if(e.getMessage().contains("request time")) {
                        result = "Error: " + context.getString(R.string.upload_could_not_complete_because_your_system_time) + "----System time error: " + e.getMessage();
                        return result;
                    } else if(e.getMessage().contains("bucket does not exist")) {
                        result = "Error: "+context.getString(R.string.you_are_using_an_outdated_version_of_this_app_you_must_upgrade_to_the_latest_version_to_convert_files_)+"----Bucket doesn't exist: "+bucketName;
                        return result;
                    }
                    return result;
                }
                // Reached only after putObject returns without throwing.
                result = "http://s3.amazonaws.com/" + bucketName + "/" + s3Filename;
            } else {
                result = "Error: " + context.getString(R.string.file_not_found_please_make_sure_filename_contains_no_special_characters_and_has_a_file_extension_try_using_oi_file_manager_to_pick_the_file_) + "----FromFile doesn't exist: " + fromFile.getAbsolutePath();
            }
        }
        return result;
    }


    /**
     * Returns null here; subclasses return a job id or an "Error: " string.
     */
    public String insert(String amazonUrl) {
        return null;
    }
    public String check(String hash) {
        return null;
    }

    /**
     * Returns "Deleted" on success and null if deletion throws for any reason, so a caller must
     * check for null.
     */
    public String delete() {
        String result = null;
        try {
            AmazonS3 s3 = new AmazonS3Client(getAWSCredentialsProvider());
            DeleteObjectRequest delObject = new DeleteObjectRequest(bucketName, s3Filename);
            s3.deleteObject(delObject);

            result = "Deleted";
        } catch(Exception e) {
        }
        return result;
    }

    /**
     * Read by the upload progress listener, which stops updating uploadPercentage once this is
     * true.
     */
    public boolean cancelled = false;

    public String cancel() {
        String result = null;
        try {
            // The flag is set before the network call so progress updates stop even if the
            // deletion below fails.
            cancelled = true;
            AmazonS3 s3 = new AmazonS3Client(getAWSCredentialsProvider());
            DeleteObjectRequest delObject = new DeleteObjectRequest(bucketName, s3Filename);
            s3.deleteObject(delObject);

            result = "Cancelled";
        } catch(Exception e) {
        }
        return result;
    }


    /**
     * Writes the body into toFile in 1 KB reads and returns "Success: " with its path. The
     * percentage comes from Content-Length, e.g. with totalSize 2048 the first 1024 bytes give 50
     * and the second give 100, which ends the loop as complete.
     */
    public String download(String downloadUrl) {
        try {
            URL u = new URL(downloadUrl);
            URLConnection conn = u.openConnection();
            conn.setDoInput(true);
            FileOutputStream fileOutput = new FileOutputStream(toFile);
            InputStream inputStream = conn.getInputStream();

            int totalSize = conn.getContentLength();
            int downloadedSize = 0;

            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            boolean complete = false;
            while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;

                // With no reported length (-1) or a zero length the percentage stays 0, so only
                // the end of the stream ends the loop.
                float per = totalSize > 0 ? ( (float)downloadedSize/totalSize ) * 100 : 0;
                downloadPercentage = (int)per;
                if (downloadPercentage >= 100) {
                    complete = true;
                    break;
                }
            }
            fileOutput.close();
            inputStream.close();
            // stream ended before the full length was received; with no length reported (-1), its end is the file's end
            if (!complete && totalSize != -1) {
                return "Error: "+context.getString(R.string.download_failed_please_check_your_internet_connection_and_try_again_)+"----Error downloading file, but no exception";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Error: "+e.getMessage()+"----Error downloading file: "+e.getMessage();
        }
        return "Success: "+toFile.getAbsolutePath();
    }




    public int getUploadPercentage() {
        return uploadPercentage;
    }
    public int getDownloadPercentage() {
        return downloadPercentage;
    }
    /**
     * Formats the same value for display, e.g. 37 becomes "37%".
     */
    public String getDownloadProgress() {
        return downloadPercentage+"%";
    }



    public void sleepFor(double seconds) {
        // Fractions are allowed, e.g. 1.5 seconds becomes 1500 ms; an interruption is logged and
        // the method returns early.
        int milliseconds = (int)(seconds * 1000.0);
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the requested extension after SmoothConverter renames toFile to .zip.
     */
    public String oldExt = "";
}
