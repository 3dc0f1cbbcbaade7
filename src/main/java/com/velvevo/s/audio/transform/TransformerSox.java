/*
 * Builds and runs a sox command line that converts an audio file and can trim it, fade it and
 * lower its volume. hTransform parses the parameters, filling in defaults, and calls soxTransform.
 * soxTransform puts the arguments in a fixed order: executable, volume, source, output format and
 * destination from setParamDst, then trim and fade effects. It then runs the process and waits for
 * it. The executable settings are static, so every instance and call shares them.
 */
package com.velvevo.s.audio.transform;

import com.velvevo.s.audio.Util;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;

import eu.velvevo.commons.log.LogMgr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TransformerSox extends HTransformer{
	
	/**
	 * When set, its canonical path is used as the executable; otherwise sSoxCommand is run and
	 * resolved by the system's normal program lookup.
	 */
	public static String sUrlExe = null;
	public static String sSoxCommand = "sox";

	public static String sSoxMixUrlExe = null;
	public static String sSoxMixCommand = "soxmix";
	
	public static final String PARAM_ENCOD = "encod";
	
	public static final String ENCOD_WAV = "wav";
	public static final String ENCOD_WAVEFORM = "waveform";
	public static final String ENCOD_MP3 = "mp3";
	
	public static final String PARAM_START = "start";
	public static final String PARAM_END = "end";
	public static final String PARAM_FADEIN = "fadeIn";
	public static final String PARAM_FADEOUT = "fadeOut";
	public static final String PARAM_VOLUME = "volume";

	public static void soxTransform(File pSrc, File pDst, float pStart, float pEnd, float pFadeIn, float pFadeOut, float pVolume, String pEncod) throws Exception, IOException {
		String vEncod = getEncod(pEncod);
		File vTmp = null;
		try{
			ArrayList vCmds = new ArrayList(32);
			vCmds.add((sUrlExe != null) ? new File(sUrlExe).getCanonicalPath() : sSoxCommand);
			// volume
			if(pVolume >= 0 && pVolume < 1){
				vCmds.add("-v");
				vCmds.add(Float.toString(pVolume));
			}
			// source
			if(pSrc.isDirectory()) pSrc = new File(pSrc, pSrc.getName());
			// A directory source has been swapped for the file of the same name inside it, e.g.
			// /a/clip becomes /a/clip/clip.
			vCmds.add(pSrc.getCanonicalPath());
			// traitement destination
			vTmp = setParamDst(vCmds, vEncod, pDst);
			
			// trim debut [ duree ] : duree = pEnd - pStart
			if(pStart > 0 || pEnd >= 0){
				// Runs when a start is set or an end is known (end defaults to -1); the second
				// argument is a duration, e.g. start 2, end 10 gives "trim 2.0 8.0", and with no
				// end only "trim 2.0" is added.
				vCmds.add("trim");
				vCmds.add(serializeSoxTc(pStart));
				if(pEnd >= pStart) vCmds.add(serializeSoxTc(pEnd-pStart));
			}
			// fade t-type t-in [ t-out ]
			if(pFadeIn > 0 || (pFadeOut > 0 && pEnd >= 0)){
				// The fade-out needs a known end, and its stop position is pEnd - pStart because
				// trim has already cut the start, e.g. start 2, end 10, fadeIn 1, fadeOut 3 gives
				// "fade q 1.0 8.0 3.0".
				vCmds.add("fade");
				vCmds.add("q");
				vCmds.add(serializeSoxTc(pFadeIn));
				if(pFadeOut > 0 && pEnd >= 0){
					vCmds.add(serializeSoxTc(pEnd-pStart));
					vCmds.add(serializeSoxTc(pFadeOut));
				}
			}
			String[] vCommands = (String[]) vCmds.toArray(new String[vCmds.size()]);
			// No shell is involved, so a path with spaces passes as one argument; waitFor blocks
			// until sox exits.
			Process vProcess = Runtime.getRuntime().exec(vCommands, null, null);
			int vExit = vProcess.waitFor();
			if(vExit != 0) throw new Exception("sox exit status " + vExit);
		}catch (Exception e) {
			// Every failure, including a non-zero exit status, is rethrown as the exception
			// LogMgr.addMessage returns, with both paths in the message.
			throw LogMgr.addMessage(e, "Echec à l'encodage du fichier : " + pSrc.getCanonicalPath() + " vers : " +  pDst.getCanonicalPath());
		}finally{
			// Any temporary file from setParamDst is deleted whether the run succeeds or fails,
			// and a failed delete is ignored.
			try { if(vTmp != null) vTmp.delete();} catch (Exception e) {}
		}
	}

	/**
	 * Formats seconds as h:m:s, m:s or plain seconds: 3725.5 gives "1:2:5.5", 90 gives "1:30.0",
	 * 45 gives "45.0" and 0 gives "0"; exactly 3600 is not above the hour threshold and gives
	 * "60:0.0".
	 */
	public static String serializeSoxTc(float pTc){
		if(pTc == 0) return "0";
		String vH = null;
		if(pTc > 3600){
			vH = Integer.toString((int) (pTc / 3600));
			pTc = pTc % 3600;
		}
		String vM = null;
		if(pTc > 60 || vH != null){
			vM = Integer.toString((int) (pTc / 60));
			pTc = pTc % 60;
		}
		if(vH == null && vM == null) return Float.toString(pTc);
		StringBuilder vBuf = new StringBuilder(12);
		if(vH != null){
			vBuf.append(vH);
			vBuf.append(':');
		}
		if(vM != null){
			vBuf.append(vM);
			vBuf.append(':');
		}
		vBuf.append(Float.toString(pTc));
		return vBuf.toString();
	}
	
	/**
	 * Null means wav; any other string, even an empty one, is used as given.
	 */
	public static String getEncod(String pEncod) throws Exception {
		return (pEncod == null) ? ENCOD_WAV : pEncod;
	}
	
	/**
	 * Adds the output options and destination path to pCmds: wav sets 16-bit stereo at 44100 Hz,
	 * waveform sets 8-bit mono at 16k, and anything else only sets the type, e.g. "-t mp3";
	 * soxTransform deletes any non-null file returned here.
	 */
	public static File setParamDst(List pCmds, String pEncod, File pDst) throws Exception {
		File vTmp = null;
		if(pEncod.equals(ENCOD_WAV)){
			// -b bits
			pCmds.add("-b");
			pCmds.add("16");
			// -c channels
			pCmds.add("-c");
			pCmds.add("2");
			// -r rate
			pCmds.add("-r");
			pCmds.add("44100");
			pCmds.add("-t");
			pCmds.add("wav");
			pCmds.add(pDst.getCanonicalPath());
		}else if(pEncod.equals(ENCOD_WAVEFORM)){
			// -b bits
			pCmds.add("-b");
			pCmds.add("8");
			// -c channels
			pCmds.add("-c");
			pCmds.add("1");
			// -r rate
			pCmds.add("-r");
			pCmds.add("16k");
			pCmds.add("-t");
			pCmds.add("wav");
			pCmds.add(pDst.getCanonicalPath());
		}else{
			pCmds.add("-t");
			pCmds.add(pEncod);
			pCmds.add(pDst.getCanonicalPath());
		}
		return vTmp;
	}
	
	//un encodage mp3 à partir d'un fichier temporaire wav
	public static void encodeResult(String pEncod, File pTmpFile, File pDst) throws Exception{
		// Only mp3 does anything: TransformerWav2Mp3 encodes the wav in pTmpFile to pDst, and
		// every other encoding is a no-op.
		if(pEncod.equals(ENCOD_MP3)){
			TransformerWav2Mp3 vMp3Tr = new TransformerWav2Mp3();
			vMp3Tr.hTransform(pTmpFile, pDst, null);
		}
	}
	
	public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
		File vSrc = (File) pSrc;
		File vDst = (File) pRes;
		// Defaults are start 0, end -1 (no end), both fades 0 and volume 1 (no -v), with the
		// encoding resolved by getEncod; pParams must not be null, and both objects must be Files.
		soxTransform(vSrc, vDst, Util.parseTc(pParams.hGetValueParam(PARAM_START), 0), Util.parseTc(pParams.hGetValueParam(PARAM_END), -1), Util.parseTc(pParams.hGetValueParam(PARAM_FADEIN), 0), Util.parseTc(pParams.hGetValueParam(PARAM_FADEOUT), 0), Util.parseFloat(pParams.hGetValueParam(PARAM_VOLUME), 1), pParams.hGetValueParam(PARAM_ENCOD));
	}

	public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
		return File.class.isAssignableFrom(pClassSrc);
	}

	public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
		return File.class.isAssignableFrom(pClassRes);
	}
	
	public String hGetMimeType(HTransformParams pParams) throws Exception {
		// E.g. encod mp3 gives "audio/mp3" and a null encod gives "audio/wav".
		return "audio/"+getEncod(pParams.hGetValueParam(PARAM_ENCOD));
	}
	
	public String hGetFileExtension(HTransformParams pParams) throws Exception {
		return "."+getEncod(pParams.hGetValueParam(PARAM_ENCOD));
	}
	
	public static void main(String[] pArgs) {
		try {
			TransformerSox vTr = new TransformerSox();
			// Expects the source path and then the destination path, and uses the parameters of
			// the "sox" transform type.
			vTr.hTransform(new File(pArgs[0]), new File(pArgs[1]), HTransformParams.hNewParamsTransformOfType("sox"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
