/*
 * Presents a per-axis derived view over a master source tree: each node pairs a master content
 * value with an optional derived value, reached through the master record's named reverse links
 * under fDrvAxis. Reads resolve the effective content by checking the status byte stored on this
 * axis's link, then the fallback axes in fDefaultSrcFindPath in order, then the master itself.
 * Writes obtain the derived value through getWritableValue(true), which builds it on first use,
 * then change status through setStatus and persist through save, which commits parent, master and
 * derived record in one transaction. getDrvState compares stored "done" snapshots with current
 * content to classify a node, and aggregates over a bounded number of children for folders.
 */
package eu.velvevo.wspodb.stateless.src;

import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.drv.EDrvState;
import com.velvevo.src.feature.drv.SrcFeatureDrv;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.ListFilterBase;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueByte;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.LinkUtils;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueLifeCycle;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Children are built by createChildNode with the same axis and fallback path, so a whole subtree
 * shares one derived axis and one resolution order.
 */
public class StatelessSrcNodeDrv extends StatelessSrcNodeId {

  /** The LinkName to access the drivered value from the master. */
  protected String fDrvAxis;

  /** The LinkNames where are stored the default values when Overriden = false */
  protected String[] fDefaultSrcFindPath;

  /**
   * The drivered value. can be null if not already updated in Overriden now.
   */
  protected ValueDrvSrcContent fDrvValue;

  /**
   * Cache of getDefaultContentValue(false), filled by getDefaultContentStatus; setStatus,
   * switchValues, resetSourceAfterMove, deleteOverridenContent and onContentUpdated clear it
   * because the status bytes or values it was resolved from may have changed.
   */
  protected IValueSrcContent<?> fDefaultContentValue;

  /**
   * Creates the item for the master, using the drv with the given axis. Do not save.
   */
  public static StatelessSrcNodeDrv getDrvFromMaster(IValueSrcContent<?> pMaster, OdbWspDefinition pWspDef, String pDrvAxis, String[] pDefaultSrcFindPath) {
    // fDrvValue starts null, so getWritableValue later looks it up through the master's reverse
    // links, or creates it when asked to.
    return new StatelessSrcNodeDrv(pMaster, pWspDef, null, pDrvAxis, pDefaultSrcFindPath);
  }

  public static StatelessSrcNodeDrv getDrvFromValue(ValueDrvSrcContent pDrvSrcContentValue, OdbWspDefinition pWspDef, String pDrvAxis,
      String[] pDefaultSrcFindPath) {
    // Reuses an already loaded derived value; the master is taken from that value rather than
    // passed in.
    return new StatelessSrcNodeDrv(pDrvSrcContentValue.getMaster(), pWspDef, pDrvSrcContentValue, pDrvAxis, pDefaultSrcFindPath);
  }

  protected StatelessSrcNodeDrv(IValueSrcContent<?> pMaster, OdbWspDefinition pWspDef, ValueDrvSrcContent pDrv, String pDrvAxis, String[] pDefaultSrcFindPath) {
    super(pMaster, pWspDef);
    fDrvAxis = pDrvAxis;
    fDefaultSrcFindPath = pDefaultSrcFindPath;
    fDrvValue = pDrv;
  }

  @Override
  public long getTreeLastModif() {
    // A status-1 node returns its own timestamp; otherwise the scan covers all children, hidden
    // ones included, and keeps the latest value in fLast.
    if (getContentStatus() == 1) { return getLastModif(); }
    ScanLastModif vScan = new ScanLastModif();
    listChildrenNodesAll(vScan);
    return vScan.fLast;
  }

