/*
 * Compiles <jsp:forward page="..."/>, with or without a body of <jsp:param> elements, into a
 * guarded pageContext.forward call. accept reads the tag attributes and allows only "page". For
 * the body form it pushes a ForwardGenerator as parent while the body is parsed with only
 * jsp:param accepted, then fixes the generator's end mark once the closing tag is consumed.
 * ForwardGenerator later writes out.clear(), the forward call with the target and any parameters
 * appended, and a return statement.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.logging.message.ErrorMsgManager;

final class ForwardParser extends Parser {
	private static final String OPEN_FORWARD = "<jsp:forward"; //$NON-NLS-1$
	private static final String CLOSE_FORWARD_NO_BODY = "/>"; //$NON-NLS-1$
	private static final String CLOSE_FORWARD_BODY = ">"; //$NON-NLS-1$
	private static final String CLOSE_FORWARD = "</jsp:forward>"; //$NON-NLS-1$

	private static final String OPEN_INDIVIDUAL_PARAM = "<jsp:param"; //$NON-NLS-1$
	private static final String CLOSE_INDIVIDUAL_PARAM = "/>"; //$NON-NLS-1$

	/**
	 * Shared list built once at class load, holding a single ParamParser.
	 */
	public static final Vector JSP_PARAM = new Vector();

	static
	{
		JSP_PARAM.add(new ParamParser());

	}

	/**
	 * The only attribute checkAttributes lets through for this tag.
	 */
	private final static String validAttributes[] = {
		"page" //$NON-NLS-1$
	}; 
	
	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader,
			JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
		// A null viewer marks a JSP document. It changes how expression attributes are recognised
		// and skips viewer recording.
		boolean isJspDocument = xmlViewer == null;
		if (reader.matches(OPEN_FORWARD))
		{
			Generator gen = null;
			Mark start = reader.mark();
			Mark stop = null;
			
			reader.advance(OPEN_FORWARD.length());
			Hashtable attrs = reader.parseTagAttributes();
			Hashtable param = new Hashtable();
			JspParser.checkAttributes("Forward", attrs.keys(), validAttributes); //$NON-NLS-1$
			reader.skipSpaces();
			// Anything other than "/>" must be ">" opening a body; otherwise the tag is reported
			// as unterminated.
			if (!reader.matches(CLOSE_FORWARD_NO_BODY))
			{
				// Has body?
				if (!reader.matches(CLOSE_FORWARD_BODY))
					throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:forward>")); //$NON-NLS-1$
				
				reader.advance(CLOSE_FORWARD_BODY.length());
				reader.skipSpaces();

				// The generator is created before the body is parsed, with no end mark yet, so it
				// can be the parent of the nested parameters.
				gen = new ForwardGenerator(attrs, param, start, null,
						isJspDocument, codeGen.isELIgnored);
				// An immediate </jsp:forward> means an empty body, so no nested parse runs.
				if (!reader.matches(CLOSE_FORWARD))
				{
					// loop to parse parameters
					parser.flushCharData();
					// Push and pop must bracket the nested parse, which stops at CLOSE_FORWARD and
					// accepts only jsp:param elements, so what it reads is parsed with this
					// generator as current parent.
					codeGen.pushParentGeneratorStack(gen);
					parser.parse(this, CLOSE_FORWARD, ParamParser.ACCEPT_JSPPARAM,
							null, true);
					parser.flushCharData();

					codeGen.popParentGeneratorStack();
					reader.skipSpaces();
				}

				if (!reader.matches(CLOSE_FORWARD))
					throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:forward>")); //$NON-NLS-1$
				reader.advance(CLOSE_FORWARD.length());
				stop = reader.mark();

				// The end mark is set only now, after the closing tag has been consumed.
				gen.stop = stop;
				parser.flushCharData();
			}
			else
			{
				reader.advance(CLOSE_FORWARD_NO_BODY.length());
				stop = reader.mark();
				parser.flushCharData();
				gen = new ForwardGenerator(attrs,
						param, start, stop, isJspDocument, codeGen.isELIgnored);
			}
			if (!isJspDocument)
				xmlViewer.addForward(reader, start, stop);
			codeGen.addGenerator(gen, "ServiceMethodPhase"); //$NON-NLS-1$
			return true;
		}
		return false;
	}

	class ForwardGenerator extends Generator {

		String page;

		boolean isExpression = false;

		boolean isJspDocument = false;

		Hashtable params;

		private String elIgnore;

		public ForwardGenerator(Hashtable attrs, Hashtable param, Mark start,
				Mark stop, boolean isJspDocument, String elIgnore)
				throws JspEngineException {
			this.start = start;
			this.stop = stop;
			this.elIgnore = elIgnore;

			// A count other than one is an error only when the J2EE-compatible property is on.
			// Otherwise the check is skipped, and a missing page is caught just below.
			if (attrs.size() != 1)
			{
				if (WebProperties.J2EE_COMPATIBLE.value.booleanValue())
				{
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5576));
				}
			}
			
			page = (String) attrs.get("page"); //$NON-NLS-1$
			if (page == null)
			{
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5577));
			}
			this.params = param;
			this.isJspDocument = isJspDocument;
			// Decides once whether page is a request-time expression; generate uses this to choose
			// how to render the target.
			isExpression = JspUtil.isExpression(page, isJspDocument);
		}

		@Override
		public boolean generate(ServletWriter writer, String phase) throws JspEngineException {
			String forwardedPage = null;

			// An EL value takes precedence, then a request-time expression. Otherwise the literal
			// is trimmed of trailing space and quoted as a Java string.
			if (ExpressionEvaluatorParser.checkEL(page, elIgnore))
				forwardedPage = ExpressionEvaluatorParser.generate(page, null,
						null);
			else
			
			if (isExpression)
				forwardedPage = JspUtil.getExpr(page, isJspDocument);
			else
				forwardedPage = ServletWriter
						.quoteString(JspUtil.trimTrailingSpace(page));

			// wrapped in if (true) so that code generated after the return
			// still compiles
			writer
					.println("if (true) {");
			writer.pushIndent();
			writer.println("out.clear();");
			
			writer.indent();
			writer.print("pageContext.forward(" + forwardedPage); //$NON-NLS-1$

			// Looked up in the rendered target text, so a literal such as "a.jsp?x=1" makes the
			// first appended separator "&" instead of "?".
			boolean hasQstr = forwardedPage.indexOf("?") >= 0; //$NON-NLS-1$
			
			// initial stays true until the first separator is chosen, and that state carries over
			// from the params loop into the body loop.
			boolean initial = true;
			String sep = "?";
			// params from url
			if (params.size() > 0) {
				// The context properties decide whether parameter values are URL-encoded. They are
				// read only when there are parameters.
				WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
				for (Enumeration enumeration = params.keys(); enumeration
						.hasMoreElements();) {
					String key = (String) enumeration.nextElement();
					String[] value = (String[]) params.get(key);

					if (initial) {
						if (hasQstr)
							sep = "&";
						else
							sep = "?";
						initial = false;
					} else
						sep = "&";
					writer.print(" + \"" + sep); //$NON-NLS-1$

					// Parameter names must be static text; a request-time expression or EL in a
					// name is rejected.
					if (JspUtil.isExpression(key, isJspDocument))
						throw new JspParseException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5375));

					if (ExpressionEvaluatorParser.checkEL(key, elIgnore))
						throw new JspParseException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5375));

					writer.print(" + \"" + key + "=\""); //$NON-NLS-1$ //$NON-NLS-2$

					// Each value becomes one concatenation term. An expression or EL value is
					// evaluated at request time and, when encoding is on, wrapped in a call to
					// URLEncoder.encode. A literal is encoded now, at compile time.
					for (int i = 0; i < value.length; i++) {
						if (JspUtil.isExpression(value[i], isJspDocument)) {
							String tmpStr = null;
							if (props.URL_ENCODE_JSP_PARAM.value.booleanValue())
							{
								tmpStr = "java.net.URLEncoder.encode(\"\" + (" + //$NON-NLS-1$
												JspUtil.getExpr(value[i],
														isJspDocument) + "))";
							}
							else
							{
								tmpStr = "(" + //$NON-NLS-1$
												JspUtil.getExpr(value[i],
														isJspDocument) + ")";
							}
							writer
									.print(" + " + tmpStr); //$NON-NLS-1$
						} else if (ExpressionEvaluatorParser.checkEL(value[i], elIgnore)) {
							String tmpStr = null;
							if (props.URL_ENCODE_JSP_PARAM.value.booleanValue())
							{
								tmpStr = "java.net.URLEncoder.encode(\"\" + (" + //$NON-NLS-1$
												ExpressionEvaluatorParser.generate(value[i], null,
														null) + "))";
							}
							else
							{
								tmpStr = "(" + //$NON-NLS-1$
												ExpressionEvaluatorParser.generate(value[i], null,
														null) + ")";
							}
							writer
									.print(" + " + tmpStr); //$NON-NLS-1$
						} else {
							String tmpStr = null;
							if (props.URL_ENCODE_JSP_PARAM.value.booleanValue())
							{
								tmpStr = "\"" + URLEncoder.encode(value[i]) + "\""; //$NON-NLS-1$ //$NON-NLS-2$
							}
							else
							{
								tmpStr = "\"" + value[i] + "\""; //$NON-NLS-1$ //$NON-NLS-2$
							}
							writer
									.print(" + " + tmpStr); //$NON-NLS-1$
						}
					}
				}

			}

			// forward action body
			if (hasChildren()) {
				for (Enumeration enumeration = children.elements(); enumeration
						.hasMoreElements();) {
					// Each body child gets its own separator before it, using the same rule: "?"
					// first unless the target already has one, then "&".
					if (initial) {
						if (hasQstr)
							sep = "&";
						else
							sep = "?";
						initial = false;
					} else
						sep = "&";
					writer.print(" + \"" + sep + "\""); //$NON-NLS-1$ //$NON-NLS-2$
					Generator gen = (Generator) enumeration.nextElement();
					// Only jsp:param generators write output. Template text between them is marked
					// obsolete so generateCode skips it, and any other child is an error.
					if (gen instanceof ParamParser.ParamGenerator) {
						gen.generate(writer, phase);
					} else if (gen instanceof VariableCharDataGenerator) {
						gen.setObsolete();
					} else if (gen instanceof CharDataGenerator) {
						gen.setObsolete();
					} else
						throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5573));
				}
			}

			writer.println(");");
			// A generator with no parent writes a bare return; and one nested under a parent
			// writes return true;.
			if (parent == null) {
				writer.println("return;");
			} else {
				writer.println("return true;");
			}
			writer.popIndent();
			writer.println("}");
			return true;

		}
	}

}
