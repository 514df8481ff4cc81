/*
 * Wraps Base64 sticky values in URL encoding. Decoding first URL-decodes, then returns the
 * Base64-decoded text. When the input is not Base64 or decoding throws, it returns the URL-decoded
 * input unchanged.
 */
package jeus.servlet.session.stickyrouter.stickyEncoder;

import java.net.URLDecoder;
import java.net.URLEncoder;

import jeus.util.security.encrypt.Base64Coder;

public class UrlEncodedBase64StickyEncoder extends Base64StickyEncoder {

    @Override
    public String encodeSticky(String sourceStr) {
        return URLEncoder.encode(Base64Coder.encode(sourceStr));
    }

    @Override
    public String decodeSticky(String encodedStr) {
        encodedStr = URLDecoder.decode(encodedStr);

        if(Base64Coder.isBase64(encodedStr)){
            try{
                return Base64Coder.decode(encodedStr);
            }catch(Throwable t){
                return encodedStr;
            }
        }
        return encodedStr;
    }
}
