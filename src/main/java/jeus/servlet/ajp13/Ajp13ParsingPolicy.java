/*
 * Policy type for AJP13 parsing that adds nothing to ParsingPolicy; its nested Builder returns
 * itself from self() so the generic builder calls chain on this type, and build yields an
 * Ajp13ParsingPolicy.
 */
package jeus.servlet.ajp13;

import jeus.servlet.engine.ParsingPolicy;

public class Ajp13ParsingPolicy extends ParsingPolicy  {
	private Ajp13ParsingPolicy(Ajp13ParsingPolicy.Builder builder) {
		super(builder);
	}

	public static class Builder extends ParsingPolicy.Builder<Builder> {

		/* (non-Javadoc)
		 * @see jeus.servlet.engine.ParsingPolicy.Builder#build()
		 */
		@Override
		public Ajp13ParsingPolicy build() {
			return new Ajp13ParsingPolicy(this);
		}

		/* (non-Javadoc)
		 * @see jeus.servlet.engine.ParsingPolicy.Builder#self()
		 */
		@Override
		protected Builder self() {
			return this;
		}
	};
}
