package jeus.servlet.exception;

import javax.servlet.ServletException;

/**
 * This exception is a servlet exception with corresponding http error code.
 */
public abstract class HttpServletException extends ServletException implements HttpErrorCode {
	/** http error code */
	private final int errorCode;

	/**
	 * Creates new HttpServletException with cause, message and error code
	 *
	 * @param errorCode  corresponding http error code
	 * @param message    message of this exception
	 * @param rootCause root cause of this exception
	 */
	protected HttpServletException(int errorCode, String message, Throwable rootCause) {
		super(message, rootCause);
		this.errorCode = errorCode;
	}

	/**
	 * Creates new HttpServletException with message and error code
	 *
	 * @param errorCode corresponding http error code
	 * @param message   message of this exception
	 */
	protected HttpServletException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Creates new HttpServletException with cause and error code
	 *
	 * @param errorCode corresponding http error code
	 * @param rootCause root cause of this exception
	 */
	protected HttpServletException(int errorCode, Throwable rootCause) {
		super(rootCause);
		this.errorCode = errorCode;
	}

	/**
	 * @return corresponding http error code
	 */
	@Override
	public int getErrorCode() {
		return errorCode;
	}
}
