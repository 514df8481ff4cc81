/*
 * Echoes what the engine parsed from a request. GET and form POSTs print sorted parameters with
 * comma-joined values, every X-Test header value and each cookie, then set a served cookie on
 * /httpreq and an X-Echo header holding the method. Other POSTs print the raw body length and
 * text, plus the trailers when a Trailer header was sent.
 */
package httpreq;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.TreeSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Echoes what the engine parsed: parameters, a header, cookies and the body (and trailers); sets a cookie. Implements GET and POST only. */
public class EchoServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // A TreeSet sorts the parameter names, so the output order does not depend on the
        // engine's.
        for (String name : new TreeSet<>(Collections.list(request.getParameterNames()))) {
            out.println("param " + name + "=" + String.join(",", request.getParameterValues(name)));
        }
        // The lower-case lookup relies on header names being case-insensitive, and several values
        // are joined with commas.
        out.println("header X-Test=" + String.join(",", Collections.list(request.getHeaders("x-test"))));
        // getCookies returns null, not an empty array, when the request has no cookies.
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                out.println("cookie " + cookie.getName() + "=" + cookie.getValue());
            }
        }
        Cookie cookie = new Cookie("served", "yes");
        cookie.setPath("/httpreq");
        response.addCookie(cookie);
        response.setHeader("X-Echo", request.getMethod());
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Form bodies are parsed into parameters, so they are echoed the same way as a GET.
        if (request.getContentType() != null && request.getContentType().startsWith("application/x-www-form-urlencoded")) {
            doGet(request, response);
            return;
        }
        // body.length counts bytes, so multibyte UTF-8 text reports more than its character count.
        byte[] body = request.getInputStream().readAllBytes();
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().println("body " + body.length + ":" + new String(body, "UTF-8"));
        // Trailers are read only after readAllBytes has consumed the whole body.
        if (request.getHeader("Trailer") != null) {
            response.getWriter().println("trailers " + request.getTrailerFields());
        }
    }
}
