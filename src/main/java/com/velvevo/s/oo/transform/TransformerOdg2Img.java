/*
 * Converts the first page of an OpenDocument drawing into an image, or reports its dimensions,
 * through a connection borrowed from OoConnectionPool. hTransform loads the source hidden and
 * read-only, then groups the page's shapes to measure them. When scaling or rotation changes that
 * size, the drawing is exported to a metafile and re-imported as a graphic in a new drawing;
 * otherwise the group is only moved inside the margins. The page is then resized to the content
 * plus the margins and stored with the output type's filter. On non-Windows hosts the source is
 * first rewritten through BugsOoFilter into a temporary copy.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.oo.OdFile;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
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
import com.sun.star.drawing.XShapeGrouper;
import com.sun.star.drawing.XShapes;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Transformer d'OpenDocument Drawing vers n'importe quel format d'image.
 *
 */


public class TransformerOdg2Img extends TransformerOd2ImgBase{
	/**
	 * Shared boxed Integer that sets every page border property to zero.
	 */
	private static final Integer ZERO = 0;
	
	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
		Object vDocDraw = null;
		File vTempFile = null;

		OutputType vOutType = getOutputType(pParams);
		
		OoSrc vSrc = OoSrc.getOoSrc(pSrc);
		OoRes vRes = new OoRes(pRes);
			
