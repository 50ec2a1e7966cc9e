package com.syronia.theimageconverter;

import com.syronia.theimageconverter.converter.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Path and extension rules for the screens.
 */
public class FileUtils {
    /**
     * getCategoryType compares against this list in lower case; any extension not listed is sent
     * as a document.
     */
    static final List<String> IMAGE_EXTS = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff", "wbmp", "webp", "ico", "svg", "tga", "psd");

    // http and https URLs are remote sources, anything else is a local path
    public static boolean isLocal(String path) {
        String lower = path.toLowerCase();
        return !(lower.startsWith("http://") || lower.startsWith("https://"));
    }

    // The text after the last dot of the file name, without the dot; "" when there is none
    public static String getExt(String path) {
        return new FileUtil().getExtension(new File(path));
    }

    // The Online-Convert target type of an extension
    public static String getCategoryType(String ext) {
        return IMAGE_EXTS.contains(ext.toLowerCase()) ? "image" : "document";
    }

    /**
     * A relative path is made absolute first, so a bare file name still gets the working directory
     * as its folder instead of null.
     */
    public static File getPathWithoutFilename(File file) {
        return file.getAbsoluteFile().getParentFile();
    }
}
