/*
 * Wraps a source node so that content written through it passes through an ILocalizer, while reads
 * go to the wrapped content unchanged. The wrapper answers the streams aspect itself and refuses
 * any writing aspect of the sub source, so writes cannot bypass it. Each writer or output stream
 * is wrapped only when a localizer exists and the format provider has a format for the sub node's
 * URI; otherwise the raw stream is returned.
 */
package com.velvevo.src.l10n;

import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.helpers.FormatProvider;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.streams.IStreamsAspect;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.stream.Utf8BufferedWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class SourceLocalizer extends SrcNodeWrapper implements IStreamsAspect {

   protected ILocalizer fLocalizer = null;
   protected FormatProvider fFormatProvider = null;

   public SourceLocalizer(ISrcNode pSubSource, ILocalizer pLocalizer, FormatProvider pFormatProvider) {
      super(pSubSource);
      fLocalizer = pLocalizer;
      fFormatProvider = pFormatProvider;
   }

   @SuppressWarnings("rawtypes")
   @Override
   protected Object getAspectForThis(ISrcAspectDef pDefinition) {
      if (pDefinition == IStreamsAspect.TYPE) {
         // Stream requests reach this wrapper's methods instead of the sub source's.
         return this;
      }
      return super.getAspectForThis(pDefinition);
   }

   protected ILocalizer getLocalizer(ISrcNode pSrcNode) {
      // Ignores the node and returns the shared localizer; an override can choose one per node.
      return fLocalizer;
   }

   protected FormatProvider getFormatProvider() {
      return fFormatProvider;
   }

   @Override
   protected boolean isAspectFromSubSourceAllowed(@SuppressWarnings("rawtypes") ISrcAspectDef pDefinition) {
      if (pDefinition.canWriteContent()) {
         return false;
      } else {
         return super.isAspectFromSubSourceAllowed(pDefinition);
      }
   }

   @Override
   protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
      // With no localizer the sub source is returned as is; otherwise it gets a new wrapper
      // sharing the format provider.
      ILocalizer vLocalizer = getLocalizer(pSubSource);
      if (vLocalizer != null) {
         return new SourceLocalizer(pSubSource, vLocalizer, getFormatProvider());
      } else {
         return pSubSource;
      }
   }

   @Override
   public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
      // Always asks the sub content for a buffered stream, whatever pEnsureBuffered says.
      return getLocalizer(fSubSrcContent.newOutputStream(true));
   }

   @Override
   public OutputStream newOutputStreamAppend(boolean pEnsureBuffered) throws Exception {
      IStreamsAspect vAspect = fSubSrcContent.getAspect(IStreamsAspect.TYPE);
      // Null when the sub content has no streams aspect; a null append stream also passes through
      // getLocalizer unchanged.
      return vAspect != null ? getLocalizer(vAspect.newOutputStreamAppend(pEnsureBuffered)) : null;
   }

   @Override
   public Reader newReader(String pEncoding) throws Exception {
      return SrcFeatureStreams.newReader(fSubSrcContent, pEncoding);
   }

   @Override
   public Writer newWriter(String pEncoding) throws Exception {
      Writer vStream = SrcFeatureStreams.newWriter(fSubSrcContent, pEncoding);
      return getLocalizer(vStream);
   }

   @Override
   public Writer newWriterAppend(String pEncoding) throws Exception {
      IStreamsAspect vAspect = fSubSrcContent.getAspect(IStreamsAspect.TYPE);
      // Opened without buffering and turned into a writer here: exactly "UTF-8" selects
      // Utf8BufferedWriter, and any other name an OutputStreamWriter.
      OutputStream vOut = vAspect != null ? vAspect.newOutputStreamAppend(false) : null;
      if (vOut == null) {
         return null;
      } else {
         try {
            return getLocalizer(pEncoding.equals("UTF-8") ? (Writer) new Utf8BufferedWriter(vOut) : new OutputStreamWriter(vOut,
               pEncoding));
         } catch (Exception e) {
            // A writer that cannot be built, for instance for an unsupported encoding name, closes
            // the opened stream before the exception is rethrown.
            vOut.close();
            throw e;
         }
      }
   }

   /**
    * Enveloppe le flux dans un ILocalizer si un format est connu pour l'uri de la source.
    */
   private Writer getLocalizer(Writer pWriter) throws Exception {
      if (pWriter != null) {
         ILocalizer vLocalizer = getLocalizer(getSubSrcNode());
         if (vLocalizer != null) {
            String vUri = getSubSrcNode().getSrcUri();
            IL10nFormat vFormat = getFormatProvider().getFormatForUriSource(vUri);
            if (vFormat != null) {
               // The localizer is initialised with the sub node URI, its format and the writer,
               // and the returned wrapper stands in for the writer.
               return vLocalizer.initSource(vUri, vFormat, null, pWriter).wrapLocalizerAsWriter();
            }
         }
      }
      return pWriter;
   }

   /**
    * Enveloppe le flux dans un ILocalizer si un format est connu pour l'uri de la source.
    */
   private OutputStream getLocalizer(OutputStream pStream) throws Exception {
      if (pStream != null) {
         ILocalizer vLocalizer = getLocalizer(getSubSrcNode());
         if (vLocalizer != null) {
            String vUri = getSubSrcNode().getSrcUri();
            IL10nFormat vFormat = getFormatProvider().getFormatForUriSource(vUri);
            if (vFormat != null) {
               return vLocalizer.initSource(vUri, vFormat, null, pStream).wrapLocalizerAsOutputStream();
            }
         }
      }
      return pStream;
   }

}
