/*
 * Concrete list of ArrayList-backed sections, which SectionAdapter uses as its shared section
 * list.
 */
package com.zaldedor.cac.view.section;

import java.util.ArrayList;

public class SectionList<T> extends AbstractSectionList<Section<T>, ArrayList<T>, T>
{
    private static final long serialVersionUID = -7061278808015923736L;
}
