package jeus.servlet.jsp.compiler.oldparser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.logging.message.ErrorMsgManager;

/**
 * jsp:plugin: an HTML object element for a Java applet or bean, holding the jsp:params of the
 * body as param elements and the jsp:fallback body as the element's alternative content.
 */
final class PluginParser extends Parser {
	private static final String OPEN_PLUGIN = "<jsp:plugin"; //$NON-NLS-1$
	private static final String CLOSE_PLUGIN = "</jsp:plugin>"; //$NON-NLS-1$
	private static final String OPEN_PARAMS = "<jsp:params>"; //$NON-NLS-1$
	private static final String CLOSE_PARAMS = "</jsp:params>"; //$NON-NLS-1$
	private static final String[] validAttributes = { "type", "code", "codebase", "align", "archive", "height", "hspace", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"jreversion", "name", "vspace", "width", "nspluginurl", "iepluginurl", "mayscript" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	private static final Vector ACCEPT_FALLBACK = new Vector();

	static {
		ACCEPT_FALLBACK.add(new FallbackParser());
	}

	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
			throws JspEngineException {
		if (!reader.matches(OPEN_PLUGIN))
			return false;
		Mark start = reader.mark();
		reader.advance(OPEN_PLUGIN.length());
		Hashtable attrs = reader.parseTagAttributes();
		JspParser.checkAttributes("Plugin", attrs.keys(), validAttributes); //$NON-NLS-1$
		if (attrs.get("type") == null || attrs.get("code") == null) //$NON-NLS-1$ //$NON-NLS-2$
			throw new JspParseException(start, "Plugin: " + attrs.keySet()); //$NON-NLS-1$
		reader.skipSpaces();
		parser.flushCharData();
		PluginGenerator gen = new PluginGenerator(attrs, start, xmlViewer == null);
		if (reader.matches("/>")) { //$NON-NLS-1$
			reader.advance(2);
			if (xmlViewer != null)
				xmlViewer.addTag(new String(reader.getChars(start, reader.mark())));
		} else {
			if (!reader.matches(">")) //$NON-NLS-1$
				throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:plugin>")); //$NON-NLS-1$
			reader.advance(1);
			reader.skipSpaces();
			Mark body = reader.mark();
			if (reader.matches(OPEN_PARAMS)) {
				reader.advance(OPEN_PARAMS.length());
				JspbodyParser.parse(this, xmlViewer, reader, parser, codeGen, gen, "jsp:params", ParamParser.ACCEPT_JSPPARAM, null, true); //$NON-NLS-1$
			}
			reader.skipSpaces();
			// The XML view gets the tags here; the fallback body's elements are recorded as they are parsed.
			boolean fallback = reader.matches(FallbackParser.FALLBACK_START);
			if (xmlViewer != null)
				xmlViewer.addTag(new String(reader.getChars(start, body)) + new String(reader.getChars(body, reader.mark())).trim()
						+ (fallback ? FallbackParser.FALLBACK_START : "")); //$NON-NLS-1$
			JspbodyParser.parse(this, xmlViewer, reader, parser, codeGen, gen, "jsp:plugin", ACCEPT_FALLBACK, null, true); //$NON-NLS-1$
			if (xmlViewer != null)
				xmlViewer.addTag((fallback ? "</jsp:fallback>" : "") + CLOSE_PLUGIN); //$NON-NLS-1$ //$NON-NLS-2$
		}
		gen.stop = reader.mark();
		codeGen.addGenerator(gen, "ServiceMethodPhase"); //$NON-NLS-1$
		return true;
	}

	static class PluginGenerator extends Generator {
		private final Hashtable attrs;
		private final boolean isJspDocument;

		PluginGenerator(Hashtable attrs, Mark start, boolean isJspDocument) {
			this.attrs = attrs;
			this.start = start;
			this.isJspDocument = isJspDocument;
		}

		@Override
		public boolean generate(ServletWriter writer, String phase) throws JspEngineException {
			String type = "bean".equals(attrs.get("type")) ? "application/x-java-bean" : "application/x-java-applet"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			String version = (String) attrs.get("jreversion"); //$NON-NLS-1$
			write(writer, "<object type=\"" + type + (version != null ? ";version=" + version : "") + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			String[] htmlAttrs = { "name", "align", "width", "height", "hspace", "vspace" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			for (int i = 0; i < htmlAttrs.length; i++) {
				if (attrs.get(htmlAttrs[i]) != null) {
					write(writer, " " + htmlAttrs[i] + "=\""); //$NON-NLS-1$ //$NON-NLS-2$
					writer.println("out.print(" + value(htmlAttrs[i]) + ");"); //$NON-NLS-1$ //$NON-NLS-2$
					write(writer, "\""); //$NON-NLS-1$
				}
			}
			write(writer, ">"); //$NON-NLS-1$
			String[] params = { "code", "codebase", "archive", "mayscript" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			for (int i = 0; i < params.length; i++) {
				if (attrs.get(params[i]) != null) {
					write(writer, "<param name=\"" + params[i] + "\" value=\""); //$NON-NLS-1$ //$NON-NLS-2$
					writer.println("out.print(" + value(params[i]) + ");"); //$NON-NLS-1$ //$NON-NLS-2$
					write(writer, "\">"); //$NON-NLS-1$
				}
			}
			for (Enumeration e = children.elements(); e.hasMoreElements();)
				((Generator) e.nextElement()).generateCode(writer, phase);
			write(writer, "</object>"); //$NON-NLS-1$
			return true;
		}

		private static void write(ServletWriter writer, String text) {
			writer.println("out.write(" + ServletWriter.quoteString(text) + ");"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		private String value(String name) {
			String v = (String) attrs.get(name);
			return JspUtil.isExpression(v, isJspDocument) ? "(" + JspUtil.getExpr(v, isJspDocument) + ")" : ServletWriter.quoteString(v); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
