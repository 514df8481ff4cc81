package jeus.servlet.engine.multipart;

/**
 * Receives the progress of reading a multipart request body. An application sets one as the
 * request attribute "jeus.servlet.engine.multipart.ProgressListener" before the parts are read.
 */
public interface ProgressListener {
	/**
	 * @param bytesRead     body bytes read so far
	 * @param contentLength the body length, or -1 when unknown
	 * @param items         number of the part being read (1 for the first), 0 before any part
	 */
	void update(long bytesRead, long contentLength, int items);
}
