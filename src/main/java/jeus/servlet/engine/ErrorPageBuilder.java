/*
 * Builds an HTML error page for one HTTP status code and returns it as bytes in a chosen encoding.
 * The fluent setters record a message, a throwable, whether to show its stack trace, and the
 * encoding. build renders the page on its first call and reuses the cached text after that. The
 * message and the stack trace have "<" and ">" escaped before they are written into the page.
 */
package jeus.servlet.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import jeus.servlet.http.StatusLine;

public class ErrorPageBuilder {
	private final int statusCode;
	private String message;

	private Throwable throwable;

	private boolean attachStackTrace;

	/**
	 * Default charset for build; an unknown charset name makes build fall back to the platform
	 * default charset.
	 */
	private String encoding = "ISO-8859-1";
	/**
	 * Holds the rendered page once getPage has run, so setter calls made after the first build no
	 * longer change the output.
	 */
	private StringBuilder pageBuilder;

	/**
	 * The status code is fixed here; only the other settings are fluent.
	 */
	public ErrorPageBuilder(int sc) {
		statusCode = sc;
	}

	public ErrorPageBuilder message(String message) {
		this.message = message;

		return this;
	}

	public ErrorPageBuilder attachStackTrace(boolean attach) {
		this.attachStackTrace = attach;

		return this;
	}

	public ErrorPageBuilder throwable(Throwable throwable) {
		this.throwable = throwable;

		return this;
	}

	public ErrorPageBuilder encoding(String encoding) {
		this.encoding = encoding;

		return this;
	}

	public byte[] build() {
		try {
			return getPage().getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			// Rendering happens only once, so this second getPage call returns the cached text and
			// does not rebuild it.
			return getPage().getBytes();
		}
	}

	private String getPage() {
		if (pageBuilder != null) {
			return pageBuilder.toString();
		}

		// The StatusLine text follows the numeric code in both the title and the heading.
		String statusString = StatusLine.statusMessage(statusCode);

		pageBuilder = new StringBuilder();
		pageBuilder.append("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n")
				.append("<HTML>\r\n\t<HEAD>\r\n\t\t<TITLE>").append(statusCode).append(" ").append(statusString)
				.append("</TITLE>\r\n")
				.append("<!--style> <H1 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:22px;} H2 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:16px;} H3 {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;font-size:14px;} BODY {font-family:Courier,Tahoma,Arial,sans-serif;color:black;background-color:white;} B {font-family:Courier,Tahoma,Arial,sans-serif;color:white;background-color:#525D76;} P {font-family:Courier,Tahoma,Arial,sans-serif;background:white;color:black;font-size:12px;}A {color : black;}A.name {color : black;}HR {color : #525D76;}></style-->\r\n")
				.append("\t</HEAD>\r\n").append("\t<BODY>\r\n\t\t<hr align=\"center\" noShade>\r\n\t\t<br>\r\n")
				.append("\t\t<TABLE cellSpacing=\"5\" cellPadding=\"5\" width=\"100%\" bgColor=\"#ffffff\" border=\"0\">\r\n\t\t\t<TR>\r\n\t\t\t\t<TD bgColor=\"#b2b2b2\">\r\n")
				.append("\t\t\t\t\t<STRONG><FONT size=\"5\"><FONT face=\"Courier\">&nbsp; </FONT><FONT face=\"Arial\">HTTP Status&nbsp;<FONT color=\"#6600cc\">:&nbsp;")
				.append(statusCode).append(" - ").append(statusCode).append(" ").append(statusString)
				.append("</FONT></FONT></FONT></STRONG>\r\n")
				.append("\t\t\t\t</TD>\r\n\t\t\t</TR>\r\n\t\t</TABLE>\r\n").append("\t\t<br>\r\n\t\t<hr align=\"center\" noShade>\r\n\t\t<br>\r\n")
				.append("\t\t<TABLE cellSpacing=\"5\" cellPadding=\"5\" width=\"100%\" bgColor=\"#ffffff\" border=\"0\">\r\n");

		// With no message, the Description row is left out. The field is overwritten with its
		// escaped form, so the instance keeps the escaped text.
		if (message != null) {
			message = replaceLessThan(message);
			message = replaceGreaterThan(message);

			pageBuilder.append(
					"\t\t\t<TR>\r\n\t\t\t\t<TD vAlign=\"top\" align=\"right\" width=\"140\" bgColor=\"#e0e0e0\">\r\n\t\t\t\t\t<P align=\"center\"><FONT face=\"Courier\" color=\"#0a246a\" size=\"4\"><STRONG>Description</STRONG></FONT></P>\r\n\t\t\t\t</TD>\r\n\t\t\t\t<TD bgColor=\"#f0e0e0\">\r\n")
					.append("\t\t\t\t\t<DIV align=\"left\"><PRE><FONT face=Courier size=4>").append(message)
					.append("</FONT></PRE></DIV>\r\n\t\t\t\t</TD>\r\n\t\t\t</TR>\r\n");
		}
		// Appends an empty string unless a throwable is set and attachStackTrace is true.
		pageBuilder.append(getStackTrace());
		pageBuilder.append("\t\t</TABLE>\r\n");
		pageBuilder.append("\t</BODY>\r\n</HTML>");
		return pageBuilder.toString();
	}

	private String getStackTrace() {
		if (attachStackTrace && throwable != null) {
			StringBuilder sb = new StringBuilder();
			// The dump is a table row, so it has to be appended before the closing TABLE tag.
			sb.append("<TR><TD ALIGN=RIGHT VALIGN=TOP BGCOLOR=#F0F0F0><B>error dump</B></TD>");
			sb.append("<TD><PRE>\n");
			String msg = getMessageFromThrowable(throwable);
			msg = replaceLessThan(msg);
			msg = replaceGreaterThan(msg);
			sb.append(msg);
			sb.append("</PRE></TD></TR>\n");
			return sb.toString();
		}
		return "";
	}

	/**
	 * Captures the whole printStackTrace output, causes included, as one string.
	 */
	private String getMessageFromThrowable(Throwable th) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		th.printStackTrace(writer);
		return stringWriter.toString();
	}

	/**
	 * Escapes each "<" as "&lt;". Null, or text with no "<", is returned unchanged.
	 */
	private String replaceLessThan(String msg) {
		if (msg == null || !msg.contains("<")) {
			return msg;
		}

		// With returnDelims set to true, each "<" comes back as its own token. For example, "a<<b"
		// gives "a", "<", "<", "b", which becomes "a&lt;&lt;b".
		StringTokenizer tok = new StringTokenizer(msg, "<", true);
		StringBuilder buf = new StringBuilder();
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			if (token.equals("<")) {
				buf.append("&lt;");
			} else {
				buf.append(token);
			}
		}
		return buf.toString();
	}

	/**
	 * Escapes each ">" as "&gt;". Null, or text with no ">", is returned unchanged.
	 */
	private String replaceGreaterThan(String msg) {
		if (msg == null || !msg.contains(">")) {
			return msg;
		}

		// Same tokenizing as replaceLessThan: for example, "x>y" becomes "x&gt;y".
		StringTokenizer tok = new StringTokenizer(msg, ">", true);
		StringBuilder buf = new StringBuilder();
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			if (token.equals(">")) {
				buf.append("&gt;");
			} else {
				buf.append(token);
			}
		}
		return buf.toString();
	}
}
