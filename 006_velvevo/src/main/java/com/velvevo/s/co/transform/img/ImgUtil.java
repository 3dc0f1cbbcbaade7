/*
 * Computes a target width and height from an original size, an optional scale factor and optional
 * minimum and maximum bounds, keeping the aspect ratio at each step; getWidth and getHeight each
 * run the full getSize computation and return one side of its result.
 */
package com.velvevo.s.co.transform.img;

public class ImgUtil {

   private ImgUtil() {

   }

   /**
    * Mutable width/height pair returned by getSize; the fields are public, so the getters and
    * setters are optional.
    */
   public static class Size {
      public float fWidth = 0;
      public float fHeight = 0;
      
      public Size(float pWidth, float pHeight) {
         fWidth = pWidth;
         fHeight = pHeight;
      }

      public float getHeight() {
         return fHeight;
      }

      public void setHeight(float pHeight) {
         fHeight = pHeight;
      }

      public float getWidth() {
         return fWidth;
      }

      public void setWidth(float pWidth) {
         fWidth = pWidth;
      }
   }
  
   public static float getWidth(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
      return getSize(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight).getWidth();
   }

   public static float getHeight(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
      return getSize(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight).getHeight();
   }

   /**
    * Steps run in a fixed order: scale, minimum width, minimum height, maximum width, maximum
    * height, so a later bound overrides an earlier one when they conflict. Example: 400x200, scale
    * 0.5 gives 200x100; minimum width 300 gives 300x150; maximum width 250 gives 250x125.
    */
   public static Size getSize(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
      float vWidth = pOriginalWidth;
      float vHeight = pOriginalHeight;

      ///// On applique l'échelle uniquement si positive diff de 1
      if (pScale != 1 && pScale > 0) {
         vHeight *= pScale;
         vWidth *= pScale;
      }

      ///// Gestion répartitoire minimum
      // comparaison largeur minimum
      if ((vWidth) < (pMinWidth)) {
         // Minimum bounds have no positive-value guard, unlike the maximum ones; a zero minimum
         // never triggers for positive sizes.
         vHeight = vHeight / vWidth * pMinWidth;
         vWidth = pMinWidth;
      }
      // comparaison hauteur minimum
      if ((vHeight) < (pMinHeight)) {
         vWidth = vWidth / vHeight * pMinHeight;
         vHeight = pMinHeight;
      }

      ///// Gestion répartitoire maximum
      // comparaison largeur maximum
      if ((pMaxWidth > 0) && (vWidth > pMaxWidth)) {
         // Maximum bounds apply only when greater than zero, so zero means "no limit".
         vHeight = vHeight / vWidth * (pMaxWidth);
         vWidth = pMaxWidth;
      }
      // comparaison hauteur maximum
      if ((pMaxHeight > 0) && (vHeight > pMaxHeight)) {
         vWidth = vWidth / vHeight * pMaxHeight;
         vHeight = pMaxHeight;
      }

      return new Size(vWidth, vHeight);
   }
}
