/*
 * Reads an image from a file, from a directory (through the file inside it with the directory's
 * own name) or from a stream, and writes an XML "props" document with four "p" elements:
 * resolution (cd "qualite"), MIME type, width and height. hTransform first resolves the source and
 * the target, then reads the unit and dpi parameters. It then asks ImageInfo to identify the
 * image; when ImageInfo fails, it probes for an EMF header by rereading the start of the same
 * stream with mark and reset. Sizes are converted between px and cm through ImgUtil at the
 * resolution in use. Once the try block is entered, the input stream and the XML writer are both
 * closed, errors included.
 */
package com.velvevo.s.co.transform.img;

import com.velvevo.ext.img2props.ImageInfo;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Transformer déterminant certaines propriétés d'une image 
 * 
 * <p> Produit en sortie un fichier xml contenant les paramètres suivants :
 * <p> Qualité
 * <p> Mime Type
 * <p> Largeur
 * <p> Hauteur
 */
public class HTransformerProps extends HTransformer {


	// Nom du paramètre permettant de spécifier en sortie du transformer l'unité de la taille.
	public static final String PARAM_UNIT = "unit";
	
	// Nom du paramètre permettant de spécifier en sortie du transformer le nombre de dpi.
	public static final String PARAM_DPI = "dpi";

		
	/**
	 * Exécution du traitement de transformation de la source 
	 */
	
	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
		InputStream vStream;
		if (pSrc instanceof InputStream) {
			vStream = (InputStream) pSrc;
		} else {
			File vSrc = (File) pSrc;
			if (vSrc.isDirectory()) {
				// A directory source is read through the file inside it that has the directory's
				// name, so a directory a/b opens a/b/b.
				vStream = new BufferedInputStream(new FileInputStream(new File(vSrc, vSrc.getName())));
			} else {
				vStream = new BufferedInputStream(new FileInputStream(vSrc));
			}
		}
		Writer vResult = null;
		if (pRes instanceof OutputStream) {
			// Stream and File targets are wrapped in a UTF-8 writer, which matches the encoding
			// declared later by hWriteHeaderXml.
			vResult = new OutputStreamWriter((OutputStream)pRes, "UTF-8");
		} else if (pRes instanceof File) {
			vResult = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream((File) pRes)), "UTF-8");
		} else if (pRes instanceof Writer) {
			vResult = (Writer)pRes;
		}
		HXmlWriterIO vXmlWriter = new HXmlWriterIO(vResult);
		try {		
			String vUnite = "px";
			// The unit defaults to "px"; any other value is accepted, but only "cm" changes the
			// numbers below.
			if (pParams.hGetValueParam(PARAM_UNIT)!=null){ 
				vUnite = pParams.hGetValueParam(PARAM_UNIT);
			}
			int vResolution = 0;
			String vResolutionStr = pParams.hGetValueParam(PARAM_DPI);
			if (vResolutionStr != null){
				// A dpi value that does not parse as an int is ignored, so vResolution stays 0,
				// which the code below reads as "not set".
				try {
					vResolution = Integer.parseInt(vResolutionStr);
				} catch(Exception e){}
			}
			String vValueMimeType = "";
			float vValueW = 0f;
			float vValueH = 0f;
			// The EMF fallback needs mark and reset to reread the start of the stream after
			// ImageInfo has read from it, so a stream without mark support is wrapped in a
			// BufferedInputStream.
			if (!vStream.markSupported()) vStream = new BufferedInputStream(vStream);
			// After reset, the EMF probe reads up to offset 88: it skips 80 bytes and then reads
			// two 4-byte ints.
			vStream.mark(200);
			ImageInfo oImageInfo = new ImageInfo();
			oImageInfo.setInput(vStream);
			oImageInfo.setDetermineImageNumber(true);
			oImageInfo.setCollectComments(true);
			if (oImageInfo.check()) {
				vValueMimeType = oImageInfo.getMimeType();
				int vValueQ = oImageInfo.getPhysicalWidthDpi();
				// The resolution is chosen in this order: the dpi parameter, then the image's
				// physical width dpi when it is positive and the MIME type is one of the two JPEG
				// types, then 72.
				if ((vResolution == 0) && (vValueMimeType == "image/jpeg" || vValueMimeType == "image/pjpeg") && vValueQ>0) {
					vResolution = vValueQ;
				}
				if (vResolution == 0) vResolution = 72;
				vValueW = oImageInfo.getWidth();
				vValueH = oImageInfo.getHeight();
				// Only "cm" triggers conversion here. A negative dpi parameter fails the check
				// below and leaves the sizes in pixels.
				if ((vUnite != null) && vUnite.equals("cm")){
					if (vResolution > 0){
						vValueW = ImgUtil.pxToCm(vValueW, vResolution);
						vValueH = ImgUtil.pxToCm(vValueH, vResolution);
					} 
				}
			} else {
				// Format non reconnu : test de la signature EMF (" EMF" à l'offset 40)
				vStream.reset();
				// After reset, this skips to offset 40 to read the 4-byte signature field.
				vStream.skip(4 * 10);
				byte[] vHeader = new byte[4];
				vStream.read(vHeader);
				if ((vHeader[0] == 32) &&  (vHeader[1] == 69) && (vHeader[2] == 77) && (vHeader[3] == 70)) {			
					vStream.reset();
					// This skips to offset 80 and reads two little-endian ints; dividing by 10
					// gives values that are then handled as centimetres, so a stored 2100 becomes
					// 210.0, converted to pixels only when the unit is "px".
					vStream.skip(4 * 20);
					vValueW = readInt(vStream) / 10f;
					vValueH = readInt(vStream) / 10f;
					if (vResolution == 0) vResolution = 72;
					if ((vUnite != null) && vUnite.equals("px")){
						vValueW = ImgUtil.cmToPx(vValueW, vResolution);
						vValueH = ImgUtil.cmToPx(vValueH, vResolution);
					}
					vValueMimeType = "image/emf";
				} else {
					System.err.println("Ce format d'image n'est pas supporté");
					// For an unsupported format nothing is written to the target, and the finally
					// block still closes both the stream and the writer.
					return;
				}
			}
			vXmlWriter.hWriteHeaderXml("utf-8");
			vXmlWriter.hWriteOpenTag("props");
			// qualité
			vXmlWriter.hWriteStartTag("p");
			vXmlWriter.hWriteAttribut("cd", "qualite");
			vXmlWriter.hWriteEndOpenTag();
			// This writes the resolution in effect after the fallbacks above, not necessarily the
			// dpi parameter.
			vXmlWriter.hWriteText(new Integer(vResolution).toString());
			vXmlWriter.hWriteCloseTag("p");
			// mime type
			vXmlWriter.hWriteStartTag("p");
			vXmlWriter.hWriteAttribut("cd", "mimeType");
			vXmlWriter.hWriteEndOpenTag();
			vXmlWriter.hWriteText(vValueMimeType);
			vXmlWriter.hWriteCloseTag("p");
			// width
			vXmlWriter.hWriteStartTag("p");
			vXmlWriter.hWriteAttribut("cd", "width");
			vXmlWriter.hWriteEndOpenTag();
			Float vTmpW = new Float(vValueW);
			// A zero or negative size is written as "-1", for example when ImageInfo reports no
			// width.
			if (vTmpW <= 0f){
				vXmlWriter.hWriteText("-1");
			} else {
				vXmlWriter.hWriteText(vTmpW.toString());
			}
			vXmlWriter.hWriteCloseTag("p");
			// height
			vXmlWriter.hWriteStartTag("p");
			vXmlWriter.hWriteAttribut("cd", "height");
			vXmlWriter.hWriteEndOpenTag();
			Float vTmpH = new Float(vValueH);
			if (vTmpH <= 0f){
				vXmlWriter.hWriteText("-1");
			} else {
				vXmlWriter.hWriteText(vTmpH.toString());
			}
			vXmlWriter.hWriteCloseTag("p");
			vXmlWriter.hWriteCloseTag("props");
		} catch (Exception e) {
			throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'extraction des propriétés d'une image.");
		} finally {
			try {vStream.close();
			} catch (Exception e) {HLogMgr.hPublishException(e);}
			try {vXmlWriter.hClose();
			} catch (Exception e) {HLogMgr.hPublishException(e);}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
		// The accepted sources match the two source branches at the top of hTransform.
		return File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
		// The accepted targets match the three writer branches in hTransform.
		return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes);
	}

	public String hGetMimeType(HTransformParams pParams) throws Exception {
		return "text/xml";
	}


	public String hGetFileExtension(HTransformParams pParams) throws Exception {
		return ".xml";
	}
	
	
	/**
	 * Lit un entier sur 4 octets en little-endian.
	 */
	public static int readInt(InputStream pStream) throws Exception {
		int ch1 = pStream.read();
		int ch2 = pStream.read();
		int ch3 = pStream.read();
		int ch4 = pStream.read();
		// read returns -1 at end of stream, and OR-ing the four results is negative when any of
		// them is -1, so a short stream throws EOFException.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		// The first byte is the least significant: bytes 0x10, 0x27, 0, 0 give 0x2710, which is
		// 10000.
		return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));
	}

}
