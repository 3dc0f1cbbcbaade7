/*
 * Stand-in for com.velvevo.ext.mml2img.Mml2img, the project's wrapper around the WebEq MathML renderer (WebEq is a
 * commercial library that cannot be had, and a renderer is not rebuilt). It holds only the member the project calls,
 * process(src, pt, folder, name, ext, bg), so that HTransformerMml compiles. Nothing reaches it: the WebEq licence check
 * in front of it (HTransformerMml, Class.forName("webeq3.app.Handler")) refuses every call and stays in force. Called
 * anyway, it renders nothing and throws.
 */
package com.velvevo.ext.mml2img;

public class Mml2img {

  /**
   * Would render the MathML formula pSrc into the file pFolder + pName + "." + pExt; here it renders nothing.
   *
   * @throws UnsupportedOperationException always: the renderer (WebEq) is not installed.
   */
  public static void process(String pSrc, int pPt, String pFolder, String pName, String pExt, String pBg) throws Exception {
    throw new UnsupportedOperationException("Mml2img: the WebEq MathML renderer is not installed");
  }
}
