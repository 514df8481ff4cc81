/*
 * Parses a multipart/form-data POST body into a list of parts and feeds its plain form fields into
 * a request parameter map. The constructor takes the size limits from the servlet multipart config
 * and resolves the directory where part data is stored. `getParts` and `getPart` first check that
 * the request is a multipart POST. They then call `initParts`, which reads the body only once:
 * each item becomes a `PartItem` and its stream is copied into that item. Only items without a
 * file name are decoded with the request body encoding and added to the parameter map.
 */
package jeus.servlet.engine.multipart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.Part;

import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.request.RequestParameterMap;
import jeus.servlet.exception.RequestBodyTooLargeException;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class Multipart {
	private final static JeusLogger logger =
            (JeusLogger) JeusLogger.getLogger("jeus.servlet.engine.multipart");

	private final String location;
	private final long maxFileSize;
	private final long maxRequestSize;
	private final int fileSizeThreshold;
	/**
	 * Starts as the servlet context temp dir and is replaced or extended by a non-empty location
	 * in the constructor.
	 */
	private File repository;

	private ProgressListener listener;

	private final HttpServletRequestImpl requestImpl;
	private List<Part> parts;

	private RequestParameterMap parameterMap;

	public Multipart(HttpServletRequestImpl requestImpl, MultipartConfigElement element) throws IOException {
		this.requestImpl = requestImpl;
		this.parameterMap = new RequestParameterMap(requestImpl.getRequestEncodingPolicy());

		location = element.getLocation();
		maxFileSize = element.getMaxFileSize();
		maxRequestSize = element.getMaxRequestSize();
		fileSizeThreshold = element.getFileSizeThreshold();

		// Default repository, used unchanged when no location is configured.
		repository = (File) requestImpl.getServletContext().getAttribute("javax.servlet.context.tempdir");

		if (location == null || location.length() == 0) {
			// Empty or null location: keep the context temp dir as the repository.
			;
		} else {
			File tempFile = new File(location);
			// An absolute location is used as given; a relative one such as "uploads" resolves to
			// that name under the temp dir.
			if (tempFile.isAbsolute()) {
				repository = tempFile;
			} else {
				repository = new File(repository, location);
			}

			// Creates missing directories and fails with FileNotFoundException if that is not
			// possible; an existing path that is not a directory fails with IOException.
			if (!repository.exists()) {
				if (!repository.mkdirs()) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3030_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3030_LEVEL, JeusMessage_WebContainer2._3030, repository);
					}
					throw new FileNotFoundException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3030,
							new Object[]{repository}));
				}
			} else {
				if (!repository.isDirectory()) {
					throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3031,
							new Object[]{repository}));
				}
			}
		}

		// Gives the multipart parameter map the same parameter-count limit as the request.
		parameterMap.setMaxParameterCount(requestImpl.getMaxParameterCount());
	}

	public String getLocation() {
		return location;
	}

	public int getFileSizeThreshold() {
		return fileSizeThreshold;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public long getMaxRequestSize() {
		return maxRequestSize;
	}

	public File getRepository() {
		return repository;
	}

	public boolean isMultipart() {
		// The method check ignores case, so "post" and "POST" both pass; the content type must
		// start with multipart/form-data.
		if (!requestImpl.getMethod().toLowerCase().equals("post")) {
			return false;
		}
		String contentType = requestImpl.getContentType();
		return (contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/form-data"));
	}

	public boolean isProcessed() {
		if (parts != null)
			return true;
		return false;
	}

	/**
	 * `parts` is assigned before parsing starts. If parsing throws, later calls see the parts
	 * added so far and do not parse again.
	 */
	private void initParts() throws IOException, ServletException {
		if (parts != null)
			return;
		long maxPostSize = requestImpl.getMaxPostSize();
		long postSize = 0;

		parts = new ArrayList<Part>();
		try {
			RequestItemIterator iter = new RequestItemIterator(this, requestImpl);

			while (iter.hasNext()) {
				RequestItem requestItem = iter.next();

				PartItem partItem = new PartItem(this,
						requestItem.getHeaders(),
						requestItem.getFieldName(),
						requestItem.getContentType(),
						requestItem.isFormField(),
						requestItem.getName());

				// The part's own charset, if any, is passed to the request to choose the body
				// encoding; the same encoding decodes the field value and encodes it for the map.
				String bodyEncoding = requestImpl.getRequestBodyEncoding(partItem.getCharSet());
				partItem.setCharacterEncoding(bodyEncoding);

				try {
					Streams.copy(requestItem.openStream(), partItem.getOutputStream(), true);
				} catch (IOException e) {
					// a part refused half way (too large, cut off) is not listed: its file goes now
					partItem.getOutputStream().close();
					partItem.delete();
					throw e;
				}

				// A part is listed only after its whole stream has been copied.
				parts.add(partItem);

				// Only fields without a file name become request parameters; file uploads are
				// reachable only as parts.
				if (partItem.getFileName() == null) {
					String paramValue = null;

					try {
						paramValue = partItem.getString(bodyEncoding);
					} catch (UnsupportedEncodingException uee) {
						if (logger.isLoggable(JeusMessage_WebContainer2._3001_LEVEL)) {
							logger.log(JeusMessage_WebContainer2._3001_LEVEL,
									JeusMessage_WebContainer2._3001, partItem.getName(), bodyEncoding);
						}
					}

					if (paramValue != null) {
						if (maxPostSize > 0) {
							//Get content length from 'content-length' header, or the sum of the parts
							//if the header is not set
							long contentLength = requestImpl.getContentLengthLong();
							if (contentLength > 0)
								postSize = contentLength;
							else
								postSize += (partItem.getName().getBytes().length + partItem.getSize() + 1); // '=' sign

							if (postSize > maxPostSize) {
								if (logger.isLoggable(JeusMessage_WebContainer2._3810_LEVEL)) {
									logger.log(JeusMessage_WebContainer2._3810_LEVEL, JeusMessage_WebContainer2._3810, maxPostSize);
								}
								throw new RequestBodyTooLargeException(JeusMessageBundles.getMessage(
										JeusMessage_WebContainer2._3807));
							}
						}

						parameterMap.put(partItem.getName().getBytes(bodyEncoding), paramValue.getBytes(bodyEncoding),
								bodyEncoding);
					}
				}
			}

		} catch (SizeException ex) {
			// Size-limit failures from the iterator reach callers as an unchecked
			// IllegalStateException wrapping the SizeException.
			throw new IllegalStateException(ex);
		}
	}

	public Collection<Part> getParts() throws IOException, ServletException {
		if (!isMultipart()) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3032));
		}
		initParts();
		return Collections.unmodifiableList(parts);
	}

	/**
	 * Returns the first part whose field name equals `name`, or null if none does; a null `name`
	 * throws NullPointerException.
	 */
	public Part getPart(String name) throws IOException, ServletException {
		if (!isMultipart()) {
			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3032));
		}
		initParts();
		for (Part part : parts) {
			String fieldName = part.getName();
			if (name.equals(fieldName)) {
				return part;
			}
		}
		return null;
	}

	/**
	 * Returns the progress listener.
	 *
	 * @return The progress listener, if one has been set, or
	 * null.
	 */
	public ProgressListener getProgressListener() {
		return listener;
	}

	/**
	 * Sets the progress listener.
	 *
	 * @param pListener The progress listener, if
	 *                  no progress listener is desired, or null.
	 */
	public void setProgressListener(ProgressListener pListener) {
		listener = pListener;
	}

	public RequestParameterMap getParameterMap() {
		return this.parameterMap;
	}
}
