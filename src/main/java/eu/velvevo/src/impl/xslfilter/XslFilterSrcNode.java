/*
 * Wraps a source node so that its XML content is read and written through the XSL stylesheets of a
 * binding that the system supplies per node. On read, load writes the sub node's content,
 * transformed with the foreign-to-sc stylesheet or copied as is, into a temporary file, and
 * streams and size come from that file. On write, content passes through the sc-to-foreign
 * stylesheet before it reaches the sub node. fLastModifMemorized holds the sub tree time of the
 * last load, with -1 meaning it must be reloaded. Content and property aspects of the sub node are
 * hidden so that this node's overrides answer them. Methods that touch this state synchronize on
 * the node, and load asserts that it holds the lock.
 */
package eu.velvevo.src.impl.xslfilter;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.feature.streams.IWriteFromInputAspect;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XslFilterSrcNode extends SrcNodeWrapper implements IRefreshAspect, IWriteFromInputAspect, IFieldsProviderAspect {
  protected XslFilterSrcSystem fSystem;

  /**
   * Stays null when there is no binding, when the content status is not 1, when the content is
   * empty or when a transform failed; reads then go to the sub node unchanged.
   */
  protected File fTmpSrc = null;
  protected long fLastModifMemorized = -1;
  /**
   * With a null binding the node passes content through unchanged.
   */
  protected XslFilterSrcSystem.Binding fBinding = null;

  protected XslFilterSrcNode(XslFilterSrcSystem pSystem, ISrcContent pSubSource) {
    super(pSubSource);
    fSystem = pSystem;
    fBinding = fSystem.getBinding(this);
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    if (pDefinition == IRefreshAspect.TYPE)
      return this;
    if (pDefinition == IWriteFromInputAspect.TYPE)
      return this;
    if (pDefinition == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE)
      return getAsFilePath();
    if (pDefinition == IFieldsProviderAspect.TYPE)
      return this;
    return super.getAspectForThis(pDefinition);
  }

  @Override
  protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition) {
    // Copy and move still come from the sub node, while content read, content write and property
    // read aspects are refused, so callers reach this node's converted content.
    if (pDefinition == ICopyMoveAspect.TYPE)
      return true;
    if (pDefinition.canReadContent() || pDefinition.canWriteContent())
      return false;
    if (pDefinition.canReadProperties())
      return false;
    return super.isAspectFromSubSourceAllowed(pDefinition);
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
    return new XslFilterSrcNode(fSystem, pSubSource);
  }

  @Override
  public synchronized boolean refresh() {
    ISrcNode vSubSrc = getSubSrcNode();
    // If the sub node's refresh fails, this returns false without reloading.
    if (!SrcFeatureRefresh.refresh(vSubSrc))
      return false;
    if (fBinding != null) {
      long vNewLastModif = vSubSrc.getTreeLastModif();
      // Reloads when the time has changed, and also whenever the sub node reports -1, since an
      // unknown time cannot be compared.
      if(vNewLastModif == -1 || vNewLastModif != fLastModifMemorized)
        load(vNewLastModif);
    }
    return true;
  }

  @Override
  public synchronized long getContentSize() {
    check();
    // Reports the temporary file's size when converted content exists, otherwise the sub node's
    // own size.
    return fTmpSrc != null ? (int) fTmpSrc.length() : getSubSrcNode().getContentSize();
  }

  @Override
  public synchronized InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    check();
    if (fTmpSrc != null)
      return pEnsureBuffered ? new BufferedInputStream(new FileInputStream(fTmpSrc)) : new FileInputStream(fTmpSrc);
    return super.newInputStream(pEnsureBuffered);
  }

  @Override
  public synchronized OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    check();
    // Without a binding or an sc-to-foreign stylesheet, writes go straight to the sub node's
    // stream.
    if (fBinding == null || fBinding.getSc2ForeignXsl() == null)
      return getSubSrcNode().newOutputStream(pEnsureBuffered);
    else
      return new SrcFeatureStreams.RedirectOutpuStreamToWriteFrom(this);
  }

  @Override
  public synchronized void writeFrom(InputStream pIn) throws Exception {
    try {
      check(); // Assure un load()
      // Invalidated before writing, so the next check reloads the temporary file from the newly
      // written sub content.
      fLastModifMemorized = -1; // Reloadera la prochaine fois
      if (fBinding != null && fBinding.getSc2ForeignXsl() != null) {
        // Il faut dans un premier d'abord passer par un byte buffer
        OutputStreamBlob vBuff = new OutputStreamBlob();
        try {
          Transformer vXslt = fBinding.getSc2ForeignXsl().newTransformer();
          // The transform writes into a memory buffer first, so a failed transform throws before
          // anything is written to the sub node.
          vXslt.transform(new StreamSource(pIn), new StreamResult(vBuff));
        }
        catch (Exception e) {
          // The exception is rethrown with the node URI added to its message.
          throw LogMgr.addMessage(e, "Translating Scenari to Foreign scheme failed : %s", getSrcUri());
        }
        SrcFeatureStreams.writeFrom(getSubSrcNode(), vBuff.getInputStream(false));
        vBuff.closeStream();
      }
      else {
        OutputStream vOut = getSubSrcNode().newOutputStream(false);
        try {
          StreamUtils.write(pIn, vOut);
        }
        finally {
          vOut.close();
        }
      }
    }
    catch (Exception e) {
      // On failure the input is closed before the exception is rethrown.
      pIn.close();
      throw e;
    }
  }

  protected void check() {
    // Charge le contenu s'il n'est pas encore chargé ou a été invalidé
    if (fLastModifMemorized == -1)
      load(getSubSrcNode().getTreeLastModif());
  }

  @Override
  public void fillFields(IDatasCollector pFieldsToCollect) throws Exception {
    SrcFeatureAlternateUrl.fillFields(this, pFieldsToCollect);
    // Sets the content size only if the alternate-URL fill left it unset, and does so before the
    // sub node's fields are added.
    if (pFieldsToCollect.isDataUnfilled(SrcFeatureFields.DATAKEY_CONTENTSIZE))
      pFieldsToCollect.setData(SrcFeatureFields.DATAKEY_CONTENTSIZE, getContentSize());
    SrcFeatureFields.fillFields(getSubSrcNode(), pFieldsToCollect);
  }

  protected void load(long pLastModifWithChildren) {
    assert Thread.holdsLock(this);
    try {
      ISrcNode vSubSrc = getSubSrcNode();
      // The time is recorded before any conversion, so a failed transform does not cause a reload
      // on every check until the sub tree changes again.
      fLastModifMemorized = pLastModifWithChildren;
      if (fBinding != null && vSubSrc.getContentStatus() == 1) {
        if (fTmpSrc == null)
          fTmpSrc = fSystem.createTmpFile(this);

        if (fBinding.getForeign2ScXsl() == null) {
          // With no foreign-to-sc stylesheet the raw content is copied, and the return keeps the
          // temporary file.
          SrcFeatureStreams.writeTo(vSubSrc, new FileOutputStream(fTmpSrc), true);
          return;
        }
        else if (getSubSrcNode().getContentSize() > 0) {
          Transformer vXslt = fBinding.getForeign2ScXsl().newTransformer();
          OutputStream vOut = new BufferedOutputStream(new FileOutputStream(fTmpSrc));
          InputStream vIn = null;
          try {
            vIn = vSubSrc.newInputStream(false);
            vXslt.transform(new StreamSource(vIn), new StreamResult(vOut));
            vOut.close();
            vIn.close();
            return;
          }
          catch (Exception e) {
            vOut.close();
            if (vIn != null)
              vIn.close();
            // A failed transform is logged as a warning, not thrown; the code falls through and
            // drops the temporary file, so reads fall back to the untransformed sub content.
            LogMgr.publishException(e, "Translating Foreign to Scenari scheme failed : %s", ILogMsg.LogType.Warning, new Object[]{getSrcUri()});
          }
        }
      }
      // Reached whenever no converted content was produced; dropping the file puts the node back
      // in pass-through mode.
      if (fTmpSrc != null) {
        fTmpSrc.delete();
        fTmpSrc = null;
      }
    }
    catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected String getAsFilePath() {
    // The foreign view gives the sub node's path, the sc view gives the temp file's path (or the sub
    // node's path when there is no temp file), and any other value gives null.
    switch (fSystem.fViewAsFilePath) {
      case foreign:
        return SrcFeatureAlternateUrl.getFilePath(getSubSrcNode());
      case sc:
        // Takes the node's lock because check may call load, which asserts that the lock is held.
        synchronized (this) {
          check();
          try {
            if (fTmpSrc == null)
              return SrcFeatureAlternateUrl.getFilePath(getSubSrcNode());
            // getCanonicalPath can throw IOException, which the catch below wraps in
            // TunneledException.
            return fTmpSrc.getCanonicalPath();
          }
          catch (Exception e) {
            throw TunneledException.wrap(e);
          }
        }
      default:
        return null;
    }
  }
}
