/*
 * Provides file-name helpers (extension, base name, random strings, text between markers) and a
 * small HTTP client whose POST, GET and DELETE wrappers all go through request. request returns
 * the response body as a UTF-8 string, or null on an error status or any exception, so callers
 * check for null instead of catching exceptions.
 */
package com.syronia.theimageconverter.converter;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * File name rules and the HTTP calls of the converters.
 */
public class FileUtil {
    /**
     * The 62 letters and digits that randomStr draws from.
     */
    static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    SecureRandom random = new SecureRandom();

    /**
     * Only the last dot of the bare name counts: photo.tar.gz gives gz, and a dot in a parent
     * folder is ignored because getName drops the folders.
     */
    public String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The counterpart of getExtension: photo.tar.gz gives photo.tar, and a name without a dot is
     * returned whole.
     */
    public String getFilenameWithoutExt(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public String randomStr(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    // The text between the first start marker and the end marker after it; "" when either is missing
    public String grab(String text, String start, String end) {
        if (text == null) {
            return "";
        }
        int from = text.indexOf(start);
        // The end marker is searched for only after the start marker, so an earlier end marker is
        // never matched; a missing start goes straight to -1.
        int to = from < 0 ? -1 : text.indexOf(end, from + start.length());
        return to < 0 ? "" : text.substring(from + start.length(), to);
    }

    public String postToUrl(String xml, String url) {
        return request("POST", url, xml, "text/xml; charset=utf-8");
    }

    public String postJSONToUrl(JSONObject json, String url) {
        return request("POST", url, json.toString(), "application/json");
    }

    public String getHTML(String url) {
        return request("GET", url, null, null);
    }

    public String httpDelete(String url) {
        return request("DELETE", url, null, null);
    }

    // Sends the request and returns the response body, or null when it fails or is refused
    String request(String method, String url, String body, String contentType) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Any status of 400 or above is logged and handled like a failure, so the body of an
            // error reply is never read.
            if (conn.getResponseCode() >= 400) {
                Log.e("FileUtil", method + " " + url + " answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                response.write(buffer, 0, n);
            }
            return response.toString("UTF-8");
        } catch (Exception e) {
            Log.e("FileUtil", method + " " + url + " failed: " + e);
            return null;
        } finally {
            // Disconnects on every path, including the early null returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
