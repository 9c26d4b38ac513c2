/*
 * Exposes two opaque color ints, a green and a red; not instantiable.
 */
package com.zaldedor.cac.utils;

public class Color {
    
    private Color(){}
    public static final int GREEN = android.graphics.Color.rgb(0, 170, 0);
    public static final int RED = android.graphics.Color.rgb(240, 0, 0);

}
