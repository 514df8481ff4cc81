package jeus.servlet.engine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The target of a directory request that was mapped to one of its welcome files. It runs the
 * welcome file's own target; the request's servlet path is the welcome file's path.
 */
public class WelcomeFileExecutionWrapper extends ExecutionWrapper {
    private final ExecutionWrapper welcomeWrapper;

    public WelcomeFileExecutionWrapper(ExecutionWrapper welcomeWrapper) {
        super(welcomeWrapper.getContext());
        this.welcomeWrapper = welcomeWrapper;
    }

    @Override
    public String getName() {
        return welcomeWrapper.getName();
    }

    @Override
    public String getClassName() {
        return welcomeWrapper.getClassName();
    }

    @Override
    public void executeServlet(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        welcomeWrapper.executeServlet(request, response);
    }

    @Override
    public void prepareExecutionContext() {
        welcomeWrapper.prepareExecutionContext();
    }

    @Override
    public boolean isResourceServlet() {
        return welcomeWrapper.isResourceServlet();
    }

    @Override
    public void updateSuccessfulRequestStatistic(long processingTime) {
        welcomeWrapper.updateSuccessfulRequestStatistic(processingTime);
    }

    @Override
    public void updateUnsuccessfulRequestStatistic() {
        welcomeWrapper.updateUnsuccessfulRequestStatistic();
    }
}
