/*
 * Creates a TagLibraryValidator by class name through the thread's context class loader and
 * forwards validation to it. init must succeed before validate can do real work; until then
 * validate returns a single "not found" message. The sync object guards both creating the
 * validator and calling it.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.HashMap;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.ValidationMessage;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;

public class TagLibraryValidatorWrapper {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");
    private String validatorClass;
    private HashMap parameters;
    private TagLibraryValidator validator;
    private Object sync;

    public TagLibraryValidatorWrapper(String validatorClass, HashMap params) {
        this.parameters = params;
        this.validatorClass = validatorClass;

        sync = new Object();
    }

    public void init() throws JspEngineException {
        try {
            // The class is loaded outside the lock; only instantiation and the parameter setup are
            // guarded.
            Class clazz = Thread.currentThread().getContextClassLoader().loadClass(validatorClass);
            synchronized (sync) {
                validator = (TagLibraryValidator) clazz.newInstance();
                validator.setInitParameters(parameters);
            }

        } catch (Throwable tx) {
            String msg = ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5617, validatorClass);
            if (logger.isLoggable(JeusMessage_WebContainer5_4._5617_LEVEL)) {
                logger.log(JeusMessage_WebContainer5_4._5617_LEVEL, JeusMessage_WebContainer5_4._5617, validatorClass, tx);
            }
            throw new JspEngineException(msg, tx);
        }
    }

    public ValidationMessage[] validate(String prefix, String uri, PageData page) {
        // Checked first without the lock, then again under it before the validator is used.
        if (validator == null) {
            return new ValidationMessage[]{new ValidationMessage(null, "validatorClass " + validatorClass + " not found")};
        }

        synchronized (sync) {
            if (validator == null) {
                return new ValidationMessage[]{new ValidationMessage(null, "validatorClass " + validatorClass + " not found")};
            }
            return validator.validate(prefix, uri, page);
        }
    }
}
