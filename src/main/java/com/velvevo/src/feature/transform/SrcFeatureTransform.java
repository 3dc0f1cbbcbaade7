package com.velvevo.src.feature.transform;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.helpers.base.SrcNodeWrapper;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.src.transform.TransformMgr;

import java.io.InputStream;

/**
 * Classe utilitaire pour travailler sur les techniques de transformation de contenu (simple contenu,
 * équivalent du node ou autre).
 */
public class SrcFeatureTransform {

  /** 
   * Aspect permettant de récupérer le service de gestion des {@link ITransform transformers}. <br><br>
   * 
   * Si ce service n'est pas défini, la méthode {@link #getTransformMgr(ISrcAspectable)} renvoie
   * automatiquement l'instance {@link TransformMgr#SINGLETON}.
   * */
  public static final ISrcAspectDef<ITransformMgr>  TRANSFORMMGR_ASPECT   = new SrcAspectDef<>(ITransformMgr.class);
  
  /**
   * Retourne le {@link ITransformMgr} lié à la source fournie. Si aucun n'est défini,
   * retourne {@link TransformMgr#SINGLETON}.
   * 
   */
  public static ITransformMgr getTransformMgr(ISrcAspectable pSrc){
    // A null source is accepted and always resolves to the shared singleton instead of failing.
    if(pSrc == null){
      return TransformMgr.SINGLETON;
    }
    ITransformMgr vResult = pSrc.getAspect(TRANSFORMMGR_ASPECT);
    return vResult != null ? vResult : TransformMgr.SINGLETON;
  }

  /**
   * Applique la transformation demandée sur le contentNode et sous forme d'un IByteStream.
   * @see ITransform#isResAllowed(Class, TfmParams)
   * @see IByteStream
   */
  public static IByteStream transformContent(ISrcContent pSrc, TfmParams pParams) throws TransformContentException, Exception {
    IByteStream vResult = null;
    // The source's own aspect takes priority. A null result from it is treated like a missing
    // aspect and falls through to the default transformer-based path.
    ITransformAspect vAspect = pSrc.getAspect(ITransformAspect.TYPE);
    if (vAspect != null) {
      vResult = vAspect.transform(pParams);
    }
    if (vResult != null) {
      return vResult;
    } else {
      // The default path returns null, and logs a warning, when no transformer accepts
      // OutputStreamBlob as output for these params.
      return defaultTransformAsStream(pSrc, pParams);
    }
  }

  /**
   * Applique la transformation demandée sur le NODE et sous forme d'un node.
   * @see ITransform#isResAllowed(Class, TfmParams)
   * @see SrcNodeFromBlob
   */
  public static ISrcNode transformAsNode(ISrcNode pSrc, TfmParams pParams, boolean pPreserveContext) throws TransformContentException, Exception {
    ISrcNode vResult = null;
    ITransformAsNodeAspect vAspect = pSrc.getAspect(ITransformAsNodeAspect.TYPE);
    if (vAspect != null) {
      vResult = vAspect.transformAsNode(pParams);
    }
    // The default transformation is tried when there is no aspect and also when the aspect yields
    // null. The result can still be null.
    if (vResult == null) {
      vResult = defaultTransformAsNode(pSrc, pParams);
    }
    // Only a wrapped node exposes ITransformedNodeAspect. Without the wrapper, getTransformUri and
    // the chain of transform sources cannot be recovered from the result.
    if (pPreserveContext && vResult != null) {
      vResult = new TransformedNode(vResult, pSrc, pParams);
    }
    return vResult;
  }

  
  /**
   * Renvoie l'uri de transformation utilisé pour créer un node.<br><br>
   * 
   * Si le node est un node de transformation, retourne son transformUri.<br>
   * Sinon, retourne null.
   */
  public static String getTransformUri(ISrcNode pSrc) throws Exception {
    if (pSrc == null) {
      return null;
    } else {
      ITransformedNodeAspect vTrNode = pSrc.getAspect(ITransformedNodeAspect.TYPE);
      if (vTrNode != null) {
        return vTrNode.getTransformUri();
      }
    }
    return null;
  }

