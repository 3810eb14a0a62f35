package com.velrania.mobinetwork2.exception;

/**
 * Exception to be thrown when the init() method is not called
 * on a singleton usually requiring an android context to work
 */
public class ClassNotInitalizedException extends IllegalStateException {

	/**
	 * Exceptions are Serializable, so a fixed version id is declared.
	 */
	private static final long serialVersionUID = 1L;

	public ClassNotInitalizedException() {
		super("This classe requires an initialization (init() method)");
	}
}
