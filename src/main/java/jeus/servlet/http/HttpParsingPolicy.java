/*
 * Parsing policy that adds the folded-header option used by HeaderReader. The Builder takes its
 * default from the system property jeus.servlet.http.ignoreMultilineHeader, which is read when the
 * Builder is created; Boolean.getBoolean is true only when that property equals "true", ignoring
 * case. A later ignoreMultilineHeader(...) call overrides it.
 */
package jeus.servlet.http;

import jeus.servlet.engine.ParsingPolicy;

public class HttpParsingPolicy extends ParsingPolicy {
    private boolean ignoreMultilineHeader;

    private HttpParsingPolicy(Builder builder) {
        super(builder);
        this.ignoreMultilineHeader = builder.ignoreMultilineHeader;
    }

    public boolean ignoreMultilineHeader() {
        return ignoreMultilineHeader;
    }

    public static class Builder extends ParsingPolicy.Builder<Builder> {
        private boolean ignoreMultilineHeader =
                Boolean.getBoolean("jeus.servlet.http.ignoreMultilineHeader");

        public HttpParsingPolicy build() {
            return new HttpParsingPolicy(this);
        }

        public Builder ignoreMultilineHeader(boolean ignore) {
            this.ignoreMultilineHeader = ignore;
            return self();
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
