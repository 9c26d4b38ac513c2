/*
 * Abstract activity that adds nothing to SmopaServiceActivity; subclasses inherit it unchanged.
 */
package com.zaldedor.cac.utils.activity;

import com.zaldedor.cac.utils.baseactivities.SmopaServiceActivity;

public abstract class SmopaActivity extends SmopaServiceActivity {
}
