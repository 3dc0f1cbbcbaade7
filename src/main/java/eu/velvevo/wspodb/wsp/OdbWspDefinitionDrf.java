/*
 * Workspace definition for a draft that layers over a reference workspace definition. Title,
 * description and the extIt/airIt flags come partly from the draft's own WSP extension and partly
 * from the reference. The master root, metadata the draft lacks and node construction are
 * delegated to the reference, and the reference's nodes are wrapped as draft nodes under this
 * draft's code. Source iteration walks the reference tree and yields, for each reference record,
 * the draft record that links to it under this draft's code.
 */
package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.feature.drf.SrcFeatureDrf;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeDrf;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.struct.lib.drf.ValueDrfSrcContent;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Définition de wsp utilisée pour les brouillons.
 */
public class OdbWspDefinitionDrf extends OdbWspDefinition {
  
  /**
   * Attribute name under which getWspProperties exposes the reference workspace code.
   */
  public static final String WSPPROPS_ATT_DRF_REF_WSP = "drfRefWsp";
  
  /**
   * Title taken from the draft's own WSP extension in refreshWsp, and null when the extension is
   * absent.
   */
  protected String fDraftTitle;
  /**
   * Reference definition this draft layers over; several methods delegate to it.
   */
  protected OdbWspDefinition fWspDefRef;

  public OdbWspDefinitionDrf(OdbWspProvider pWspProvider, OdbWspDefinition pWspDefRef, ValueDrfSrcContent pValueSrcContent) {
    fWspRid = pValueSrcContent.getMainRecord().getIdentity();
    fWspCode = pValueSrcContent.getScId().getScId();
    fWspProvider = pWspProvider;
    // fWspDefRef must be assigned before refreshWsp runs, because refreshWsp reads the reference
    // title.
    fWspDefRef = pWspDefRef;
    // The root node is created with an empty path and bound to this draft definition.
    fSrcRootContent = new OdbWspSrcNode(this, "");
    refreshWsp(pValueSrcContent);
    refreshWspFromRef(pWspDefRef);
  }
  
  @Override
  public void readWspMeta(IFragmentSaxHandler pWspMetaHandler) throws Exception {
    // When the draft's WSP extension holds no metadata, the reference workspace's metadata is read
    // instead.
    IValueSrcContent<?> vWsp = (IValueSrcContent<?>) getDbDriver().getThreadLocalDatabase().loadValue(fWspRid);
    if (vWsp.getExtension(WspOdbTypes.WSP).getWspMeta() == null) {
      fWspDefRef.readWspMeta(pWspMetaHandler);
    } else {
      super.readWspMeta(vWsp, pWspMetaHandler);
    }
  }
  
  @Override
  public IByteStream readRawWspMeta() throws Exception {
    IValueSrcContent<?> vWsp = (IValueSrcContent<?>) getDbDriver().getThreadLocalDatabase().loadValue(fWspRid);
    if (vWsp.getExtension(WspOdbTypes.WSP).getWspMeta() == null) {
      return fWspDefRef.readRawWspMeta();
    } else {
      return super.readRawWspMeta();
    }
  }
  
  @Override
  public ORID getRootRidMaster() {
    // A draft shares the master root of its reference workspace.
    return fWspDefRef.getRootRidMaster();
  }

  @Override
  public StatelessSrcNode createStatelessSrcContentFromMaster(IValueSrcContent<?> pMasterSrc) {
    // A master carrying a TASK extension becomes an annotation node of this draft instead of a
    // draft wrapper.
    if(pMasterSrc.getExtension(WspOdbTypes.TASK) != null) {
      return new StatelessSrcAnnot(pMasterSrc, this);
    }
    // Otherwise the reference definition builds the node and StatelessSrcNodeDrf wraps it under
    // this draft's code.
    return StatelessSrcNodeDrf.getDrfFromRef(fWspCode, this, fWspDefRef.createStatelessSrcContentFromMaster(pMasterSrc));
  }
  
