/*
 * Base64 sticky encoding that strips '=' padding on encode and restores it on decode from the
 * length.
 */
package jeus.servlet.session.stickyrouter.stickyEncoder;

public class Base64StickyEncoderWithoutPadding extends Base64StickyEncoder {

    @Override
    public String encodeSticky(String sourceStr) {
        return super.encodeSticky(sourceStr)
                .replaceAll("=", "");
    }

    @Override
    public String decodeSticky(String encodedStr) {
        String paddingAddedEncodedStr = encodedStr;
        // Base64 text comes in groups of four. A remainder of 2 lacks two pad characters and a
        // remainder of 3 lacks one, so length 6 gets "==" to reach 8.
        if(encodedStr.length() % 4 == 2) paddingAddedEncodedStr += "==";
        else if(encodedStr.length() % 4 == 3) paddingAddedEncodedStr += "=";

        return super.decodeSticky(paddingAddedEncodedStr);
    }
}
