/*
 * Parsing policy for TCP requests that can only be built through its nested Builder.
 * TcpRequestReader reads its maxPostSize to reject oversized bodies.
 */
package jeus.servlet.tcp;

import jeus.servlet.engine.ParsingPolicy;

public class TcpParsingPolicy extends ParsingPolicy {
    private TcpParsingPolicy(Builder builder) {
        super(builder);
    }

    public static class Builder extends ParsingPolicy.Builder<Builder> {
        @Override
        public TcpParsingPolicy build() {
            return new TcpParsingPolicy(this);
        }

        @Override
        protected Builder self() {
            // Returning this lets the inherited fluent setters keep the Builder type.
            return this;
        }
    }
}
