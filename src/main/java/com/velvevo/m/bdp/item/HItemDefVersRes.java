/*
 * Versioned item definition that also records a resource length and whether the resource is a
 * folder.
 */
package com.velvevo.m.bdp.item;

public class HItemDefVersRes extends HItemDefVers {
   
   /**
    * -1 until a length is set.
    */
   public int fLength = -1;
   public boolean fIsFolder = false;
   
   public HItemDefVersRes(IHWorkspace pWsp, String pSpace, String pCode) {
      super(pWsp, pSpace, pCode);
   }

   public HItemDefVersRes(IHWorkspace pWsp) {
      super(pWsp);
   }
}
