/*
 * Converts an OpenDocument drawing file into another format through an office instance reached by
 * OoBootstrap, optionally turning its first page's content into a resized picture and framing it
 * with margins. hTransform copies the source to a temporary .odg, opens it hidden and groups every
 * shape of its first page. It then either keeps that group and drops the other pages, or exports
 * the group to a temporary SVM metafile that it places as a graphic in a fresh drawing. Both paths
 * end by sizing the page to the content plus margins and storing it to the result file with the
 * inherited filter name. The static Class fields cache UNO interface types shared by all calls,
 * and main drives one conversion from command-line arguments.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.star.awt.Point;
import com.sun.star.awt.Size;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.drawing.XShapeGrouper;
import com.sun.star.drawing.XShapes;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Pour un chemin :<br/>
 * De fichier : od2x (TRANS_SRCFILE-> TRANS_RESFILE)<br/>
 * <br/>
 * Le paramètre redim permet de redimentionner l'image.<br/>
 * Et les paramètre RIGHTMARGIN etc servent à ajouter un cadre autour de l'image
 * résultante.
 */
public class TransformerExportOdg extends TransformerExportImgBase {

	/**
	 * Boxed zero written to the four page border properties, so the page size set later equals the
	 * content plus only the requested margins.
	 */
	private static final Integer ZERO				= new Integer(0);

    /**
     * Lazily filled caches of UNO interface types, shared across calls and instances. Each block
     * below resolves its entry with Class.forName on first use, turns a missing class into
     * NoClassDefFoundError, and stores it so later lookups skip reflection.
     */
    static Class xCloseableClass = null;
	static Class xDrawPagesSupplierClass = null;
	static Class xDrawPagesClass = null;
	static Class xDrawPageClass = null;
	static Class xShapeGrouperClass = null;
	static Class xShapesClass = null;
	static Class xPropertySetClass = null;
	static Class xStorableClass = null;
	static Class xMultiServiceFactoryClass = null;
	static Class xShapeClass = null;

