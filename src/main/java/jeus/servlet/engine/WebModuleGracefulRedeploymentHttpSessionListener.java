package jeus.servlet.engine;

import jeus.deploy.deployer.AbstractGracefulRedeploymentHttpSessionListener;

/**
 * Counts the sessions of a context that may be replaced by a graceful redeployment, so the old
 * version can wait for them to end. The listener manager registers it by class name on contexts
 * mapped to an application index.
 */
public class WebModuleGracefulRedeploymentHttpSessionListener extends AbstractGracefulRedeploymentHttpSessionListener {
}
