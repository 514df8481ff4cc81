package jeus.servlet.exception;

/** runtime exception with corresponding http error code. */
public class HttpRuntimeException extends RuntimeException implements HttpErrorCode {
	/** http error code */
	private int errorCode;

	/**
	 * Creates new HttpRuntimeException with error code
	 *
	 * @param errorCode corresponding http error code
	 */
	public HttpRuntimeException(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Creates new HttpRuntimeException with cause, message and error code
	 *
	 * @param errorCode  corresponding http error code
	 * @param message    message of this exception
	 * @param rootCause root cause of this exception
	 */
	public HttpRuntimeException(int errorCode, String message, Throwable rootCause) {
		super(message, rootCause);
		this.errorCode = errorCode;
	}

	/**
	 * Creates new HttpRuntimeException with message and error code
	 *
	 * @param errorCode corresponding http error code
	 * @param message   message of this exception
	 */
	public HttpRuntimeException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Creates new HttpRuntimeException with cause and error code
	 *
	 * @param errorCode corresponding http error code
	 * @param rootCause root cause of this exception
	 */
	public HttpRuntimeException(int errorCode, Throwable rootCause) {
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
