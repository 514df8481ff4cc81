package jeus.servlet.jsp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.descriptor.JspConfigDescriptor;
import javax.servlet.descriptor.TaglibDescriptor;

/**
 * The taglib entries of a context's jsp-config: the location of each taglib URI, and the URI of
 * each location. With file name case ignored, the locations are kept in lower case.
 */
public class JspPropertyMapper {
    private final Map<String, String> taglibs = new HashMap<String, String>();
    private final Map<String, String> tagLocationToUri = new HashMap<String, String>();

    public JspPropertyMapper(JspConfigDescriptor jspConfigDescriptor, boolean filenameCaseIgnored) {
        if (jspConfigDescriptor == null || jspConfigDescriptor.getTaglibs() == null) {
            return;
        }
        for (TaglibDescriptor taglib : jspConfigDescriptor.getTaglibs()) {
            String uri = taglib.getTaglibURI();
            String location = taglib.getTaglibLocation();
            if (uri == null || location == null) {
                continue;
            }
            uri = uri.trim();
            location = location.trim();
            if (filenameCaseIgnored) {
                location = location.toLowerCase();
            }
            // The first declaration of a URI wins, as the JSP specification asks.
            if (!taglibs.containsKey(uri)) {
                taglibs.put(uri, location);
            }
            if (!tagLocationToUri.containsKey(location)) {
                tagLocationToUri.put(location, uri);
            }
        }
    }

    /** Taglib URI to TLD (or jar) location. */
    public Map<String, String> getTaglibs() {
        return Collections.unmodifiableMap(taglibs);
    }

    /** TLD (or jar) location to taglib URI. */
    public Map<String, String> getTagLocationToUri() {
        return Collections.unmodifiableMap(tagLocationToUri);
    }
}
