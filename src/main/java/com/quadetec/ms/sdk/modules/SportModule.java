/*
 * Does pure arithmetic over the static profile fields. Both outputs rest on kilometres, so any
 * change to the stride formula moves both of them. Formatting with Locale.US keeps a dot as the
 * decimal separator on any device.
 */
package com.quadetec.ms.sdk.modules;

import com.quadetec.ms.sdk.MSSDK;

import java.util.Locale;

/**
 * Calories and distance from a step count and the user's profile (MSSDK.Profile_*).
 */
public class SportModule {

	private static final double KM_TO_MILES = 0.621371;

	public SportModule() {
	}

	/** kilocalories: weight (kg) x distance (km) x 1.036 */
	public String getCalorie(int steps) {
		// For example, with weight 60, 10000 steps and a male height of 170, 60 × 7.055 × 1.036 =
		// 438.54, which prints as "438.5".
		double kcal = MSSDK.Profile_Weight * kilometres(steps) * 1.036;
		return String.format(Locale.US, "%.1f", kcal);
	}

	/** unit 0: kilometres, 1: miles */
	public String getDistance(int steps, int unit) {
		double distance = kilometres(steps);
		if (unit == 1) {
			// For example, 7.055 km × 0.621371 = 4.3838, which prints as "4.38".
			distance *= KM_TO_MILES;
		}
		return String.format(Locale.US, "%.2f", distance);
	}

	// stride (cm) from height: 0.415 x height for men (Profile_Gender 0), 0.413 x height for women
	private static double kilometres(int steps) {
		// Any Profile_Gender other than 0 uses the 0.413 factor.
		double stride = MSSDK.Profile_Height * (MSSDK.Profile_Gender == 0 ? 0.415 : 0.413);
		// Dividing by 100000 turns centimetres into kilometres. For example, 10000 steps at a
		// 70.55 cm stride give 7.055 km.
		return steps * stride / 100000.0;
	}
}
