/*
 * Description of an item with publicly writable fields: space, code, two numeric ids, title,
 * signature, status and the owning workspace. toString renders it as space$code(id), and the
 * nested comparator orders definitions by space, then by code.
 */
package com.velvevo.m.bdp.item;

import java.util.Comparator;

public class HItemDef implements IHItemDef {
   
   /**
    * Shared comparator instance; it is a raw Comparator, so it accepts any objects.
    */
   public static Comparator sComparSpaceCode = new HComparSpaceCode();
   
   public String fSpace = null;
   public String fCode = null;
   /**
    * Stays ID_NULL (-1) until assigned, and toString then prints it as is, for example a$b(-1).
    */
   public int fId = ID_NULL;
   public int fIdSs = ID_NULL;
   public String fTitle = null;
   public String fSignature = null;
   /**
    * STATUS_UNKNOWN (-99) until a status is assigned.
    */
   public short fStatus = STATUS_UNKNOWN;
   
   protected IHWorkspace fWorkspace = null;
   
   public HItemDef(IHWorkspace pWsp) {
      fWorkspace = pWsp;
   }
   
   public HItemDef(IHWorkspace pWsp, String pSpace, String pCode) {
      fWorkspace = pWsp;
      fSpace = pSpace;
      fCode = pCode;
   }

   @Override
   public String toString() {
      StringBuilder vSb = new StringBuilder();
      vSb.append(fSpace).append('$').append(fCode).append('(').append(fId).append(')');
      return vSb.toString();
   }
   
   public final String hGetCode() {
      return fCode;
   }
   
   public final int hGetId() {
      return fId;
   }

   public final int hGetIdSs() {
      return fIdSs;
   }

   public final String hGetSpace() {
      return fSpace;
   }
   
   public final int hGetStatus() {
      return fStatus;
   }
   
   public final String hGetTitle() {
      return fTitle;
   }

   public String hGetSignature() {
      return fSignature;
   }

   public void xSetSignature(String pSgn) {
      // Interns the signature so that equal signatures share one String instance; null is kept as
      // null.
      fSignature = pSgn != null? pSgn.intern() : null;
   }
   
   public IHWorkspace hGetWorkspace() {
      return fWorkspace;
   }
   
   public static class HComparSpaceCode implements Comparator {
      @Override
      public int compare(Object pO1, Object pO2) {
         int vRes = 0;
         // Objects that are not both HItemDef compare as equal (0).
         if (pO1 instanceof HItemDef && pO2 instanceof HItemDef) {
            // Space and code must be non-null on both sides, or compareTo throws
            // NullPointerException; for example, a$y sorts before b$a because the spaces decide,
            // and a$x before a$y when the spaces tie.
            vRes =((HItemDef)pO1).fSpace.compareTo(((HItemDef)pO2).fSpace);
            if (vRes == 0) {
               vRes =((HItemDef)pO1).fCode.compareTo(((HItemDef)pO2).fCode);
            }
         }
         return vRes;
      }
   }
}
