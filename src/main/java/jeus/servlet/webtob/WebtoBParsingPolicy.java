/*
 * Specializes the parsing policy with a Builder whose build returns this subclass and whose self
 * returns the Builder, so inherited fluent setters keep the Builder type.
 */
package jeus.servlet.webtob;

import jeus.servlet.engine.ParsingPolicy;

public class WebtoBParsingPolicy extends ParsingPolicy {
    private WebtoBParsingPolicy(Builder builder) {
        super(builder);
    }

    public static class Builder extends ParsingPolicy.Builder<Builder> {
        @Override
        public WebtoBParsingPolicy build() {
            return new WebtoBParsingPolicy(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
