/*
 * Compiles an empty <jsp:getProperty name="..." property="..."/> tag into an out.print of a
 * property value read at request time. accept checks the attributes, requires "/>", records the
 * tag in the XML viewer when one is given, and queues a GetPropertyGenerator for the service
 * method. The generator looks the bean up by name with pageContext.findAttribute and reads the
 * property through JspMethodProxy.getProperty.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.logging.message.ErrorMsgManager;

final class GetPropertyParser extends Parser {

    private static final String OPEN_GETPROPERTY = "<jsp:getProperty"; //$NON-NLS-1$
	private static final String CLOSE_GETPROPERTY = "/>"; //$NON-NLS-1$

    /**
     * The only attribute names checkAttributes accepts here. Presence of property is enforced
     * later, in generate.
     */
    private final static String[] validAttributes = {
        "name", //$NON-NLS-1$
        "property" //$NON-NLS-1$
    };

    public GetPropertyParser() {
    	super();
    }


	@Override
	public boolean accept(CodeGenerator codeGen, JspReader reader,
			JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {

		if (reader.matches(OPEN_GETPROPERTY))
		{
			
			Mark start = reader.mark();
			reader.advance(OPEN_GETPROPERTY.length());
			Hashtable attrs = reader.parseTagAttributes();
			JspParser.checkAttributes("getProperty", attrs.keys(), validAttributes); //$NON-NLS-1$
			reader.skipSpaces();
			// A body form is not supported; anything but "/>" after the attributes is reported as
			// an unterminated tag.
			if (!reader.matches(CLOSE_GETPROPERTY))
			{
				throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:getProperty>")); //$NON-NLS-1$
			}
			reader.advance(CLOSE_GETPROPERTY.length());
			Mark stop = reader.mark();
			// Flushes pending template text so it comes before the printed value.
			parser.flushCharData();
			if (xmlViewer != null)
				xmlViewer.addGetProperty(reader, start, stop);
			
			BeanCache beanInfo = codeGen.getBeanCache();

			// beanCache's success or failure does not affect a jsp's finding a bean at runtime
			Generator gen = new GetPropertyGenerator(attrs, beanInfo, start,
					stop);

			codeGen.addGenerator(gen, "ServiceMethodPhase"); //$NON-NLS-1$
			return true;
		}
		return false;
	}

    // jsp.getProperty
    class GetPropertyGenerator extends Generator {
        Hashtable attrs;
        BeanCache beanInfo;
        
        public GetPropertyGenerator(Hashtable attrs, 
                    BeanCache	beanInfo,
                    Mark start, Mark stop)
        {
            this.start = start;
            this.stop = stop;
            this.attrs = attrs;
            this.beanInfo = beanInfo;
        }

        @Override
        public boolean generate(ServletWriter writer, String phase)
            throws JspEngineException
        {
            String name = null;
	    	String property = null;
    	
            if (attrs != null) {
                name = (String) attrs.get("name");
	    		property = (String) attrs.get("property");
            }

			// A missing or empty property fails here, at code generation, with the error placed at
			// the tag's start.
			if (property == null || property.length() == 0)
				throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:getProperty>")); //$NON-NLS-1$
			// property is present and non-empty here.
			String modProperty = property.substring(0, 1).toUpperCase() + property.substring(1);

			// For name="user" and property="id" this writes
			// out.print(jeus.servlet.jsp.JspMethodProxy.getProperty("user",
			// pageContext.findAttribute("user"), "id")). The attribute values are inserted as they
			// are, without escaping.
			writer.println("out.print(jeus.servlet.jsp.JspMethodProxy.getProperty(\"" + name + "\", pageContext.findAttribute(\"" +
									name + "\"), \"" + property + "\"));");


            return true;
        }
    }
}
