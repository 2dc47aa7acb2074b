// Host stand-in: the hand on the Oculus Quest's controller. The controller is the device's, so
// its buttons and aim live in the Quest stand-in (stubs/native/oculusquest.c), which exports these methods.
package com.brivorio.android.lepton.host;

public class QuestController {

	/** Holds the buttons down (true) or lets them go: 0 trigger, 1 app, 2 home, 3 touchpad touched, 4 controller 0 in use, 5 A, 6 B. */
	public static native void press(boolean[] buttons);

	/** Points the controller: turned right by yaw degrees, then tilted down by pitch degrees, where LeptonHost's look with them turns the head. */
	public static native void aim(float yaw, float pitch);
}
