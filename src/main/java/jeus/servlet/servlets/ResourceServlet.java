/*
 * Answers a request for a static file or directory of the context. executeServlet resolves the
 * context-relative path to a real file and refuses targets that are missing, denied, or
 * directories without indexing. An include gets the whole file copied as it is. A direct request
 * first runs the conditional checks and range parsing, then gets the full body, one range, or a
 * multipart/byteranges body. The weak ETag is built from the file's length and modification time,
 * and checkConditions and parseRanges both compare against it.
 */
package jeus.servlet.servlets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.loader.ResourceCache;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

/**
 * Serves the static files of a context: GET, HEAD and POST (answered like GET) with content type,
 * Last-Modified and ETag; conditional requests (If-Match, If-Unmodified-Since, If-None-Match,
 * If-Modified-Since); byte ranges (one range, or several as multipart/byteranges, honouring
 * If-Range); directory listings where the context allows indexing; and refusal of files the
 * context denies for download. An included file is written as it is, without headers.
 */
public class ResourceServlet extends ExecutionWrapper {
    public static final String NAME = "jeus.servlet.servlets.ResourceServlet";
    /**
     * Sent in the Allow header both for OPTIONS and with 405 answers.
     */
    private static final String ALLOW = "GET, HEAD, POST, OPTIONS";
    /**
     * Marks the parts of a multipart/byteranges body; the same value appears in the Content-Type
     * header and in every delimiter line.
     */
    private static final String BOUNDARY = "JEUS_MULTIPART_BYTERANGES";
    /**
     * Chunk size for copying whole files and ranges.
     */
    private static final int BUFFER_SIZE = 8192;

