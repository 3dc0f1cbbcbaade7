package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.img.HTransformerImageMagick;
import com.velvevo.s.co.transform.oo.OdFile;
import com.velvevo.src.ISrcContent;
import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.drawing.FillStyle;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.drawing.XShapeGroup;
import com.sun.star.drawing.XShapeGrouper;
import com.sun.star.drawing.XShapes;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.graphic.XGraphic;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransformerOdg2Img extends TransformerOd2ImgBase {

  /**
   * Shared boxed zero used to clear the four page border properties in both the master page and
   * the rotated page.
   */
  private static final Integer ZERO = 0;

  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    Object vSrcDocDraw = null;
    Object vSizeDocDraw = null;
    OdFile vSizeOdFile = null;
    File vSizeOdgFile = null;
    Object vRotateDocDraw = null;
    File vTempFile = null;
    OutputType vOutType = getOutputType(pParams);
    OoSrc vSrc = OoSrc.getOoSrc(pSrc);
    OoRes vRes = new OoRes(pRes);
    OoConnection vCon = OoConnectionPool.get().getConnection();
    try {
      // Picks the intermediate vector format for the rotation path: EMF on Windows, SVM elsewhere.
      boolean vIsWindows = System.getProperty("os.name").indexOf("Windows") >= 0;
      // Recup des params
      int vMarginTop = getMarginTop(pParams);
      int vMarginLeft = getMarginLeft(pParams);
      int vWMargin = vMarginLeft + getMarginRight(pParams);
      int vHMargin = vMarginTop + getMarginBottom(pParams);
      XComponentLoader vCompLoader = vCon.getComponentLoader();

      // 1) grouper les objets avec Draw et lire la taille.
      File vTmpF = OoSrc.createTempFile("transformOdg", ".odg");
      ISrcContent vNewContent = null;
      OutputStream vDst = new FileOutputStream(vTmpF);
      OdFile vSrcOri = new OdFile();
      try {
        vSrcOri.initFromOdFile(vSrc.getAsFile());
        vSrcOri.export(vDst);
      } finally {
        if (vNewContent != null) {
          try {
            vNewContent.removeSrc();
          } catch (Exception ex) {}
        }
        try {
          vDst.close();
        } catch (Exception ex) {}
        try {
          vSrcOri.close();
        } catch (Exception ex) {}
      }
      vSrc.setNewTempFile(vTmpF);

      PropertyValue vPropsLoader[] = new PropertyValue[1];
      vPropsLoader[0] = new PropertyValue();
      vPropsLoader[0].Name = "Hidden";
      vPropsLoader[0].Value = Boolean.TRUE;

      vSrcDocDraw = vCompLoader.loadComponentFromURL(vSrc.getInternalOoUri(vCon), "_blank", 0, vPropsLoader);
      XDrawPagesSupplier vDrawPagesSupplier = UnoRuntime.queryInterface(XDrawPagesSupplier.class, vSrcDocDraw);
      XDrawPages vIndexedDrawPages = UnoRuntime.queryInterface(XDrawPages.class, vDrawPagesSupplier.getDrawPages());
      XDrawPage vDrawPage = UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
      XPropertySet vProps_DrawPage = UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
      XMultiServiceFactory vMxMSF = UnoRuntime.queryInterface(XMultiServiceFactory.class, vSrcDocDraw);

      // Ne conserver que la page 1
      while (vIndexedDrawPages.getCount() > 1) {
        vIndexedDrawPages.remove(UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(1)));
      }
      // Grouper les formes de la page 1
      XShape vGroup = UnoRuntime.queryInterface(XShapeGrouper.class, vDrawPage)
          .group(UnoRuntime.queryInterface(XShapes.class, vDrawPage));
      // On ajoute un rectangle de fond transparent 'invisible' couvrant le sujet et les marges.
      Size vSize = vGroup.getSize();
      Size vBgSize = new Size(vSize.Width + 2 * vWMargin, vSize.Height + 2 * vHMargin);
      XShape vBackRectangle = UnoRuntime.queryInterface(XShape.class, vMxMSF.createInstance("com.sun.star.drawing.RectangleShape"));
      // The negative offset makes the transparent rectangle extend past the drawing on the left
      // and top as well as the right and bottom.
      vBackRectangle.setPosition(new Point(-vWMargin, -vHMargin));
      vBackRectangle.setSize(vBgSize);
      vDrawPage.add(vBackRectangle);
      // On rend le fond de celui-ci transparent
      XPropertySet vPropsRectangle = UnoRuntime.queryInterface(XPropertySet.class, vBackRectangle);
      vPropsRectangle.setPropertyValue("FillTransparence", 100); // de 0 à 100 : 100% transparent
      vPropsRectangle.setPropertyValue("LineTransparence", 100); // de 0 à 100 : 100% transparent

      // The dimensions are computed from the grouped size before applyScale runs. Returning here
      // still runs the finally block, so documents are closed, the connection is released and temp
      // files are deleted.
      if (vOutType == OutputType.DIMS){
        exportDims(vSrc, pParams, vSize, /*updateFs*/true, pRes);
        return;
      }
      // Couleur de fond optionnelle
      Integer vBg = getBg(pParams);
      if (vBg != null ) {
        Object oBg = vMxMSF.createInstance("com.sun.star.drawing.Background");
        XPropertySet vProps_BG = UnoRuntime.queryInterface(XPropertySet.class, oBg);
        vProps_BG.setPropertyValue("FillStyle", FillStyle.SOLID);
        vProps_BG.setPropertyValue("FillColor", vBg);
        vProps_DrawPage.setPropertyValue("Background", vProps_BG);
      }
      // Apply scale
      boolean vWithRotation = applyScale(vSrc, pParams, vSize, true);

      // Marges sur les 4 côtés
      vGroup.setPosition(new Point(vMarginLeft, vMarginTop));
      vProps_DrawPage.setPropertyValue("BorderBottom", new Integer(vMarginTop));
      vProps_DrawPage.setPropertyValue("BorderLeft", new Integer(vMarginTop));
      vProps_DrawPage.setPropertyValue("BorderRight", new Integer(vMarginTop));
      vProps_DrawPage.setPropertyValue("BorderTop", new Integer(vMarginTop));
      // Cadre = Sujet + marges
      vProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Width + vWMargin));
      vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Height + vHMargin));

      UnoRuntime.queryInterface(XShapeGrouper.class, vDrawPage)
          .ungroup(UnoRuntime.queryInterface(XShapeGroup.class, vGroup));
      XStorable vStorableDocDraw = UnoRuntime.queryInterface(XStorable.class, vSrcDocDraw);
      // store() writes back to the URL the document was loaded from. The file must be written
      // before includeOd below copies the source into the master.
      vStorableDocDraw.store();
      UnoRuntime.queryInterface(XCloseable.class, vStorableDocDraw).close(/*throwExceptions*/ false);

      /*
       * Pour lire la taille du ODG on l'intègre comme un OLE dans un master.
       * Cela oblige donc à créer un odg contenant un ole (qui contient lui-même
       * le odg d'origine), et d'exporter ce dernier dans le format de sortie.
       */

      // Construction d'un OD qui contient un master odf et l'ODG grouppé.
      vSizeOdFile = new OdFile();
      // The master must hold its OLE object under "Object 1/" and as the first shape of its first
      // page. includeOd and getByIndex(0) below rely on both.
      vSizeOdFile.initFromOdFile(getMaster());
      // 2.1 ajout du contenu de l'ODG. La nouvelle source est contenue dans "Object 1"
      vSizeOdFile.includeOd("Object 1/", vSrc.getAsSourceFs(), true);
      // 2.2 suppression de ObjectReplacements (peut contenir l'ancien preview)
      vSizeOdFile.removeFolder("ObjectReplacements/");
      // 2.3 exportation dans un temp file et conversion du status de la ressource.
      vSizeOdgFile = OoSrc.createTempFile("transformOdfViaDraw", ".odg");
      vSizeOdFile.export(vSizeOdgFile); // On continue la conversion à partir de l'ODG temporaire (contenant le ODF qui contient l'ODG src).
      vSrc.setNewTempFile(vSizeOdgFile); // La source temp a maintenant pour fichier l'odg construit à partir du master.
      // 2.4 On ouvre le document OO contenu dans le odg : il doit avoir 1 page
      String vUrl = vSrc.getInternalOoUri(vCon);
      vSizeDocDraw = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0, vPropsLoader);
      vDrawPagesSupplier = UnoRuntime.queryInterface(XDrawPagesSupplier.class, vSizeDocDraw);
      vIndexedDrawPages = UnoRuntime.queryInterface(XDrawPages.class, vDrawPagesSupplier.getDrawPages());
      vDrawPage = UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
      vProps_DrawPage = UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
      // Le repère + marge sont contenus dans le OLE
      vProps_DrawPage.setPropertyValue("BorderBottom", ZERO);
      vProps_DrawPage.setPropertyValue("BorderLeft", ZERO);
      vProps_DrawPage.setPropertyValue("BorderRight", ZERO);
      vProps_DrawPage.setPropertyValue("BorderTop", ZERO);
      // Cadre = Sujet + marges
      vProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Width + vWMargin));
      vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Height + vHMargin));
      // This assumes the OLE frame is the first shape of the first page of the master.
      XShape vOleShape = UnoRuntime.queryInterface(XShape.class, vDrawPage.getByIndex(0));
      vOleShape.setSize(vSize);
      vOleShape.setPosition(new Point(vMarginLeft, vMarginTop));

      boolean vIsImage = vOutType == OutputType.PNG || vOutType == OutputType.JPEG || vOutType == OutputType.GIF;
      vStorableDocDraw = UnoRuntime.queryInterface(XStorable.class, vSizeDocDraw);
      // Dans le cas où l'on doit appliquer une rotation à un format non image, on exporte le dessin au format emf/svm puis on charge les données dans un nouveau dessin Draw.
      if (vWithRotation && !vIsImage) {
        // The extension must match the export filter chosen just below; both follow vIsWindows.
        vTempFile = OoSrc.createTempFile("transformOdg", vIsWindows ? ".emf" : ".svm");
        String vTempURL = new OoRes(vTempFile).getInternalOoUri(vCon);
        PropertyValue vProps[] = new PropertyValue[2];
        vProps[0] = new PropertyValue();
        vProps[0].Name = "Overwrite";
        vProps[0].Value = Boolean.TRUE;
        vProps[1] = new PropertyValue();
        vProps[1].Name = "FilterName";
        vProps[1].Value = vIsWindows ? "draw_emf_Export" : "draw_svm_Export";
        // Exports before closing vSizeDocDraw, because the rotated document is built only from
        // this temp file.
        vStorableDocDraw.storeToURL(vTempURL, vProps);
        UnoRuntime.queryInterface(XCloseable.class, vSizeDocDraw).close(/*throwExceptions*/ false);
        // Puis on recharge le fichier svm/emf dans un nouveau Draw
        vRotateDocDraw = vCompLoader.loadComponentFromURL("private:factory/sdraw", "_blank", 0, vPropsLoader);
        vDrawPagesSupplier = UnoRuntime.queryInterface(XDrawPagesSupplier.class, vRotateDocDraw);
        vIndexedDrawPages = UnoRuntime.queryInterface(XDrawPages.class, vDrawPagesSupplier.getDrawPages());
        vDrawPage = UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
        XMultiServiceFactory vDocMSF = UnoRuntime.queryInterface(XMultiServiceFactory.class, vRotateDocDraw);
        // On insère la forme EMF/SVM à la place de l'OLE
        XShape vGraphic = UnoRuntime.queryInterface(XShape.class, vDocMSF.createInstance("com.sun.star.drawing.GraphicObjectShape"));
        vGraphic.setPosition(new Point(vMarginLeft, vMarginTop));
        vGraphic.setSize(vSize);
        vDrawPage.add(vGraphic);
        XPropertySet vProps_Graphic = UnoRuntime.queryInterface(XPropertySet.class, vGraphic);
        // The graphic is linked by URL to vTempFile. That file must therefore stay on disk until
        // the export at the destination, and it is deleted only in the finally block.
        vProps_Graphic.setPropertyValue("GraphicURL", vTempURL);
        UnoRuntime.queryInterface(XGraphic.class, vProps_Graphic.getPropertyValue("Graphic"));
        // Rotation de 90° (en centièmes de degré)
        vProps_Graphic.setPropertyValue("RotateAngle", new Integer(9000));
        // Après rotation, la forme est décalée de sa largeur vers le bas
        vGraphic.setPosition(new Point(vMarginLeft, vMarginTop + vSize.Width));
        // Le fond de page a la taille du repère + marges
        vProps_DrawPage = UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
        vProps_DrawPage.setPropertyValue("BorderBottom", ZERO);
        vProps_DrawPage.setPropertyValue("BorderLeft", ZERO);
        vProps_DrawPage.setPropertyValue("BorderRight", ZERO);
        vProps_DrawPage.setPropertyValue("BorderTop", ZERO);
        // Cadre = Sujet pivoté + marges
        vProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Height + vWMargin));
        vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Width + vHMargin));
        vStorableDocDraw = UnoRuntime.queryInterface(XStorable.class, vRotateDocDraw);
      }

      PropertyValue vPropsSaver[] = new PropertyValue[1];
      vPropsSaver = new PropertyValue[2];
      vPropsSaver[0] = new PropertyValue();
      vPropsSaver[0].Name = "Overwrite";
      vPropsSaver[0].Value = Boolean.TRUE;
      vPropsSaver[1] = new PropertyValue();
      vPropsSaver[1].Name = "FilterName";
      vPropsSaver[1].Value = vOutType.getFilterFromOdg();

      // Export to destination
      vStorableDocDraw.storeToURL(vRes.getInternalOoUri(vCon), vPropsSaver);

      // Dans le cas où l'on doit appliquer une rotation à l'image, on ajoute une transformation ImageMagick à la fin
      if (vWithRotation && vIsImage) {
        // pRes is both the input and the output of this step. The command is URL-encoded (%20 for
        // a space, %24 for '$') because the parameters are parsed as a UTF-8 query string.
        HTransformerImageMagick vTransf = new HTransformerImageMagick();
        vTransf.hTransform(pRes, pRes,
            HTransformParams.hNewParamsTransformByQueryString("transform=imageMagick" + "&outType=" + vOutType + "&command=convert%20-rotate%20-90%20%24src%20%24dst",
                "UTF-8"));
      }
    } catch (Exception ex) {
      // Wraps any failure with a context message and rethrows it, so the finally block below still
      // runs.
      throw LogMgr.addMessage(ex, "Echec à la transformation d'une ressource OpenDocument.");
    } finally {
      // Each document is closed with close(false), so a document that refuses to close does not
      // raise a veto exception.
      try {
        if (vSrcDocDraw != null) {
          UnoRuntime.queryInterface(XCloseable.class, vSrcDocDraw).close(/*throwExceptions*/ false);
        }
        if (vSizeDocDraw != null) {
          UnoRuntime.queryInterface(XCloseable.class, vSizeDocDraw).close(/*throwExceptions*/ false);
        }
        if (vRotateDocDraw != null) {
          UnoRuntime.queryInterface(XCloseable.class, vRotateDocDraw).close(/*throwExceptions*/ false);
        }
      } catch (Exception ex) {
        LogMgr.publishException(ex);
      } finally {
        // This is in the inner finally, so the pooled connection is returned even if closing a
        // document throws.
        OoConnectionPool.get().releaseConnection(vCon);
        if (vSizeOdFile != null) {
          try {
            vSizeOdFile.close();
          } catch (Exception ex) {
            LogMgr.publishException(ex);
          }
        }
        if (vSizeOdgFile != null) {
          try {
            vSizeOdgFile.delete();
          } catch (Exception ex) {
            LogMgr.publishException(ex);
          }
        }
        if (vTempFile != null) {
          try {
            vTempFile.delete();
          } catch (Exception ex) {
            LogMgr.publishException(ex);
          }
        }
        // Closed last, after the temp files above have been deleted.
        if (vSrc != null) {
          vSrc.close();
        }
      } // end finally
    }
  }

  protected static File sMasterOd = null;

  /**
   * Le master odf est un Draw avec un OLE. Chaque fois que l'on applique cette transfo, on va insérer le contenu à mesurer dans le OLE (dossier Object 1).
   */
  protected static synchronized File getMaster() throws Exception {
    // The master is rebuilt when it was never written or when its temp file has disappeared. The
    // method is synchronized, so concurrent transforms cannot both write the file.
    if (sMasterOd == null || !sMasterOd.isFile()) {
      InputStream vInput = TransformerOdg2Img.class.getResourceAsStream("DrawInDrawMaster.odg");
      sMasterOd = File.createTempFile("masterOds", ".odg");
      // Removed at JVM exit; while the JVM runs, the same file is reused by every call.
      sMasterOd.deleteOnExit();
      OutputStream vOut = new FileOutputStream(sMasterOd);
      try {
        StreamUtils.write(vInput, vOut);
      } finally {
        vOut.close();
      }
    }
    return sMasterOd;
  }

  /**
   * pArgs[0] is the source ODG file and pArgs[1] is the result file. Only the DIMS output is
   * produced, at a fixed 96 dpi and scale ratio 1.
   */
  public static void main(String[] pArgs) {

    try {
      TransformerOdg2Img vTransf = new TransformerOdg2Img();
      File vRes = new File(pArgs[1]);
      String vArgs = "sizeRules=Dim(minDpi'96' maxDpi'96' Sc(ratio'1'))&outType=DIMS&outRules=Str(pattern'$wpx,$hpx,$dpi,$wmm,$hmm')";
      vTransf.hTransform(new File(pArgs[0]), vRes, HTransformParams.hNewParamsTransformByQueryString("transform=od2x&"+vArgs, "UTF-8"));
      System.exit(0);
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(0);
    }
  }

}
