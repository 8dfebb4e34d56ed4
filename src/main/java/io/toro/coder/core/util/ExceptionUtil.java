package io.toro.coder.core.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public final class ExceptionUtil {

	private static final String PLUGIN_ID = "io.toro.coder.core";

	private ExceptionUtil() {
	}

	/** An error status carrying the exception, one child a stack-trace line; the message defaults to the exception's. */
	public static MultiStatus createMultiStatus(String message, Throwable exception) {
		// The exception must not be null, since its stack trace is read even when a message is
		// given.
		MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.ERROR,
				message != null ? message : exception.getMessage(), exception);
		// Children follow getStackTrace order, most recent frame first; frames of the cause are
		// not added.
		for(StackTraceElement element : exception.getStackTrace()) {
			status.add(new Status(IStatus.ERROR, PLUGIN_ID, element.toString()));
		}
		return status;
	}
}
