package com.rentanix.adlib.exad;

import java.util.ArrayList;

/**
 * Keeps the exchange controllers that are alive, so that a release drops them all.
 */
public class ExadManager {

	public static ExadManager instance;

	public static ExadManager getInstance() {
		if (instance == null) {
			instance = new ExadManager();
		}
		return instance;
	}

	public ArrayList<ExAdController> controllers = new ArrayList<ExAdController>();

	public void release() {
		// Iterates a copy, so the loop holds even if the list changes while controllers are
		// destroyed.
		for (ExAdController controller : new ArrayList<ExAdController>(controllers)) {
			controller.destroy();
		}
		// The next getInstance builds a fresh manager with an empty list.
		instance = null;
	}
}