    public ResourceServlet(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassName() {
        return ResourceServlet.class.getName();
    }

    @Override
    public boolean isResourceServlet() {
        return true;
    }

    @Override
    public void executeServlet(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        // An include is recognised by the include request URI attribute. For an include the method
        // is not checked, and conditional headers and ranges are not applied.
        boolean included = request.getAttribute(RequestDispatcher.INCLUDE_REQUEST_URI) != null;
        String path = getRelativePath(request, included);

        if (!included) {
            String method = request.getMethod();
            // OPTIONS gets only the Allow header and an empty body.
            if ("OPTIONS".equals(method)) {
                response.setHeader("Allow", ALLOW);
                return;
            }
            // Any method other than GET, HEAD or POST is answered with 405 and the Allow list.
            if (!"GET".equals(method) && !"HEAD".equals(method) && !"POST".equals(method)) {
                response.setHeader("Allow", ALLOW);
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
        }

        String realPath = context.getRealPath(path);
        // A null real path is handled like a file that does not exist.
        File file = (realPath == null) ? null : new File(realPath);
        // a file named with a trailing slash is not there (nor may it slip past deny-download)
        if (file == null || !file.exists() || (path.endsWith("/") && !file.isDirectory())) {
            notFound(request, response, included);
            return;
        }
        // Deny-download is checked before the directory branch, so a denied directory gets 403
        // rather than a listing.
        if (isDeniedDownload(path, file)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (file.isDirectory()) {
            // A directory is listed only for a direct request under an allowed indexing prefix; an
            // include of a directory, or a directory not allowed, is treated as missing.
            if (!included && isIndexingAllowed(path)) {
                writeListing(request, response, path, file);
            } else {
                notFound(request, response, included);
            }
            return;
        }

        // An include writes the body without ETag, Last-Modified or content headers, leaving the
        // including response's headers alone.
        if (included) {
            writeWhole(response, path, file);
            return;
        }

        long length = file.length();
        long lastModified = file.lastModified();
        // For example, a 1200-byte file modified at 5000 ms gets the tag W/"1200-5000".
        String eTag = "W/\"" + length + "-" + lastModified + "\"";
        // The conditions are checked before any header of the answer is set; when they end the
        // request, the 304 or 412 has already been sent.
        if (!checkConditions(request, response, eTag, lastModified)) {
            return;
        }
        response.setHeader("ETag", eTag);
        response.setDateHeader("Last-Modified", lastModified);
        response.setHeader("Accept-Ranges", "bytes");
        String contentType = context.getMimeType(file.getName());
        boolean head = "HEAD".equals(request.getMethod());

        List<long[]> ranges = parseRanges(request, eTag, lastModified, length);
        if (ranges != null && ranges.isEmpty()) {
            response.setHeader("Content-Range", "bytes */" + length);
            response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            return;
        }
        if (ranges == null) {
            if (contentType != null) {
                response.setContentType(contentType);
            }
            // HEAD gets the same Content-Type and Content-Length as GET, but no body.
            response.setContentLengthLong(length);
            if (!head) {
                writeWhole(response, path, file);
            }
            return;
        }

        response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        // A single range is a plain body with Content-Range; range [0, 499] of 1200 bytes gives
        // "bytes 0-499/1200" and Content-Length 500.
        if (ranges.size() == 1) {
            long[] range = ranges.get(0);
            if (contentType != null) {
                response.setContentType(contentType);
            }
            response.setHeader("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + length);
            response.setContentLengthLong(range[1] - range[0] + 1);
            if (!head) {
                // The file is opened for random access so that copyRange can seek to the start of
                // each range.
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    copyRange(in, response.getOutputStream(), range);
                }
            }
            return;
        }
        // Several ranges go into one multipart body; no Content-Length is set here, so the part
        // headers need not be counted.
        response.setContentType("multipart/byteranges; boundary=" + BOUNDARY);
        if (!head) {
            ServletOutputStream out = response.getOutputStream();
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                for (long[] range : ranges) {
                    // Each part starts with CRLF and the delimiter line, then its own Content-Type
                    // and Content-Range and a blank line; the headers are written as ISO-8859-1
                    // bytes.
                    StringBuilder part = new StringBuilder("\r\n--").append(BOUNDARY).append("\r\n");
                    if (contentType != null) {
                        part.append("Content-Type: ").append(contentType).append("\r\n");
                    }
                    part.append("Content-Range: bytes ").append(range[0]).append('-').append(range[1])
                            .append('/').append(length).append("\r\n\r\n");
                    out.write(part.toString().getBytes(StandardCharsets.ISO_8859_1));
                    copyRange(in, out, range);
                }
                // The closing delimiter, ending in two dashes, follows the last range.
                out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    /**
     * The context-relative path of the file: servlet path plus path info, or the include's.
     */
    private static String getRelativePath(HttpServletRequest request, boolean included) {
        String servletPath;
        String pathInfo;
        if (included) {
            servletPath = (String) request.getAttribute(RequestDispatcher.INCLUDE_SERVLET_PATH);
            pathInfo = (String) request.getAttribute(RequestDispatcher.INCLUDE_PATH_INFO);
        } else {
            servletPath = request.getServletPath();
            pathInfo = request.getPathInfo();
        }
        StringBuilder path = new StringBuilder();
        if (servletPath != null) {
            path.append(servletPath);
        }
        if (pathInfo != null) {
            path.append(pathInfo);
        }
        // With neither a servlet path nor path info, the path is the root "/".
        return path.length() == 0 ? "/" : path.toString();
    }

    private static void notFound(HttpServletRequest request, HttpServletResponse response, boolean included) throws IOException {
        if (included) {
            // A missing file in an include is thrown as FileNotFoundException to the including
            // servlet instead of setting a 404 on the shared response.
            throw new FileNotFoundException(request.getRequestURI());
        }
        // A direct request gets 404 with a message from the web container bundle that names the
        // request URI.
        response.sendError(HttpServletResponse.SC_NOT_FOUND,
                JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3129, new Object[]{request.getRequestURI()}));
    }

    /**
     * Files the context's deny-download settings name, by file name or path, extension, or
     * directory.
     */
    private boolean isDeniedDownload(String path, File file) {
        // The settings map the keys "file", "extension" and "directory" to lists; a missing map or
        // key denies nothing of that kind.
        Map<String, List<String>> denied = context.getContextDescriptor().getDenyDownload();
        if (denied == null) {
            return false;
        }
        List<String> files = denied.get("file");
        // A file entry matches either the bare file name in any directory or the exact
        // context-relative path.
        if (files != null && (files.contains(file.getName()) || files.contains(path))) {
            return true;
        }
        List<String> extensions = denied.get("extension");
        int dot = file.getName().lastIndexOf('.');
        // The extension is the text after the last dot, compared case-sensitively: "a.tar.gz"
        // yields "gz", and a name without a dot has no extension.
        if (extensions != null && dot >= 0 && extensions.contains(file.getName().substring(dot + 1))) {
            return true;
        }
        List<String> directories = denied.get("directory");
        if (directories != null) {
            // A slash is appended so the path is compared as a directory: "/secret/a.txt" becomes
            // "/secret/a.txt/" and starts with an entry "/secret/", and a bare "/secret" also
            // becomes "/secret/" and matches.
            String dirPath = path.endsWith("/") ? path : path + "/";
            for (String directory : directories) {
                if (dirPath.startsWith(directory)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isIndexingAllowed(String path) {
        ContextDescriptor descriptor = context.getContextDescriptor();
        List<String> allowed = descriptor.getAllowIndexing();
        if (allowed == null) {
            return false;
        }
        // Indexing uses the same prefix rule as deny-download: "/pub" and "/pub/docs/" both match
        // an entry "/pub/".
        String dirPath = path.endsWith("/") ? path : path + "/";
        for (String directory : allowed) {
            if (dirPath.startsWith(directory)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the conditional headers in the order of RFC 7232. Returns false when the answer
     * (304 or 412) has been sent.
     */
    private static boolean checkConditions(HttpServletRequest request, HttpServletResponse response, String eTag,
            long lastModified) throws IOException {
        String ifMatch = request.getHeader("If-Match");
        // An If-Match header naming no matching tag gets 412; matchesETag compares weakly, so this
        // servlet's W/ tag can match.
        if (ifMatch != null && !matchesETag(ifMatch, eTag)) {
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
            return false;
        }
        // If-Unmodified-Since is used only without If-Match. Times are compared in whole seconds:
        // a file modified at 5300 ms against a header of 5000 ms gives 5 > 5, which is false, so
        // the request passes.
        if (ifMatch == null) {
            long ifUnmodifiedSince = getDateHeader(request, "If-Unmodified-Since");
            if (ifUnmodifiedSince != -1 && lastModified / 1000 > ifUnmodifiedSince / 1000) {
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                return false;
            }
        }
        boolean getOrHead = "GET".equals(request.getMethod()) || "HEAD".equals(request.getMethod());
        String ifNoneMatch = request.getHeader("If-None-Match");
        // If-None-Match takes precedence over If-Modified-Since. A match gives 304 with the ETag
        // for GET and HEAD, and 412 for POST.
        if (ifNoneMatch != null) {
            if (matchesETag(ifNoneMatch, eTag)) {
                if (getOrHead) {
                    response.setHeader("ETag", eTag);
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                } else {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                }
                return false;
            }
        } else if (getOrHead) {
            // If-Modified-Since counts only for GET and HEAD and is compared in whole seconds: a
            // file modified at 5900 ms against 5000 ms gives 5 <= 5, so 304.
            long ifModifiedSince = getDateHeader(request, "If-Modified-Since");
            if (ifModifiedSince != -1 && lastModified / 1000 <= ifModifiedSince / 1000) {
                response.setHeader("ETag", eTag);
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return false;
            }
        }
        return true;
    }

    /** Weak comparison: "*" matches any, W/ prefixes are ignored. */
    private static boolean matchesETag(String header, String eTag) {
        String opaque = eTag.startsWith("W/") ? eTag.substring(2) : eTag;
        // The header is split on commas and each candidate is trimmed; W/ is stripped from both
        // sides, so W/"1-2" and "1-2" match each other.
        for (String candidate : header.split(",")) {
            candidate = candidate.trim();
            if (candidate.equals("*")) {
                return true;
            }
            if (candidate.startsWith("W/")) {
                candidate = candidate.substring(2);
            }
            if (candidate.equals(opaque)) {
                return true;
            }
        }
        return false;
    }

    private static long getDateHeader(HttpServletRequest request, String name) {
        try {
            // A header that is present but not a parsable date makes getDateHeader throw; it is
            // then treated like a missing header, as -1.
            return request.getDateHeader(name);
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * The requested byte ranges, inclusive, as [first, last]; null to send the whole file (no or
     * malformed Range header, or If-Range not matching); an empty list when no range can be
     * satisfied.
     */
    private static List<long[]> parseRanges(HttpServletRequest request, String eTag, long lastModified, long length) {
        String header = request.getHeader("Range");
        // Only the bytes unit is recognised; any other Range header is ignored and the whole file
        // is sent.
        if (header == null || !header.startsWith("bytes=")) {
            return null;
        }
        String ifRange = request.getHeader("If-Range");
        if (ifRange != null) {
            ifRange = ifRange.trim();
            // A quoted or W/ value is an entity tag and must equal the ETag exactly. Any other
            // value is read as a date, and an unreadable date, or a file changed after it in whole
            // seconds, drops the Range header.
            if (ifRange.startsWith("\"") || ifRange.startsWith("W/")) {
                if (!ifRange.equals(eTag)) {
                    return null;
                }
            } else {
                long date = getDateHeader(request, "If-Range");
                if (date == -1 || lastModified / 1000 > date / 1000) {
                    return null;
                }
            }
        }
        List<long[]> ranges = new ArrayList<>();
        // The specs after "bytes=" are comma-separated. A spec with no dash, a last byte before
        // the first, or a non-number makes the whole header ignored.
        for (String spec : header.substring(6).split(",")) {
            spec = spec.trim();
            int dash = spec.indexOf('-');
            if (dash < 0) {
                return null;
            }
            long first;
            long last;
            try {
                if (dash == 0) {
                    // The suffix form "-N" means the last N bytes: with length 1200, "-500" gives
                    // [700, 1199] and "-5000" is clipped to [0, 1199]. A suffix of zero or less is
                    // skipped.
                    long suffix = Long.parseLong(spec.substring(1));
                    first = Math.max(length - suffix, 0);
                    last = length - 1;
                    if (suffix <= 0) {
                        continue;
                    }
                } else {
                    first = Long.parseLong(spec.substring(0, dash));
                    // An open end "N-" runs to the end of the file, and a last byte beyond the
                    // file is clipped to length - 1, so "1000-5000" of 1200 bytes gives [1000,
                    // 1199].
                    last = (dash == spec.length() - 1) ? Long.MAX_VALUE : Long.parseLong(spec.substring(dash + 1));
                    if (last < first) {
                        return null;
                    }
                    last = Math.min(last, length - 1);
                }
            } catch (NumberFormatException e) {
                return null;
            }
            // A range starting at or after the end is dropped, as "1500-" of 1200 bytes is; if all
            // ranges are dropped, the empty list leads to 416.
            if (first < length) {
                ranges.add(new long[]{first, last});
            }
        }
        return ranges;
    }

    private void writeFull(OutputStream out, String path, File file) throws IOException {
        ResourceCache cache = context.getResourceCache();
        // The context's resource cache is asked first; with no cache, or a null answer, the file
        // is read in buffer-sized chunks.
        byte[] cached = (cache == null || path == null) ? null : cache.getContent(path, file);
        if (cached != null) {
            out.write(cached);
            return;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static void copyRange(RandomAccessFile in, OutputStream out, long[] range) throws IOException {
        // Seeks to the first byte and copies last - first + 1 bytes, stopping early if the file
        // has become shorter than the length read before.
        in.seek(range[0]);
        long remaining = range[1] - range[0] + 1;
        byte[] buffer = new byte[BUFFER_SIZE];
        while (remaining > 0) {
            // The cast stays in int range because the minimum is at most the buffer size.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
    }

    /**
     * A whole file goes to the output stream, or through the writer when the including or
     * forwarding servlet has taken the writer, decoded in the response's encoding.
     */
    private void writeWhole(HttpServletResponse response, String path, File file) throws IOException {
        OutputStream out;
        try {
            // getOutputStream throws IllegalStateException when the writer has already been taken
            // on this response. The file is then read whole and decoded in the response encoding,
            // or in ISO-8859-1 when none is set.
            out = response.getOutputStream();
        } catch (IllegalStateException writerInUse) {
            String encoding = response.getCharacterEncoding();
            Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.ISO_8859_1;
            response.getWriter().write(new String(Files.readAllBytes(file.toPath()), charset));
            return;
        }
        writeFull(out, path, file);
    }

    private static void writeListing(HttpServletRequest request, HttpServletResponse response, String path, File dir)
            throws IOException {
        // A directory requested without a trailing slash is redirected to the slash form, keeping
        // the query, so the listing's relative links resolve inside it.
        if (!path.endsWith("/")) {
            String query = request.getQueryString();
            response.sendRedirect(request.getRequestURI() + "/" + (query == null ? "" : "?" + query));
            return;
        }
        // listFiles returns null when the directory cannot be read; an empty listing is shown
        // then.
        File[] entries = dir.listFiles();
        if (entries == null) {
            entries = new File[0];
        }
        // Directories sort before files, and each group sorts by name in String order, which is
        // case-sensitive.
        Arrays.sort(entries, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareTo(b.getName()));
        response.setContentType("text/html;charset=UTF-8");
        // HEAD gets the content type but no listing.
        if ("HEAD".equals(request.getMethod())) {
            return;
        }
        String title = escape(request.getContextPath() + path);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        PrintWriter writer = response.getWriter();
        writer.append("<!DOCTYPE html>\r\n<html><head><title>").append(title).append("</title></head><body>\r\n<h1>")
                .append(title).append("</h1>\r\n<table>\r\n");
        // Every directory except the context root gets a parent link.
        if (!path.equals("/")) {
            writer.append("<tr><td><a href=\"../\">../</a></td><td></td><td></td></tr>\r\n");
        }
        for (File entry : entries) {
            String name = entry.getName() + (entry.isDirectory() ? "/" : "");
            // WEB-INF and META-INF entries, in any letter case, are left out of the listing.
            if (name.equalsIgnoreCase("WEB-INF/") || name.equalsIgnoreCase("META-INF/")) {
                continue;
            }
            // The href is percent-encoded and then HTML-escaped, and the shown name is
            // HTML-escaped, so characters such as < and & in file names appear as text.
            writer.append("<tr><td><a href=\"").append(escape(encodePathSegment(name))).append("\">").append(escape(name))
                    .append("</a></td><td>").append(entry.isDirectory() ? "" : String.valueOf(entry.length()))
                    .append("</td><td>").append(format.format(new Date(entry.lastModified()))).append("</td></tr>\r\n");
        }
        writer.append("</table>\r\n</body></html>\r\n");
    }

    private static String encodePathSegment(String name) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            // Each UTF-8 byte, masked to 0..255, is kept when it is an unreserved ASCII character
            // or a slash, and otherwise written as %XX, so "a b.txt" becomes "a%20b.txt".
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/".indexOf(c) >= 0) {
                encoded.append((char) c);
            } else {
                encoded.append('%').append(String.format("%02X", c));
            }
        }
        return encoded.toString();
    }

    private static String escape(String text) {
        // The & is replaced first so the entities added by the later replacements are not escaped
        // a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
