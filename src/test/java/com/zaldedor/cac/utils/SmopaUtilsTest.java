/*
 * Checks that SmopaUtils' formatted amounts parse back and that either decimal separator is
 * accepted.
 */
package com.zaldedor.cac.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmopaUtilsTest {

	@Test
	public void amountsParseWithEitherDecimalSeparatorAndFormattedOnesParseBack() {
		assertEquals(1234.5, SmopaUtils.parseDouble(SmopaUtils.formatDouble(1234.5)), 0);
		assertEquals("1,234,567.89", SmopaUtils.formatDouble("1,234,567.89"));
		assertEquals(1.5, SmopaUtils.parseDouble("1,5"), 0);
		// Text that is not a number parses to zero instead of throwing.
		assertEquals(0, SmopaUtils.parseDouble("none"), 0);
	}
}