    @Override
	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
        Object vDocDraw = null;
        File vTempFile = null;
        try {
			int vMarginTop = getMarginTop(pParams);
			int vMarginLeft = getMarginLeft(pParams);
        	// Horizontal and vertical margin totals, later added to the content size to get the
        	// page size; for example, left 20 and right 20 give vWMargin 40.
        	int vWMargin = vMarginLeft + getMarginRight(pParams);
        	int vHMargin = vMarginTop + getMarginBottom(pParams);
			XComponentLoader vCompLoader = OoBootstrap.getComponentLoader();

			// Copie de pSrc dans vTempFile.
			vTempFile = File.createTempFile("transformOdg", ".odg");
			FileChannel vSrc = null;
			FileChannel vDst = null;
			try {
			    vSrc = (new FileInputStream((File)pSrc)).getChannel();
			    vDst = (new FileOutputStream(vTempFile)).getChannel();
			    // One transferFrom copies the whole source size, and both channels are closed in
			    // finally even when the copy fails.
			    vDst.transferFrom(vSrc, 0, vSrc.size());
			}
			finally{
			    if(vSrc != null) vSrc.close();
			    if(vDst != null) vDst.close();
			}

			PropertyValue[] vPropsLoader = new PropertyValue[1];
            vPropsLoader[0] = new PropertyValue();
			// Hidden loading keeps the office from showing a window for this conversion.
			vPropsLoader[0].Name  = "Hidden";
	        vPropsLoader[0].Value = Boolean.TRUE;
            vDocDraw = vCompLoader.loadComponentFromURL("file://".concat(vTempFile.toURL().toExternalForm().substring(5)), "_blank", 0, vPropsLoader);
			Class vTargetClass = xDrawPagesSupplierClass;
			if(vTargetClass == null){
				try {
					vTargetClass = Class.forName("com.sun.star.drawing.XDrawPagesSupplier");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				xDrawPagesSupplierClass = vTargetClass;
			}
			XDrawPagesSupplier vDrawPagesSupplier_DocDraw = (XDrawPagesSupplier) UnoRuntime.queryInterface(vTargetClass, vDocDraw);
			vTargetClass = xDrawPagesClass;
			if(vTargetClass == null){
				try {
					vTargetClass = Class.forName("com.sun.star.drawing.XDrawPages");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				xDrawPagesClass = vTargetClass;
			}
			XDrawPages vIndexedDrawPages = (XDrawPages) UnoRuntime.queryInterface(vTargetClass, vDrawPagesSupplier_DocDraw.getDrawPages());
			vTargetClass = xDrawPageClass;
			if(vTargetClass == null){
				try {
					vTargetClass = Class.forName("com.sun.star.drawing.XDrawPage");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				xDrawPageClass = vTargetClass;
			}
			// Only the first page is used; a document with no pages makes getByIndex(0) throw and
			// the whole call fail.
			XDrawPage vDrawPage = (XDrawPage) UnoRuntime.queryInterface(vTargetClass, vIndexedDrawPages.getByIndex(0));
			vTargetClass = xShapeGrouperClass;
			if(vTargetClass == null){
				try {
					vTargetClass = Class.forName("com.sun.star.drawing.XShapeGrouper");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				xShapeGrouperClass = vTargetClass;
			}
			XShapeGrouper vShapeGrouper = (XShapeGrouper) UnoRuntime.queryInterface(vTargetClass, vDrawPage);
			vTargetClass = xShapesClass;
			if(vTargetClass == null){
				try {
					vTargetClass = Class.forName("com.sun.star.drawing.XShapes");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				xShapesClass = vTargetClass;
			}
			// Grouping every shape of the page gives one shape whose size and position cover all
			// the content, so a single setPosition moves the whole drawing.
			XShape vGroup = vShapeGrouper.group((XShapes) UnoRuntime.queryInterface(vTargetClass, vDrawPage));

			/*
			 * Si aucune transformation n'est appliquée, on garde le groupe d'objets de la première page.
			 * Sinon, on exporte le dessin en SVM et on l'insère comme image dans un nouveau document.
			 */
			Size vSize = vGroup.getSize();
			int vOriginalW = vSize.Width;
			int vOriginalH = vSize.Height;
			// applyTransform decides from the parameters whether a transform applies and receives
			// vSize. From here on, vSize rather than the original width and height sets the
			// graphic and page size.
			if(!applyTransform(pParams, vSize)){
				// Removes page 1 repeatedly until only page 0 remains, so the output holds just
				// the grouped first page.
				while(vIndexedDrawPages.getCount() > 1){
					vTargetClass = xDrawPageClass;
					if(vTargetClass == null){
						try {
							vTargetClass = Class.forName("com.sun.star.drawing.XDrawPage");
						} catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
						xDrawPageClass = vTargetClass;
					}
					vIndexedDrawPages.remove((XDrawPage) UnoRuntime.queryInterface(vTargetClass, vIndexedDrawPages.getByIndex(1)));
				}
				while((vIndexedDrawPages.getCount() > 1)){
					vTargetClass = xDrawPageClass;
					if(vTargetClass == null){
						try {
							vTargetClass = Class.forName("com.sun.star.drawing.XDrawPage");
						} catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
						xDrawPageClass = vTargetClass;
					}
					vIndexedDrawPages.remove((XDrawPage) UnoRuntime.queryInterface(vTargetClass, vIndexedDrawPages.getByIndex(1)));
				}
				// Moving the group to (left, top) leaves exactly the left and top margins; the
				// right and bottom ones come from the page size set below.
				vGroup.setPosition(new com.sun.star.awt.Point(vMarginLeft, vMarginTop));
			}
			else{
				// This metafile becomes the image source of the new document. It must outlive the
				// final storeToURL, which is why it later replaces vTempFile and is removed only
				// in finally.
				File vTempFile2 = File.createTempFile("transformOdg", ".svm");
				String vTempURL = "file://".concat(vTempFile2.toURL().toExternalForm().substring(5));
				// The group sits 30 units from the top-left corner and the page is made 60 units
				// larger than the group, leaving an even 30-unit band around it in the metafile; a
				// 1000 x 500 group gives a 1060 x 560 page.
				vGroup.setPosition(new com.sun.star.awt.Point(30, 30));
				vTargetClass = xPropertySetClass;
				if(vTargetClass == null){
					try {
						vTargetClass = Class.forName("com.sun.star.beans.XPropertySet");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					xPropertySetClass = vTargetClass;
				}
				XPropertySet vProps_DrawPage = (XPropertySet) UnoRuntime.queryInterface(vTargetClass, vDrawPage);
				vProps_DrawPage.setPropertyValue("BorderBottom", ZERO);
				vProps_DrawPage.setPropertyValue("BorderLeft",   ZERO);
				vProps_DrawPage.setPropertyValue("BorderRight",  ZERO);
				vProps_DrawPage.setPropertyValue("BorderTop",    ZERO);
				vProps_DrawPage.setPropertyValue("Width",  new Integer(vOriginalW + 60));
				vProps_DrawPage.setPropertyValue("Height", new Integer(vOriginalH + 60));

				vTargetClass = xStorableClass;
				if(vTargetClass == null){
					try {
						vTargetClass = Class.forName("com.sun.star.frame.XStorable");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					xStorableClass = vTargetClass;
				}
				XStorable vStorableDocDraw = (XStorable) UnoRuntime.queryInterface(vTargetClass, vDocDraw);
				PropertyValue[] vPropsSaver = new PropertyValue[2];
				vPropsSaver[0] = new PropertyValue();
				vPropsSaver[0].Name = "Overwrite";
				vPropsSaver[0].Value = Boolean.TRUE;
				vPropsSaver[1] = new PropertyValue();
				vPropsSaver[1].Name = "FilterName";
				vPropsSaver[1].Value = "draw_svm_Export";
				// Exports the prepared page as an SVM metafile into the second temporary file.
				vStorableDocDraw.storeToURL(vTempURL, vPropsSaver);
				vTargetClass = xCloseableClass;
				if(vTargetClass == null){
					try {
						vTargetClass = Class.forName("com.sun.star.util.XCloseable");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					xCloseableClass = vTargetClass;
				}
				XCloseable xDocCloser = (XCloseable) UnoRuntime.queryInterface(vTargetClass, vDocDraw);
				// The first document is closed before its temporary copy is deleted and before
				// vDocDraw is reassigned, so the finally block only has the new document to close.
				xDocCloser.close(false);

				vTempFile.delete();
				// From here vTempFile points to the SVM file, so the finally block deletes it only
				// after the result is stored.
				vTempFile = vTempFile2;
				// Creates an empty hidden drawing with the same loader options.
				vDocDraw = vCompLoader.loadComponentFromURL("private:factory/sdraw", "_blank", 0, vPropsLoader);

				vTargetClass = xDrawPagesSupplierClass;
				if(vTargetClass == null){
					try {
						vTargetClass = Class.forName("com.sun.star.drawing.XDrawPagesSupplier");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					xDrawPagesSupplierClass = vTargetClass;
				}
				vDrawPagesSupplier_DocDraw = (XDrawPagesSupplier) UnoRuntime.queryInterface(vTargetClass, vDocDraw);
				vTargetClass = xDrawPagesClass;
				if(vTargetClass == null){
					try {
						vTargetClass = Class.forName("com.sun.star.drawing.XDrawPages");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					xDrawPagesClass = vTargetClass;
				}
				vIndexedDrawPages = (XDrawPages) UnoRuntime.queryInterface(vTargetClass, vDrawPagesSupplier_DocDraw.getDrawPages());
				vTargetClass = xDrawPageClass;
				if(vTargetClass == null){
					try {
						vTargetClass = Class.forName("com.sun.star.drawing.XDrawPage");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					xDrawPageClass = vTargetClass;
				}
				vDrawPage = (XDrawPage) UnoRuntime.queryInterface(vTargetClass, vIndexedDrawPages.getByIndex(0));
				vTargetClass = xMultiServiceFactoryClass;
				if(vTargetClass == null){
					try {
						vTargetClass = Class.forName("com.sun.star.lang.XMultiServiceFactory");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					xMultiServiceFactoryClass = vTargetClass;
				}
				XMultiServiceFactory vDocMSF = (XMultiServiceFactory) UnoRuntime.queryInterface(vTargetClass, vDocDraw);
				vTargetClass = xShapeClass;
				if(vTargetClass == null){
					try {
						vTargetClass = Class.forName("com.sun.star.drawing.XShape");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					xShapeClass = vTargetClass;
				}
				// The graphic shape is created by the new document's own service factory, then
				// added to that document's first page.
				XShape vGraphic = (XShape) UnoRuntime.queryInterface(vTargetClass, vDocMSF.createInstance("com.sun.star.drawing.GraphicObjectShape"));
				vGraphic.setPosition(new com.sun.star.awt.Point(vMarginLeft, vMarginTop));
				// The metafile is shown at vSize, the size left after applyTransform, rather than
				// at its own size.
				vGraphic.setSize(vSize);
				vDrawPage.add(vGraphic);
				vTargetClass = xPropertySetClass;
				if(vTargetClass == null){
					try {
						vTargetClass = Class.forName("com.sun.star.beans.XPropertySet");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					xPropertySetClass = vTargetClass;
				}
				XPropertySet vProps_Graphic = (XPropertySet) UnoRuntime.queryInterface(vTargetClass, vGraphic);
				vProps_Graphic.setPropertyValue("GraphicURL", vTempURL);
			}

			vTargetClass = xPropertySetClass;
			if(vTargetClass == null){
				try {
					vTargetClass = Class.forName("com.sun.star.beans.XPropertySet");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				xPropertySetClass = vTargetClass;
			}
			XPropertySet vProps_DrawPage = (XPropertySet) UnoRuntime.queryInterface(vTargetClass, vDrawPage);
			vProps_DrawPage.setPropertyValue("BorderBottom", ZERO);
			vProps_DrawPage.setPropertyValue("BorderLeft",   ZERO);
			vProps_DrawPage.setPropertyValue("BorderRight",  ZERO);
			vProps_DrawPage.setPropertyValue("BorderTop",    ZERO);
			// Page size is content plus margins; content of 1000 x 500 with left 20, right 20, top
			// 10 and bottom 10 gives 1040 x 520, with the content at (20, 10).
			vProps_DrawPage.setPropertyValue("Width",  new Integer(vSize.Width + vWMargin));
			vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Height + vHMargin));

			vTargetClass = xStorableClass;
			if(vTargetClass == null){
				try {
					vTargetClass = Class.forName("com.sun.star.frame.XStorable");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				xStorableClass = vTargetClass;
			}
			XStorable vStorableDocDraw = (XStorable) UnoRuntime.queryInterface(vTargetClass, vDocDraw);

			PropertyValue[] vPropsSaver = new PropertyValue[2];
			vPropsSaver[0] = new PropertyValue();
	        vPropsSaver[0].Name  = "Overwrite";
	        vPropsSaver[0].Value = Boolean.TRUE;
			vPropsSaver[1] = new PropertyValue();
	        vPropsSaver[1].Name  = "FilterName";
	        // fFilterName is inherited; main fills it through the filterName property, and it
	        // selects the output format.
	        vPropsSaver[1].Value = fFilterName;
			vStorableDocDraw.storeToURL("file://".concat(((File)pRes).toURI().toURL().toExternalForm().substring(5)), vPropsSaver);
        }
        catch(Exception e) {
            // Checked and runtime exceptions are both caught here and rethrown with an added
            // message; errors such as NoClassDefFoundError are not Exceptions and pass through
            // unchanged.
            throw (Exception)HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource OpenDocument.");
        }
        finally{
            // Closing failures are only logged, so the temporary file is still deleted and an
            // exception already in flight is not replaced.
            if (vDocDraw != null) {
               try{
				   Class vTargetClass = xCloseableClass;
				   if(vTargetClass == null){
					   try {
						   vTargetClass = Class.forName("com.sun.star.util.XCloseable");
					   } catch (ClassNotFoundException e) {
						   throw new NoClassDefFoundError(e.getMessage());
					   }
					   xCloseableClass = vTargetClass;
				   }
				   XCloseable vDocCloser = (XCloseable) UnoRuntime.queryInterface(vTargetClass, vDocDraw);
				   // close(false) releases the document held in vDocDraw, which is the second
				   // drawing when the metafile path ran.
				   vDocCloser.close(false);
			   }
			   catch(Exception e) {
				   HLogMgr.hPublishException(e);
			   }
            }
            if(vTempFile != null){
                try{
                    // Deletes only the current temporary file; on the metafile path the .odg copy
                    // was already deleted before vTempFile was reassigned.
                    vTempFile.delete();
                }
                catch(Exception e) {
				    HLogMgr.hPublishException(e);
			    }
            }
        }
    }

    /**
     * Command-line entry: args[0] is the source file, args[1] the result file, args[2] the export
     * filter name, and args[3] extra query-string parameters appended after "transform=od2x&" and
     * parsed as UTF-8.
     */
    public static void main(String [] args) {
        try {
			TransformerExportOdg vTransf = new TransformerExportOdg();
			vTransf.wSetProperty("filterName", args[2]);
            vTransf.hTransform(new File(args[0]), new File(args[1]), HTransformParams.hNewParamsTransformByQueryString(new StringBuffer("transform=od2x&").append(args[3]).toString(), "UTF-8"));
			// Exits with status 0 in both branches; on failure, including fewer than four
			// arguments, only the printed stack trace shows it.
			System.exit(0);
        }
        catch (Exception e) {
            e.printStackTrace();
			System.exit(0);
        }
    }

}
