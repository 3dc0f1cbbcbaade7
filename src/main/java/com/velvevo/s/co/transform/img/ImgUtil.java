/*
 * Computes target image sizes. getSize scales a width and height, then grows them to the minimum
 * width and height and shrinks them to the maximum, always keeping the aspect ratio. It can swap
 * the axes when isRotatePrefered finds that a 90° turn fits the maximum box clearly better.
 * getSizeFromRules parses a CDM rule string into an XRule tree through XRuleBuilder and applies it
 * with xApplyRules to a shared float[4] state (width, height, dpi, rotation flag), returning a
 * ResultSize. getPropsFromRules expands the Str patterns of an output rule string for such a size
 * through xWritePattern and writes the text to a Writer, OutputStream, File or Appendable. Helpers
 * convert px to and from physical units at a given dpi.
 */
package com.velvevo.s.co.transform.img;

/**
 * Classe utilitaire pour le cacul des tailles d'images
 */
public class ImgUtil 
{

	/**
	 * Plain result holder with public fields and accessors; getSize fills fScale with the final
	 * width divided by the original width on the same axis.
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

    /**
     * Result of a size computation with the output resolution (dpi).
     */
    public static class ResultSize extends Size
    {
        /** Output resolution */
        public int fDpi = DEFAULT_DPI;

        /**
         * getSize always passes DEFAULT_DPI; getSizeFromRules passes the rounded dpi from its rule
         * state.
         */
        public ResultSize(float pWidth, float pHeight, float pScale, boolean pWithRotate, int pDpi)
        {
            super(pWidth, pHeight, pScale, pWithRotate);
            fDpi = pDpi;
        }

        public int getDpi() {
            return fDpi;
        }
    }

    /** Resolution used when an image does not give its own. */
    public static final int DEFAULT_DPI = 72;

    /**
     * Only static members, so instances are never created.
     */
    private ImgUtil() { }

    /**
     * getWidth and getHeight each run a full getSize without rotation and keep one dimension, so
     * calling both computes the size twice.
     */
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
    
    public static ResultSize getSize( float pOriginalWidth, float pOriginalHeight,float pScale, float pMinWidth, float pMinHeight, 
			 							float pMaxWidth,   float pMaxHeight,boolean pRotateAllowed)
    {
        // Uses a 10% rotation threshold.
        return getSize(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight, pRotateAllowed, 0.1f);
    }

