/*
 * Lets a caller export an item with its own renaming plan and get back a node whose references
 * follow that plan.
 */
package eu.velvevo.facet.export;

import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;

import eu.velvevo.wsp.item.IWspSrc;

public interface IFacetExporter {

  ISrcNode exportItem(IHRenamingPlan pRenamingPlan,  IWspSrc pSrcItem, HTransformParams pParams) throws Exception;
}
