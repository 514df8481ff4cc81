package jeus.servlet.engine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The target of a path naming a directory without its trailing slash (the context root among
 * them): the client is redirected to the same path with the slash, so relative links of the
 * directory's page resolve inside it.
 */
public class RedirectExecutionWrapper extends ExecutionWrapper {
    static final String NAME = "jeus.servlet.engine.RedirectExecutionWrapper";

    public RedirectExecutionWrapper(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassName() {
        return RedirectExecutionWrapper.class.getName();
    }

    @Override
    public void executeServlet(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        StringBuilder location = new StringBuilder(httpRequest.getRequestURI()).append('/');
        if (httpRequest.getQueryString() != null) {
            location.append('?').append(httpRequest.getQueryString());
        }
        ((HttpServletResponse) response).sendRedirect(location.toString());
    }
}
