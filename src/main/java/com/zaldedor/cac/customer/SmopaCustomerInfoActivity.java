/*
 * Holds the intent extra key under which customer info screens receive the customer id.
 */
package com.zaldedor.cac.customer;

import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;

public abstract class SmopaCustomerInfoActivity extends SmopaBaseActivity {
	public static final String ARG_CUSTOMER_ID = "id";
}
