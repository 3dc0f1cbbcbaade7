/*
 * Serializable record of a component's source, its URL and the resource sources it used, with each
 * URI kept once after being resolved through fSourceCo and marked used.
 */
package com.velvevo.m.co.univers.dyn;

import com.velvevo.s.co.source.IHSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XInfoComp implements Serializable {
  
  public String fUrlSourceReCo = null;
  public IHSource fSourceCo = null;
  public List fSourceResUsed = null;

  public void hAddSourceResUsed (String pUri)throws Exception{
    if (fSourceResUsed == null) {
      fSourceResUsed = new ArrayList();
    }else{
      // Linear scan; a URI already recorded returns before any lookup.
      for (int i = 0; i < fSourceResUsed.size(); i++){
        String vUri = ((IHSource)fSourceResUsed.get (i)).hGetUri();
        if (vUri.equals (pUri)){
          return;
        }
      }
    }
    IHSource vSource = fSourceCo.hFindSource (pUri);
    vSource.hSetUsed();
    fSourceResUsed.add (vSource);
  }
  
  private static final long serialVersionUID = 6874547425519320533L;
}
