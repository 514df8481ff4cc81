package jeus.servlet.listener;

import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

/**
 * @see ServletListenerWrapper
 */
public interface SessionEventListener extends HttpSessionListener, 
                                        HttpSessionActivationListener,
                                        HttpSessionAttributeListener,
                                        HttpSessionIdListener {
}
