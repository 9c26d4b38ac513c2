package com.zaldedor.cas.utils.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateManagerTest {

	@Test
	public void versionsCompareNumberByNumber() {
		assertTrue(UpdateManager.isUpdateRequired("1.10.0", "1.9.5"));
		assertTrue(UpdateManager.isUpdateRequired("1.0.1", "1.0"));
		assertTrue(UpdateManager.isUpdateRequired("1.0.0", null));
		assertFalse(UpdateManager.isUpdateRequired("1.0", "1.0.0"));
		assertFalse(UpdateManager.isUpdateRequired("1.9", "1.10"));
		assertTrue(UpdateManager.isMajorUpdate("2.0.0", "1.9.9"));
		assertFalse(UpdateManager.isMajorUpdate("1.9", "1.0.3"));
	}
}
