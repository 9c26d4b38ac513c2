/*
 * Typed ArrayList of sections, shared by the section adapter and its header adapter; it adds no
 * behavior of its own.
 */
package com.zaldedor.cac.view.section;

import java.util.ArrayList;

abstract class AbstractSectionList<S extends AbstractSection<D, T>, D, T> extends ArrayList<S> {
    private static final long serialVersionUID = 8713133344428363279L;
}
