package jeus.servlet.exception;

/** This interface defines the corresponding http error code. */
public interface HttpErrorCode {
	/** @return http error code */
	int getErrorCode();
}