  @Override
  public StatelessSrcNode createStatelessSrcContentFromValue(IValueSrcContent<?> pValueSrc) {
    // Draft content is rebuilt from its source reference through the reference definition. Other
    // values fall back to the base class.
    if(pValueSrc instanceof ValueDrfSrcContent) {
      return StatelessSrcNodeDrf.getDrfFromValue((ValueDrfSrcContent)pValueSrc, this, fWspDefRef.createStatelessSrcContentFromValue(((ValueDrfSrcContent)pValueSrc).getSrcRef()));
    }
    return super.createStatelessSrcContentFromValue(pValueSrc);
  }
  
  @Override
  public ORID getOrCreateWritableRidFromMaster(ORID pMasterRid, IDatabase pDb) {
    // Loads the master, lets the reference build its node and wraps it as this draft's node. The
    // physical id is requested with true before the writable value is fetched, and the main record
    // id of that value is returned.
    IValueSrcContent<?> vMaster = (IValueSrcContent<?>) pDb.loadValue(pMasterRid);
    StatelessSrcNodeId vStateless = StatelessSrcNodeDrf.getDrfFromRef(fWspCode, this, fWspDefRef.createStatelessSrcContentFromMaster(vMaster));
    vStateless.getPhysicScId(true);
    return vStateless.getWritableValue(false).getMainRecord().getIdentity();
  }


  @Override
  public Element getWspProperties(Object... pOptions) {
    // The base properties are extended with the reference workspace code and the draft title.
    Element vResult = super.getWspProperties(pOptions);
    vResult.setAttribute(WSPPROPS_ATT_DRF_REF_WSP, fWspDefRef.getWspCode());
    vResult.setAttribute("draftTitle", fDraftTitle);
    return vResult;
  }
  
  /**
   * Overrides the base hook with no action.
   */
  protected void xRefreshCacheWspDrvsToInform(IValueSrcContent<?> pValueSrcContent) {
    // Ne fait rien.
  }

  @Override
  protected void callLinkedWspForRefreshCacheOnCreateOrDelete() {
    // On create or delete, the reference workspace's cache is refreshed from its freshly loaded
    // record.
    IRecordStruct<IValueSrcContent<?>> vWspRec = (IRecordStruct<IValueSrcContent<?>>) getDbDriver().getThreadLocalDatabase().load(fWspDefRef.getWspRid());
    fWspDefRef.refreshCacheWspsToInform(vWspRec.getValue());
    // si une autre définition du wsp de référence est chargée, on la rafraîchit aussi
    IHWorkspace vWsp = fWspProvider.getWspIfAvailable(fWspDefRef.getWspCode());
    // If the provider holds a different definition object for the same reference code, that one is
    // refreshed too, so both caches agree.
    if(vWsp != null && vWsp.getWspDefinition() != fWspDefRef) {
      ((OdbWspDefinition)vWsp.getWspDefinition()).refreshCacheWspsToInform(vWspRec.getValue());
    }
  }

  @Override
  public void refreshWsp(IValueSrcContent<?> pValueSrcContent) {
    ValueWsp vWsp = pValueSrcContent.getExtension(WspOdbTypes.WSP);
    fDraftTitle = vWsp != null ? vWsp.getTitle() : null;
    // For example, reference title "Main" and draft title "v2" give "Main [v2]".
    fWspTitle = fWspDefRef.getWspTitle() + " [" + fDraftTitle + "]";
    fWspDesc = vWsp != null ? vWsp.getDescription() : null;
    initPublicWsp(vWsp); // false
  }

  @Override
  protected void initPublicWsp(ValueWsp pValueWsp) {
    // A draft is never public, whatever its WSP extension holds.
    fPublicWsp = false;
  }

  protected void refreshWspFromRef(OdbWspDefinition pWspDefRef) {
    // Runs at construction and again when the parent's properties change, so the flags follow the
    // reference.
    fExtIt = pWspDefRef.isExtIt();
    fAirIt = pWspDefRef.isAirIt();
  }
  
  @Override
  protected void updateWspProps(IValueSrcContent<?> pWspValue, Map<String, Object> pParams) {
    ValueWsp vWsp = pWspValue.getOrCreateExtension(WspOdbTypes.WSP);
    
    // draftTitle
    String vDraftTitle = (String) pParams.get("draftTitle");
    // Only a non-null draftTitle overwrites the stored title; the base class then handles the
    // remaining parameters.
    if(vDraftTitle != null) vWsp.setTitle(vDraftTitle);
    
    super.updateWspProps(pWspValue, pParams);
    
  }
  
