/*
 * Converts a spreadsheet file into an export made through a Draw document. The source is embedded
 * under "Object 1/" into a copy of a bundled Draw master; on non-Windows systems its content.xml
 * is filtered first. The Draw file is opened hidden in OpenOffice, and the embedded object and
 * page are sized to the used cell range of the first sheet plus margins. When applyScale asks for
 * rotation, the page is exported as a metafile and placed, turned a quarter, in a new blank
 * drawing. The result is stored with the filter name held by the base class. getMaster supplies a
 * master file that is shared by all instances.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.odstorage.OdFile;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.fs.WSourceElemFs;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.FillStyle;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.sheet.XCellRangesQuery;
import com.sun.star.sheet.XSheetCellRange;
import com.sun.star.sheet.XSheetCellRanges;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransformerExportOdsViaDraw extends TransformerExportImgBase {

  /**
   * Flag set passed to queryContentCells to pick which cells count as filled when the used range
   * is searched.
   */
  protected static final short    FILTER_CELL              = 695;

  /**
   * Shared boxed zero used to clear the four page borders of the rotated drawing.
   */
  private static final Integer    ZERO                     = new Integer(0);

  /**
   * Cached temp copy of the bundled master, shared by every instance and guarded by the
   * synchronized getMaster.
   */
  protected static File           sMasterOd                = null;


 
  /**
   * pSrc and pRes must both be File objects, since they are cast directly. Every temp file and
   * document is tracked in a local declared before the try, so the finally block can release
   * whatever was created before a failure.
   */
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    File vOdgFile = null;
    Object vDocDraw = null;
    OdFile vOdFile = null;
    File vTempFile = null;
    try {
      boolean vIsWindows = (System.getProperty("os.name").indexOf("Windows") >= 0);
      int vMarginTop = getMarginTop(pParams);
      int vMarginLeft = getMarginLeft(pParams);
      // Total horizontal and vertical margins, added to the object size to get the page size.
      int vWMargin = vMarginLeft + getMarginRight(pParams);
      int vHMargin = vMarginTop + getMarginBottom(pParams);

      // The OpenOffice connection is checked before the loader is fetched, because each later UNO
      // call needs it.
      OoBootstrap.checkConnection();
      XComponentLoader vCompLoader = OoBootstrap.getComponentLoader();

      if (vIsWindows) {
        vOdFile = new OdFile();
        vOdFile.initFromOdFile(getMaster());
        // The source file is embedded unchanged here; only the non-Windows branch filters it
        // first.
        vOdFile.includeOd("Object 1/", new WSourceElemFs(((File) pSrc).getPath()), false);
        vOdgFile = File.createTempFile("transformOdsViaDraw", ".odg");
        vOdFile.export(new WSourceElemFs(vOdgFile.getPath()));
      } else {
        // hors Windows : filtrage du content.xml pour contourner un bug d'OpenOffice
        OdFile vFilteredOds = new OdFile();
        vFilteredOds.initFromOdFile((File) pSrc);
        IHSourceElem vNewContent = null;
        try {
          // The filtered content is a separate element, removed in the finally block below once
          // the export has written it into the Draw file.
          vNewContent = BugsOoFilter.getFilteredContent(vFilteredOds.getSourceEntry("content.xml"));
          vFilteredOds.addFile("content.xml", vNewContent);
          vOdFile = new OdFile();
          vOdFile.initFromOdFile(getMaster());
          vOdFile.includeOd("Object 1/", vFilteredOds, false);
          vOdgFile = File.createTempFile("transformOdsViaDraw", ".odg");
          vOdFile.export(new WSourceElemFs(vOdgFile.getPath()));
        } finally {
          try {
            vFilteredOds.close();
          } catch (Exception e) {
            // Close failures are only logged, so the temp content is still removed.
            HLogMgr.hPublishException(e);
          }
          if (vNewContent != null) {
            try {
              vNewContent.hRemove();
            } catch (Exception ignored) {
             
            }
          }
        }
      }
     
      // ouverture du document drawing
      String vUrl = "file://" + (vOdgFile.toURL().toExternalForm().substring(5));
      PropertyValue[] vPropsLoader = new PropertyValue[1];
      int i = 0;
      // document caché.
      vPropsLoader[i] = new PropertyValue();
      vPropsLoader[i].Name = "Hidden";
      vPropsLoader[i++].Value = Boolean.TRUE;
      // vPropsLoader is kept so the blank drawing in the rotation branch opens hidden too.
      vDocDraw = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0, vPropsLoader);
      XDrawPagesSupplier vDrawPagesSupplier_DocDraw = (XDrawPagesSupplier) UnoRuntime.queryInterface(XDrawPagesSupplier.class, vDocDraw);
      XIndexAccess vIndexedDrawPages = (XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, vDrawPagesSupplier_DocDraw.getDrawPages());
      XDrawPage vDrawPage = (XDrawPage) UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
      // The code relies on the first shape of the master's first page being the OLE object that
      // holds the embedded spreadsheet.
      XShape vOleShape = (XShape) UnoRuntime.queryInterface(XShape.class, vDrawPage.getByIndex(0));
      XPropertySet vProps_OleShape = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vOleShape);
      XSpreadsheetDocument vSheetDoc = (XSpreadsheetDocument) UnoRuntime.queryInterface(XSpreadsheetDocument.class, vProps_OleShape.getPropertyValue("Model"));

      // on va rechercher la plage utilisée sur la première feuille
      XSpreadsheets vSheets = vSheetDoc.getSheets();
      XSpreadsheet vSheet = (XSpreadsheet) UnoRuntime.queryInterface(XSpreadsheet.class, ((XIndexAccess) UnoRuntime.queryInterface(XIndexAccess.class, vSheets)).getByIndex(0));
      XCellRangesQuery vQuery = (XCellRangesQuery) UnoRuntime.queryInterface(XCellRangesQuery.class, vSheet);
      XSheetCellRanges vFilledCells = vQuery.queryContentCells(FILTER_CELL);
      CellRangeAddress[] vCellRanges = vFilledCells.getRangeAddresses();
      // Only end positions are kept, because the measured range always starts at A1. With no
      // filled cells the loop does nothing and the range stays at A1 alone.
      int vMaxRow = 0, vMaxColumn = 0;
      for (int i1 = 0; i1 < vCellRanges.length; i1++) {
        CellRangeAddress vRange = vCellRanges[i1];
        if (vRange.EndColumn > vMaxColumn) {
          vMaxColumn = vRange.EndColumn;
        }
        if (vRange.EndRow > vMaxRow) {
          vMaxRow = vRange.EndRow;
        }
      }

      // et on calcule son rectangle
      XSheetCellRange vVisibleRange = (XSheetCellRange) UnoRuntime.queryInterface(XSheetCellRange.class, ((XSheetCellRange) UnoRuntime.queryInterface(XSheetCellRange.class, vSheet)).getCellRangeByPosition(0, 0, vMaxColumn, vMaxRow));
      // The range size is what the object is set to, after applyScale has been applied.
      Size vSize = (Size) ((XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vVisibleRange)).getPropertyValue("Size");
      // The returned flag alone decides whether the rotation branch runs.
      boolean vRotate = applyScale(pParams, vSize, true);

      // que l'on applique à l'objet OLE
      vOleShape.setSize(vSize);
      // Example: left margin 10, top 5, right 20, bottom 15 and a 1000x400 range give the object
      // at (10,5) and, below, a 1030x420 page.
      vOleShape.setPosition(new Point(vMarginLeft, vMarginTop));

      // et la page de dessin prand la même taille
      XPropertySet vProps_DrawPage = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
      // From here on vSize holds the page size with margins, not the bare object size.
      vSize = new Size(vSize.Width + vWMargin, vSize.Height + vHMargin);
      vProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Width));
      vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Height));

      // ajout d'un fond de page
      if (getBg(pParams) != null) {
        XMultiServiceFactory mxMSF = (XMultiServiceFactory) UnoRuntime.queryInterface(XMultiServiceFactory.class, vDocDraw);
        Object oBg = mxMSF.createInstance("com.sun.star.drawing.Background");
        XPropertySet vProps_BG = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, oBg);
        vProps_BG.setPropertyValue("FillStyle", FillStyle.SOLID);
        vProps_BG.setPropertyValue("FillColor", getBg(pParams));
        vProps_DrawPage.setPropertyValue("Background", vProps_BG);
      }
      XStorable vStorableDocDraw = (XStorable) UnoRuntime.queryInterface(XStorable.class, vDocDraw);

      // s'il y a rotation, on exporte le dessin en métafichier et on le réintègre tourné
      if (vRotate) {
        // The metafile type follows the OS: EMF on Windows, SVM elsewhere. The same choice picks
        // the export filter below.
        vTempFile = File.createTempFile("transformOdg", vIsWindows ? ".emf" : ".svm");
        String vTempURL = "file://" + (vTempFile.toURL().toExternalForm().substring(5));
        PropertyValue[] vProps = new PropertyValue[2];
        i = 0;
        vProps[i] = new PropertyValue();
        vProps[i].Name = "Overwrite";
        vProps[i++].Value = Boolean.TRUE;
        vProps[i] = new PropertyValue();
        vProps[i].Name = "FilterName";
        vProps[i++].Value = (System.getProperty("os.name").indexOf("Windows") >= 0) ? "draw_emf_Export" : "draw_svm_Export";
        vStorableDocDraw.storeToURL(vTempURL, vProps);

        // on ferme le premier doc et on charge le doc vierge
        ((XCloseable) UnoRuntime.queryInterface(XCloseable.class, vDocDraw)).close(false);
        vDocDraw = vCompLoader.loadComponentFromURL("private:factory/sdraw", "_blank", 0, vPropsLoader);
        vDrawPagesSupplier_DocDraw = (XDrawPagesSupplier) UnoRuntime.queryInterface(XDrawPagesSupplier.class, vDocDraw);
        vIndexedDrawPages = (XDrawPages) UnoRuntime.queryInterface(XDrawPages.class, vDrawPagesSupplier_DocDraw.getDrawPages());
        vDrawPage = (XDrawPage) UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
        XMultiServiceFactory vDocMSF = (XMultiServiceFactory) UnoRuntime.queryInterface(XMultiServiceFactory.class, vDocDraw);

        // que l'on remplit avec un image - qui tourne donc la page s'est placée en portrait
        XShape vGraphic = (XShape) UnoRuntime.queryInterface(XShape.class, vDocMSF.createInstance("com.sun.star.drawing.GraphicObjectShape"));
        vGraphic.setPosition(new Point(vMarginLeft, vMarginTop));
        // The graphic takes the margin-inclusive vSize. With a 1020x420 vSize it sits at (10,
        // 10+1020) after rotation, and the page becomes 420+20 wide and 1020+20 high.
        vGraphic.setSize(vSize);
        vDrawPage.add(vGraphic);
        XPropertySet vProps_Graphic = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vGraphic);
        vProps_Graphic.setPropertyValue("GraphicURL", vTempURL);
        // RotateAngle is in hundredths of a degree, so 9000 is a quarter turn.
        vProps_Graphic.setPropertyValue("RotateAngle", new Integer(9000));

        // image : repositionnement après la rotation
        vGraphic.setPosition(new Point(vMarginLeft, vMarginTop + vSize.Width));

        // page : se mettre en portrait pour coller à l'image
        vProps_DrawPage = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
        vProps_DrawPage.setPropertyValue("BorderBottom", ZERO);
        vProps_DrawPage.setPropertyValue("BorderLeft", ZERO);
        vProps_DrawPage.setPropertyValue("BorderRight", ZERO);
        vProps_DrawPage.setPropertyValue("BorderTop", ZERO);
        vProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Height + vWMargin));
        vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Width + vHMargin));
        // The storable must be taken again from the new document, or the final store would target
        // the closed one.
        vStorableDocDraw = (XStorable) UnoRuntime.queryInterface(XStorable.class, vDocDraw);
      }
      // The array is rebuilt as store options: overwrite any existing file and use fFilterName
      // from the base class.
      vPropsLoader = new PropertyValue[2];
      i = 0;
      vPropsLoader[i] = new PropertyValue();
      vPropsLoader[i].Name = "Overwrite";
      vPropsLoader[i++].Value = Boolean.TRUE;
      vPropsLoader[i] = new PropertyValue();
      vPropsLoader[i].Name = "FilterName";
      vPropsLoader[i++].Value = fFilterName;

      // export
      String vResUrl = "file://" + (((File) pRes).toURI().toURL().toExternalForm().substring(5));
      vStorableDocDraw.storeToURL(vResUrl, vPropsLoader);
    } catch (Exception e) {
      // The exception is wrapped with a message and rethrown. The finally block still runs, so
      // cleanup also happens on failure.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource OpenDocument.");
    } finally {
      // fermer le document
      if (vDocDraw != null) {
        // Each cleanup step has its own try so one failure is logged without skipping the later
        // ones.
        try {
          XCloseable vCloseableDoc = (XCloseable) UnoRuntime.queryInterface(XCloseable.class, vDocDraw);
          vCloseableDoc.close(false);
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
      if (vOdFile != null) {
        try {
          vOdFile.close();
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
      if (vOdgFile != null) {
        try {
          vOdgFile.delete();
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
      if (vTempFile != null) {
        try {
          vTempFile.delete();
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
    }
  }

  /**
   * Command-line entry taking the source path, the result path, the filter name and a query string
   * appended after "transform=od2x&". The process exits with status 0 whether or not the transform
   * succeeds.
   */
  public static void main(String[] pArgs) {
    try {
      TransformerExportOdsViaDraw vTransf = new TransformerExportOdsViaDraw();
      vTransf.wSetProperty("filterName", pArgs[2]);
      vTransf.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformByQueryString("transform=od2x&" + pArgs[3], "UTF-8"));
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * Extracts the bundled master to a temp file on first use. It extracts it again if the cached
   * file no longer exists, for example after the temp file was deleted.
   */
  protected static synchronized File getMaster() throws Exception {
    if ((sMasterOd == null) || (!sMasterOd.isFile())) {
      InputStream vInput = TransformerExportOdsViaDraw.class.getResourceAsStream("SheetInDrawMaster.odg");
      sMasterOd = File.createTempFile("masterOds", ".odg");
      // The copy is removed when the JVM exits, not after each transform, so it can be reused
      // across calls.
      sMasterOd.deleteOnExit();
      OutputStream vOut = new FileOutputStream(sMasterOd);
      try {
        HStream.hWrite(vInput, vOut);
      } finally {
        // The output stream is closed even if the copy fails.
        vOut.close();
      }
    }
    return sMasterOd;
  }

}
