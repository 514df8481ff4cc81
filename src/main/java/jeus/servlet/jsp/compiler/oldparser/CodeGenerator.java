package jeus.servlet.jsp.compiler.oldparser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.apache.tomcat.util.descriptor.tld.TldResourcePath;
import org.xml.sax.SAXException;

import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;

/**
 * Collects the generators of one page per phase: "TemplateStringDeclarationPhase" (class
 * constants), "SplittedServiceMethodPhase" (methods and classes beside the service method) and
 * "ServiceMethodPhase" (the service method's body), and writes a phase through a ServletWriter.
 * While an element's generator is on the parent stack, the service code of its body goes to it as
 * children; an enclosing custom tag also walks them in the split phase.
 */
public class CodeGenerator {
	private static final String SERVICE = "ServiceMethodPhase"; //$NON-NLS-1$

	/** "true" when EL is ignored on the page. */
	String isELIgnored;
	String contentType;
	final Stack tagContentStack = new Stack();
	final Hashtable tagVarNumbers = new Hashtable();
	final ScriptingVariableChecker svChecker = new ScriptingVariableChecker();

	private final JspEngine engine;
	private final ServletContext context;
	private final Map<String, TldResourcePath> tldMap;
	private final Hashtable<String, Vector<Generator>> phases = new Hashtable<>();
	private final Stack<Generator> parents = new Stack<>();
	private final Stack tagOutStack = new Stack();
	private final BeanCache beanCache = new BeanCache();
	private final Hashtable<String, TagLibraryInfoImpl> taglibs = new Hashtable<>();
	private int charDataCount;

	/**
	 * context resolves taglib uris that are paths and tag directories; tldMap maps the uris the
	 * application's TLDs declare to them (may be null).
	 */
	public CodeGenerator(JspEngine engine, ServletContext context, Map<String, TldResourcePath> tldMap) {
		this.engine = engine;
		this.context = context;
		this.tldMap = tldMap;
	}

	public void addGenerator(Generator gen, String phase) throws JspEngineException {
		if (SERVICE.equals(phase))
			gen.init(engine);
		if (!parents.isEmpty() && SERVICE.equals(phase)) {
			parents.peek().addChild(gen);
			return;
		}
		for (int i = 0; "SplittedServiceMethodPhase".equals(phase) && i < parents.size(); i++) { //$NON-NLS-1$
			if (parents.get(i) instanceof CustomTagParser.TagBeginGenerator)
				return;
		}
		Vector<Generator> gens = phases.get(phase);
		if (gens == null)
			phases.put(phase, gens = new Vector<>());
		gens.add(gen);
	}

	/** Writes the generators of one phase in the order they were added. */
	public void generate(ServletWriter writer, String phase) throws JspEngineException {
		Vector<Generator> gens = phases.get(phase);
		for (int i = 0; gens != null && i < gens.size(); i++)
			gens.get(i).generateCode(writer, phase);
	}

	public void pushParentGeneratorStack(Generator gen) {
		parents.push(gen);
	}

	public void popParentGeneratorStack() {
		parents.pop();
	}

	public BeanCache getBeanCache() {
		return beanCache;
	}

	/**
	 * Template text: with EL it is written as one evaluated expression; otherwise as class
	 * constants of at most ONE_WRITE_LIMIT characters, each written to the current output.
	 */
	public void handleCharData(char[] data) throws JspEngineException {
		boolean plainText = isPlainText();
		String text = new String(data);
		if (ExpressionEvaluatorParser.checkEL(text, isELIgnored)) {
			addGenerator(new CharDataGenerator(ExpressionEvaluatorParser.generate(text, null, null).toCharArray(), null, null, true, plainText), SERVICE);
			return;
		}
		for (int from = 0; from < data.length; from += VariableCharDataGenerator.ONE_WRITE_LIMIT) {
			int limit = Math.min(data.length, from + VariableCharDataGenerator.ONE_WRITE_LIMIT);
			Generator gen = new VariableCharDataGenerator(getCharDataVariable(), data, null, null, limit, from, plainText, tagOutStack);
			addGenerator(gen, "TemplateStringDeclarationPhase"); //$NON-NLS-1$
			addGenerator(gen, SERVICE);
		}
	}

	/** A taglib directive (attribute values are Vectors): loads the library for its prefix. */
	public void handleDirective(String directive, Mark start, Mark stop, Hashtable attrs) throws JspEngineException {
		String prefix = first(attrs, "prefix"), uri = first(attrs, "uri"), tagdir = first(attrs, "tagdir"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (prefix == null || (uri == null) == (tagdir == null))
			throw new JspParseException(start, directive + " " + attrs.keySet()); //$NON-NLS-1$
		try {
			TLDInfo info = uri != null ? TLDInfo.load(context, tldMap, uri) : TLDInfo.forTagDir(context, tagdir);
			taglibs.put(prefix, new TagLibraryInfoImpl(info, uri != null ? uri : tagdir, prefix));
		} catch (IOException | SAXException e) {
			throw new JspEngineException(start + " " + (uri != null ? uri : tagdir), e); //$NON-NLS-1$
		}
	}

	private static String first(Hashtable attrs, String name) {
		Vector values = (Vector) attrs.get(name);
		return values == null ? null : (String) values.get(0);
	}

	public TagLibraryInfoImpl getTagLibraryInfo(String prefix) {
		return taglibs.get(prefix);
	}

	/** A new name for a template text constant. */
	public String getCharDataVariable() {
		return "_jspx_char_data_" + charDataCount++; //$NON-NLS-1$
	}

	/** The names of the current outputs, innermost last; empty means "out". */
	public Stack peekTagOutStack() {
		return tagOutStack;
	}

	boolean isPlainText() {
		return contentType != null && contentType.indexOf("text/plain") >= 0; //$NON-NLS-1$
	}

	public String getContentType() {
		return contentType;
	}
}
