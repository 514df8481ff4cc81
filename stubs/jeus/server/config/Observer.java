// Stand-in for the host's configuration observer: told of the old and new value of the configuration element its query names.
package jeus.server.config;

public interface Observer<T> {
	/** Path of the observed element from the configuration root (see QueryFactory). */
	String getQuery();

	void update(Observable observable, T oldValue, T newValue);
}
