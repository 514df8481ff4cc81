package jeus.servlet.jsp.compiler.oldparser;

import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;

import jeus.servlet.jsp.JspEngineException;

/** A tag file of a tag library; its TagInfo names the handler class compiled from it. */
public class TagFileInfoImpl extends TagFileInfo {

	TagFileInfoImpl(String name, String path, TagInfo tagInfo) {
		super(name, path, tagInfo);
	}

	/** Fails unless the tag file's handler class has been compiled and can be loaded. */
	public void checkHandlerClass(String contentType) throws JspEngineException {
		try {
			Thread.currentThread().getContextClassLoader().loadClass(getTagInfo().getTagClassName());
		} catch (ClassNotFoundException e) {
			throw new JspEngineException(getPath(), e);
		}
	}
}
