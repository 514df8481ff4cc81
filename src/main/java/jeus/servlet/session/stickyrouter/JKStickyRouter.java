/*
 * Appends an encoded routing suffix to session ids and checks whether an id already carries it.
 * The constructor picks a StickyEncoder from the routing rule and the current thread's context
 * properties, then stores the suffix in raw and encoded forms. The order matters because setSuffix
 * encodes through that encoder. augment, isRoutingIdMatched and rerouteCookie all append or
 * compare the stored dotted suffix, and getRoutingInfo exposes both forms.
 */
package jeus.servlet.session.stickyrouter;

import jeus.servlet.ServletLoggers;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.session.stickyrouter.stickyEncoder.Base64StickyEncoder;
import jeus.servlet.session.stickyrouter.stickyEncoder.Base64StickyEncoderWithoutPadding;
import jeus.servlet.session.stickyrouter.stickyEncoder.RawStickyEncoder;
import jeus.servlet.session.stickyrouter.stickyEncoder.StickyEncoder;
import jeus.servlet.session.stickyrouter.stickyEncoder.UrlEncodedBase64StickyEncoder;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.logging.JeusLogger;

public class JKStickyRouter extends StickyRouter {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    private String suffix;
    private String rawSuffix;
    private StickyEncoder stickyEncoder;

    public JKStickyRouter(String suffix, String sessionRoutingRule) {
        // Must run before setSuffix, because setSuffix encodes through stickyEncoder.
        initStickEncoder(sessionRoutingRule);
        setSuffix(suffix);
    }

    private void initStickEncoder(String sessionRoutingRule) {
        WebProperties prop = PropertyUtil.getContextPropertiesFromCurrentThread();
        // RAW and BASE64_WITHOUT_PADDING are chosen by name. Any other rule, null included, falls
        // back to the URL-encoded or plain Base64 encoder, depending on the context property.
        if ("RAW".equals(sessionRoutingRule))
            stickyEncoder = new RawStickyEncoder();
        else if ("BASE64_WITHOUT_PADDING".equals(sessionRoutingRule))
            stickyEncoder = new Base64StickyEncoderWithoutPadding();
        else if (prop.SET_JSESSIONID_URL_ENCODED.value) {
            stickyEncoder = new UrlEncodedBase64StickyEncoder();
        } else {
            stickyEncoder = new Base64StickyEncoder();
        }
    }

    public String augment(String id) {
        return augment(id, suffix);
    }

    public boolean isStickyRoutingEnabled() {
        return true;
    }

    public String[] getRoutingInfo() {
        // Index 0 is the suffix as given and index 1 is the dotted encoded form. Both are empty
        // strings when no suffix is set.
        return new String[]{rawSuffix, suffix};
    }

    public boolean isRoutingIdMatched(String id) {
        // With an empty suffix every non-null id matches, since endsWith("") is true.
        return id != null && id.endsWith(suffix);
    }

    /**
     * Returns null when the id already ends with this suffix, so there is nothing to rewrite.
     * Otherwise returns the id with the suffix appended.
     */
    public String rerouteCookie(String requestedId) {
        if (isRoutingIdMatched(requestedId))
            return null;
        else
            return augment(requestedId);
    }

    public void setSuffix(String suffix) {
        // rawSuffix keeps the value as given, and suffix holds a dot plus its encoded form. Null
        // or empty clears both to empty strings, not null.
        if (suffix != null && !suffix.isEmpty()) {
            this.rawSuffix = suffix;
            this.suffix = "." + encodeSticky(suffix);
        } else {
            this.rawSuffix = "";
            this.suffix = "";
        }
    }

    @Override
    public String encodeSticky(String sourceStr) {
        return stickyEncoder.encodeSticky(sourceStr);
    }

    public String decodeSticky(String encodedStr) {
        return stickyEncoder.decodeSticky(encodedStr);
    }
}
