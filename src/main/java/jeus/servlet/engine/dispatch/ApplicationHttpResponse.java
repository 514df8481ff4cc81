/*
 * Sits between an included target and the real response. The included flag, fixed at construction,
 * decides every call: when it is false each override forwards unchanged, so the wrapper adds
 * nothing, and when it is true the overrides drop the call. Body writes are not overridden, so
 * they pass straight through in both cases.
 */
package jeus.servlet.engine.dispatch;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper spliced in by an include. While included, the target may write to the body
 * but cannot change the status, the headers, cookies, content type, length, locale, encoding or
 * buffer, nor reset the response, send an error or redirect: such calls are ignored, as the
 * servlet specification requires of included targets.
 */
class ApplicationHttpResponse extends HttpServletResponseWrapper {
    /**
     * Final, so a response stays filtered or unfiltered for the whole dispatch it was built for.
     */
    private final boolean included;

    public ApplicationHttpResponse(HttpServletResponse response, boolean included) {
        super(response);
        this.included = included;
    }

    @Override
    public void reset() {
        // When included and already committed, the call still goes through, so the wrapped
        // response throws IllegalStateException to the target, as reset on a committed response
        // does for any caller.
        if (!included || getResponse().isCommitted()) {
            getResponse().reset();
        }
    }

    @Override
    public void setContentLength(int len) {
        // A length set by the target would count only its own bytes, not the whole body the
        // including servlet is writing, so it is dropped.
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

    @Override
    public void addCookie(Cookie cookie) {
        // getResponse() is typed ServletResponse; the constructor wraps an HttpServletResponse, so
        // the cast holds for it.
        if (!included) {
            ((HttpServletResponse) getResponse()).addCookie(cookie);
        }
    }

    @Override
    public void addDateHeader(String name, long value) {
        if (!included) {
            ((HttpServletResponse) getResponse()).addDateHeader(name, value);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        if (!included) {
            ((HttpServletResponse) getResponse()).addHeader(name, value);
        }
    }

    @Override
    public void addIntHeader(String name, int value) {
        if (!included) {
            ((HttpServletResponse) getResponse()).addIntHeader(name, value);
        }
    }

    @Override
    public void setDateHeader(String name, long value) {
        if (!included) {
            ((HttpServletResponse) getResponse()).setDateHeader(name, value);
        }
    }

    @Override
    public void setHeader(String name, String value) {
        if (!included) {
            ((HttpServletResponse) getResponse()).setHeader(name, value);
        }
    }

    @Override
    public void setIntHeader(String name, int value) {
        if (!included) {
            ((HttpServletResponse) getResponse()).setIntHeader(name, value);
        }
    }

    @Override
    public void setStatus(int sc) {
        if (!included) {
            ((HttpServletResponse) getResponse()).setStatus(sc);
        }
    }

    /**
     * The deprecated overload is filtered too, so an included target cannot change the status
     * through either form.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setStatus(int sc, String msg) {
        if (!included) {
            ((HttpServletResponse) getResponse()).setStatus(sc, msg);
        }
    }

    /**
     * Dropped without any exception, so the target cannot tell its error was ignored, and the
     * including servlet keeps writing a normal response.
     */
    @Override
    public void sendError(int sc) throws IOException {
        if (!included) {
            ((HttpServletResponse) getResponse()).sendError(sc);
        }
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        if (!included) {
            ((HttpServletResponse) getResponse()).sendError(sc, msg);
        }
    }

    /**
     * Likewise ignored, so nothing is committed and no Location header is set for the including
     * servlet.
     */
    @Override
    public void sendRedirect(String location) throws IOException {
        if (!included) {
            ((HttpServletResponse) getResponse()).sendRedirect(location);
        }
    }
}
