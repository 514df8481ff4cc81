package jeus.servlet.engine.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying for the multipart parser.
 */
final class Streams {
	private Streams() {
	}

	/**
	 * Copies the input to its end into the output and returns the number of bytes copied. The
	 * input is always closed; the output only when closeOutput is set.
	 */
	static long copy(InputStream in, OutputStream out, boolean closeOutput) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			long total = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				total += n;
			}
			if (closeOutput) {
				out.close();
			} else {
				out.flush();
			}
			return total;
		} finally {
			try {
				in.close();
			} finally {
				if (closeOutput) {
					out.close();
				}
			}
		}
	}
}
