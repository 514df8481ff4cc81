/*
 * Supplies WebtoB transports to the generic transport framework. Configs are built either empty or
 * from an address string, and connect wraps the given config in a new WebtoBTransport. Bind is
 * always refused.
 */
package jeus.servlet.webtob.transport;

import jeus.transport.Transport;
import jeus.transport.TransportConfig;
import jeus.transport.TransportFactory;
import jeus.transport.TransportServer;

public class WebtoBTransportFactory extends TransportFactory {
	public WebtoBTransportFactory() {
	}

	@Override
	public TransportConfig createTransportConfig(String address) {
		return new WebtoBTransportConfig(address);
	}

	@Override
	public TransportConfig createTransportConfig() {
		return new WebtoBTransportConfig();
	}

	@Override
	public TransportServer bind(TransportConfig config) {
		// WebtoBTransport should not use bind operation.
		throw new UnsupportedOperationException(WebtoBTransport.class.getSimpleName() + " doesn't support bind operation.");
	}

	@Override
	public Transport connect(TransportConfig config) {
		// The cast requires the config to be a WebtoBTransportConfig, such as one made by
		// createTransportConfig.
		return new WebtoBTransport((WebtoBTransportConfig)config);
	}

}