    /**
     * @param pRotateIfDiffMoreThan rotation is chosen only if it fits more than this ratio better (0.1 = 10%)
     */
    public static ResultSize getSize( float pOriginalWidth, float pOriginalHeight,float pScale, float pMinWidth, float pMinHeight, 
			 							float pMaxWidth,   float pMaxHeight,boolean pRotateAllowed, float pRotateIfDiffMoreThan)
    {
        float vWidth = pOriginalWidth;
        float vHeight = pOriginalHeight;
        float vOriginalWidth = pOriginalWidth;
        float vOriginalHeight = pOriginalHeight;
        // The rotation test receives the unscaled sizes and applies pScale itself, in the same way
        // as the scale step below.
        boolean vWithRotate = pRotateAllowed && isRotatePrefered( vOriginalWidth, vOriginalHeight,  pScale,  pMinWidth,  pMinHeight, pMaxWidth,pMaxHeight, pRotateIfDiffMoreThan);
        if (vWithRotate)
        {
        	// Both the working size and the reference size are swapped, so the returned scale
        	// divides by the original height when rotated.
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
        	// The minimum width is applied first, then the minimum height, then the maximum width
        	// and the maximum height. When bounds conflict, a later step wins. Example: 100x50
        	// with minW 200 gives 200x100, and then maxH 80 gives 160x80, back below the minimum
        	// width.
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
        // The scale is relative to the original dimension that ends up on the width axis.
        return new ResultSize(vWidth, vHeight,vWidth/vOriginalWidth,vWithRotate, DEFAULT_DPI);
    }
    
    public static ResultSize getSize( float pOriginalWidth, float pOriginalHeight,float pScale, float pMinWidth, float pMinHeight, 
			 float pMaxWidth,   float pMaxHeight)
    {
    	// No rotation is considered.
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
        // Uses a 10% threshold.
        return isRotatePrefered(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight, 0.1f);
    }

    public static boolean isRotatePrefered(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth,   float pMaxHeight, float pRotateIfDiffMoreThan)
    {
        // The product is zero when the image or the box is square, so no rotation is chosen in
        // that case.
        if ((pOriginalHeight / pOriginalWidth - 1.0f) * (pMaxHeight / pMaxWidth - 1.0f) < 0.0f) // If maxWidth is > or < to maxHeight and that image is respectively widder or taller than high.
        {
            
            float vWidth = pOriginalWidth;
            float vHeight = pOriginalHeight;
            if (( (pScale != 1.0F) && (pScale > 0.0F) ))
            { 
                vHeight = vHeight * pScale;
                vWidth = vWidth * pScale; 
            }
            // Each value is the largest uniform factor that fits the scaled image into the max
            // box, with and without swapping the axes.
            double vWithRotate = Math.min(pMaxWidth / vHeight,   pMaxHeight / vWidth);
            double vWithoutRotate = Math.min(pMaxWidth / vWidth, pMaxHeight / vHeight);
            // Rotation must fit more than pRotateIfDiffMoreThan (10% by default) better, capped at 1. For 400x200 in 100x300: without
            // rotation 0.25, with rotation 0.5, so 0.275 < 0.5 rotates.
            if (( (vWidth > pMaxWidth) || (vHeight > pMaxHeight) ) && (vWithoutRotate*(1 + pRotateIfDiffMoreThan)) < Math.min(vWithRotate, 1.0f) )
            return true;
        }
        return false;
    }
    
    /**
     * 2.54 cm per inch: 72 px at 72 dpi gives 2.54 cm.
     */
    public static float pxToCm(float pSize, int pDpi)
    {
        return (float) (pSize * 2.54 / pDpi);
    }
    
    
    /**
     * Inverse of pxToCm: 2.54 cm at 300 dpi gives 300 px.
     */
    public static float cmToPx(float pSize, int pDpi)
    {
        return (float) (pSize / 2.54 * pDpi);
    }
    /*
     * Règles de taille et de sortie, en syntaxe CDM :
     *   sizeRules : suite d'opérations, éventuellement dans Dim(minDpi'..' maxDpi'..' ...) qui fixe la résolution de sortie
     *               (celle de l'image bornée par minDpi/maxDpi, la taille physique étant gardée) ;
     *               Sc(ratio'r') met à l'échelle r ; ScSCS(fontPt'p') met à l'échelle pour que la taille de caractère standard
     *               de l'image vaille p points ; Bounds(unit'px|mm|cm|in|pt' minW minH maxW maxH [rotateIfDiffMoreThan] [Rotate()])
     *               borne la taille (Rotate() autorise une rotation de 90° si l'image ne l'interdit pas).
     *   outRules  : Str(pattern'...') écrit le motif où $wpx $hpx $dpi $wmm $hmm $wcm $hcm $win $hin $wpt $hpt $scale $scs $lcs
     *               et $rot(siOui,siNon) sont remplacés par les valeurs calculées.
     */

    /** Noeud d'une règle CDM : nom, propriétés et sous-règles. */
    protected static class XRule
    {
        /**
         * The root node has a null name. Children keep their parse order, and a repeated property
         * key keeps its last value.
         */
        protected String fName;
        protected java.util.Map<String, String> fProps = new java.util.HashMap<String, String>();
        protected java.util.List<XRule> fChildren = new java.util.ArrayList<XRule>();

        protected XRule(String pName) {
            fName = pName;
        }

        /**
         * A missing, null or empty value gives pDefault. Otherwise the trimmed text is parsed, and
         * a NumberFormatException propagates to the caller.
         */
        protected float getFloat(String pKey, float pDefault) {
            String vVal = fProps.get(pKey);
            return (vVal == null || vVal.length() == 0) ? pDefault : Float.parseFloat(vVal.trim());
        }
    }

    /** Construit l'arbre des règles à partir des évènements du parseur CDM. */
    protected static class XRuleBuilder implements eu.velvevo.commons.syntax.cdm.ICdmHandler
    {
        /**
         * The nameless root sits at the bottom of the stack, and the top of the stack is the node
         * receiving events. The builder relies on balanced start and end events.
         */
        protected XRule fRoot = new XRule(null);
        protected java.util.ArrayList<XRule> fStack = new java.util.ArrayList<XRule>();

        protected XRuleBuilder() {
            fStack.add(fRoot);
        }

        protected XRule xCurrent() {
            return fStack.get(fStack.size() - 1);
        }

        @Override
        public void startObject(CharSequence pName) {
            // Each new node is attached to its parent before being pushed, so the tree keeps parse
            // order.
            XRule vRule = new XRule(pName != null ? pName.toString() : null);
            xCurrent().fChildren.add(vRule);
            fStack.add(vRule);
        }

        @Override
        public void endObject() {
            fStack.remove(fStack.size() - 1);
        }

        /**
         * Arrays are built as ordinary nodes, so their items become children.
         */
        @Override
        public void startArray(CharSequence pName) {
            startObject(pName);
        }

        @Override
        public void endArray() {
            endObject();
        }

        @Override
        public void property(CharSequence pName, CharSequence pValue) {
            // Properties without a name are dropped.
            if (pName != null) xCurrent().fProps.put(pName.toString(), pValue != null ? pValue.toString() : null);
        }
    }

    /**
     * Null or blank rules give a root with no children, which callers treat as "no rules". The
     * pooled parser is returned in the finally block even when parsing throws.
     */
    protected static XRule xParseRules(String pRules) throws Exception
    {
        XRuleBuilder vBuilder = new XRuleBuilder();
        if (pRules != null && pRules.trim().length() > 0) {
            eu.velvevo.commons.syntax.cdm.CdmParser vParser = eu.velvevo.commons.syntax.cdm.CdmParser.getPooledParser();
            try {
                vParser.parse(pRules, vBuilder);
            } finally {
                eu.velvevo.commons.syntax.cdm.CdmParser.freePooledParser(vParser);
            }
        }
        return vBuilder.fRoot;
    }

    /** @return pValue exprimé en unité pUnit, en px à la résolution pDpi */
    public static float unitToPx(float pValue, String pUnit, int pDpi)
    {
        // A null unit means px. Example: 10 mm at 300 dpi is 10 / 25.4 * 300 ≈ 118.1 px. An
        // unknown unit throws.
        if (pUnit == null || pUnit.equals("px")) return pValue;
        if (pUnit.equals("mm")) return pValue / 25.4f * pDpi;
        if (pUnit.equals("cm")) return cmToPx(pValue, pDpi);
        if (pUnit.equals("in")) return pValue * pDpi;
        if (pUnit.equals("pt")) return pValue / 72f * pDpi;
        throw new IllegalArgumentException("Unité inconnue : " + pUnit);
    }

    /**
     * Calcule la taille (px), la résolution et la rotation de l'image pSrc transformée suivant pRules
     * (null ou vide : taille d'origine).
     */
    public static ResultSize getSizeFromRules(IImgSrc pSrc, String pRules) throws Exception
    {
        float vOriWidth = pSrc.getWidth();
        float vOriHeight = pSrc.getHeight();
        // Only the horizontal resolution is used, and it falls back to 72 when it is not positive.
        int vDpi = pSrc.getWidthDpi();
        if (vDpi <= 0) vDpi = DEFAULT_DPI;
        float[] vState = new float[] { vOriWidth, vOriHeight, vDpi, 0 };
        xApplyRules(pSrc, xParseRules(pRules).fChildren, vState);
        boolean vRotate = vState[3] != 0;
        // When rotated, the output width comes from the original height, so the scale divides by
        // it. A zero base gives scale 1.
        float vBase = vRotate ? vOriHeight : vOriWidth;
        return new ResultSize(vState[0], vState[1], vBase > 0 ? vState[0] / vBase : 1f, vRotate, Math.round(vState[2]));
    }

    /** pState : largeur px, hauteur px, dpi, rotation (0/1). */
    protected static void xApplyRules(IImgSrc pSrc, java.util.List<XRule> pRules, float[] pState) throws Exception
    {
        // Rules run in order on one shared state, so each rule sees the result of the previous
        // ones. Nameless nodes are skipped, and an unknown name throws.
        for (XRule vRule : pRules) {
            if ("Dim".equals(vRule.fName)) {
                float vDpi = pState[2];
                // Dim clamps the dpi to [minDpi, maxDpi] and rescales the pixels by the same
                // factor to keep the physical size. Example: 500x300 at 72 dpi with minDpi 144
                // gives 1000x600 at 144. The nested rules then run, and the new dpi persists after
                // them.
                float vNewDpi = Math.max(vDpi, vRule.getFloat("minDpi", 0f));
                vNewDpi = Math.min(vNewDpi, vRule.getFloat("maxDpi", Float.MAX_VALUE));
                if (vNewDpi != vDpi && vDpi > 0) {
                    pState[0] = pState[0] * vNewDpi / vDpi;
                    pState[1] = pState[1] * vNewDpi / vDpi;
                    pState[2] = vNewDpi;
                }
                xApplyRules(pSrc, vRule.fChildren, pState);
            } else if ("Sc".equals(vRule.fName)) {
                // A missing ratio leaves the size unchanged.
                float vRatio = vRule.getFloat("ratio", 1f);
                pState[0] *= vRatio;
                pState[1] *= vRatio;
            } else if ("ScSCS".equals(vRule.fName)) {
                // The current standard character size is the source value times the current width
                // over the source width, or over the source height when rotated. The target in px
                // is fontPt / 72 * dpi. Example: scs 10 px, width unchanged, 72 dpi, fontPt 12
                // gives a ratio of 1.2.
                float vScs = pSrc.getStandardCharSize();
                float vFontPt = vRule.getFloat("fontPt", -1f);
                if (vScs > 0 && vFontPt > 0) {
                    // vScs : taille de caractère standard en px à la résolution de l'image
                    float vCurrScs = vScs * (pState[0] / (pState[3] != 0 ? pSrc.getHeight() : pSrc.getWidth()));
                    float vWantedPx = vFontPt / 72f * pState[2];
                    if (vCurrScs > 0) {
                        float vRatio = vWantedPx / vCurrScs;
                        pState[0] *= vRatio;
                        pState[1] *= vRatio;
                    }
                }
            } else if ("Bounds".equals(vRule.fName)) {
                String vUnit = vRule.fProps.get("unit");
                // Bounds are converted to px at the current dpi, rounded. A missing min is 0, and
                // a missing max is 0, meaning no bound.
                int vDpi = Math.round(pState[2]);
                float vMinW = unitToPx(vRule.getFloat("minW", 0f), vUnit, vDpi);
                float vMinH = unitToPx(vRule.getFloat("minH", 0f), vUnit, vDpi);
                float vMaxW = vRule.fProps.containsKey("maxW") ? unitToPx(vRule.getFloat("maxW", 0f), vUnit, vDpi) : 0f;
                float vMaxH = vRule.fProps.containsKey("maxH") ? unitToPx(vRule.getFloat("maxH", 0f), vUnit, vDpi) : 0f;
                // Rotation is possible only once, since the flag is never cleared.
                boolean vRotateAllowed = pState[3] == 0 && !pSrc.isRotateForbidden(false);
                boolean vHasRotate = false;
                for (XRule vChild : vRule.fChildren) if ("Rotate".equals(vChild.fName)) vHasRotate = true;
                // Sans maxW ou maxH, la comparaison d'orientation n'a pas de sens : pas de rotation.
                vRotateAllowed = vRotateAllowed && vHasRotate && vMaxW > 0 && vMaxH > 0;
                // The scale is passed as 1 because scaling is already in the state. A chosen
                // rotation swaps the state sizes and sets the flag.
                Size vSize = getSize(pState[0], pState[1], 1f, vMinW, vMinH, vMaxW, vMaxH, vRotateAllowed, vRule.getFloat("rotateIfDiffMoreThan", 0.1f));
                pState[0] = vSize.getWidth();
                pState[1] = vSize.getHeight();
                if (vSize.isWithRotate()) pState[3] = 1;
            } else if (vRule.fName != null) {
                throw new Exception("Règle de taille d'image inconnue : " + vRule.fName);
            }
        }
    }

    /**
     * Ecrit dans pResult (Writer, OutputStream en UTF-8, File ou Appendable) les propriétés de l'image pSrc
     * de taille pNewSize suivant pOutputRules (Str(pattern'...')).
     */
    public static void getPropsFromRules(IImgSrc pSrc, ResultSize pNewSize, String pOutputRules, Object pResult) throws Exception
    {
        // All Str patterns are expanded into a buffer before anything is written, so a failing
        // rule leaves pResult untouched.
        StringBuilder vOut = new StringBuilder();
        for (XRule vRule : xParseRules(pOutputRules).fChildren) {
            if ("Str".equals(vRule.fName)) {
                String vPattern = vRule.fProps.get("pattern");
                if (vPattern != null) xWritePattern(pSrc, pNewSize, vPattern, vOut);
            } else if (vRule.fName != null) {
                throw new Exception("Règle de sortie inconnue : " + vRule.fName);
            }
        }
        // The checks run in order, so a Writer, which is also Appendable, takes the Writer branch.
        // Writers and streams are flushed but left open. A File is overwritten and closed. A null
        // result throws.
        if (pResult instanceof java.io.Writer) {
            ((java.io.Writer) pResult).write(vOut.toString());
            ((java.io.Writer) pResult).flush();
        } else if (pResult instanceof java.io.OutputStream) {
            ((java.io.OutputStream) pResult).write(vOut.toString().getBytes("UTF-8"));
            ((java.io.OutputStream) pResult).flush();
        } else if (pResult instanceof java.io.File) {
            java.io.OutputStream vStream = new java.io.FileOutputStream((java.io.File) pResult);
            try {
                vStream.write(vOut.toString().getBytes("UTF-8"));
            } finally {
                vStream.close();
            }
        } else if (pResult instanceof Appendable) {
            ((Appendable) pResult).append(vOut);
        } else {
            throw new Exception("Type de résultat non supporté : " + (pResult == null ? null : pResult.getClass().getName()));
        }
    }

    /**
     * After a "$", the longest name starting at that position is chosen. An unmatched sequence
     * such as "$foo" is copied literally.
     */
    protected static final String[] sVarNames = { "wpx", "hpx", "dpi", "wmm", "hmm", "wcm", "hcm", "win", "hin", "wpt", "hpt", "scale", "scs", "lcs", "rot" };

    protected static void xWritePattern(IImgSrc pSrc, ResultSize pSize, String pPattern, StringBuilder pOut) throws Exception
    {
        // Physical units are derived from the size's dpi, with 72 used when it is not positive.
        int vDpi = pSize.getDpi() > 0 ? pSize.getDpi() : DEFAULT_DPI;
        int i = 0;
        while (i < pPattern.length()) {
            char vChar = pPattern.charAt(i);
            String vVar = null;
            if (vChar == '$') {
                for (String vName : sVarNames) {
                    if (pPattern.startsWith(vName, i + 1) && (vVar == null || vName.length() > vVar.length())) vVar = vName;
                }
            }
            if (vVar == null) {
                pOut.append(vChar);
                i++;
                continue;
            }
            // Skips the "$" and the variable name.
            i += 1 + vVar.length();
            float vW = pSize.getWidth();
            float vH = pSize.getHeight();
            // Pixels are rounded to integers, and other values go through xFormat. Example: 300 px
            // at 72 dpi gives wcm 10.58, win 4.17 and wpt 300.
            if (vVar.equals("wpx")) pOut.append(Math.round(vW));
            else if (vVar.equals("hpx")) pOut.append(Math.round(vH));
            else if (vVar.equals("dpi")) pOut.append(vDpi);
            else if (vVar.equals("wmm")) pOut.append(xFormat(pxToCm(vW, vDpi) * 10));
            else if (vVar.equals("hmm")) pOut.append(xFormat(pxToCm(vH, vDpi) * 10));
            else if (vVar.equals("wcm")) pOut.append(xFormat(pxToCm(vW, vDpi)));
            else if (vVar.equals("hcm")) pOut.append(xFormat(pxToCm(vH, vDpi)));
            else if (vVar.equals("win")) pOut.append(xFormat(vW / vDpi));
            else if (vVar.equals("hin")) pOut.append(xFormat(vH / vDpi));
            else if (vVar.equals("wpt")) pOut.append(xFormat(vW * 72f / vDpi));
            else if (vVar.equals("hpt")) pOut.append(xFormat(vH * 72f / vDpi));
            else if (vVar.equals("scale")) pOut.append(xFormat(pSize.getScale()));
            else if (vVar.equals("scs")) pOut.append(xFormat(pSrc.getStandardCharSize() > 0 ? pSrc.getStandardCharSize() * pSize.getScale() : -1));
            else if (vVar.equals("lcs")) pOut.append(xFormat(pSrc.getLimitCharSize() > 0 ? pSrc.getLimitCharSize() * pSize.getScale() : -1));
            else if (vVar.equals("rot")) {
                String vYes = "true";
                String vNo = "false";
                // $rot(siOui,siNon)
                if (i < pPattern.length() && pPattern.charAt(i) == '(') {
                    int vEnd = pPattern.indexOf(')', i);
                    int vComma = pPattern.indexOf(',', i);
                    if (vEnd > 0 && vComma > i && vComma < vEnd) {
                        vYes = pPattern.substring(i + 1, vComma);
                        vNo = pPattern.substring(vComma + 1, vEnd);
                        i = vEnd + 1;
                    }
                }
                pOut.append(pSize.isWithRotate() ? vYes : vNo);
            }
        }
    }

    /** Nombre à 2 décimales au plus, point décimal. */
    protected static String xFormat(float pValue)
    {
        // Going through Float.toString avoids the float's full binary expansion. HALF_UP rounding
        // at 2 decimals is followed by stripping trailing zeros, and a negative scale is reset for
        // plain output. Examples: 4.1666665 gives "4.17", 2.50 gives "2.5", and 100.0, stripped to
        // 1E+2, gives "100". NaN or infinite values make BigDecimal throw NumberFormatException.
        java.math.BigDecimal vDec = new java.math.BigDecimal(Float.toString(pValue)).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
        return vDec.scale() < 0 ? vDec.setScale(0).toPlainString() : vDec.toPlainString();
    }
}
