/*
 * Turns jsp:text elements into template-text generators. An empty "<jsp:text/>" is consumed and
 * produces nothing. When an XML view is present, the body is scanned for forbidden scripting,
 * recorded in the view and read raw; without one, a CDATA processor extracts the content. Text
 * containing EL becomes a single CharDataGenerator. Other text is cut into blocks of
 * ONE_WRITE_LIMIT characters, each registered for two phases: one declares a static String
 * constant and the other writes it.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.logging.message.ErrorMsgManager;

final class TextParser extends Parser {

    private static final String TEXT_START = "<jsp:text>";
    private static final String TEXT_END = "</jsp:text>";
    private static final String TEXT_START_2 = "<jsp:text";
    private static final String TEXT_END_2 = "/>";

    public TextParser() {
    }

    /**
     * Returns false when the input is not a jsp:text tag.
     */
    public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException {
        if (!reader.matches(TEXT_START)) {
            // "<jsp:text" not followed directly by ">" must close as "/>", with only spaces before
            // it; anything else, such as an attribute, throws.
            if (reader.matches(TEXT_START_2)) {
                reader.advance(TEXT_START_2.length());
                Mark _start = reader.mark();
                reader.skipSpaces();
                if (reader.matches(TEXT_END_2)) {
                    reader.advance(TEXT_END_2.length());
                    return true;
                } else {
                    throw new JspParseException(_start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, TEXT_START));
                }
            }

            return false;
        }
        // A null viewer marks the XML-document case, which takes the CDATA-processor branch below.
        boolean isJspDocument = (xmlViewer == null);

        Mark start = null;
        Mark stop = null;
        reader.advance(TEXT_START.length());
        start = reader.mark();

        char[] data;

        if (!isJspDocument) {
            start = reader.mark();
            // The closing tag is located only to reject unterminated text. The reader is then
            // rewound so validate rescans the body, leaving the reader past "</jsp:text>".
            stop = reader.skipUntil(TEXT_END);
            if (stop == null) {
                throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, TEXT_START));
            }
            reader.reset(start);

            validate(reader);


            // Pending character data is flushed before this element adds its generators.
            parser.flushCharData();

            xmlViewer.addText(reader, start, stop);
            data = reader.getChars(start, stop);
        } else {
            XmlCdataProcessor xcp = new XmlCdataProcessor(reader, TEXT_START, TEXT_END);
            data = xcp.process();

            parser.flushCharData();
        }

        boolean plainText = TextParser.isPlainText(codeGen);

        boolean notIncludeQuote = false;

        String strData = new String(data);
        // EL text is rewritten into generated expression code and handed to a single
        // CharDataGenerator with notIncludeQuote set.
        if (ExpressionEvaluatorParser.checkEL(strData, codeGen.isELIgnored)) {
            Generator gen = null;
            String _changedResult = ExpressionEvaluatorParser.generate(strData, null, null);
            data = _changedResult.toCharArray();
            notIncludeQuote = true;
            gen = new CharDataGenerator(data, start, stop, notIncludeQuote, plainText);
            codeGen.addGenerator(gen, "ServiceMethodPhase");
        } else {
            notIncludeQuote = false;
            Generator gen = null;
            int ONE_WRITE_LIMIT = VariableCharDataGenerator.ONE_WRITE_LIMIT;
            int limit = data.length;
            // Example: 10000 characters with a limit of 4096 give blocks = 2, so the generators
            // cover [0,4096), [4096,8192) and a final [8192,10000). Each generator takes a fresh
            // variable name from getCharDataVariable. If the length is an exact multiple, the
            // final range is empty and that generator writes nothing.
            if (limit > ONE_WRITE_LIMIT) {
                int blocks = limit / ONE_WRITE_LIMIT;
                int remainder = limit % ONE_WRITE_LIMIT;
                for (int i = 0; i < blocks; i++) {
                    gen = new VariableCharDataGenerator(codeGen.getCharDataVariable(), data, start, stop, (i + 1) * ONE_WRITE_LIMIT, i * ONE_WRITE_LIMIT, plainText, codeGen.peekTagOutStack());
                    codeGen.addGenerator(gen, "TemplateStringDeclarationPhase");
                    codeGen.addGenerator(gen, "ServiceMethodPhase");
                }
                gen = new VariableCharDataGenerator(codeGen.getCharDataVariable(), data, start, stop, limit, blocks * ONE_WRITE_LIMIT, plainText, codeGen.peekTagOutStack());
                codeGen.addGenerator(gen, "TemplateStringDeclarationPhase");
                codeGen.addGenerator(gen, "ServiceMethodPhase");
            } else {
                gen = new VariableCharDataGenerator(codeGen.getCharDataVariable(), data, start, stop, limit, 0, plainText, codeGen.peekTagOutStack());
                codeGen.addGenerator(gen, "TemplateStringDeclarationPhase");
                codeGen.addGenerator(gen, "ServiceMethodPhase");
            }
        }


        return true;
    }

    /**
     * True only when the content type contains "text/plain"; a null type gives false. The result
     * decides how newlines are escaped.
     */
    private static boolean isPlainText(CodeGenerator codeGen) {
        String servletContentType = codeGen.getContentType();
        if (servletContentType == null) {
            return false;
        }

        if (servletContentType.indexOf("text/plain") >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans from the body start to the closing tag. CDATA sections are skipped whole, so their
     * content is not checked. "<jsp:element", "<% ", "<%!" and "<%=" throw, and so does reaching
     * the end of input, with the error reported at the body start.
     */
    private boolean validate(JspReader reader) throws JspParseException {
        Mark start = reader.mark();

        while (true) {
            if (reader.matches("<![CDATA[")) {
                reader.advance("<![CDATA[".length());
                checkCData(reader);
            } else if (reader.matches(TEXT_END)) {
                reader.advance(TEXT_END.length());
                return true;
            } else if (reader.matches("<jsp:element") || reader.matches("<% ") || reader.matches("<%!") || reader.matches("<%=")) {
                throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5225));
            } else {
                int ch = reader.nextChar();
                if (ch < 0) {
                    throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, TEXT_START));
                }
            }
        }
    }

    /**
     * Consumes up to and including "]]>"; end of input throws, reporting the position just after
     * "<![CDATA[".
     */
    private void checkCData(JspReader reader) throws JspParseException {
        Mark start = reader.mark();

        while (true) {
            if (reader.matches("]]>")) {
                reader.advance("]]>".length());
                break;
            }

            int ch = reader.nextChar();
            if (ch < 0) {
                throw new JspParseException(start, ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<![CDATA["));
            }
        }
    }
}
