package jeus.servlet.engine.dispatch;

import java.util.Locale;

import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;

/**
 * Non-HTTP counterpart of ApplicationHttpResponse. While included, the target may write to the
 * body but its attempts to change the response's content type, length, locale, encoding or
 * buffer, or to reset it, are ignored.
 */
class ApplicationResponse extends ServletResponseWrapper {
    private final boolean included;

    public ApplicationResponse(ServletResponse response, boolean included) {
        super(response);
        this.included = included;
    }

    @Override
    public void reset() {
        // An included target cannot discard what the including servlet wrote, unless committed
        // anyway: then the wrapped response throws as it would for the caller.
        if (!included || getResponse().isCommitted()) {
            getResponse().reset();
        }
    }

    @Override
    public void setContentLength(int len) {
        if (!included) {
            getResponse().setContentLength(len);
        }
    }

    @Override
    public void setContentLengthLong(long len) {
        if (!included) {
            getResponse().setContentLengthLong(len);
        }
    }

    @Override
    public void setContentType(String type) {
        if (!included) {
            getResponse().setContentType(type);
        }
    }

    @Override
    public void setCharacterEncoding(String charset) {
        if (!included) {
            getResponse().setCharacterEncoding(charset);
        }
    }

    @Override
    public void setLocale(Locale loc) {
        if (!included) {
            getResponse().setLocale(loc);
        }
    }

    @Override
    public void setBufferSize(int size) {
        if (!included) {
            getResponse().setBufferSize(size);
        }
    }
}
