/*
 * A concrete parsing policy that can only be created through its nested Builder, because the
 * constructor is private. The Builder's self() returns the builder for fluent chaining, and
 * build() passes the builder to the parent constructor.
 */
package jeus.servlet.tmax;

import jeus.servlet.engine.ParsingPolicy;

public class TmaxParsingPolicy extends ParsingPolicy {

    private TmaxParsingPolicy(TmaxParsingPolicy.Builder builder) {
        super(builder);
    }

    public static class Builder extends ParsingPolicy.Builder<TmaxParsingPolicy.Builder> {
        @Override
        public TmaxParsingPolicy build() {
            return new TmaxParsingPolicy(this);
        }

        @Override
        protected TmaxParsingPolicy.Builder self() {
            return this;
        }
    }
}
