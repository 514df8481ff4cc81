package jeus.servlet.jsp.compiler.oldparser;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.PropertyUtil;
import jeus.util.logging.message.ErrorMsgManager;

/**
 * jsp:param, in the body of jsp:forward and of jsp:params in jsp:plugin. Its generator becomes a
 * child of the enclosing action's generator, which writes it in its own code.
 */
final class ParamParser extends Parser {
	private static final String OPEN_PARAM = "<jsp:param"; //$NON-NLS-1$
	private static final String CLOSE_PARAM = "/>"; //$NON-NLS-1$
	private static final String[] validAttributes = { "name", "value" }; //$NON-NLS-1$ //$NON-NLS-2$

	/** The parsers of a body that holds jsp:param elements only. */
	static final Vector ACCEPT_JSPPARAM = new Vector();

	static {
		ACCEPT_JSPPARAM.add(new ParamParser());
	}

	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
			throws JspEngineException {
		if (!reader.matches(OPEN_PARAM))
			return false;
		Mark start = reader.mark();
		reader.advance(OPEN_PARAM.length());
		Hashtable attrs = reader.parseTagAttributes();
		JspParser.checkAttributes("Param", attrs.keys(), validAttributes); //$NON-NLS-1$
		if (attrs.size() != validAttributes.length)
			throw new JspParseException(start, "Param: " + attrs.keySet()); //$NON-NLS-1$
		reader.skipSpaces();
		if (!reader.matches(CLOSE_PARAM))
			throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:param>")); //$NON-NLS-1$
		reader.advance(CLOSE_PARAM.length());
		parser.flushCharData();
		codeGen.addGenerator(new ParamGenerator((String) attrs.get("name"), (String) attrs.get("value"), start, reader.mark(), //$NON-NLS-1$ //$NON-NLS-2$
				xmlViewer == null, codeGen.isELIgnored), "ServiceMethodPhase"); //$NON-NLS-1$
		return true;
	}

	/**
	 * In a plugin it writes an HTML param element; elsewhere the " + \"name=\" + value" part of a
	 * query string, the value URL-encoded when the context's setting says so.
	 */
	static class ParamGenerator extends Generator {
		private final String name;
		private final String value;
		private final boolean isJspDocument;
		private final String elIgnore;

		ParamGenerator(String name, String value, Mark start, Mark stop, boolean isJspDocument, String elIgnore) {
			this.name = name;
			this.value = value;
			this.start = start;
			this.stop = stop;
			this.isJspDocument = isJspDocument;
			this.elIgnore = elIgnore;
		}

		@Override
		public boolean generate(ServletWriter writer, String phase) throws JspEngineException {
			boolean literal = false;
			String expr;
			if (JspUtil.isExpression(value, isJspDocument)) {
				expr = "(" + JspUtil.getExpr(value, isJspDocument) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			} else if (ExpressionEvaluatorParser.checkEL(value, elIgnore)) {
				expr = ExpressionEvaluatorParser.generate(value, null, null);
			} else {
				expr = ServletWriter.quoteString(value);
				literal = true;
			}
			if (parent instanceof PluginParser.PluginGenerator) {
				writer.println("out.write(" + ServletWriter.quoteString("<param name=\"" + name + "\" value=\"") + ");"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				writer.println("out.print(" + expr + ");"); //$NON-NLS-1$ //$NON-NLS-2$
				writer.println("out.write(\"\\\">\");"); //$NON-NLS-1$
				return true;
			}
			if (PropertyUtil.getContextPropertiesFromCurrentThread().URL_ENCODE_JSP_PARAM.value.booleanValue())
				expr = literal ? ServletWriter.quoteString(URLEncoder.encode(value)) : "java.net.URLEncoder.encode(\"\" + " + expr + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			writer.print(" + " + ServletWriter.quoteString(name + "=") + " + " + expr); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		}
	}
}
