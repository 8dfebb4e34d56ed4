/*
 * Stand-in for the Eclipse workbench, which does not run here: it only hands out SWT's display.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

public final class PlatformUI {

	public interface IWorkbench {
		Display getDisplay();
	}

	/**
	 * Never throws, unlike Eclipse, which throws IllegalStateException when no workbench exists.
	 */
	public static IWorkbench getWorkbench() {
		return Display::getDefault;
	}
}