		// The connection is taken before the try so the innermost finally can always release it,
		// even when closing the document fails.
		OoConnection vCon = OoConnectionPool.get().getConnection();
		try	{
			// The host OS decides both whether the source is pre-filtered and which metafile
			// format (EMF or SVM) is used for the re-import.
			boolean vIsWindows = System.getProperty("os.name").indexOf("Windows")>=0;
			// calcul des marges
			int vMarginTop = getMarginTop(pParams);
			int vMarginLeft = getMarginLeft(pParams);
			// Horizontal and vertical margin totals are added to the content size when the page is
			// sized; for example, left 10 and right 20 give 30.
			int vWMargin = vMarginLeft + getMarginRight(pParams);
			int vHMargin = vMarginTop+ getMarginBottom(pParams);
			XComponentLoader vCompLoader = vCon.getComponentLoader();

            // Off Windows, content.xml is passed through BugsOoFilter and repackaged into a
            // temporary .odg, and vSrc is pointed at that copy so the load below reads the
            // filtered version.
            if(!vIsWindows){
                File tmpF = OoSrc.createTempFile("transformOdg", ".odg");
                ISrcContent vNewContent = null;
                OutputStream vDst = new FileOutputStream(tmpF);
                OdFile vSrcOri = new OdFile();
                try {
                    vSrcOri.initFromOdFile(vSrc.getAsFile());
                    vNewContent = BugsOoFilter.getFilteredContent(vSrcOri.getSourceEntry("content.xml"));
                    vSrcOri.addFile("content.xml", vNewContent);
                    vSrcOri.export(vDst);
                } finally {
                    // Each cleanup step has its own try, so a failure in one does not skip the
                    // others; these errors are ignored.
                    if (vNewContent != null)
                        try {
                            vNewContent.removeSrc();
                        } catch (Exception e1) {
                        }
                    try {
                        vDst.close();
                    } catch (Exception e1) {
                    }
                    try {
                        vSrcOri.close();
                    } catch (Exception e1) {
                    }
                }
                vSrc.setNewTempFile(tmpF);
            }
			
			PropertyValue[] vPropsLoader = new PropertyValue[2];
			vPropsLoader[0] = new PropertyValue();
			vPropsLoader[0].Name = "Hidden";
			vPropsLoader[0].Value = Boolean.TRUE;
			vPropsLoader[1] = new PropertyValue();
			vPropsLoader[1].Name = "ReadOnly";
			vPropsLoader[1].Value = Boolean.TRUE;
			// "_blank" opens the document in a new frame; Hidden keeps it off screen and ReadOnly
			// stops it being edited.
			vDocDraw = vCompLoader.loadComponentFromURL(vSrc.getInternalOoUri(vCon), "_blank", 0, vPropsLoader);
			
			XDrawPagesSupplier vDrawPagesSupplier_DocDraw = UnoRuntime.queryInterface(XDrawPagesSupplier.class, vDocDraw);
			XDrawPages vIndexedDrawPages = UnoRuntime.queryInterface(XDrawPages.class, vDrawPagesSupplier_DocDraw.getDrawPages());
			
			XDrawPage vDrawPage;
						
			// Only the page at index 0 is processed.
			vDrawPage = UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
				
			// On groupe les objets pour trouver les dimensions sans les bordures...
			XShape vGroup = (XShape)UnoRuntime.queryInterface(XShapeGrouper.class, vDrawPage).group(UnoRuntime.queryInterface(XShapes.class, vDrawPage));
			
			// The group's size is the bounding box of all shapes on the page, not counting the
			// page borders.
			Size vSize = vGroup.getSize();

            // For DIMS output, exportDims writes the measurements to pRes and the method returns;
            // the finally block still closes the document and releases the connection.
            if(vOutType==OutputType.DIMS){
				exportDims(vSrc, pParams, vSize, true, pRes);
				return;
			}
            // The unscaled size is kept because applyScale changes vSize in place; comparing the
            // two afterwards shows whether a re-import is needed.
            int vOriginalW = vSize.Width;
            int vOriginalH = vSize.Height;
					
			// On applique les options de scaling
			boolean vWithRotation = applyScale(vSrc, pParams, vSize, true);
				
			// Only a rotation or a changed width or height sends the drawing through a metafile
			// and back.
			if (vWithRotation || vOriginalW != vSize.Width || vOriginalH != vSize.Height) {
				// Certaines dimensions/options sont définies et nécessitent de
				// réimporter l'image (Scaling, bg, border, rotation).
                vTempFile = OoSrc.createTempFile("transformOdg", vIsWindows? ".emf" : ".svm");
				String vTempURL = new OoRes(vTempFile).getInternalOoUri(vCon);
				// With the group at (30, 30) and the page set to its size plus 60, the drawing has
				// 30 units of space on every side before export; a 1000 x 500 group gives a 1060 x
				// 560 page.
				vGroup.setPosition(new Point(30, 30));	
		
				// On redimensionne la page à la taille d'origine plus une bordure
				XPropertySet vProps_DrawPage = UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
				vProps_DrawPage.setPropertyValue("BorderBottom", ZERO);
				vProps_DrawPage.setPropertyValue("BorderLeft", ZERO);
				vProps_DrawPage.setPropertyValue("BorderRight", ZERO);
				vProps_DrawPage.setPropertyValue("BorderTop", ZERO);
				vProps_DrawPage.setPropertyValue("Width", new Integer(vOriginalW + 60));
				vProps_DrawPage.setPropertyValue("Height", new Integer( vOriginalH + 60));
				
				//	On applique le BG si nécessaire
				Integer vBg = getBg(pParams);
				// A null background means none is set; the background is applied only on this
				// re-import path.
				if (vBg!=null) {
					XMultiServiceFactory mxMSF = UnoRuntime.queryInterface(XMultiServiceFactory.class, vDocDraw);
					Object oBg = mxMSF.createInstance("com.sun.star.drawing.Background");
					XPropertySet vProps_BG = UnoRuntime.queryInterface( XPropertySet.class, oBg );
					vProps_BG.setPropertyValue("FillStyle", FillStyle.SOLID);
					vProps_BG.setPropertyValue("FillColor", vBg);
					vProps_DrawPage.setPropertyValue("Background", vProps_BG);
				}

				XStorable vStorableDocDraw = UnoRuntime.queryInterface(XStorable.class, vDocDraw);
				PropertyValue[] vPropsSaver = new PropertyValue[2];
				vPropsSaver[0] = new PropertyValue();
				vPropsSaver[0].Name = "Overwrite";
				vPropsSaver[0].Value = Boolean.TRUE;
				vPropsSaver[1] = new PropertyValue();
				vPropsSaver[1].Name = "FilterName";
				vPropsSaver[1].Value = vIsWindows ? "draw_emf_Export" : "draw_svm_Export";
				// Writes the page as a metafile to the temporary file, which is loaded back below
				// as a graphic.
				vStorableDocDraw.storeToURL(vTempURL, vPropsSaver);
				
				// The original document is closed here because vDocDraw is about to be reassigned,
				// and the finally block closes only the last document held.
				UnoRuntime.queryInterface(XCloseable.class, vDocDraw).close(false);
				
				PropertyValue[] vOdgPropsLoader = new PropertyValue[1];
				vOdgPropsLoader[0] = new PropertyValue();
				vOdgPropsLoader[0].Name = "Hidden";
				vOdgPropsLoader[0].Value = Boolean.TRUE;

				// Creates an empty drawing that will hold only the re-imported graphic.
				vDocDraw = vCompLoader.loadComponentFromURL("private:factory/sdraw","_blank", 0, vOdgPropsLoader);
				
				vDrawPagesSupplier_DocDraw = UnoRuntime.queryInterface(XDrawPagesSupplier.class, vDocDraw);
				vIndexedDrawPages = UnoRuntime.queryInterface(XDrawPages.class, vDrawPagesSupplier_DocDraw.getDrawPages());
				vDrawPage = UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(0));
				
				XMultiServiceFactory vDocMSF = UnoRuntime.queryInterface(XMultiServiceFactory.class, vDocDraw);
				XShape vGraphic = UnoRuntime.queryInterface(XShape.class, vDocMSF.createInstance("com.sun.star.drawing.GraphicObjectShape"));
				// The graphic sits at the margins and takes the scaled size, so the metafile is
				// stretched to the requested dimensions.
				vGraphic.setPosition(new Point(vMarginLeft, vMarginTop));
				vGraphic.setSize(vSize);
				
				vDrawPage.add(vGraphic);
				XPropertySet vProps_Graphic = UnoRuntime.queryInterface(XPropertySet.class, vGraphic);
				vProps_Graphic.setPropertyValue("GraphicURL", vTempURL);
				if (vWithRotation) {
					// RotateAngle is in hundredths of a degree, so 9000 is 90 degrees. The
					// position moves down by the width so the rotated image stays inside the
					// margins, and width and height are swapped for the page sizing below; 400 x
					// 200 becomes a 200 wide, 400 high box.
					vProps_Graphic.setPropertyValue("RotateAngle", new Integer(90 * 100));
					vGraphic.setPosition(new Point(vMarginLeft, vMarginTop + vSize.Width));
					int vTmpW = vSize.Width;
					vSize.Width = vSize.Height;
					vSize.Height = vTmpW;
				}
			} else {					
				// On fixe simplement les marges				
				// On supprime toutes les pages (si plusieurs) pour ne garder que la première
				while (vIndexedDrawPages.getCount() > 1) {
					// Extra pages are removed one at a time from index 1 until only the first page
					// is left in the stored document.
					vIndexedDrawPages.remove(UnoRuntime.queryInterface(XDrawPage.class, vIndexedDrawPages.getByIndex(1)));
				}
					
				vGroup.setPosition(new Point(vMarginLeft, vMarginTop));					
			}
			XPropertySet vProps_DrawPage = UnoRuntime.queryInterface(XPropertySet.class, vDrawPage);
			vProps_DrawPage.setPropertyValue("BorderBottom", ZERO);
			vProps_DrawPage.setPropertyValue("BorderLeft", ZERO);
			vProps_DrawPage.setPropertyValue("BorderRight", ZERO);
			vProps_DrawPage.setPropertyValue("BorderTop", ZERO);
			// The page is sized to the content plus the margins; a 1000 x 500 content with
			// horizontal margins of 10 and 20 and vertical margins of 5 and 5 gives 1030 x 510.
			vProps_DrawPage.setPropertyValue("Width", new Integer(vSize.Width + vWMargin));
			vProps_DrawPage.setPropertyValue("Height", new Integer(vSize.Height + vHMargin));
				
			
			XStorable vStorableDocDraw = UnoRuntime.queryInterface(XStorable.class, vDocDraw);
			PropertyValue[] vPropsSaver = new PropertyValue[2];
			vPropsSaver[0] = new PropertyValue();
			vPropsSaver[0].Name = "Overwrite";
			vPropsSaver[0].Value = Boolean.TRUE;
			vPropsSaver[1] = new PropertyValue();
			vPropsSaver[1].Name = "FilterName";
			// The export filter comes from the requested output type, so the same page can be
			// written in any supported image format.
			vPropsSaver[1].Value = vOutType.getFilterFromOdg();
			vStorableDocDraw.storeToURL(vRes.getInternalOoUri(vCon), vPropsSaver);
		} catch (Exception e) {
			// Any failure is rethrown with a message naming the OpenDocument transformation.
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource OpenDocument.");
		} finally {
			try {
				// close(false) is attempted on whichever document is held last; a failure is
				// logged rather than thrown.
				if (vDocDraw != null) UnoRuntime.queryInterface(XCloseable.class, vDocDraw).close(false);
			} catch (Exception e1) {
				HLogMgr.hPublishException(e1);
			} finally {
				// Runs even if closing failed, so the pooled connection is always returned.
				OoConnectionPool.get().releaseConnection(vCon);
				if (vTempFile != null) {
					try {
						// Removes the temporary metafile, which is only created on the re-import
						// path.
						vTempFile.delete();
					} catch (Exception e) {
						HLogMgr.hPublishException(e);
					}
				}
				if (vSrc != null)
                    vSrc.close();
			}
		}
	}

	
	/**
	 * Main de test
	 * 1er param src 2eme dst
	 */
	public static void main(String[] pArgs) {
		try {
			TransformerOdg2Img vTransf = new TransformerOdg2Img();
			
			File vRes = new File(pArgs[1]);
			// The test arguments request DIMS output, so main writes the width, height, dpi and
			// millimetre sizes with this pattern instead of an image.
			String vArgs = "sizeRules=Dim(minDpi'96' maxDpi'96' Sc(ratio'1'))&outType=DIMS&outRules=Str(pattern'$wpx,$hpx,$dpi,$wmm,$hmm')";
			vTransf.hTransform(new File(pArgs[0]), vRes, HTransformParams.hNewParamsTransformByQueryString("transform=od2x&"+vArgs, "UTF-8"));
			// Both the success path and the error path exit with status 0.
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}

	}
}