  @Override
  protected void onWspPropsParentUpdated(OdbWspDefinition pParentWsp, IValueSrcContentId<?> pValueSrcContent, boolean pDispatchEvent) {
    refreshWspFromRef(pParentWsp);
    super.onWspPropsParentUpdated(pParentWsp, pValueSrcContent, pDispatchEvent);
  }

  @Override
  public boolean isFieldInStateless(String pDataKey) {
    if(super.isFieldInStateless(pDataKey)) {
      return true;
    }
    // Besides the base fields, the two draft-state keys are also kept in the stateless node.
    if(pDataKey == SrcFeatureDrf.DATAKEY_DRF_STATE) {
      return true;
    }
    if(pDataKey == SrcFeatureDrf.DATAKEY_DRF_STATE_FORCED) {
      return true;
    }
    return false;
  }

  @Override
  public List<Object> listDependencies() {
    // The reference definition is the only dependency.
    return Collections.singletonList((Object)fWspDefRef);
  }

  @Override
  protected void exportConfigAttrParams(IXmlWriter pWriter, Map<String, Object> pOptions) throws Exception {
    StringBuilder vSb = new StringBuilder(16);
    // For example, reference code "main" is written as wspRef="${main}". draftTitle is written
    // only when set.
    vSb.append("${").append(fWspDefRef.getWspCode()).append("}");
    pWriter.writeAttribute("wspRef", vSb);
    if(fDraftTitle != null) {
      pWriter.writeAttribute("draftTitle", fDraftTitle);
    }
  }

  public OdbWspDefinition getWspDefRef() {
    return fWspDefRef;
  }

  @Override
  protected void deletePermanentlySrcTree(IDatabase pDb, IRecordStruct<IValueSrcContent<?>> pWspRec) {
    // Deletes each draft record yielded by getWspSrcIt. Whenever pending entries pass the
    // threshold, it commits and begins a new transaction, so a large tree is removed in bounded
    // batches.
    Iterator<IRecordStruct<IValueSrcContent<?>>> vIt = getWspSrcIt(pWspRec);
    while (vIt.hasNext()) {
      pDb.delete(vIt.next());
      if (((Collection<?>) pDb.getTransaction().getCurrentRecordEntries()).size() > sThresholdTransactionSizeOnMassiveOperations) {
        pDb.commit();
        pDb.begin();
      }
    }
  }

  @Override
  public Iterator<IRecordStruct<IValueSrcContent<?>>> getWspSrcIt(IRecordStruct<IValueSrcContent<?>> pWspRec) {
    // Get the original root iterator.
    IRecordStruct<IValueSrcContent<?>> vRef = (IRecordStruct<IValueSrcContent<?>>) ((ValueDrfSrcContent)pWspRec.getValue()).getSrcRefLink().getLinked();
    final Iterator<IRecordStruct<IValueSrcContent<?>>> vIt = fWspDefRef.getWspSrcIt(vRef);
    // Filter using @drfHasRef
    return new IteratorBufferedNextBase<IRecordStruct<IValueSrcContent<?>>>() {

      @Override
      public boolean hasNext() {
        // An element already found by an earlier hasNext is kept rather than skipped.
        if (fNext != null) {
          return true;
        }
        // Skips null entries and reference records that have no draft link named by this draft's
        // code. Each reference record yields at most one draft record: the linker of the first
        // matching link.
        while (fNext == null && vIt.hasNext()) {
          IRecordStruct<IValueSrcContent<?>> vNext = vIt.next();
          if (vNext != null) {
            // On boucle tant qu'on n'a pas trouvé un Link qui pointe directement vers le WSP
            ValueRevLinksNamed vDrfs = vNext.getRevLinks(WspOdbTypes.REVLINKS_DRF_HASREF);
            if (vDrfs != null) {
              ILink vLink = vDrfs.getFirstLinkByName(fWspCode);
              if (vLink != null) {
                fNext = vLink.getLinker();
              }
            }
          }
        }
        // Returns false only after the reference iterator is exhausted without a match.
        return fNext != null;
      }
    };
  }
}
