/*
 * Creates the content reader for each AJP13 stream, bound to the listener given at construction.
 * The handler passed in must be an NIOStreamHandler, because the reader casts it and takes its
 * socket.
 */
package jeus.servlet.connection.ajp13;

import java.io.IOException;

import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.ListenerHandlerCreator;

public class Ajp13ListenerHandlerCreator extends ListenerHandlerCreator {
	private final JeusListener jeusListener;

	public Ajp13ListenerHandlerCreator(JeusListener listener) {
		this.jeusListener = listener;
	}

	@Override
	public StreamContentReader createContentReader(StreamHandler h, int readerType) throws IOException {
		return new Ajp13ListenerContentReader((NIOStreamHandler) h, jeusListener);
	}
}
