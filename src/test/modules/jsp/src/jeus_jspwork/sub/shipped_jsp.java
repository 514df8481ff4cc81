package jeus_jspwork.sub;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jasper.runtime.HttpJspBase;

/** The class of sub/shipped.jsp as the module ships it precompiled: it prints what the page does not. */
public final class shipped_jsp extends HttpJspBase {
	@Override
	public void _jspService(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.getWriter().print("shipped class");
	}
}
