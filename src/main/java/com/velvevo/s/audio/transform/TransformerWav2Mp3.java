/*
 * Encodes a file to MP3 by running the lame executable on it and waiting for it to finish. A
 * non-zero exit code or any other failure is rethrown with both paths added to the message.
 */
package com.velvevo.s.audio.transform;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;

import eu.velvevo.commons.log.LogMgr;

import java.io.File;

public class TransformerWav2Mp3 extends HTransformer{
	
	/**
	 * When set, its canonical path replaces sLameCommand as the executable; because it is static,
	 * the setting applies to every instance.
	 */
	public static String sUrlExe = null;
	public static String sLameCommand = "lame";
	
	public static final String PARAM_OPTS = "opts";
	
	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
		File vSrc = (File) pSrc;
		File vDst = (File) pRes;
		try{
			// The -S flag is passed before the source and destination paths as separate arguments
			// with no shell, and pParams is never read, which is why main can pass null.
			String[] vCommands = new String[] {
					(sUrlExe != null) ? new File(sUrlExe).getCanonicalPath() : sLameCommand,
					"-S", vSrc.getCanonicalPath(), vDst.getCanonicalPath()
			};		
			Process vProcess = Runtime.getRuntime().exec(vCommands, null, null);
			int vExitCode = vProcess.waitFor();
			// The exit code is read only after waitFor returns, so this method blocks for the
			// whole encoding.
			if (vExitCode != 0) throw new Exception("Code de sortie de l'encodeur MP3 : " + vExitCode);
		}catch (Exception e) {
			throw LogMgr.addMessage(e, "Echec à l'encodage MP3 du fichier : " + vSrc.getCanonicalPath() + " vers : " +  vDst.getCanonicalPath());
		}
	}

	public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
		return File.class.isAssignableFrom(pClassSrc);
	}

	public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
		return File.class.isAssignableFrom(pClassRes);
	}
	
	public String hGetMimeType(HTransformParams pParams) throws Exception {
		return "audio/x-mp3";
	}
	
	public String hGetFileExtension(HTransformParams pParams) throws Exception {
		return ".mp3";
	}
	
	public static void main(String[] pArgs) {
		try {
			TransformerWav2Mp3 vTr = new TransformerWav2Mp3();
			// Expects the source path and then the MP3 destination path.
			vTr.hTransform(new File(pArgs[0]), new File(pArgs[1]), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