  @Override
  public long getLastModifNode() {
    IValueSrcContent<?> vWritable = getWritableValue(false);
    IValueSrcContent<?> vContent = getDefaultContentStatus();
    // With no derived value, or when the derived value is itself the default, one timestamp is
    // enough; otherwise the later one wins, e.g. writable 100 and default 150 give 150.
    return vWritable == null || vWritable == vContent ? vContent.getLastModif() : Math.max(vWritable.getLastModif(), vContent.getLastModif());
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      IValueSrcContent<?> vMasterValue = vIt.next();
      // A status of -1 marks a hidden child (byte 54 on this or a fallback axis); pStatusChildren
      // 0 accepts every visible child, any other value needs an exact match, e.g. 2 lists only
      // status-2 children.
      int vSt = getDefaultContentStatusFromMaster(vMasterValue, false);
      if (vSt != -1 && (pStatusChildren == 0 || pStatusChildren == vSt)) {
        pListToAppend.add(vMasterValue.getContentName());
      }
    }
    return pListToAppend;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      IValueSrcContent<?> vMasterValue = vIt.next();
      // Hidden children are skipped here, unlike listChildrenNodesAll, which keeps them.
      if (getDefaultContentStatusFromMaster(vMasterValue, false) != -1) {
        StatelessSrcNode vChild = createChildNode(vMasterValue);
        pListToAppend.add(vChild.setNodeLnkParent(this));
      }
    }
    return pListToAppend;
  }

  @Override
  protected List<ISrcNode> listChildrenNodesAll(List<ISrcNode> pListToAppend) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      IValueSrcContent<?> vMasterValue = vIt.next();
      // Hidden children are included, so getTreeLastModif also counts their timestamps.
      pListToAppend.add(createChildNode(vMasterValue).setNodeLnkParent(this));
    }
    return pListToAppend;
  }

  @Override
  public void getTrashedNodes(List<StatelessSrcNode> pListToAppend) throws Exception {
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      IValueSrcContent<?> vMasterChildValue = vIt.next();
      StatelessSrcNodeDrv vChildDrv = createChildNode(vMasterChildValue);
      // getWritableValue(false) avoids creating derived records for children that have none; only
      // children whose own byte is 54 are reported.
      ValueDrvSrcContent vWritableValue = vChildDrv.getWritableValue(false);
      if (vWritableValue != null && vWritableValue.getDrvContentStatus().byteValue() == 54) {
        pListToAppend.add((StatelessSrcNode) vChildDrv.setNodeLnkParent(this));
      }
    }
  }

  @Override
  public int getContentStatusInTrash() {
    // Builds the derived value if missing; any byte other than 54 on this axis gives -1.
    ValueDrvSrcContent vWritable = getWritableValue(true);
    if (vWritable.getDrvContentStatus().byteValue() == 54) {
      // With a phantom master the content exists only in this derived value, so its blob decides:
      // missing or absent blob gives 2, otherwise 1.
      if (getMasterValue().isPhantomNode()) {
        ValueBlob vBlob = vWritable.getContent();
        return (vBlob == null || !vBlob.isExist()) ? 2 : 1;
      }
      // Passing true skips this axis, so the result comes from the fallback axes or the master.
      return getDefaultContentStatusFromMaster(fMasterValue, true); // On force à recalculer sans la partie justement effacée
    }
    return -1;
  }

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    ValueDrvSrcContent vDrvValue = getWritableValue(true);
    byte vDrvContentStatus = vDrvValue.getDrvContentStatus();
    // Bytes 52 and 53 map to statuses 1 and 2 in getDefaultContentStatusFromMaster, so a node
    // already overriding with either kind is not recreated and false is returned.
    if (vDrvContentStatus == 52 || vDrvContentStatus == 53) return false;
    // Status is set before resetContent because setStatus may first turn a removed ancestor into a
    // folder through initAsFolder.
    setStatus(1);
    vDrvValue.resetContent();
    save(true);
    return true;
  }

  @Override
  public boolean removeSrc() throws Exception {
    // Only the derived value receives status -1; the master record is saved but its content is
    // left in place.
    setStatus(-1);
    save(true);
    return true;
  }

  @Override
  protected boolean isCurrentIdAlreadyUsed() {
    IValueSrcContent<?> vMaster = getMasterValue();
    if (!vMaster.isPhantomNode()) return true;
    ValueRevLinksNamed vDrfLinks = vMaster.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRF_HASREF);
    if (vDrfLinks != null && vDrfLinks.getLinkNameLinkers().size() > 0) { return true; }
    ValueRevLinksNamed vDrvLinks = vMaster.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
    if (vDrvLinks == null) { return false; }
    Set<String> vDrvAxis = vDrvLinks.getLinkNameLinkers();
    if (vDrvAxis.size() == 0) { return false; }
    if (vDrvAxis.size() > 1) { return true; }
    for (String vAxis : vDrvAxis) {
      if (!vAxis.equals(fDrvAxis)) { return true; }
    }
    return false;
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    ValueDrvSrcContent vDrvValue = getWritableValue(true);
    byte vDrvContentStatus = vDrvValue.getDrvContentStatus();
    if (vDrvContentStatus == 52 || vDrvContentStatus == 53) return false;
    // Passing null excludes no child, so every visible child is removed.
    initAsFolder(null);
    copyPropsOnCreateFolder(pOptions);
    save(true);
    return true;
  }

  @Override
  protected void initAsFolder(final StatelessSrcNode pChildToExclude) {
    setStatus(2);
    ValueDrvSrcContent vDrvValue = getWritableValue(true);
    vDrvValue.resetContent();
    // On supprime les enfants non déjà effacés
    listChildrenNodes(new ListFilterBase<ISrcNode>() {
      @Override
      public boolean add(ISrcNode pEntry) {
        if (pChildToExclude == null || !pEntry.getSrcUri().equals(pChildToExclude.getSrcUri())) {
          try {
            pEntry.removeSrc();
          } catch (Exception e) {
            throw TunneledException.wrap(e);
          }
        }
        return false;
      }
    });
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // Raises a Halt exception before delegating when the target URI is used elsewhere, or when a
    // derived source's URI is used elsewhere.
    if (isCurrentIdAlreadyUsed()) { throw LogMgr.newException("targetUriAlreadyUsedInMasterOrOtherDrv", ILogMsg.LogType.Halt); }
    StatelessSrcNode vSrcFrom = pFrom.getAspect(STATELESSSRCNODE_ASPECT_TYPE);
    if (vSrcFrom != null && vSrcFrom instanceof StatelessSrcNodeDrv && ((StatelessSrcNodeDrv) vSrcFrom).isCurrentIdAlreadyUsed()) { throw LogMgr.newException(
        "sourceUriAlsoUsedInMasterOrOtherDrv", ILogMsg.LogType.Halt); }
    super.moveFrom(pFrom, pIfTargetExist, pOptions);
  }

  @Override
  public StatelessSrcNode moveToAir() {
    // Moving out is refused under the same condition that moveFrom checks for its source.
    if (isCurrentIdAlreadyUsed()) { throw LogMgr.newException("sourceUriAlsoUsedInMasterOrOtherDrv", ILogMsg.LogType.Halt); }
    return super.moveToAir();
  }

  @Override
  protected void switchValues(StatelessSrcNode pSrcFrom) {
    // The writable value of the source is built if it has none; the cached default is cleared so
    // it is resolved again from the new values.
    setMasterValue(pSrcFrom.getMasterValue());
    fDrvValue = (ValueDrvSrcContent) pSrcFrom.getWritableValue(true);
    fDefaultContentValue = null;
  }

  @Override
  protected void resetSourceAfterMove() {
    // Both caches are cleared so the source node resolves again from the links on next access.
    super.resetSourceAfterMove();
    fDefaultContentValue = null;
    fDrvValue = null;
  }

  @Override
  public IValueSrcContent<?> getDefaultContentStatus() {
    if (fDefaultContentValue == null) fDefaultContentValue = getDefaultContentValue(false);
    return fDefaultContentValue;
  }

  @Override
  protected boolean isPhantomNode() {
    return isPhantomNode(false);
  }

  /**
   * A node is phantom only when the master is phantom, this axis's byte is 51 (or ignored when
   * pExcludeThisDrv is true) and no linked fallback axis carries a byte other than 51.
   */
  protected boolean isPhantomNode(boolean pExcludeThisDrv) {
    if (!getMasterValue().isPhantomNode()) return false;
    if (!pExcludeThisDrv) {
      ValueDrvSrcContent vWritable = getWritableValue(false);
      // A missing derived value counts as byte 51.
      byte vDrvContentSt = (vWritable != null) ? (vWritable.getDrvContentStatus()) : (byte) 51;
      if (vDrvContentSt != 51) return false;
    }
    if (fDefaultSrcFindPath != null) {
      ValueRevLinksNamed vRevLinks = getMasterValue().getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
      if (vRevLinks != null) {
        for (String vDefaultAxis : fDefaultSrcFindPath) {
          ILink vLink = vRevLinks.getFirstLinkByName(vDefaultAxis);
          if (vLink != null) {
            ValueByte vByte = (ValueByte) LinkUtils.getBothSideProperties(vLink);
            if (vByte.getPojo().byteValue() != 51) return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Resolution order: this axis's byte if it is not 51, then the first fallback axis whose byte is
   * not 51, then the master. Example: axis b, fallback {a, c}, b is 51 and a is 52, so a's derived
   * value is returned; if none override, the master. Passing true skips this axis, giving the
   * content the node would show without its own override.
   */
  public IValueSrcContent<?> getDefaultContentValue(boolean pExcludeThisDrv) {
    byte vDrvContentStatus;
    if (pExcludeThisDrv) {
      vDrvContentStatus = 51;
    } else {
      // A loaded fDrvValue is read directly; otherwise the byte comes from the link's both-side
      // properties, with 51 when there is no link or no property.
      if (fDrvValue != null) {
        vDrvContentStatus = fDrvValue.getDrvContentStatus();
      } else {
        ValueRevLinksNamed vRevLinks = fMasterValue.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
        if (vRevLinks == null) {
          vDrvContentStatus = 51;
        } else {
          ILink vLink = vRevLinks.getFirstLinkByName(fDrvAxis);
          if (vLink != null) {
            ValueByte vByte = (ValueByte) LinkUtils.getBothSideProperties(vLink);
            vDrvContentStatus = (vByte != null) ? vByte.getPojo().byteValue() : (byte) 51;
          } else vDrvContentStatus = 51;
        }
      }
    }
    if (vDrvContentStatus != 51) { // Si overriden, c'est fini!
      return getWritableValue(true);
    } else if (fDefaultSrcFindPath == null) {
      // Without a fallback path the master is the only other source.
      return fMasterValue;
    } else {
      // Si ce drv n'est pas "perdant", on fait une recherche d'un drv des axes définis par defaultSrcFindPath
      ValueRevLinksNamed vRevLinks = fMasterValue.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
      if (vRevLinks != null) {
        for (String vDefaultAxis : fDefaultSrcFindPath) {
          ILink vLink = vRevLinks.getFirstLinkByName(vDefaultAxis);
          if (vLink != null) {
            ValueByte vByte = (ValueByte) LinkUtils.getBothSideProperties(vLink);
            if (vByte.getPojo().byteValue() != 51) return (ValueDrvSrcContent) vLink.getLinker().getValue();
          }
        }
      }
    }
    return fMasterValue;
  }

  @Override
  public IValueSrcContent<?> getDefaultContentBody() {
    // When the effective value has no blob and is this node's own derived value, the body is taken
    // from the default that ignores this axis, so an override without content still shows the
    // inherited body.
    ValueBlob vBlob = getDefaultContentStatus().getContent();
    if (vBlob == null || !vBlob.isExist()) {
      // Report du défaut à la racine
      if (getDefaultContentStatus() == getWritableValue(false)) {
        IValueSrcContent<?> vDefault = getDefaultContentValue(true);
        vBlob = vDefault.getContent();
        return vDefault;
      }
    }
    return getDefaultContentStatus();
  }

  /**
   * Returns the first byte other than 51 found on this axis (unless excluded), then on the
   * fallback axes in order; 51 when none qualifies or the master has no drv reverse links.
   */
  protected byte getDefaultDrvContentStatusFromMaster(IValueSrcContent<?> pMaster, boolean pExcludeThisDrv) {
    ValueRevLinksNamed vRevLinks = pMaster.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
    if (vRevLinks == null) return 51;
    if (!pExcludeThisDrv) {
      ILink vLink = vRevLinks.getFirstLinkByName(fDrvAxis);
      if (vLink != null) {
        ValueByte vByte = (ValueByte) LinkUtils.getBothSideProperties(vLink);
        if (vByte != null && vByte.getPojo().byteValue() != 51) { return vByte.getPojo(); }
      }
    }
    if (fDefaultSrcFindPath != null) {
      // Si ce drv n'est pas "perdant", on fait une recherche d'un drv des axes définis par defaultSrcFindPath
      for (String vDefaultAxis : fDefaultSrcFindPath) {
        ILink vLink = vRevLinks.getFirstLinkByName(vDefaultAxis);
        if (vLink != null) {
          ValueByte vByte = (ValueByte) LinkUtils.getBothSideProperties(vLink);
          if (vByte.getPojo().byteValue() != 51) return vByte.getPojo();
        }
      }
    }
    return 51;
  }

  protected int getDefaultContentStatusFromMaster(IValueSrcContent<?> pMasterValue, boolean pExcludeThisDrv) {
    // Maps 52 to 1, 53 to 2 and 54 to -1; 51 or any other byte falls back to the master's own
    // status. Example: a master at status 1 whose fallback axis carries 54 gives -1, hiding the
    // child.
    switch (getDefaultDrvContentStatusFromMaster(pMasterValue, pExcludeThisDrv)) {
      case 52:
        return 1;
      case 53:
        return 2;
      case 54:
        return -1;
      default:
        return pMasterValue.getContentStatus();
    }
  }

  @Override
  public IValueLifeCycle getLifeCycleValue() {
    // Returns null rather than creating a derived record just to read its lifecycle.
    ValueDrvSrcContent vResult = getWritableValue(false);
    if (vResult == null) return null;
    return vResult.getExtension(WspOdbTypes.LIFECYCLE);
  }

  @Override
  public ValueDrvSrcContent getWritableValue(boolean pForceToCreate) {
    // Resolved once, then cached in fDrvValue until switchValues or resetSourceAfterMove replace
    // or clear it.
    if (fDrvValue == null) {
      ValueRevLinksNamed vRevLinks = fMasterValue.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
      if (vRevLinks != null) {
        ILink vLink = vRevLinks.getFirstLinkByName(fDrvAxis);
        if (vLink != null) {
          fDrvValue = (ValueDrvSrcContent) vLink.getLinker().getValue();
        }
      }
      if (fDrvValue == null && pForceToCreate) {
        // The new record is linked to the master's main record under fDrvAxis but is not written
        // here; save persists it.
        fDrvValue = new ValueDrvSrcContent((IRecordStruct) fMasterValue.getMainRecord(), fDrvAxis, fMasterValue.getDb().newRecord(null));
        fDrvValue.getMainRecord().setValue(fDrvValue);
      }
    }
    return fDrvValue;
  }

  @Override
  public boolean isCompositeValue() {
    return true;
  }

  @Override
  public void fillField(IDatasCollector pFieldsToCollect, String pDataKey) throws Exception {
    // Three drv keys are answered here; any other key goes to the superclass.
    if (pDataKey == SrcFeatureDrv.DATAKEY_DRV_STATE) {
      pFieldsToCollect.setData(pDataKey, getDrvState(false));
    } else if (pDataKey == SrcFeatureDrv.DATAKEY_DRV_STATE_FORCED) {
      pFieldsToCollect.setData(pDataKey, getDrvState(true));
    } else if (pDataKey == SrcFeatureDrv.DATAKEY_DRV_AXISDEFAULTCONTENT) {
      pFieldsToCollect.setData(pDataKey, getDefaultContentAxis());
    } else {
      super.fillField(pFieldsToCollect, pDataKey);
    }
  }

  public EDrvState getDrvState(boolean pForceToCompute) {
    if (pForceToCompute) {
      return getDrvState(-1);
    }
    IWspSrc.WspNodeType vWspNodeType = WspSrcUtil.getWspNodeType(getSrcUri());
    // Workspace and space nodes get a budget of 0, so their folder states are reported as not
    // computed without scanning children; other nodes may aggregate up to 4 children. The forced
    // variant passes -1, which lists every visible child.
    int vMaxAggregationChildren = vWspNodeType == IWspSrc.WspNodeType.wsp || vWspNodeType == IWspSrc.WspNodeType.space ? 0 : 4;
    return getDrvState(vMaxAggregationChildren);
  }
  
  public String getDefaultContentAxis() {
    // Returns the first fallback axis whose byte is not 51, ignoring this axis; an empty string
    // when none is found.
    String vAxis = "";
    if (fDefaultSrcFindPath != null) {
      ValueRevLinksNamed vRevLinks = fMasterValue.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
      if (vRevLinks != null) {
        for (String vDefaultAxis : fDefaultSrcFindPath) {
          ILink vLink = vRevLinks.getFirstLinkByName(vDefaultAxis);
          if (vLink != null) {
            ValueByte vByte = (ValueByte) LinkUtils.getBothSideProperties(vLink);
            if (vByte.getPojo().byteValue() != 51) {
              vAxis = vDefaultAxis;
              break; 
            }
          }
        }
      }
    }
    return vAxis;
  }

  /**
   * Classifies the node from its own byte, 51 when it has no derived value.
   */
  public EDrvState getDrvState(int pMaxAggregationChildren) {
    ValueDrvSrcContent vWritable = getWritableValue(false);
    byte vDrvContentSt = (vWritable != null) ? (vWritable.getDrvContentStatus()) : (byte) 51;
    switch (vDrvContentSt) {
      // An inherited status of 2 aggregates children. Otherwise: no done snapshot gives
      // notOverriden; a snapshot differing from current content, or a stored default differing
      // from the default ignoring this axis, gives notOverridenDirty; both matching give
      // notOverridenDone.
      case 51: {
        int vDefaultSt = getDefaultContentStatusFromMaster(getMasterValue(), true);
        if (vDefaultSt == 2) return getDrvStateForFolder(pMaxAggregationChildren, vDefaultSt);
        if (vWritable != null) {
          ValueBlob vDrvDoneContent = vWritable.getDrvDoneContent();
          if (vDrvDoneContent == null) { return EDrvState.notOverriden; }
          if (!ValueBlob.isBlobsEquals(vDrvDoneContent, vWritable.getContent())) { return EDrvState.notOverridenDirty; }
          ValueBlob vDrvDoneDefault = vWritable.getDrvDoneDefaultContent();
          IValueSrcContent<?> vDefaultValue = getDefaultContentValue(true);
          if (!ValueBlob.isBlobsEquals(vDrvDoneDefault, vDefaultValue.getContent())) { return EDrvState.notOverridenDirty; }
          return EDrvState.notOverridenDone;
        }
        return EDrvState.notOverriden;
      }
      case 52: {
        // Same snapshot comparison as for 51; the created states apply when the node would be
        // phantom without its own override, the overriden states when something else provides it.
        if (isPhantomNode(true)) {
          ValueBlob vDrvDoneContent = vWritable.getDrvDoneContent();
          if (vDrvDoneContent == null) { return EDrvState.createdNew; }
          if (!ValueBlob.isBlobsEquals(vDrvDoneContent, vWritable.getContent())) { return EDrvState.createdDirty; }
          IValueSrcContent<?> vDefaultValue = getDefaultContentValue(true);
          ValueBlob vDrvDoneDefault = vWritable.getDrvDoneDefaultContent();
          if (!ValueBlob.isBlobsEquals(vDrvDoneDefault, vDefaultValue.getContent())) { return EDrvState.createdDirty; }
          return EDrvState.createdDone;
        } else {
          // Overridden, c'est à dire que le drv nouveau remplace (réel ou virtuellement) un autre source.
          ValueBlob vDrvDoneContent = vWritable.getDrvDoneContent();
          if (vDrvDoneContent == null) { return EDrvState.overridenNew; }
          if (!ValueBlob.isBlobsEquals(vDrvDoneContent, vWritable.getContent())) { return EDrvState.overridenDirty; }
          IValueSrcContent<?> vDefaultValue = getDefaultContentValue(true);
          ValueBlob vDrvDoneDefault = vWritable.getDrvDoneDefaultContent();
          if (!ValueBlob.isBlobsEquals(vDrvDoneDefault, vDefaultValue.getContent())) { return EDrvState.overridenDirty; }
          return EDrvState.overridenDone;
        }
      }
      case 53: {
        // A folder override aggregates children unless the inherited status is 1, in which case it
        // is reported as overridenNew.
        int vDefaultSt = getDefaultContentStatusFromMaster(getMasterValue(), true);
        if (vDefaultSt != 1) return getDrvStateForFolder(pMaxAggregationChildren, vDefaultSt);
        return EDrvState.overridenNew;
      }
      case 54: {
        return EDrvState.erased;
      }
      default:
        // Any byte outside 51 to 54 is rejected.
        throw new ScException("DrvContentStatus unknown : " + vDrvContentSt);
    }
  }

  /**
   * pMaxAggregationChildren is a budget: 0 answers not computed at once, a negative value lists
   * every visible child, a positive one stops listing when a child beyond the budget appears.
   */
  protected EDrvState getDrvStateForFolder(int pMaxAggregationChildren, int pDefaultSt) {
    // The created variant applies when the inherited status is -1 and the node is phantom ignoring
    // this axis.
    if (pMaxAggregationChildren == 0) { return pDefaultSt <= -1 && isPhantomNode(true) ? EDrvState.createdNotComputed : EDrvState.notComputed; }
    List<ISrcNode> vChildren = new ArrayList<>();
    if (pMaxAggregationChildren < 0) {
      listChildrenNodes(vChildren);
    } else {
      try {
        listChildrenNodes(new ListFilterBase<ISrcNode>() {
          @Override
          public boolean add(ISrcNode pEntry) {
            // The check runs before adding, so with a budget of 4 a fifth child stops the listing,
            // while exactly 4 children are accepted.
            if (vChildren.size() >= pMaxAggregationChildren) throw ListFilterBase.STOP_APPEND_LIST;
            vChildren.add(pEntry);
            return false;
          }
        });
      } catch (ListFilterBase.StopAppendListException e) {
        return pDefaultSt <= -1 ? EDrvState.createdNotComputed : EDrvState.notComputed;
      }
    }

    EDrvState vResult = EDrvState.notOverriden;
    boolean vParentIsCreated = pDefaultSt <= -1 && isPhantomNode(true);
    for (ISrcNode vSrcNode : vChildren) {
      // Each child gets what remains after its siblings, e.g. budget 4 with 3 children leaves 1
      // each; with 4 children each gets 0, so a folder child reports not computed.
      EDrvState vState = ((StatelessSrcNodeDrv) vSrcNode).getDrvState(pMaxAggregationChildren < 0 ? -1
          : Math.max(0, pMaxAggregationChildren - vChildren.size())
      );
      // One child that cannot be computed makes the whole folder not computed.
      if (vState == EDrvState.notComputed || vState == EDrvState.createdNotComputed) return vParentIsCreated ? EDrvState.createdNotComputed : EDrvState.notComputed;
      // Created states of children are reported as the matching overriden states when this folder
      // is not itself created.
      if (vState.isCreated() && !vParentIsCreated) {
        switch (vState) {
          case createdDirty:
            vState = EDrvState.overridenDirty;
            break;
          case createdDone:
            vState = EDrvState.overridenDone;
            break;
          case createdNew:
            vState = EDrvState.overridenNew;
            break;
          default:
            break;
        }
      }
      // The result is the child state with the highest aggregation weight, starting from
      // notOverriden.
      if (vState.getAggregationWeight() > vResult.getAggregationWeight()) {
        vResult = vState;
      }
    }
    return vResult;
  }

  /**
   * Only byte 52 is reverted to 51; the derived content stays stored but getDefaultContentValue no
   * longer selects it. Returns false for any other byte, including 53.
   */
  public boolean deleteOverridenContent(Object... pOptions) throws Exception {
    ValueDrvSrcContent vWritable = getWritableValue(false);
    byte vDrvContentSt = (vWritable != null) ? (vWritable.getDrvContentStatus()) : (byte) 51;
    if (vDrvContentSt == 52) {
      vWritable.setDrvContentStatus((byte) 51);
      save(true);
      fDefaultContentValue = null;
      return true;
    }
    return false;
  }

  public List<StatelessSrcNode> markOverrideDone(List<StatelessSrcNode> pNodesUpdated, Object... pOptions) throws Exception {
    // A budget of 0 avoids scanning children; folders then report not computed and the marking
    // recurses into their visible children.
    EDrvState vDrvState = getDrvState(0);
    if (vDrvState == EDrvState.notComputed || vDrvState == EDrvState.createdNotComputed) {
      // On passe au niveau fils pour tenter d'en marquer certains comme markOverrideDone
      List<ISrcNode> vChildren = listChildrenNodes(null);
      for (ISrcNode vSrcNode : vChildren) {
        pNodesUpdated = ((StatelessSrcNodeDrv) vSrcNode).markOverrideDone(pNodesUpdated, pOptions);
      }
    } else if (vDrvState == EDrvState.notOverriden
        || vDrvState == EDrvState.notOverridenDirty
        || vDrvState == EDrvState.overridenDirty
        || vDrvState == EDrvState.overridenNew
        || vDrvState == EDrvState.createdDirty
        || vDrvState == EDrvState.createdNew
    ) {
      // Marquage in stateless comme done
      ValueDrvSrcContent vWritable = getWritableValue(true);
      // The default ignoring this axis is what getDrvState later compares against the stored
      // snapshot.
      IValueSrcContent vDefaultContent = getDefaultContentValue(true);

      IUser vUser = ThreadUser.getUser();
      vWritable.setDrvDoneBy(vUser != null ? vUser.getAccount() : "");
      vWritable.setDrvDoneDate(System.currentTimeMillis());
      // Stores the current content and default content; a matching pair later makes getDrvState
      // report a done state. Done and erased states are left unchanged.
      vWritable.setDrvDoneContent(vWritable.getContent(), vDefaultContent != null ? vDefaultContent.getContent() : null);
      // Passing false keeps the last-modification time and user unchanged.
      save(false);
      if (pNodesUpdated == null) pNodesUpdated = new ArrayList<>();
      pNodesUpdated.add(this);
    }
    return pNodesUpdated;
  }

  @Override
  protected void setStatus(int pStatus) {
    fDefaultContentValue = null;// a reset par sécurité
    if (pStatus > 0) {
      StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
      if (vParent != null) {
        switch (vParent.getContentStatus()) {
          case -1:// Je suis en train de créer quelque chose dans le parent
            vParent.initAsFolder(this);
            break;
          case 2:// Rien à faire
            break;
          default:
            throw LogMgr.newException("Ancestor node '%s' status in conflict : %s", vParent.getSrcUri(), vParent.getContentStatus());
        }
      }
    }

    ValueDrvSrcContent vSrc = getWritableValue(true);
    // With byte 51, statuses -1 and 1 are written directly and 2 only when the inherited status is
    // not already 2; otherwise the status is written only when it differs from the current one.
    if (vSrc.getDrvContentStatus().byteValue() == 51) {
      switch (pStatus) {
        case -1:
        case 1:
          vSrc.setContentStatus(pStatus);
          break;
        case 2:
          if (getDefaultContentStatusFromMaster(fMasterValue, true) != 2) {
            vSrc.setContentStatus(pStatus);
          }
          break;
      }
    } else if (vSrc.getContentStatus() != pStatus) {
      vSrc.setContentStatus(pStatus);
    }
  }

  @Override
  protected void save(boolean pUpdateLastModifAndUser) {
    StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
    if (fDrvValue != null && fDrvValue.getMainRecord().isDirty()) {
      IDatabase vDb = fDrvValue.getDb();
      vDb.begin();
      try {
        if (vParent != null) vParent.save(true);
        saveMaster();
        onBeforeSave(fDrvValue, pUpdateLastModifAndUser);
        vDb.save(fDrvValue.getMainRecord());
      } catch (Throwable e) {
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      vDb.getRetainedObjects().clear(); // On vide le cache local
    } else {
      // Without derived changes the parent and master are saved outside an explicit transaction.
      if (vParent != null) vParent.save(true);
      saveMaster();
    }
  }

  @Override
  protected StatelessSrcNodeDrv createChildNode(IValueSrcContent<?> pMaster) {
    return StatelessSrcNodeDrv.getDrvFromMaster(pMaster, fWspDef, fDrvAxis, fDefaultSrcFindPath);
  }

  @Override
  protected IValueSrcContent createNullValue() {
    throw new ScException("This method should never be called in StatelessSrcNodeDrv");
  }

  @Override
  protected void onContentUpdated() {
    // If the new derived content equals the default ignoring this axis and the effective default
    // status is 1, the override is dropped: content reset and byte back to 51. Any other case
    // marks the node as status 1 through setStatus.
    ValueDrvSrcContent vDrv = getWritableValue(true);
    if (ValueBlob.isBlobsEquals(getDefaultContentValue(true).getContent(), vDrv.getContent())) {
      if (getDefaultContentStatus().getContentStatus() == 1) {
        vDrv.resetContent();
        vDrv.setDrvContentStatus((byte) 51);
        fDefaultContentValue = null;
      } else {
        setStatus(1);
      }
    } else {
      setStatus(1);
    }
  }

}
