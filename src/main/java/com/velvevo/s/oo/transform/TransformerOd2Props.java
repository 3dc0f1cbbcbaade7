/*
 * Reads an OpenDocument file through the office UNO API in a hidden, read-only frame and writes an
 * XML description of its physical size. hTransform picks one branch by querying the loaded
 * document's interfaces in a fixed order. A spreadsheet gives one sheet element per sheet. A
 * drawing gives one page element per page. A document with a Formula property is measured as an
 * embedded object inside a temporary drawing. The static Class fields at the end are filled on
 * first use and shared by every method for these interface lookups, and hTransform closes both the
 * loaded document and the XML writer on every path.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.odstorage.OdFile;
import com.velvevo.s.co.source.fs.WSourceElemFs;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XIndexAccess;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.drawing.XShapeGrouper;
import com.sun.star.drawing.XShapes;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XComponent;
import com.sun.star.sheet.XCellRangesQuery;
import com.sun.star.sheet.XSheetCellRange;
import com.sun.star.sheet.XSheetCellRanges;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.table.CellRangeAddress;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;
import com.sun.star.view.XSelectionSupplier;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class TransformerOd2Props extends HTransformer{
  /**
   * Content-flags mask passed to queryContentCells in propsOds; it decides which cells count as
   * filled and therefore how far each measured sheet range extends.
   */
  protected static final short FILTER_CELL = 695; //De tous types contenant une info.

  /**
   * Turns pRes into a UTF-8 Writer, loads pSrc, and writes exactly one root element. The order of
   * checks matters: spreadsheet first, then draw pages, then the Formula probe; anything else
   * yields an empty otherOD element. Any failure is rethrown with a message added, after the
   * finally block has released the document and the writer.
   */
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams)
    throws Exception {
    Object vDocSrc = null;
    Writer vResult = null;
    if(pRes instanceof OutputStream){
      vResult = new OutputStreamWriter((OutputStream)pRes, "UTF-8");
    }else if(pRes instanceof File){
      vResult = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream((File)pRes)), "UTF-8");
    }else if(pRes instanceof Writer){
      vResult = (Writer)pRes;
    }
    HXmlWriterIO vXmlWriter = new HXmlWriterIO(vResult);
    try{    
      OoBootstrap.checkConnection();
      XComponentLoader vCompLoader = OoBootstrap.getComponentLoader();
      String vUrl = "file://" + ((File)pSrc).toURI().toURL().toExternalForm().substring(5); 

      // set loader parameters
      PropertyValue[] vProps = new PropertyValue[2];
      // Hidden keeps the office from showing a window; ReadOnly opens the file without write
      // access, since it is only measured here.
      vProps[0] = new PropertyValue();
      vProps[0].Name = "Hidden";
      vProps[0].Value = Boolean.TRUE;
      vProps[1] = new PropertyValue();
      vProps[1].Name = "ReadOnly";
      vProps[1].Value = Boolean.TRUE;
      // The "_blank" target asks for a new frame; a null result is treated below as an invalid
      // resource rather than an error.
      vDocSrc = vCompLoader.loadComponentFromURL(vUrl, "_blank", 0,vProps);
      if (vDocSrc != null){
        // queryInterface returns null when the document lacks the interface, and that null is what
        // moves control to the next branch.
        final Class spreadsheetDocClass = spreadsheetDocClassCache != null ? spreadsheetDocClassCache : (spreadsheetDocClassCache=XSpreadsheetDocument.class);
        XSpreadsheetDocument vSheetDoc = (XSpreadsheetDocument) UnoRuntime.queryInterface( spreadsheetDocClass, vDocSrc );
        if(vSheetDoc != null){
          propsOds(vXmlWriter, vSheetDoc);
        }else{
          final Class drawPagesSupplierClass = drawPagesSupplierClassCache != null ? drawPagesSupplierClassCache : (drawPagesSupplierClassCache=XDrawPagesSupplier.class);
          XDrawPagesSupplier vDrawDoc = (XDrawPagesSupplier)  UnoRuntime.queryInterface(drawPagesSupplierClass, vDocSrc);
          if(vDrawDoc != null){
            propsOdg(vXmlWriter, vDrawDoc);
          }else {
            final Class propertySetClass = propertySetClassCache != null ? propertySetClassCache : (propertySetClassCache=XPropertySet.class);
            XPropertySet vProps_DocSrc = (XPropertySet) UnoRuntime.queryInterface(propertySetClass, vDocSrc);
            try{            
              // The value is ignored; the call only probes whether the property exists, and the
              // thrown UnknownPropertyException selects the otherOD branch.
              vProps_DocSrc.getPropertyValue("Formula");
              propsOdf(vXmlWriter, vDocSrc, (File)pSrc);
            } catch(UnknownPropertyException e){
              vXmlWriter.hWriteEmptyTag("otherOD");
            }
            //Autre chose...
          }
        }
      } else{
        // A document that fails to load is logged as a warning and still produces a valid otherOD
        // result instead of an exception.
        HLogMgr.hPublishException(new UnknownError(), "Ressource OpenDocument invalide : "+((File)pSrc).getName(), "Warning");
        vXmlWriter.hWriteEmptyTag("otherOD");
      }
    } catch (Exception e) {
      throw (Exception)HLogMgr.hAddMessage(e, "Echec au calcul des propriétés d'une ressource OpenDocument.");
    } finally {
      // On ferme le document dans OO. Si on veut recevoir la notif on
      // appelle strict à true.
      if (vDocSrc != null){
        // close(false) closes without the strict veto mode; if the object is not closeable,
        // dispose is used. Errors here are only logged, so they cannot replace an exception
        // already propagating from the try block.
        try {
          Class closeableClass = closeableClassCache != null ? closeableClassCache : (closeableClassCache=XCloseable.class);
          XCloseable vCloseableDoc = (XCloseable) UnoRuntime.queryInterface(closeableClass, vDocSrc );
          if(vCloseableDoc != null){
            vCloseableDoc.close(false);
          } else {
            final Class componentClass = componentClassCache != null ? componentClassCache : (componentClassCache=XComponent.class);
            XComponent vCompDoc = (XComponent)UnoRuntime.queryInterface(componentClass, vDocSrc );
            vCompDoc.dispose();
          }
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        } 
      }
      // Runs on success and failure alike, so the XML output is always ended and the writer
      // released.
      vXmlWriter.hClose();
    }
  }
  
  /**
   * Measures a formula object by embedding it as "Object 1/" into a copy of the master drawing
   * from TransformerExportOdfViaDraw. It exports that copy to a temporary .odg, loads it hidden,
   * selects the first shape of the first page, dispatches .uno:OriginalSize, and reads the shape
   * size. It relies on the master placing the embedded object as shape 0 on page 0. The ODF
   * element is ended in finally, so it is closed even when measuring fails.
   */
  protected void propsOdf (HXmlWriterIO pXmlWriter, Object pDocSrc, File pSrc) throws Exception{
    pXmlWriter.hWriteStartTag("ODF");
    Object vDocDraw = null;
    File vOdgFile = null;
    OdFile vOdFile = null;
    try{
      // On charge le ODF via le master OD complote et en réclamant qu'il soit hidden.
      XComponentLoader vCompLoader = OoBootstrap.getComponentLoader();
      vOdFile = new OdFile();
      vOdFile.initFromOdFile(TransformerExportOdfViaDraw.getMaster());
      vOdFile.includeOd("Object 1/", new WSourceElemFs(pSrc.getPath()), false);
      vOdgFile = File.createTempFile("transformOd2props",".odg");
      vOdFile.export(new WSourceElemFs(vOdgFile.getPath()));
      String vUrl = "file://" + vOdgFile.toURL().toExternalForm().substring(5); 
      PropertyValue[] vProps = new PropertyValue[1];
      vProps[0] = new PropertyValue();
      vProps[0].Name = "Hidden";
      vProps[0].Value = Boolean.TRUE;
      vDocDraw =  vCompLoader.loadComponentFromURL(vUrl, "_blank", 0,vProps);            
      //Accès à l'objet OLE
      final Class drawPagesSupplierClass = drawPagesSupplierClassCache != null ? drawPagesSupplierClassCache : (drawPagesSupplierClassCache=XDrawPagesSupplier.class);
      XDrawPagesSupplier vDrawPagesSupplier_DocDraw = (XDrawPagesSupplier) UnoRuntime.queryInterface( drawPagesSupplierClass, vDocDraw );
      final Class indexAccessClass = indexAccessClassCache != null ? indexAccessClassCache : (indexAccessClassCache=XIndexAccess.class);
      XIndexAccess vIndexedDrawPages = (XIndexAccess) UnoRuntime.queryInterface( indexAccessClass, vDrawPagesSupplier_DocDraw.getDrawPages());
      Class drawPageClass = drawPageClassCache != null ? drawPageClassCache : (drawPageClassCache=XDrawPage.class);
      XDrawPage vDrawPage = (XDrawPage) UnoRuntime.queryInterface( drawPageClass, vIndexedDrawPages.getByIndex(0));
      Class shapeClass = shapeClassCache != null ? shapeClassCache : (shapeClassCache=XShape.class);
      XShape vOleShape = (XShape)UnoRuntime.queryInterface( shapeClass, vDrawPage.getByIndex(0));
      //accès à la frame de l'element dessin
      final Class modelClass = modelClassCache != null ? modelClassCache : (modelClassCache=XModel.class);
      XModel vModelDoc = (XModel)UnoRuntime.queryInterface(modelClass, vDocDraw);
      XController vController = vModelDoc.getCurrentController();
      XFrame vFrameDoc = vController.getFrame();
      // Calcul du temps d'ouverture par rapport au poids de fichier.
      long vOdFileSize = vOdgFile.length(); 
      // The wait grows with the file size at 1 ms per 1000 bytes, e.g. 250000 bytes pause 250 ms;
      // integer division makes files under 1000 bytes wait 0 ms.
      long vTimeMs = vOdFileSize / 1000;
      Thread.sleep(vTimeMs);
      // select the Object
      final Class selectionSupplierClass = selectionSupplierClassCache != null ? selectionSupplierClassCache : (selectionSupplierClassCache=XSelectionSupplier.class);
      XSelectionSupplier vSelSupplier = (XSelectionSupplier)UnoRuntime.queryInterface( selectionSupplierClass, vController );
      // .uno:OriginalSize acts on the current selection of the frame, so the object must be
      // selected before the dispatch.
      vSelSupplier.select(vOleShape);
      // Maintenant on peut appeler les propriétés physiques du composant.
      final Class dispatchHelperClass = dispatchHelperClassCache != null ? dispatchHelperClassCache : (dispatchHelperClassCache=XDispatchHelper.class);
      XDispatchHelper vDipatchHelper = (XDispatchHelper) UnoRuntime.queryInterface(
          dispatchHelperClass,  OoBootstrap.createService("com.sun.star.frame.DispatchHelper") );
      final Class dispatchProviderClass = dispatchProviderClassCache != null ? dispatchProviderClassCache : (dispatchProviderClassCache=XDispatchProvider.class);
      vDipatchHelper.executeDispatch(
          (XDispatchProvider) UnoRuntime.queryInterface(dispatchProviderClass, vFrameDoc),
          ".uno:OriginalSize" , "", 0, null);
      // Read after the dispatch so the size reflects the object's original size; UNO shape sizes
      // are in 1/100 mm.
      Size vSize = vOleShape.getSize();
      pXmlWriter.hWriteAttribut("width", Integer.toString(vSize.Width));
      pXmlWriter.hWriteAttribut("height", Integer.toString(vSize.Height));
    } finally {
      // Cleanup order: close the loaded drawing, close the OdFile, delete the temporary file, then
      // end the element. Each step is guarded because a failure may leave any of them unset.
      if (vDocDraw!=null){
        final Class closeableClass = closeableClassCache != null ? closeableClassCache : (closeableClassCache=XCloseable.class);
        XCloseable vCloseableDoc = (XCloseable) UnoRuntime.queryInterface(closeableClass, vDocDraw);
        vCloseableDoc.close(false);
      }  
      if (vOdFile != null)
        vOdFile.close();
      if (vOdgFile != null)
        vOdgFile.delete();
      pXmlWriter.hWriteEndEmptyTag();
    }    
  }
  
  /**
   * For each page, groups every shape on the page and writes a page element with the group's size,
   * which is the bounding size of the page content. The grouping changes only the opened copy,
   * which hTransform closes without storing.
   */
  protected void propsOdg (HXmlWriterIO pXmlWriter, XDrawPagesSupplier pDrawDoc) throws Exception{
    pXmlWriter.hWriteOpenTag("ODG");
    // On parcourt toutes les pages regroupe les elements et ajoute la taille 
    final Class indexAccessClass = indexAccessClassCache != null ? indexAccessClassCache : (indexAccessClassCache=XIndexAccess.class);
    XIndexAccess vIndexedDrawPages = (XIndexAccess) UnoRuntime.queryInterface( indexAccessClass, pDrawDoc.getDrawPages());
    final int  vCountPages = vIndexedDrawPages.getCount();
    XDrawPage vDrawPage;
    for (int i = 0; i < vCountPages; i++) {
      final Class drawPageClass = drawPageClassCache != null ? drawPageClassCache : (drawPageClassCache=XDrawPage.class);
      vDrawPage = (XDrawPage) UnoRuntime.queryInterface( drawPageClass, vIndexedDrawPages.getByIndex(i));
      final Class shapeGrouperClass = shapeGrouperClassCache != null ? shapeGrouperClassCache : (shapeGrouperClassCache=XShapeGrouper.class);
      XShapeGrouper grouper = (XShapeGrouper)UnoRuntime.queryInterface( 
          shapeGrouperClass, vDrawPage );
      final Class shapesClass = shapesClassCache != null ? shapesClassCache : (shapesClassCache=XShapes.class);
      // group() over the page's whole XShapes collection merges all its shapes into one, so
      // getSize below covers everything drawn on the page.
      XShape vGroup = grouper.group( (XShapes)UnoRuntime.queryInterface(shapesClass, vDrawPage) );
      pXmlWriter.hWriteStartTag("page");
      // A null group is written as 0 by 0 so that every page still gets a page element.
      if (vGroup!=null){
        Size vSize = vGroup.getSize();
        pXmlWriter.hWriteAttribut("width", Integer.toString(vSize.Width));
        pXmlWriter.hWriteAttribut("height", Integer.toString(vSize.Height));
      } else {
        pXmlWriter.hWriteAttribut("width", "0");
        pXmlWriter.hWriteAttribut("height", "0");
      }
      pXmlWriter.hWriteEndEmptyTag();
    }
    pXmlWriter.hWriteCloseTag("ODG");
  }
  
  /**
   * For each sheet, finds the largest EndColumn and EndRow over all filled ranges and reads the
   * Size of the range from A1 to that corner. Example: filled ranges B2:C5 and E1:E3 give max
   * column 4 (E) and max row 4 (row 5), so A1:E5 is measured. An empty sheet keeps both maxima at
   * 0 and is measured as the single cell A1.
   */
  protected void propsOds (HXmlWriterIO pXmlWriter, XSpreadsheetDocument pSheetDoc) throws Exception{
    pXmlWriter.hWriteOpenTag("ODS");
    // On parcourt toutes les feuilles et conserve la place occuppe max par les elements
    XSpreadsheets vSheets = pSheetDoc.getSheets();
    final Class indexAccessClass = indexAccessClassCache != null ? indexAccessClassCache : (indexAccessClassCache=XIndexAccess.class);
    XIndexAccess vListSheets = (XIndexAccess) UnoRuntime.queryInterface( indexAccessClass, vSheets);
    final int  vCountSheets = vListSheets.getCount();
    for (int iSheet = 0; iSheet < vCountSheets; iSheet++) {
      final Class spreadsheetClass = spreadsheetClassCache != null ? spreadsheetClassCache : (spreadsheetClassCache=XSpreadsheet.class);
      XSpreadsheet vSheet = (XSpreadsheet) UnoRuntime.queryInterface( spreadsheetClass, vListSheets.getByIndex(iSheet));
      final Class cellRangesQueryClass = cellRangesQueryClassCache != null ? cellRangesQueryClassCache : (cellRangesQueryClassCache=XCellRangesQuery.class);
      XSheetCellRanges vFilledCells = ((XCellRangesQuery)UnoRuntime.queryInterface( 
          cellRangesQueryClass, vSheet))
          .queryContentCells( FILTER_CELL);
      // Recherche de la case la plus à droite et la plus basse.   
      int vMaxRow = 0, vMaxColumn = 0;
      // Only the end coordinates matter, because the measured range always starts at (0,0);
      // leading empty rows and columns are therefore included in the size.
      CellRangeAddress[] vCellRanges = vFilledCells.getRangeAddresses();
      for(int i=0 ; i<vCellRanges.length ; i++){
        CellRangeAddress vRange = vCellRanges[i];
        if (vRange.EndColumn>vMaxColumn)
          vMaxColumn=vRange.EndColumn;
        if (vRange.EndRow>vMaxRow)
          vMaxRow=vRange.EndRow;
      }
      // Creation d'une nouvelle plage contenant tous les elts envisages avant.
      final Class sheetCellRangeClassCache2 = sheetCellRangeClassCache != null ? sheetCellRangeClassCache : (sheetCellRangeClassCache=XSheetCellRange.class);
      final Class sheetCellRangeClassCache3 = sheetCellRangeClassCache != null ? sheetCellRangeClassCache : (sheetCellRangeClassCache=XSheetCellRange.class);
      // getCellRangeByPosition takes column then row, each 0-based and inclusive, which is why the
      // maxima are passed unchanged.
      XSheetCellRange vVisibleRange = (XSheetCellRange) UnoRuntime.queryInterface(
          sheetCellRangeClassCache2, ((XSheetCellRange)UnoRuntime.queryInterface( 
              sheetCellRangeClassCache3, vSheet )).getCellRangeByPosition(0,0, vMaxColumn, vMaxRow) );
      final Class propertySetClass = propertySetClassCache != null ? propertySetClassCache : (propertySetClassCache=XPropertySet.class);
      XPropertySet vPropSet = (XPropertySet) UnoRuntime.queryInterface( propertySetClass, vVisibleRange );
      // The cell range's Size property gives its extent in 1/100 mm, including column widths and
      // row heights.
      Size vSize = (Size)vPropSet.getPropertyValue("Size");
      pXmlWriter.hWriteStartTag("sheet");
      pXmlWriter.hWriteAttribut("width", Integer.toString(vSize.Width));
      pXmlWriter.hWriteAttribut("height", Integer.toString(vSize.Height));
      pXmlWriter.hWriteEndEmptyTag(); 
    }
    pXmlWriter.hWriteCloseTag("ODS");
  }

  /**
   * Command-line entry: args[0] is the source file and args[1] the output file. The process exits
   * with status 0 either way; a failure shows only as the printed stack trace.
   */
  public static void main(String[] args){
    try{
      TransformerOd2Props vTransf = new TransformerOd2Props();
      vTransf.hTransform(new File(args[0]), new File(args[1]), 
          HTransformParams.hNewParamsTransformByQueryString("transform=ods2props","UTF-8"));
      System.exit(0);
    } catch(Exception e){
      e.printStackTrace();
      System.exit(0);
    }
  }
  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    return ".xml";
  }  
  @Override
  public String hGetMimeType (HTransformParams pParams) throws Exception {
    return "text/xml";
  }
  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    final Class fileClass = fileClassCache != null ? fileClassCache : (fileClassCache=File.class);
    return fileClass.isAssignableFrom(pClassRes) ||
        (outputStreamClassCache != null ? outputStreamClassCache : (outputStreamClassCache=OutputStream.class)).isAssignableFrom(pClassRes);
  }
  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    final Class fileClass = fileClassCache != null ? fileClassCache : (fileClassCache=File.class);
    return fileClass.isAssignableFrom(pClassSrc);
  }
  /**
   * Each cache is null until first use, then holds the interface class. Every method reads and
   * fills these caches through the same conditional expression.
   */
  static Class closeableClassCache;
  static Class componentClassCache;
  static Class spreadsheetDocClassCache;
  static Class drawPagesSupplierClassCache;
  static Class propertySetClassCache;
  static Class indexAccessClassCache;
  static Class drawPageClassCache;
  static Class shapeClassCache;
  static Class modelClassCache;
  static Class selectionSupplierClassCache;
  static Class dispatchHelperClassCache;
  static Class dispatchProviderClassCache;
  static Class shapeGrouperClassCache;
  static Class shapesClassCache;
  static Class spreadsheetClassCache;
  static Class cellRangesQueryClassCache;
  static Class sheetCellRangeClassCache;
  static Class fileClassCache;
  static Class outputStreamClassCache;
}
