// Stand-in for the host server's file log handler: a StreamHandler writing to a file set after construction.
package jeus.util.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class FileHandler extends StreamHandler {
	private String fileName;

	public FileHandler() {
	}

	/** Opens (creating its folders) the file the records go to; a previous file is closed. */
	public synchronized void setFile(String fileName, boolean append) throws IOException {
		File file = new File(fileName).getAbsoluteFile();
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		setOutputStream(new BufferedOutputStream(new FileOutputStream(file, append)));
		this.fileName = file.getPath();
	}

	public String getFileName() {
		return fileName;
	}

	/** Each record is flushed, so lines reach the file at once. */
	@Override
	public synchronized void publish(LogRecord record) {
		super.publish(record);
		super.flush();
	}

	public synchronized void flushAndClose() {
		super.flush();
		super.close();
	}
}