  /**
   * Renvoie l'uri de transformation relative au node initial en commencant par remonter au node source initial. 
   * Si le node est un node de transformation, retourne son transformUri.<br>
   * Sinon, retourne null.
   */
  public static String getTransformUriFromOriginalSrc(ISrcNode pSrc) throws Exception {
    if (pSrc == null) {
      return null;
    } else {
      ITransformedNodeAspect vTrNode = pSrc.getAspect(ITransformedNodeAspect.TYPE);
      String vTrUri = null;
      if (vTrNode != null) {
        vTrUri = vTrNode.getTransformUri();
        // Recursion walks the transform sources up to the first node without the aspect. Each
        // ancestor's uri is prepended, so the original source comes first.
        String vParentTrUri = getTransformUriFromOriginalSrc(vTrNode.getTransformSource());
        if (vParentTrUri != null) {
          vTrUri = vParentTrUri.concat(vTrUri);
        }
      }
      return vTrUri;
    }
  }

  /**
   * Renvoie le ISrcNode décrit par l'uri de transformation.
   */
  public static ISrcNode findNodeByTransformUri(ISrcNode pSrcOrigin, String pTransformUri) throws TransformContentException, Exception {
    ISrcNode vResult;
    int vStartUri, vStartParams, vEndParams;
    int vLengthTransformUri = pTransformUri.length();
    vResult = pSrcOrigin;
    String vRequestedUri;

    // On commence par extraire le premier uri
    vStartUri = 0;
    // Expected shape is srcUri;params followed by a uri starting with '/', possibly repeated. For
    // example, "/a/b.xml;x=1/out" gives uri "/a/b.xml", params "x=1", then uri "/out".
    vStartParams = pTransformUri.indexOf( ';' );
    vEndParams = vStartParams < 0 ? vLengthTransformUri : vStartParams;
  
    vRequestedUri = vStartParams < 0 ? pTransformUri : pTransformUri.substring( vStartUri, vEndParams );
    // A lookup is done only when the current node's uri differs from the requested one.
    if (!vResult.getSrcUri().equals(vRequestedUri)) {
      vResult = vResult.findNodeByUri(vRequestedUri);
    }

    while (vStartParams >= 0) {
      // The params run up to the next '/' or to the end of the string, so the query string itself
      // cannot contain '/'.
      vEndParams = pTransformUri.indexOf( '/', vStartParams );
      vStartParams = pTransformUri.indexOf( ';', vStartParams );
      vEndParams = vEndParams < 0 ? vLengthTransformUri : vEndParams;

      // On applique la transformation 
      TfmParams vTransformParams = TfmParams.newTfmParamsByQueryString( pTransformUri.substring( vStartParams+1, vEndParams ), "UTF-8");
      // Context is preserved so each intermediate node keeps its source and params.
      vResult = transformAsNode(vResult, vTransformParams, true);
      if (vResult == null) {
        return null;
      }
      // On extrait l'uri de la fin de la transformation
      vStartUri = vEndParams;
      // A '/' that ends the string leaves no further params, which stops the loop.
      vStartParams = vStartUri < vLengthTransformUri ? pTransformUri.indexOf( ';', vStartUri ) : -1;
      
      vRequestedUri = pTransformUri.substring( vStartUri,  vStartParams < 0 ? vLengthTransformUri : vStartParams );
      if (!vResult.getSrcUri().equals(vRequestedUri)) {
        vResult = vResult.findNodeByUri( vRequestedUri);
      }
    }
    return vResult;
  }

  // / ------------------------------------------ //
  // / -------- technique vers byte stream ------ //
  // / ------------------------------------------ //

