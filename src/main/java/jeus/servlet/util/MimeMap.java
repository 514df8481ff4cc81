/*
 * Looks up a content type by the extension of a file name: the constructor loads a built-in table
 * from flat pairs, addContentType adds to it or replaces an entry, and getContentTypeFor takes the
 * text after the last dot and looks it up in lower case.
 */
package jeus.servlet.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Content types by file extension: a built-in table of the common types, to which the mime
 * mappings of the descriptors are added (and win).
 */
public class MimeMap {

    /**
     * Flat pairs, with an extension at each even index and its type right after it; the keys are
     * already lower case, since getContentTypeFor lowercases before the lookup.
     */
    private static final String[] DEFAULTS = {
            "html", "text/html", "htm", "text/html", "xhtml", "application/xhtml+xml",
            "txt", "text/plain", "text", "text/plain", "css", "text/css", "csv", "text/csv",
            "js", "text/javascript", "mjs", "text/javascript", "json", "application/json",
            "xml", "application/xml", "xsl", "application/xml", "xsd", "application/xml",
            "dtd", "application/xml-dtd", "rtf", "application/rtf", "md", "text/markdown",
            "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "jpe", "image/jpeg",
            "png", "image/png", "bmp", "image/bmp", "ico", "image/x-icon", "svg", "image/svg+xml",
            "svgz", "image/svg+xml", "webp", "image/webp", "tif", "image/tiff", "tiff", "image/tiff",
            "pdf", "application/pdf", "ps", "application/postscript", "zip", "application/zip",
            "gz", "application/gzip", "tar", "application/x-tar", "jar", "application/java-archive",
            "war", "application/java-archive", "class", "application/java", "ser", "application/java-serialized-object",
            "doc", "application/msword", "xls", "application/vnd.ms-excel", "ppt", "application/vnd.ms-powerpoint",
            "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg", "mid", "audio/midi",
            "mp4", "video/mp4", "mpeg", "video/mpeg", "mpg", "video/mpeg", "avi", "video/x-msvideo",
            "mov", "video/quicktime", "webm", "video/webm", "woff", "font/woff", "woff2", "font/woff2",
            "ttf", "font/ttf", "otf", "font/otf", "eot", "application/vnd.ms-fontobject",
            "wasm", "application/wasm", "swf", "application/x-shockwave-flash", "bin", "application/octet-stream",
            "exe", "application/octet-stream" };

    private final Map<String, String> map = new HashMap<String, String>();

    public MimeMap() {
        for (int i = 0; i < DEFAULTS.length; i += 2) {
            map.put(DEFAULTS[i], DEFAULTS[i + 1]);
        }
    }

    public void addContentType(String extension, String contentType) {
        // Lowercased the same way as lookups, with a fixed locale so the result does not depend on
        // the default one; a key already there, such as a built-in one, is replaced.
        map.put(extension.toLowerCase(Locale.ENGLISH), contentType);
    }

    /**
     * The content type of a file name by its extension (without case), or null.
     */
    public String getContentTypeFor(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // A dot before the last slash belongs to a directory: for "dir.v1/readme" the dot is at 3
        // and the slash at 6, so there is no extension.
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return null;
        }
        // For "a/Photo.JPG" this looks up "jpg" and gives image/jpeg; an extension not in the map
        // gives null.
        return map.get(fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH));
    }
}
