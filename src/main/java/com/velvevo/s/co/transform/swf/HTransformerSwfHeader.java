/*
 * Extracts properties from SWF or FLV content and writes them as a small UTF-8 XML document.
 * hTransform buffers up to the first 4096 bytes of a File or InputStream. FlashHeader.buildHeader
 * then picks a SwfHeader or FlvHeader from that buffer and the remaining stream. The output is one
 * empty element with that header's attributes, or formatUnknown. The declared type and extension,
 * text/xml and .xml, ignore the parameters; main runs the transform on a file path and prints the
 * XML.
 */
package com.velvevo.s.co.transform.swf;

import com.velvevo.s.co.transform.flash.parser.FlashHeader;
import com.velvevo.s.co.transform.flash.parser.FlvHeader;
import com.velvevo.s.co.transform.flash.parser.SwfHeader;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.utils.HCharSeqUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * <p>
 * Extrait les propriétes des images swfs ou flvs
 * </p>
 * <p>
 * <b>Contexte :</b><br>
 * objet contenant un swf ou un flv
 * </p>
 * <p>
 * <b>Paramètres d'invocation :</b><br>
 * Aucun.
 * </p>
 */
public class HTransformerSwfHeader extends HTransformer {

  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    InputStream vIn = null;
    HXmlWriterIO vXmlWriter = null;
    try {
      InputStream vStream;
      byte[] vData;
      if (pSrc instanceof InputStream) {
        vData = new byte[4096];
        vStream = (InputStream) pSrc;
      } else {
        final File file = (File) pSrc;
        final long length = file.length();
        // For a file, the buffer is the file length capped at 4096, so a 100-byte file gets a
        // 100-byte buffer that holds exactly its content.
        vData = new byte[Math.min((int) length, 4096)];
        vIn = new FileInputStream(file);
        vStream = vIn;
      }
      // A single read may return fewer bytes than asked, so the loop keeps reading into the
      // remaining space until the buffer is full or the stream ends; e.g. reads of 1000 then 3096
      // bytes fill 4096.
      int vRead = vStream.read(vData);
      int vRead2;
      while (vRead != -1 && vRead < vData.length && ((vRead2 = vStream.read(vData, vRead, vData.length - vRead)) != -1)) {
        vRead += vRead2;
      }
      // The stream is passed along, positioned after the buffered bytes, so the parser can read
      // beyond the buffer.
      final FlashHeader vHeader = FlashHeader.buildHeader(vData, vStream);
      Writer vResult = null;
      // Byte targets are wrapped in UTF-8 writers to match the encoding declared below; a Writer
      // target is used as is.
      if (pRes instanceof OutputStream) {
        vResult = new OutputStreamWriter((OutputStream) pRes, "UTF-8");
      } else if (pRes instanceof File) {
        vResult = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream((File) pRes)), "UTF-8");
      } else if (pRes instanceof Writer) {
        vResult = (Writer) pRes;
      }
      vXmlWriter = new HXmlWriterIO(vResult);
      vXmlWriter.hWriteHeaderXml("utf-8");
      // Only SwfHeader and FlvHeader have dedicated elements; any other result from buildHeader
      // yields formatUnknown rather than an error.
      if (vHeader instanceof SwfHeader) {
        final SwfHeader vSwfHeader = (SwfHeader) vHeader;
        vXmlWriter.hWriteStartTag("swfHeader");
        vXmlWriter.hWriteAttribut("signature", vSwfHeader.getSignature());
        vXmlWriter.hWriteAttribut("version", HCharSeqUtil.hGetIntToString(vSwfHeader.getVersion()));
        vXmlWriter.hWriteAttribut("frameRate", String.valueOf(vSwfHeader.getFrameRate()));
        vXmlWriter.hWriteAttribut("numberOfFrames", String.valueOf(vSwfHeader.getNumberOfFrames()));
        vXmlWriter.hWriteAttribut("x1", HCharSeqUtil.hGetIntToString(vSwfHeader.getMinX()));
        vXmlWriter.hWriteAttribut("y1", HCharSeqUtil.hGetIntToString(vSwfHeader.getMinY()));
        vXmlWriter.hWriteAttribut("x2", HCharSeqUtil.hGetIntToString(vSwfHeader.getMaxX()));
        vXmlWriter.hWriteAttribut("y2", HCharSeqUtil.hGetIntToString(vSwfHeader.getMaxY()));
        vXmlWriter.hWriteEndEmptyTag();
      } else if (vHeader instanceof FlvHeader) {
        final FlvHeader vFlvHeader = (FlvHeader) vHeader;
        vXmlWriter.hWriteStartTag("flvHeader");
        vXmlWriter.hWriteAttribut("version", HCharSeqUtil.hGetIntToString(vFlvHeader.getVersion()));
        vXmlWriter.hWriteAttribut("hasAudio", String.valueOf(vFlvHeader.getHasAudio()));
        vXmlWriter.hWriteAttribut("hasVideo", String.valueOf(vFlvHeader.getHasVideo()));
        vXmlWriter.hWriteAttribut("duration", String.valueOf(vFlvHeader.getDuration()));
        vXmlWriter.hWriteAttribut("audioCodec", vFlvHeader.getAudioCodec());
        vXmlWriter.hWriteAttribut("audioSampleRate", String.valueOf(vFlvHeader.getAudioSampleRate()));
        vXmlWriter.hWriteAttribut("audioSampleSize", String.valueOf(vFlvHeader.getAudioSampleSize()));
        vXmlWriter.hWriteAttribut("audioType", vFlvHeader.getAudioType());
        vXmlWriter.hWriteAttribut("videoCodec", vFlvHeader.getVideoCodec());
        vXmlWriter.hWriteAttribut("frameType", vFlvHeader.getFrameType());
        vXmlWriter.hWriteAttribut("width", HCharSeqUtil.hGetIntToString(vFlvHeader.getWidth()));
        vXmlWriter.hWriteAttribut("height", HCharSeqUtil.hGetIntToString(vFlvHeader.getHeight()));
        vXmlWriter.hWriteEndEmptyTag();
      } else {
        vXmlWriter.hWriteEmptyTag("formatUnknown");
      }
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'extraction des propriétés d'une image.");
    } finally {
      // Close failures are logged, not thrown, so the input is still closed and an earlier
      // exception is not replaced.
      try {
        if (vXmlWriter != null) {
          vXmlWriter.hClose();
        }
      } catch (Exception ex) {
        HLogMgr.hPublishException(ex);
      }
      try {
        // Only a stream opened here from a File is closed; an InputStream supplied by the caller
        // stays open.
        if(vIn != null) {
          vIn.close();
        }
      } catch (Exception ex) {
        HLogMgr.hPublishException(ex);
      }
    }
  }

  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassSrc)||InputStream.class.isAssignableFrom(pClassSrc);
  }

  /**
   * Writer is accepted besides File and OutputStream, matching the three target cases handled in
   * hTransform.
   */
  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes);
  }

  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    return "text/xml";
  }
  
  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    return ".xml";
  }
  
  /**
   * Command-line entry: args[0] is the file path and params are built for type "swf2props". The
   * XML is collected in a StringWriter, then printed to standard output; failures only print a
   * stack trace.
   */
  public static void main(String[] args) {
    try {
      HTransformerSwfHeader vTr = new HTransformerSwfHeader();
      StringWriter vRes = new StringWriter();
      vTr.hTransform(new File(args[0]), vRes, HTransformParams.hNewParamsTransformOfType("swf2props"));
      System.out.println(vRes.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
