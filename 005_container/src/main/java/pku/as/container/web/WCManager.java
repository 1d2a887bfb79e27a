/*
 * Static holder for one WCController. register keeps the first controller and ignores any later
 * ones. deregister clears the holder only for that same instance and throws
 * IllegalArgumentException otherwise.
 */
package pku.as.container.web;

public final class WCManager {

	private WCManager(){}

	public static void register(WCController aController) {

		if (controller == null) {
                controller = aController;
            }
	}

	public static void deregister(WCController aController) {

		if (controller == aController) {
			controller = null;
		} else {
			throw new IllegalArgumentException(
				"Deregistering target is not registered controller.");
		}

	}

	public static WCController getController() {

		return controller;

	}

	private static WCController controller = null;
}
