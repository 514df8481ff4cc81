/*
 * Parses an element whose prefix names a loaded taglib. It validates the element's attributes
 * against the tag's cached info, reads its body as the declared body content requires, and
 * registers a TagBeginGenerator in both the split and service phases. During generation, the
 * service phase emits a call to the tag's method, whose boolean result tells the enclosing code to
 * stop. The split phase writes that method, then recursively the methods and fragment classes of
 * the tags nested in its body. Nesting is found through the generators' parent links, and the
 * page's shared ScriptingVariableChecker tracks open blocks.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.logging.message.ErrorMsgManager;

/**
 * A custom tag of a library the page declared with a taglib directive. Each tag gets a method
 * beside the service method (split phase) that runs its handler and its body, and returns true
 * when the rest of the page is to be skipped; the service code calls it. A simple tag's body
 * becomes a fragment class.
 */
final class CustomTagParser extends Parser {
	private static final String SERVICE = "ServiceMethodPhase"; //$NON-NLS-1$
	private static final String SPLIT = "SplittedServiceMethodPhase"; //$NON-NLS-1$

	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
			throws JspEngineException {
		// Anything not starting with "<" is left to other parsers with the reader untouched.
		if (!reader.matches("<")) //$NON-NLS-1$
			return false;
		Mark start = reader.mark();
		reader.advance(1);
		String name = reader.parseName();
		int colon = name.indexOf(':');
		// colon > 0 rejects names without a prefix, including ":x"; an unknown prefix also means
		// this is not a custom tag.
		TagLibraryInfoImpl tli = colon > 0 ? codeGen.getTagLibraryInfo(name.substring(0, colon)) : null;
		if (tli == null) {
			// Rewinds to the "<" so another parser can try the element.
			reader.reset(start);
			return false;
		}
		String shortName = name.substring(colon + 1);
		TagInfo ti = tli.getTag(shortName);
		// A name the library's TLD lacks may still be one of its tag files; if it is neither, the
		// element is an error.
		if (ti == null) {
			TagFileInfoImpl tfi = tli.getTagFileInfoImpl(shortName, codeGen.getContentType());
			if (tfi == null)
				throw new JspParseException(start, name);
			ti = tfi.getTagInfo();
		}
		// One TagCache per short name is built on first use and reused for later uses of that tag.
		TagCache cache = tli.getTagCache(shortName);
		if (cache == null) {
			cache = new TagCache(ti);
			tli.putTagCache(shortName, cache);
		}
		// A null viewer means the page is a JSP document, which changes how attribute expressions
		// are recognized.
		boolean isJspDocument = xmlViewer == null;
		Hashtable attrs = reader.parseTagAttributes();
		// Attributes are checked before the body is read, so their errors point at the start tag.
		TagData tagData = checkAttributes(start, name, cache, attrs, isJspDocument, codeGen.isELIgnored);
		reader.skipSpaces();
		parser.flushCharData();
		TagBeginGenerator gen = new TagBeginGenerator(codeGen, name.substring(0, colon), shortName, attrs, cache, tagData, start, isJspDocument);
		// The empty-element form has no body, so the generator gets no children.
		if (reader.matches("/>")) { //$NON-NLS-1$
			reader.advance(2);
			if (xmlViewer != null)
				xmlViewer.addTag(new String(reader.getChars(start, reader.mark())));
		} else {
			if (!reader.matches(">")) //$NON-NLS-1$
				throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<" + name + ">")); //$NON-NLS-1$ //$NON-NLS-2$
			reader.advance(1);
			if (xmlViewer != null)
				xmlViewer.addTag(new String(reader.getChars(start, reader.mark())));
			String bodyContent = ti.getBodyContent();
			// A tagdependent body is not parsed: the text up to the matching end tag becomes one
			// CharDataGenerator.
			if (TagInfo.BODY_CONTENT_TAG_DEPENDENT.equalsIgnoreCase(bodyContent)) {
				// the body is text for the handler, written as it stands
				Mark body = reader.mark();
				Mark end = reader.skipUntil("</" + name + ">"); //$NON-NLS-1$ //$NON-NLS-2$
				// A missing end tag is an unclosed-tag error reported at the start of the body.
				if (end == null)
					throw new JspParseException(body, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<" + name + ">")); //$NON-NLS-1$ //$NON-NLS-2$
				char[] text = reader.getChars(body, end);
				if (xmlViewer != null)
					xmlViewer.addCharData(text);
				// While gen is the parent, the service-phase generator below becomes its child
				// instead of page code.
				codeGen.pushParentGeneratorStack(gen);
				codeGen.addGenerator(new CharDataGenerator(text, body, end, false, codeGen.isPlainText()), SERVICE);
				codeGen.popParentGeneratorStack();
			} else {
				// An "empty" body is still parsed, and any child it produced is an error
				// afterwards; a scriptless body is parsed in SCRIPTLESS mode.
				boolean empty = TagInfo.BODY_CONTENT_EMPTY.equalsIgnoreCase(bodyContent);
				JspbodyParser.parse(this, xmlViewer, reader, parser, codeGen, gen, name,
						TagInfo.BODY_CONTENT_SCRIPTLESS.equalsIgnoreCase(bodyContent) ? JspParser.SCRIPTLESS : null, null, empty);
				if (empty && gen.hasChildren())
					throw new JspParseException(start, name + ": " + bodyContent); //$NON-NLS-1$
			}
			if (xmlViewer != null)
				xmlViewer.addTag("</" + name + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Only a simple tag with a body gets a fragment class, named "_jspx_fragment_" plus the
		// tag's variable.
		if (cache.is(SimpleTag.class) && gen.hasChildren())
			new FragmentClassGenerator("_jspx_fragment_" + gen.var, gen); //$NON-NLS-1$
		// stop is set after the whole element, end tag included.
		gen.stop = reader.mark();
		// CodeGenerator skips this split registration while a custom tag generator is on its
		// parent stack; that enclosing tag's generateSplit writes the method instead.
		codeGen.addGenerator(gen, SPLIT);
		// In the service phase it becomes a child of the current parent if there is one, otherwise
		// page code.
		codeGen.addGenerator(gen, SERVICE);
		return true;
	}

	/**
	 * Required attributes must be given; an attribute needs a setter unless the tag takes dynamic
	 * attributes; the tag's extra info must find the attributes valid.
	 */
	private static TagData checkAttributes(Mark start, String name, TagCache cache, Hashtable attrs, boolean isJspDocument,
			String elIgnored) throws JspParseException {
		// getAttributes may return null, which the loop treats as no declared attributes.
		TagAttributeInfo[] declared = cache.tagInfo.getAttributes();
		for (int i = 0; declared != null && i < declared.length; i++) {
			// Required attributes are checked for presence only, so an empty value passes.
			if (declared[i].isRequired() && !attrs.containsKey(declared[i].getName()))
				throw new JspParseException(start, name + ": " + declared[i].getName()); //$NON-NLS-1$
		}
		Hashtable<String, Object> data = new Hashtable<>();
		for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
			String attr = (String) e.nextElement();
			String value = (String) attrs.get(attr);
			// Without a setter, an attribute is allowed only when the tag takes dynamic
			// attributes.
			if (cache.setter(attr) == null && !cache.tagInfo.hasDynamicAttributes())
				throw new JspParseException(start, name + ": " + attr); //$NON-NLS-1$
			boolean runtime = JspUtil.isExpression(value, isJspDocument) || ExpressionEvaluatorParser.checkEL(value, elIgnored);
			// Runtime values are marked REQUEST_TIME_VALUE, so the tag's validation sees them as
			// unknown at translation time.
			data.put(attr, runtime ? TagData.REQUEST_TIME_VALUE : value);
		}
		TagData tagData = new TagData(data);
		ValidationMessage[] messages = cache.tagInfo.validate(tagData);
		// Only the first validation message goes into the exception.
		if (messages != null && messages.length > 0)
			throw new JspParseException(start, name + ": " + messages[0].getMessage()); //$NON-NLS-1$
		return tagData;
	}

	static final class TagBeginGenerator extends TagGenerator {
		/**
		 * Names the handler's local variable in the generated method, and also forms the method
		 * and fragment class names.
		 */
		final String var;
		private final Hashtable attrs;
		private final TagCache cache;
		private final TagData tagData;
		private final boolean isJspDocument;
		private final String elIgnore;
		private final ScriptingVariableChecker svChecker;

		TagBeginGenerator(CodeGenerator codeGen, String prefix, String shortName, Hashtable attrs, TagCache cache, TagData tagData,
				Mark start, boolean isJspDocument) {
			// The out stack, content stack, variable numbers and checker are the page's own,
			// shared by every tag generator of the page.
			super(codeGen.peekTagOutStack(), codeGen.tagContentStack, codeGen.tagVarNumbers, codeGen.svChecker);
			this.svChecker = codeGen.svChecker;
			this.attrs = attrs;
			this.cache = cache;
			this.tagData = tagData;
			this.start = start;
			this.isJspDocument = isJspDocument;
			this.elIgnore = codeGen.isELIgnored;
			this.var = getTagVarName(prefix, shortName);
		}

		@Override
		public boolean generate(ServletWriter w, String phase) throws JspEngineException {
			if (SERVICE.equals(phase)) {
				Generator encl = enclosing();
				boolean inFragment = encl instanceof FragmentClassGenerator;
				// In a fragment class the context and parent come from the fragment itself;
				// elsewhere the parent is the enclosing tag's handler variable, or null at the top
				// level.
				String args = inFragment ? "(javax.servlet.jsp.PageContext) getJspContext(), getParentTag()" //$NON-NLS-1$
						: "pageContext, " + (encl == null ? "null" : ((TagBeginGenerator) encl).var); //$NON-NLS-1$ //$NON-NLS-2$
				w.println("if (_jspx_meth_" + var + "(" + args + "))"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				w.pushIndent();
				// When the tag says skip, a fragment throws SkipPageException, the service method
				// returns, and an enclosing tag method returns true so its own caller skips too.
				w.println(inFragment ? "throw new javax.servlet.jsp.SkipPageException();" : encl == null ? "return;" : "return true;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				w.popIndent();
				return true;
			}
			// Any other phase writes nothing.
			if (!SPLIT.equals(phase))
				return false;
			writeMethod(w);
			generateSplit(this, w);
			return true;
		}

		/** The fragment classes and the methods of the tags in gen's body, at any depth. */
		private static void generateSplit(Generator gen, ServletWriter w) throws JspEngineException {
			for (int i = 0; i < gen.children.size(); i++) {
				Generator child = (Generator) gen.children.get(i);
				if (child instanceof TagBeginGenerator || child instanceof FragmentClassGenerator)
					child.generateCode(w, SPLIT);
				// A nested tag's generateCode already writes its own nested tags, so recursion
				// stops at tags but descends through every other generator, fragments included.
				if (!(child instanceof TagBeginGenerator))
					generateSplit(child, w);
			}
		}

		/** The nearest enclosing tag or fragment, null at the page's top level. */
		private Generator enclosing() {
			// Walks parent links, passing over any generators that are neither tags nor fragments.
			for (Generator g = parent; g != null; g = g.parent) {
				if (g instanceof TagBeginGenerator || g instanceof FragmentClassGenerator)
					return g;
			}
			return null;
		}

		private void writeMethod(ServletWriter w) throws JspEngineException {
			String cls = cache.tagInfo.getTagClassName();
			VariableInfo[] vi = cache.tagInfo.getVariableInfo(tagData);
			TagVariableInfo[] tvi = cache.tagInfo.getTagVariableInfos();
			Checker braces = svChecker.braceCheck, tags = svChecker.customTagCheck;
			w.println("private boolean _jspx_meth_" + var //$NON-NLS-1$
					+ "(javax.servlet.jsp.PageContext pageContext, javax.servlet.jsp.tagext.JspTag _jspx_parent) throws Throwable {"); //$NON-NLS-1$
			w.pushIndent();
			// Opened for the whole method, so variables declared in it count as open only until
			// the matching close below.
			tags.open();
			w.println("javax.servlet.jsp.JspWriter out = pageContext.getOut();"); //$NON-NLS-1$
			w.println(cls + " " + var + " = new " + cls + "();"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			boolean simple = cache.is(SimpleTag.class);
			if (simple) {
				w.println(var + ".setJspContext(pageContext);"); //$NON-NLS-1$
				w.println(var + ".setParent(_jspx_parent);"); //$NON-NLS-1$
			} else {
				w.println(var + ".setPageContext(pageContext);"); //$NON-NLS-1$
				// A classic handler needs a Tag parent, so a simple-tag parent is wrapped in a
				// TagAdapter; a null or Tag parent is only cast.
				w.println(var + ".setParent(_jspx_parent == null || _jspx_parent instanceof javax.servlet.jsp.tagext.Tag" //$NON-NLS-1$
						+ " ? (javax.servlet.jsp.tagext.Tag) _jspx_parent" //$NON-NLS-1$
						+ " : new javax.servlet.jsp.tagext.TagAdapter((javax.servlet.jsp.tagext.SimpleTag) _jspx_parent));"); //$NON-NLS-1$
			}
			for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
				String attr = (String) e.nextElement();
				Method setter = cache.setter(attr);
				if (setter == null)
					w.println(var + ".setDynamicAttribute(null, " + ServletWriter.quoteString(attr) + ", " + value(attr, Object.class) + ");"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				else
					w.println(var + "." + setter.getName() + "(" + value(attr, setter.getParameterTypes()[0]) + ");"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			if (simple) {
				if (hasChildren())
					w.println(var + ".setJspBody(new _jspx_fragment_" + var + "(pageContext, " + var + "));"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				w.println(var + ".doTag();"); //$NON-NLS-1$
				// For a simple tag the AT_BEGIN variables are declared after doTag, because its
				// body ran inside the fragment.
				declareVariables(w, vi, tvi, true, true, VariableInfo.AT_BEGIN, braces, tags);
			} else {
				String eval = var + "_eval"; //$NON-NLS-1$
				w.println("int " + eval + " = " + var + ".doStartTag();"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// For a classic tag they are declared right after doStartTag, before the body.
				declareVariables(w, vi, tvi, true, true, VariableInfo.AT_BEGIN, braces, tags);
				if (hasChildren())
					writeBody(w, eval, vi, tvi);
				// release runs on both paths; SKIP_PAGE returns true so every caller up the chain
				// stops.
				w.println("if (" + var + ".doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {"); //$NON-NLS-1$ //$NON-NLS-2$
				w.pushIndent();
				w.println(var + ".release();"); //$NON-NLS-1$
				w.println("return true;"); //$NON-NLS-1$
				w.popIndent();
				w.println("}"); //$NON-NLS-1$
				w.println(var + ".release();"); //$NON-NLS-1$
			}
			declareVariables(w, vi, tvi, true, true, VariableInfo.AT_END, braces, tags);
			// false tells the caller to continue with the rest of the page.
			w.println("return false;"); //$NON-NLS-1$
			tags.close();
			w.popIndent();
			w.println("}"); //$NON-NLS-1$
		}

		private void writeBody(ServletWriter w, String eval, VariableInfo[] vi, TagVariableInfo[] tvi) throws JspEngineException {
			boolean buffered = cache.is(BodyTag.class);
			Checker braces = svChecker.braceCheck, tags = svChecker.customTagCheck;
			String isBuffered = eval + " == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED"; //$NON-NLS-1$
			// Any doStartTag result other than SKIP_BODY enters the body.
			w.println("if (" + eval + " != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {"); //$NON-NLS-1$ //$NON-NLS-2$
			w.pushIndent();
			tags.open();
			// Only BodyTag handlers push a body, and only when doStartTag asked for buffering; out
			// then refers to the BodyContent until it is popped after the loop.
			if (buffered) {
				w.println("if (" + isBuffered + ") {"); //$NON-NLS-1$ //$NON-NLS-2$
				w.pushIndent();
				w.println("out = pageContext.pushBody();"); //$NON-NLS-1$
				w.println(var + ".setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);"); //$NON-NLS-1$
				w.println(var + ".doInitBody();"); //$NON-NLS-1$
				w.popIndent();
				w.println("}"); //$NON-NLS-1$
			}
			// Runs once before the loop; the two calls inside run at the start of every pass.
			declareVariables(w, vi, tvi, true, false, VariableInfo.NESTED, braces, tags);
			w.println("do {"); //$NON-NLS-1$
			w.pushIndent();
			declareVariables(w, vi, tvi, false, true, VariableInfo.NESTED, braces, tags);
			declareVariables(w, vi, tvi, false, true, VariableInfo.AT_BEGIN, braces, tags);
			for (int i = 0; i < children.size(); i++)
				((Generator) children.get(i)).generateCode(w, SERVICE);
			w.popIndent();
			// Only an IterationTag can repeat the body; for any other tag the loop runs once.
			w.println("} while (" + (cache.is(IterationTag.class) //$NON-NLS-1$
					? var + ".doAfterBody() == javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN" : "false") + ");"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// out is restored only when a body was pushed.
			if (buffered)
				w.println("if (" + isBuffered + ") out = pageContext.popBody();"); //$NON-NLS-1$ //$NON-NLS-2$
			tags.close();
			w.popIndent();
			w.println("}"); //$NON-NLS-1$
		}

		/** Java source for an attribute value given to a setter of the given type. */
		private String value(String attr, Class type) {
			String value = (String) attrs.get(attr);
			String typeName = type.getCanonicalName();
			// Checked in order: scripting expression, then EL, then a literal converted by the
			// setter's type.
			if (JspUtil.isExpression(value, isJspDocument))
				return JspUtil.getExpr(value, isJspDocument);
			if (ExpressionEvaluatorParser.checkEL(value, elIgnore))
				return ExpressionEvaluatorParser.generate(value, typeName, null);
			// String and Object setters take the literal as a quoted string.
			if (type == String.class || type == Object.class)
				return ServletWriter.quoteString(value);
			// unwrap turns a wrapper into its primitive and leaves other types as they are, e.g.
			// Integer or int gives int, while Date stays Date.
			Class primitive = MethodType.methodType(type).unwrap().returnType();
			if (primitive == char.class)
				return value.isEmpty() ? "(char) 0" : "(char) " + (int) value.charAt(0); //$NON-NLS-1$ //$NON-NLS-2$
			if (primitive.isPrimitive())
				return MethodType.methodType(type).wrap().returnType().getName() + ".valueOf(" + ServletWriter.quoteString(value) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			// Any other type is converted at run time through Jasper's property editor lookup and
			// cast to the setter's type.
			return "(" + typeName + ") org.apache.jasper.runtime.JspRuntimeLibrary.getValueFromPropertyEditorManager(" + typeName //$NON-NLS-1$ //$NON-NLS-2$
					+ ".class, " + ServletWriter.quoteString(attr) + ", " + ServletWriter.quoteString(value) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
