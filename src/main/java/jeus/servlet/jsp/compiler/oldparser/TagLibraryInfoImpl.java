/*
 * Holds a tag library's descriptor data built from a TLDInfo, caches per-tag data by short tag
 * name, and runs the library's validator over a page. The constructor copies the descriptor values
 * into the inherited TagLibraryInfo fields and passes this instance to the tag and tag-file
 * builders. validate either throws or only logs a failure, depending on the J2EE compatibility
 * property. toString dumps the core descriptor fields and then each tag.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.ValidationMessage;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.WebProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;

public class TagLibraryInfoImpl extends TagLibraryInfo {
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");

    String displayName = null;

    String smallIcon = null;

    String largeIcon = null;

    // Map from short tag name to its TagCache
    Hashtable tagCaches = new Hashtable();

    JspEngineContext ctxt;

    /**
     * Null when the descriptor has no validator; validate then returns at once.
     */
    TagLibraryValidatorWrapper validator = null;

    public TagLibraryInfoImpl(TLDInfo info, String uri, String prefix) throws IOException, JspEngineException {
        super(prefix, uri);
        this.info = info.getInfo();
        this.jspversion = info.getJspversion();
        this.shortname = info.getShortname();
        this.tags = info.getTagInfo(this);
        this.tagFiles = info.getTagFileInfo(this);
        this.tlibversion = info.getTlibversion();
        this.urn = info.getURN();
        this.displayName = info.getDisplayName();
        this.smallIcon = info.getSmallIcon();
        this.largeIcon = info.getLargeIcon();
        this.validator = info.getTagLibraryValidator();
        this.functions = info.getFunctions();
    }

    /**
     * Returns null when there is no tag file with this name. When one is found, its handler class
     * is checked against the content type, a check that can throw JspEngineException.
     */
    public TagFileInfoImpl getTagFileInfoImpl(String shortname, String contentType)
            throws JspEngineException {

        TagFileInfoImpl result = (TagFileInfoImpl) getTagFile(shortname);
        if (result != null) {
            result.checkHandlerClass(contentType);
        }
        return result;
    }

    TagCache getTagCache(String shortTagName) {
        return (TagCache) tagCaches.get(shortTagName);
    }

    void putTagCache(String shortTagName, TagCache tc) {
        tagCaches.put(shortTagName, tc);
    }

    /**
     * Null values print nothing, so absent descriptor fields are left out of the dump.
     */
    private final void print(String name, String value, PrintWriter w) {
        if (value != null) {
            w.print(name + " = {\n\t");
            w.print(value);
            w.print("\n}\n");
        }
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        print("tlibversion", tlibversion, out);
        print("jspversion", jspversion, out);
        print("shortname", shortname, out);
        print("urn", urn, out);
        print("info", info, out);

        for (int i = 0; i < tags.length; i++) {
            out.println(tags[i].toString());
        }

        return sw.toString();
    }

    /**
     * Only the first message is reported, and only if it is non-null. In compatible mode the
     * failure aborts with an exception carrying the prefix and that message; otherwise it is
     * logged at the message's level and processing continues.
     */
    public void validate(PageData pageData) throws JspEngineException {
        if (validator == null) return;

        ValidationMessage[] msg = validator.validate(prefix, uri, pageData);

        if (msg != null && msg.length > 0 && msg[0] != null) {
            if (WebProperties.J2EE_COMPATIBLE.value) {
                throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5616,
                        new String[]{prefix, msg[0].getMessage()}));
            } else {
                if (logger.isLoggable(JeusMessage_WebContainer5_4._5616_LEVEL)) {
                    logger.log(JeusMessage_WebContainer5_4._5616_LEVEL, JeusMessage_WebContainer5_4._5616,
                            new String[]{prefix, msg[0].getMessage()});
                }
            }
        }
    }

    /**
     * Always returns null.
     */
    public TagLibraryInfo[] getTagLibraryInfos() {
        return null;
    }
}
