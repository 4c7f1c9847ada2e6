/*
 * Serves only as a container for the ProximityDirector callback interface.
 */
package com.selsafen.utils.keyguard;

public class CallProximityManager {

	// The screen that decides whether the proximity sensor is to be watched
	public interface ProximityDirector {

		void onProximityTrackingChanged(boolean trackingEnabled);

		boolean shouldActivateProximity();
	}
}
