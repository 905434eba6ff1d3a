/*
 * Checks SportModule's distance and calorie figures against MSSDK's static profile. The profile is
 * set before the module is built and restored by @After so that later tests see the usual values.
 */
package com.quadetec.ms.sdk.modules;

import static org.junit.Assert.assertEquals;

import com.quadetec.ms.sdk.MSSDK;

import org.junit.After;
import org.junit.Test;

public class SportModuleTest {

	@After
	public void restoreProfile() {
		MSSDK.Profile_Height = 165;
		MSSDK.Profile_Weight = 55;
		MSSDK.Profile_Gender = 0;
	}

	@Test
	public void figuresFollowHeightWeightGenderAndUnit() {
		MSSDK.Profile_Height = 180;
		MSSDK.Profile_Weight = 60;
		MSSDK.Profile_Gender = 0;
		SportModule sport = new SportModule();

		// stride 0.415 x 180 cm = 74.7 cm
		assertEquals("7.47", sport.getDistance(10000, 0));
		// 7.47 km / 1.609 ≈ 4.64, so unit 1 gives miles.
		assertEquals("4.64", sport.getDistance(10000, 1));
		// 60 kg x 7.47 km x 1.036
		assertEquals("464.3", sport.getCalorie(10000));

		MSSDK.Profile_Gender = 1;
		// stride 0.413 x 180 cm = 74.34 cm
		assertEquals("7.43", sport.getDistance(10000, 0));
	}
}
