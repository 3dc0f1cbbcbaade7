/*
 * Helper passed to link stylesheets as fctUtils, answering type questions about the pointed item.
 */
package com.velvevo.m.bdp.itemtype.fs;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.s.fw.log.HLogMgr;

import eu.velvevo.wsp.item.IItemDef;

public class XFctUtils {

  IHItemType fItemTypeFrom = null;

  XItemCache fItemPtd = null;

  public XFctUtils(IHItemType pItemTypeFrom, XItemCache pItemPtd) {
    fItemTypeFrom = pItemTypeFrom;
    fItemPtd = pItemPtd;
  }

  /**
   * Returns true only when the pointed item has a type URI and that type derives from the given
   * space and code. Errors are logged and give false.
   */
  public boolean isPointedItemOfType(String pSsSpace, String pSsCode) {
    String vUriSs = fItemPtd.hGetUriSS();
    if(vUriSs != IItemDef.URI_NULL) {

      try {
        return fItemPtd.getWsp().hGetItemType(vUriSs).isTypeDerivedFrom(HQCode.hGetUri(pSsSpace, pSsCode));
      } catch(Exception e) {
        HLogMgr.hPublishException(e);

      }
    }
    return false;
  }

}
