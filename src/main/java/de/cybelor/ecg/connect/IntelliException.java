package de.cybelor.ecg.connect;

/**
 * Exception that is thrown on library level instead of communication related
 * checked/unchecked exceptions.
 */
public class IntelliException extends Exception {

	private static final long serialVersionUID = 1L;

	public IntelliException() {
		super();
	}

	public IntelliException(String message) {
		super(message);
	}

	public IntelliException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public IntelliException(String message, Throwable cause) {
		super(message, cause);
	}

	public IntelliException(Throwable cause) {
		super(cause);
	}

}
