/*
 * Same record for a component type, resolving resources through fSourceFc, which must be set
 * before hAddSourceResUsed is called.
 */
package com.velvevo.m.co.univers.dyn;

import com.velvevo.s.co.source.IHSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XInfoCompType implements Serializable {
  
  public String fUrlSourceReFc = null;
  public String fUrlSourceReFo = null;
  public IHSource fSourceFc = null;
  public List fSourceResUsed = null;

  public void hAddSourceResUsed (String pUri)throws Exception{
    if (fSourceResUsed == null) {
      // The first call only creates the list and skips the duplicate check.
      fSourceResUsed = new ArrayList();
    }else{
      for (int i = 0; i < fSourceResUsed.size(); i++){
        String vUri = ((IHSource)fSourceResUsed.get (i)).hGetUri();
        if (vUri.equals (pUri)){
          return;
        }
      }
    }
    // The resolved source is marked used before it is stored.
    IHSource vSource = fSourceFc.hFindSource (pUri);
    vSource.hSetUsed();
    fSourceResUsed.add (vSource);
  }
  
  private static final long serialVersionUID = -1436982741721136571L;
}
