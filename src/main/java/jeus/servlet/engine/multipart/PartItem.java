package jeus.servlet.engine.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.Part;

import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.http.util.ContentType;

/**
 * One received part. Its body is kept in memory up to the file size threshold of the multipart
 * config and in a temporary file of the repository beyond it.
 */
final class PartItem implements Part {
	private final Multipart multipart;
	private final CaseInsensitiveHeaderNameMap<String> headers;
	private final String fieldName;
	private final String contentType;
	private final boolean formField;
	private final String fileName;
	private String characterEncoding;

	private ByteArrayOutputStream memory = new ByteArrayOutputStream();
	private File storeFile;
	private long size;
	private OutputStream output;

	PartItem(Multipart multipart, CaseInsensitiveHeaderNameMap<String> headers, String fieldName,
			String contentType, boolean formField, String fileName) {
		this.multipart = multipart;
		this.headers = headers;
		this.fieldName = fieldName;
		this.contentType = contentType;
		this.formField = formField;
		this.fileName = fileName;
	}

	/**
	 * The charset parameter of the part's own Content-Type, or null.
	 */
	String getCharSet() {
		return ContentType.getCharset(contentType);
	}

	void setCharacterEncoding(String encoding) {
		this.characterEncoding = encoding;
	}

	/**
	 * The stream the part body is written into. It moves the body from memory to a temporary file
	 * once more than the threshold is written.
	 */
	OutputStream getOutputStream() {
		if (output == null) {
			output = new OutputStream() {
				private OutputStream target = memory;

				@Override
				public void write(int b) throws IOException {
					write(new byte[]{(byte) b}, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					if (storeFile == null && size + len > multipart.getFileSizeThreshold()) {
						File repository = multipart.getRepository();
						storeFile = File.createTempFile("upload_", ".tmp", repository);
						OutputStream fileOut = new FileOutputStream(storeFile);
						memory.writeTo(fileOut);
						memory = null;
						target = fileOut;
					}
					target.write(b, off, len);
					size += len;
				}

				@Override
				public void close() throws IOException {
					target.close();
				}
			};
		}
		return output;
	}

	/**
	 * The file name the client submitted, or null for a plain form field.
	 */
	String getFileName() {
		return fileName;
	}

	String getString(String encoding) throws UnsupportedEncodingException, IOException {
		if (encoding == null) {
			encoding = characterEncoding;
		}
		if (storeFile == null) {
			return memory == null ? "" : memory.toString(encoding != null ? encoding : "ISO-8859-1");
		}
		return new String(Files.readAllBytes(storeFile.toPath()), encoding != null ? encoding : "ISO-8859-1");
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (storeFile != null) {
			return new FileInputStream(storeFile);
		}
		return new ByteArrayInputStream(memory == null ? new byte[0] : memory.toByteArray());
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getName() {
		return fieldName;
	}

	@Override
	public String getSubmittedFileName() {
		return fileName;
	}

	@Override
	public long getSize() {
		return size;
	}

	/**
	 * A relative file name is resolved in the repository of the multipart config.
	 */
	@Override
	public void write(String name) throws IOException {
		File target = new File(name);
		if (!target.isAbsolute()) {
			target = new File(multipart.getRepository(), name);
		}
		if (storeFile != null) {
			Files.move(storeFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			storeFile = target;
			// the written file belongs to the application now: delete() leaves it in place
			memory = null;
			size = target.length();
			storeFileWritten = true;
		} else {
			try (OutputStream out = new FileOutputStream(target)) {
				if (memory != null) {
					memory.writeTo(out);
				}
			}
		}
	}

	private boolean storeFileWritten;

	@Override
	public void delete() throws IOException {
		if (storeFile != null && !storeFileWritten) {
			Files.deleteIfExists(storeFile.toPath());
			storeFile = null;
		}
		memory = null;
	}

	@Override
	public String getHeader(String name) {
		List<String> values = headers.get(name);
		return (values == null || values.isEmpty()) ? null : values.get(0);
	}

	@Override
	public Collection<String> getHeaders(String name) {
		List<String> values = headers.get(name);
		return values == null ? Collections.<String>emptyList() : new ArrayList<String>(values);
	}

	@Override
	public Collection<String> getHeaderNames() {
		return new ArrayList<String>(headers.keySet());
	}

	@Override
	public String toString() {
		return "PartItem[name=" + fieldName + (formField ? "" : ", fileName=" + fileName) + ", size=" + size
				+ (storeFile != null ? ", file=" + storeFile : "") + ", encoding=" + characterEncoding + "]";
	}
}
