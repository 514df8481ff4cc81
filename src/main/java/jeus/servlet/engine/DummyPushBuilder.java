/*
 * Push builder that does nothing. Each setter ignores its argument and returns this, so chained
 * calls still work, and push sends nothing. Each getter returns an empty value, an empty string or
 * an empty header-name set, whatever was set before.
 */
package jeus.servlet.engine;

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.PushBuilder;

public class DummyPushBuilder implements PushBuilder {
    @Override
    public PushBuilder method(String method) {
        return this;
    }

    @Override
    public PushBuilder queryString(String queryString) {
        return this;
    }

    @Override
    public PushBuilder sessionId(String sessionId) {
        return this;
    }

    @Override
    public PushBuilder setHeader(String name, String value) {
        return this;
    }

    @Override
    public PushBuilder addHeader(String name, String value) {
        return this;
    }

    @Override
    public PushBuilder removeHeader(String name) {
        return this;
    }

    @Override
    public PushBuilder path(String path) {
        return this;
    }

    @Override
    public void push() {
    }

    @Override
    public String getMethod() {
        return "";
    }

    @Override
    public String getQueryString() {
        return "";
    }

    @Override
    public String getSessionId() {
        return "";
    }

    @Override
    public Set<String> getHeaderNames() {
        return Collections.emptySet();
    }

    @Override
    public String getHeader(String name) {
        return "";
    }

    @Override
    public String getPath() {
        return "";
    }
}