  public static ISrcNode defaultTransformAsNode(ISrcNode pSrc, TfmParams pParams) throws TransformContentException, Exception {
    ISrcNode vResult = null;
    OutputStreamBlob vOutStream;
    ITransformMgr vTransformerMgr = getTransformMgr(pSrc);
    ITransform vTransformer = vTransformerMgr.getTransform(pParams);
    // Returns null without logging when no transformer is found or when it cannot write into a
    // blob.
    if (vTransformer != null && vTransformer.isResAllowed(OutputStreamBlob.class, pParams)) {
      vOutStream = new OutputStreamBlob();
      vOutStream.setContentType(vTransformer.getMimeType(pParams));
      // The transformer gets the content object when it accepts one. Otherwise it gets a raw
      // stream, which try-with-resources closes even if the transform throws.
      if (vTransformer.isSrcAllowed(ISrcContent.class, pParams)) {
        vTransformer.transform(pSrc, vOutStream, pParams);
      } else {
        try (InputStream vIn = pSrc.newInputStream( true )) {
          vTransformer.transform(vIn, vOutStream, pParams);
        }
      }
      // The produced node takes the source's last-modified date.
      vResult = new SrcNodeFromBlob(vOutStream, pSrc.getLastModif());
    } 
    return vResult;
  }

  public static IByteStream defaultTransformAsStream(ISrcContent pSrc, TfmParams pParams) throws TransformContentException, Exception {
    OutputStreamBlob blob = null;
    ITransformMgr vTransformerMgr = getTransformMgr(pSrc);
    ITransform vTransformer = vTransformerMgr.getTransform(pParams);
    if (vTransformer != null && vTransformer.isResAllowed(OutputStreamBlob.class, pParams)) {
      blob = new OutputStreamBlob();
      if (vTransformer.isSrcAllowed(ISrcContent.class, pParams)) {
        vTransformer.transform(pSrc, blob, pParams);
      } else {
        try (InputStream vIn = pSrc.newInputStream( true )) {
          vTransformer.transform(vIn, blob, pParams);
        }
      }
      blob.setContentType(vTransformer.getMimeType(pParams));
    } else {
      LogMgr.publishException("Transformation not found for \"" + pParams + "\" on source: " + pSrc, ILogMsg.LogType.Warning);
    }
    return blob;
  }

  // / ------------------------------------ //
  // / -------- formes de node transfo ---- ///
  // / ------------------------------------ //

  /**
   * L'objet associé à un nodeTransformé.
   */
  public static class TransformedNode extends SrcNodeWrapper implements ITransformedNodeAspect {
    // Attributes --------------------------------------------------------------------------------
  
    protected ISrcNode fTransformSource = null;

    protected TfmParams fTransformParams = null;

    protected String fTransformUri = null;
  
    // Constructors ------------------------------------------------------------------------------
  
    public TransformedNode( ISrcNode pSubSource, ISrcNode pTranformSource, TfmParams pParams ) {
      super( pSubSource );
      fTransformSource = pTranformSource;
      fTransformParams = pParams;
    }
  
    // ISrcAspectable -------------------------------------------------------------------
  
    @Override
    protected Object getAspectForThis(ISrcAspectDef pDefinition) {
      // The node answers the transformed-node aspect itself. Every other aspect goes to the
      // wrapped node.
      if(pDefinition == ITransformedNodeAspect.TYPE){
        return this;
      }
      return super.getAspectForThis(pDefinition);
    }

    // SrcNodeWrapper --------------------------------------------------------------------
  
    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
      return new TransformedNode(pSubSource, fTransformSource, fTransformParams);
    }
    
    // ITransformedNodeAspect --------------------------------------------------------------------------
    
    @Override
    public TfmParams getTransformParams() throws Exception {
      return fTransformParams;
    }

    @Override
    public ISrcNode getTransformSource() throws Exception {
      return fTransformSource;
    }

    @Override
    public synchronized String getTransformUri() throws Exception {
      // The uri is built once and then cached. synchronized keeps concurrent callers from building
      // it twice.
      if (fTransformUri == null) {
        // The builder comes from PoolBuffers and is handed back by getStringAndFreeStringBuilder
        // while the string is extracted. No reference to it is kept.
        StringBuilder vBuf = PoolBuffers.popStringBuilder();
        vBuf.append(fTransformSource.getSrcUri());
        vBuf.append(';');
        fTransformParams.getQueryStringBuilderFromThis(vBuf);
        vBuf.append(getSrcUri());
        fTransformUri = PoolBuffers.getStringAndFreeStringBuilder( vBuf );
      }
      return fTransformUri;
    }
  }
}
