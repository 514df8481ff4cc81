package jeus.servlet.engine;

import jeus.deploy.deployer.GracefulUndeployer;

/**
 * Undeploys the old context of a gracefully redeployed web module once the new one serves and
 * the old one holds no more sessions, or when the old version's time is up.
 */
public class WebModuleGracefulUndeployer extends GracefulUndeployer {
    private final Context oldContext;

    public WebModuleGracefulUndeployer(Context oldContext, long undeploymentTimeoutMillis) {
        super(oldContext.getWebModuleDeployer(), undeploymentTimeoutMillis);
        this.oldContext = oldContext;
    }

    @Override
    public String toString() {
        return "WebModuleGracefulUndeployer[" + oldContext.getContextName() + "]";
    }
}
