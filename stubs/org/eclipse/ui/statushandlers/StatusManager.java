/*
 * Stand-in for the workbench's status manager: writes each status and its children to standard error.
 */
package org.eclipse.ui.statushandlers;

import org.eclipse.core.runtime.IStatus;

public class StatusManager {

	public static final int LOG = 1;
	public static final int SHOW = 2;
	public static final int BLOCK = 4;

	private static final StatusManager MANAGER = new StatusManager();

	public static StatusManager getManager() {
		return MANAGER;
	}

	/**
	 * The style is ignored, while Eclipse logs for LOG and shows the user for SHOW.
	 */
	public void handle(IStatus status, int style) {
		System.err.println(status.getMessage());
		for(IStatus child : status.getChildren()) {
			System.err.println("\tat " + child.getMessage());
		}
	}
}
