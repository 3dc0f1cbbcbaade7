package com.velvevo.s.co.transform.img;

/**
 * Classe utilitaire pour le cacul des tailles d'images
 */
public class ImgUtil 
{

	/**
	 * Result of a size computation. fScale is relative to the original width after any rotation
	 * swap.
	 */
	public static class Size
    {
		/** Is a rotation applied ? */ 
    	public boolean fWithRotate = false;
    	/** Final size */
    	public float fWidth = 0.0F;
    	public float fHeight = 0.0F;
    	/** "Final scale": fWidth / originalWidth */
    	public float fScale = 1.0F;

       
        /** Final size */
        public Size(float pWidth, float pHeight,float pScale,boolean pWithRotate)
        {
            fWidth = pWidth;
            fHeight = pHeight;
            fScale = pScale;
            fWithRotate = pWithRotate;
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
        
        public float getScale() {
            return fScale;
        }

        public boolean isWithRotate() {
            return fWithRotate;
        }
        
        public void setWidth(float pWidth) {
            fWidth = pWidth;
        }      
    }

    private ImgUtil() { }

    public static float getWidth( float pOriginalWidth, float pOriginalHeight,float pScale, float pMinWidth, float pMinHeight, 
    									 float pMaxWidth,   float pMaxHeight)
    {
    	return getSize( pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight).getWidth();
    }

    public static float getHeight( float pOriginalWidth, float pOriginalHeight,float pScale, float pMinWidth, float pMinHeight, 
			 							   float pMaxWidth,   float pMaxHeight)
    {
    	return getSize( pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight).getHeight();
    }
    
    public static Size getSize( float pOriginalWidth, float pOriginalHeight,float pScale, float pMinWidth, float pMinHeight, 
			 							float pMaxWidth,   float pMaxHeight,boolean pRotateAllowed)
    {
        float vWidth = pOriginalWidth;
        float vHeight = pOriginalHeight;
        float vOriginalWidth = pOriginalWidth;
        float vOriginalHeight = pOriginalHeight;
        // A rotation swaps both the working and the original sizes, so the final scale is taken
        // against the rotated width.
        boolean vWithRotate = pRotateAllowed && isRotatePrefered( vOriginalWidth, vOriginalHeight,  pScale,  pMinWidth,  pMinHeight, pMaxWidth,pMaxHeight);
        if (vWithRotate)
        {
        	float vTmpWidth = vWidth;
        	vWidth = vHeight;
        	vHeight = vTmpWidth;
        	vTmpWidth = vOriginalWidth;
	        vOriginalWidth = vOriginalHeight;
	        vOriginalHeight = vTmpWidth;
        }
        // scale
        if ( ((pScale != 1.0F) && (pScale > 0.0F)))
        {
        	vHeight = vHeight*pScale;
        	vWidth = vWidth*pScale;
        }
        // mini :
        if (vWidth < pMinWidth )
        {
        	vHeight = vHeight / vWidth * pMinWidth;
        	vWidth = pMinWidth;
        }
        if (vHeight < pMinHeight )
        {
        	vWidth = vWidth / vHeight * pMinHeight;
        	vHeight = pMinHeight;
        }
        // maxi :
    	if ((pMaxWidth > 0.0F) &&( vWidth > pMaxWidth ))
        {
        	vHeight = vHeight / vWidth * pMaxWidth;
        	vWidth = pMaxWidth;
        }
        if ((pMaxHeight > 0.0F) &&(vHeight > pMaxHeight ))
        {
        	vWidth = vWidth / vHeight * pMaxHeight;
        	vHeight = pMaxHeight;
        }
        // Float division: a zero original width yields NaN or infinity, not an exception.
        return new Size(vWidth, vHeight,vWidth/vOriginalWidth,vWithRotate);
    }
    
    public static Size getSize( float pOriginalWidth, float pOriginalHeight,float pScale, float pMinWidth, float pMinHeight, 
			 float pMaxWidth,   float pMaxHeight)
    {
    	return getSize(pOriginalWidth, pOriginalHeight,pScale,pMinWidth,pMinHeight,pMaxWidth,  pMaxHeight,false);
    }
    
    /**
     * Retourne les dimensions d'origine telles quelles (échelle 1, sans rotation) ;
     * les contraintes, l'unité et la résolution ne sont pas prises en compte.
     */
    public static Size getOriginalSize( float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight,
                                        float pMaxWidth, float pMaxHeight, String pUnit, int pDpi, boolean pRotateAllowed)
    {
        float vWidth = pOriginalWidth;
        float vHeight = pOriginalHeight;
                
        return new Size(vWidth, vHeight,1,false); 
    }
    

    public static boolean isRotatePrefered(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth,   float pMaxHeight)
    {
        // The product is negative only when the image and the max box have opposite orientations,
        // e.g. 400x200 in a 100x300 box.
        if ((pOriginalHeight / pOriginalWidth - 1.0f) * (pMaxHeight / pMaxWidth - 1.0f) < 0.0f) // If maxWidth is > or < to maxHeight and that image is respectively widder or taller than high.
        {
            
            float vWidth = pOriginalWidth;
            float vHeight = pOriginalHeight;
            if (( (pScale != 1.0F) && (pScale > 0.0F) ))
            { 
                vHeight = vHeight * pScale;
                vWidth = vWidth * pScale; 
            }
            double vWithRotate = Math.min(pMaxWidth / vHeight,   pMaxHeight / vWidth);
            double vWithoutRotate = Math.min(pMaxWidth / vWidth, pMaxHeight / vHeight);
            // Rotation must fit more than 10% better, capped at 1. For 400x200 in 100x300: without
            // rotation 0.25, with rotation 0.5, so 0.275 < 0.5 rotates.
            if (( (vWidth > pMaxWidth) || (vHeight > pMaxHeight) ) && (vWithoutRotate*1.1) < Math.min(vWithRotate, 1.0f) )
            return true;
        }
        return false;
    }
    
    /**
     * 2.54 cm per inch: 300 px at 150 dpi is 5.08 cm. A dpi of 0 gives infinity.
     */
    public static float pxToCm(float pSize, int pDpi)
    {
        return (float) (pSize * 2.54 / pDpi);
    }
    
    
    public static float cmToPx(float pSize, int pDpi)
    {
        return (float) (pSize / 2.54 * pDpi);
    }
}
