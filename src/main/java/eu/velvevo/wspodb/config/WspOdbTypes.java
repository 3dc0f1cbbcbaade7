/*
 * Defines the record structure definitions for the workspace database as shared static constants.
 * Each one pairs a numeric ExtendedStructId with a value class or a storage configuration. Link
 * definitions are tied through setBidirLink to the reverse-link structures that index them from
 * the linked side, and most of those reverse sides are bigable collections given an inline
 * structure, a tree structure, or both. Java runs these field initializers in textual order during
 * class initialization, so any structure passed into another one has to be declared above it.
 * init() holds no code; calling it only forces this class to initialize, which builds every
 * definition here once.
 */
package eu.velvevo.wspodb.config;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.base.StructListAsciiFixed;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableCollection;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkProps;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkPropsBsp;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksIBspU;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksUUBsp;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueLinkNamed;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueLinkNamedPropsBsp;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksMUNamed;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.lib.map.DichotoMapStorageConfig;
import eu.velvevo.orient.recordstruct.lib.map.StructDichotoMap;
import eu.velvevo.orient.recordstruct.lib.map.ValueDichotoMap;
import eu.velvevo.orient.recordstruct.lib.primitive.StructStringCustom;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueByte;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.lib.tree.ITreeStorageConfig;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.TreeStorageConfig;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.StructLink;
import eu.velvevo.orient.recordstruct.link.StructRevLinksWrapper;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.types.TypesTree;
import eu.velvevo.orient.tree.impl.IBalancingLayout;
import eu.velvevo.wspodb.struct.lib.StructItemLinks;
import eu.velvevo.wspodb.struct.lib.StructScId;
import eu.velvevo.wspodb.struct.lib.StructScIdAliases;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.struct.lib.ValueLifeCycle;
import eu.velvevo.wspodb.struct.lib.ValueLinkAirWsp;
import eu.velvevo.wspodb.struct.lib.ValueRolesSpecifier;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkActWsp;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinkKeyAct;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;
import eu.velvevo.wspodb.struct.lib.drf.ValueDrfSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvWsp;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoMeta;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoRoot;
import eu.velvevo.wspodb.struct.lib.histovers.ValueSnapshot;
import eu.velvevo.wspodb.struct.lib.histovers.ValueSnapshotRoot;
import eu.velvevo.wspodb.struct.lib.histovers.ValueVersion;
import eu.velvevo.wspodb.struct.lib.prx.ValueClone;
import eu.velvevo.wspodb.struct.lib.prx.ValueProxy;
import eu.velvevo.wspodb.struct.lib.resp.ValueRespInvUser;
import eu.velvevo.wspodb.struct.lib.resp.ValueResps;
import eu.velvevo.wspodb.struct.lib.synch.ValueServerStamp;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;
import eu.velvevo.wspodb.struct.lib.synch.ValueSynchDomainRoot;
import eu.velvevo.wspodb.struct.lib.synch.ValueSynchServer;

/**
 * Every member is static. The ExtendedStructId numbers passed below are all distinct within this
 * class, but they do not follow declaration order: 7 sits among the history entries, and 19 and 20
 * come before 9. A new definition needs a number that no field here already uses, whatever its
 * position in the file.
 */
public class WspOdbTypes {
  
  /**
   * The user account is a StructStringCustom given the name "user", rather than a Struct built on
   * a value class like most entries here.
   */
  public static final StructStringCustom USER_ACCOUNT = new StructStringCustom(new ExtendedStructId(1), "user");
  public static final Struct<ValueRolesSpecifier> ROLES_SPECIFIER = new Struct<ValueRolesSpecifier>(new ExtendedStructId(2), ValueRolesSpecifier.class);
  
  /**
   * This comes before LINK_SRC_HASCHILD because that link passes it to setBidirLink. A static
   * field that reads a field declared further down sees null at that point, so moving this below
   * the link would wire the link to nothing. Unlike most reverse sides here, it is a plain Struct
   * and not a StructBigableCollection.
   */
  public static final Struct<ValueRevLinksUUBsp<?>> REVLINKS_SRC_HASCHILD = new Struct<ValueRevLinksUUBsp<?>>(new ExtendedStructId(3), ValueRevLinksUUBsp.class, "revLinks_srcHasChild");
  /**
   * This is one of only two links marked setLinkedIsSlave(true); the other is LINK_OLDER_HISTO. It
   * passes removeLinkValue as its OnLinkedDeletion policy. Each setter returns the link itself, so
   * the whole chain is what gets stored in the field.
   */
  public static final IStructLink<ValueLinkTiny> LINK_SRC_HASCHILD = new StructLink<ValueLinkTiny>(new ExtendedStructId(4), ValueLinkTiny.class, "srcHasChild").setBidirLink(REVLINKS_SRC_HASCHILD, IValueLink.OnLinkedDeletion.removeLinkValue).setLinkedIsSlave(true);
  public static final Struct<ValueSrcContent> SRC_CONTENT = new Struct<ValueSrcContent>(new ExtendedStructId(5), ValueSrcContent.class);
  
  public static final Struct<ValueSrcContentId> SRC_CONTENT_ID = new Struct<ValueSrcContentId>(new ExtendedStructId(6), ValueSrcContentId.class);
  
  public static final StructScId SCID = new StructScId(new ExtendedStructId(8));
  /**
   * This is the only protected field. The fixed ASCII list is reused as the key structure of
   * TREE_SCID, REVLINKS_AIR_WSP_MAP, REVLINKS_AIR_WSP_TREE, REVLINKS_PROXY_WSP_MAP and
   * REVLINKS_PROXY_WSP_TREE, and as the value structure of CLONE_LASTSYNCH_ITEMLINKS. It must stay
   * above all of them so it is built before they read it.
   */
  protected static final StructListAsciiFixed LIST_SCID = new StructListAsciiFixed(new ExtendedStructId(19),22,"listScId", true);
  /**
   * The tree maps LIST_SCID keys to TypesBase.LIST_RID values. Among the trees configured in this
   * class, it is the only one with the ThreadSafe concurrency policy and the only one given a
   * cluster ("index"). Like the two wsp reverse-link trees, it does not store its size.
   */
  public static final StructTree TREE_SCID = new StructTree(new ExtendedStructId(20), "treeScId")
      .setTreeConfig(new TreeStorageConfig()
          .setKeysStruct(LIST_SCID)
          .setValuesStruct(TypesBase.LIST_RID)   // un RID unique
          .setSizeStored(false)
          .setBalancingLayout(IBalancingLayout.DEFAULT_BALANCED_INCREMENTAL_INSERT)
          .setRakeCapacity(256)
          .setSlotCapacity(256)
          .setConcurrencyPolicy(ITreeStorageConfig.ConcurrencyPolicy.ThreadSafe)
          .setCluster("index")
      );
  /**
   * This is declared after LIST_SCID and TREE_SCID even though its id (9) is lower than theirs
   * (19, 20). Position in the file carries no meaning for the ids.
   */
  public static final StructScIdAliases SCID_ALIASES = new StructScIdAliases(new ExtendedStructId(9));
  

  public static final Struct<ValueWsp> WSP = new Struct<ValueWsp>(new ExtendedStructId(10), ValueWsp.class);
  public static final Struct<ValueStamp> STAMP = new Struct<ValueStamp>(new ExtendedStructId(11), ValueStamp.class, "stamp");    
  
  /**
   * LINK_LIVESRC and LINK_OLDER_HISTO are the only links in this class built without setBidirLink.
   * No reverse-link structure is configured for either of them.
   */
  public static final IStructLink<ValueLinkTiny> LINK_LIVESRC = new StructLink<ValueLinkTiny>(new ExtendedStructId(12), ValueLinkTiny.class, "liveSrc");  
  

  //Histo
  public static final Struct<ValueHistoRoot> HISTO_ROOT = new Struct<ValueHistoRoot>(new ExtendedStructId(13), ValueHistoRoot.class);
  /**
   * This takes id 7, the number left unused between SRC_CONTENT_ID (6) and SCID (8).
   */
  public static final Struct<ValueHistoMeta> HISTO_META = new Struct<ValueHistoMeta>(new ExtendedStructId(7), ValueHistoMeta.class);
  /**
   * Apart from LINK_SRC_HASCHILD, this is the only link with setLinkedIsSlave(true). It also has
   * no reverse side.
   */
  public static final IStructLink<ValueLinkTiny> LINK_OLDER_HISTO = new StructLink<ValueLinkTiny>(new ExtendedStructId(14), ValueLinkTiny.class, "olderHisto").setLinkedIsSlave(true);
  
  public static final StructItemLinks ITEM_LINKS = new StructItemLinks(new ExtendedStructId(15));
  /**
   * This is the reverse side of LINK_ITEMLINK and must precede it. Its tree form goes through the
   * shared TypesTree.TREE_REVLINKS structure, which REVLINKS_PRIVATE_FOLDER_SRC also uses with
   * different arguments.
   */
  public static final StructBigableCollection<ValueRevLinksMUBsp<?>> REVLINKS_ITEMLINK = new StructBigableCollection<ValueRevLinksMUBsp<?>>(new ExtendedStructId(16), ValueRevLinksMUBsp.class, "revLinks_itemLink").setStructTree(TypesTree.TREE_REVLINKS, 1024, 256);
  /**
   * The link invalidates itself when the linked record is deleted and registers
   * ValueItemLinks.SWITCH_LINKED_MGR. Four links here set a switch-link manager: this one,
   * LINK_TASK, LINK_INVUSER and LINK_CLONEAUTO.
   */
  public static final IStructLink<ValueLinkProps> LINK_ITEMLINK = new StructLink<ValueLinkProps>(new ExtendedStructId(17), ValueLinkProps.class, "itemLink").setBidirLink(REVLINKS_ITEMLINK, IValueLink.OnLinkedDeletion.invalidateLink).setSwitchLinkManager(ValueItemLinks.SWITCH_LINKED_MGR);
  
  
  // Snapshot
  public static final Struct<ValueSnapshotRoot> SNAPSHOT_ROOT = new Struct<ValueSnapshotRoot>(new ExtendedStructId(21), ValueSnapshotRoot.class);
  public static final Struct<ValueSnapshot> SNAPSHOT = new Struct<ValueSnapshot>(new ExtendedStructId(22), ValueSnapshot.class);
  /**
   * This reverse collection gets neither setStructTree nor setStructInline, unlike
   * REVLINKS_ITEMLINK. LINK_OLDER_SNAPSHOT below is the only link that uses it.
   */
  public static final StructBigableCollection<ValueRevLinksMUBsp<?>> REVLINKS_OLDER_SNAPSHOT = new StructBigableCollection<ValueRevLinksMUBsp<?>>(new ExtendedStructId(23), ValueRevLinksMUBsp.class, "revLinks_olderSnapshot");
  public static final IStructLink<ValueLinkTiny> LINK_OLDER_SNAPSHOT = new StructLink<ValueLinkTiny>(new ExtendedStructId(24), ValueLinkTiny.class, "olderSnapshot").setBidirLink(REVLINKS_OLDER_SNAPSHOT, IValueLink.OnLinkedDeletion.invalidateLink);
  

  //Version
  public static final Struct<ValueVersion> VERSION = new Struct<ValueVersion>(new ExtendedStructId(25), ValueVersion.class );

  
  // DRV
  public static final Struct<ValueRevLinksUUBsp<ValueByte>> REVLINKS_DRV_HASMASTER_AXIS = new Struct<>(new ExtendedStructId(26), ValueRevLinksUUBsp.class, "revLinks_drvHasMasterAxis");
  /**
   * The named reverse side takes REVLINKS_DRV_HASMASTER_AXIS as its sub structure through
   * setSubRevLinksStuct. The ValueByte argument of that axis struct matches the second type
   * argument of the LINK_DRV_HASMASTER value class. The same axis, wrapper and link sequence is
   * repeated for drfHasRef under ids 65 to 67.
   */
  public static final Struct<ValueRevLinksNamed> REVLINKS_DRV_HASMASTER = new StructRevLinksWrapper<ValueRevLinksNamed>(new ExtendedStructId(27), ValueRevLinksNamed.class, "revLinks_drvHasMaster")
       .setSubRevLinksStuct(REVLINKS_DRV_HASMASTER_AXIS);
  /**
   * The diamond lets the raw ValueLinkNamedPropsBsp.class stand for the declared generic type.
   * This link removes the link value when the linked record is deleted, while its counterpart
   * LINK_DRF_HASREF deletes the linker record instead.
   */
  public static final IStructLink<ValueLinkNamedPropsBsp<?,ValueByte>> LINK_DRV_HASMASTER = new StructLink<>(new ExtendedStructId(28), ValueLinkNamedPropsBsp.class, "drvHasMaster").setBidirLink(REVLINKS_DRV_HASMASTER, IValueLink.OnLinkedDeletion.removeLinkValue);  
     
  public static final Struct<ValueDrvSrcContent> DRV_SRC = new Struct<ValueDrvSrcContent>(new ExtendedStructId(29), ValueDrvSrcContent.class);
  public static final Struct<ValueDrvWsp> DRV_WSP = new Struct<ValueDrvWsp>(new ExtendedStructId(30), ValueDrvWsp.class);

  public static final StructBigableCollection<ValueRevLinksMUBsp<?>> REVLINKS_DRV_DEFAULTSRC = new StructBigableCollection<ValueRevLinksMUBsp<?>>(new ExtendedStructId(31), ValueRevLinksMUBsp.class, "revLinks_drvDefaultSrc");
  /**
   * The default-source link removes the link value on deletion and uses its own reverse
   * collection, REVLINKS_DRV_DEFAULTSRC, declared just above.
   */
  public static final IStructLink<ValueLinkTiny> LINK_DRV_DEFAULTSRC = new StructLink<ValueLinkTiny>(new ExtendedStructId(32), ValueLinkTiny.class, "drvDefaultSrc").setBidirLink(REVLINKS_DRV_DEFAULTSRC, IValueLink.OnLinkedDeletion.removeLinkValue);
          
  
  /**
   * This is a second, separate reverse index for srcHasChild-style links, held in a bigable
   * collection rather than the plain Struct of REVLINKS_SRC_HASCHILD. The two links differ in id
   * and name, and only LINK_SRC_HASCHILD is marked slave.
   */
  public static final StructBigableCollection<ValueRevLinksMUBsp<?>> REVLINKS_SRC_HASCHILD_LN = new StructBigableCollection<ValueRevLinksMUBsp<?>>(new ExtendedStructId(33), ValueRevLinksMUBsp.class, "revLinks_srcHasChildLn");
  public static final IStructLink<ValueLinkTiny> LINK_SRC_HASCHILD_LN = new StructLink<ValueLinkTiny>(new ExtendedStructId(34), ValueLinkTiny.class, "srcHasChildLn").setBidirLink(REVLINKS_SRC_HASCHILD_LN, IValueLink.OnLinkedDeletion.removeLinkValue);
  
  
  public static final Struct<ValueSynchServer> SYNCH_SERVER = new Struct<ValueSynchServer>(new ExtendedStructId(35), ValueSynchServer.class);
  public static final Struct<ValueServerStamp> SYNCH_SERVERSTAMP = new Struct<ValueServerStamp>(new ExtendedStructId(36), ValueServerStamp.class);
  public static final StructBigableCollection<ValueRevLinksMUBsp<?>> REVLINKS_HASSYNCHSERVER = new StructBigableCollection<ValueRevLinksMUBsp<?>>(new ExtendedStructId(37), ValueRevLinksMUBsp.class, "revLinks_hasSynchServer");
  /**
   * The synch server link removes the link value on deletion. Its reverse collection is declared
   * on the line before, as the initialization order requires.
   */
  public static final IStructLink<ValueLinkTiny> LINK_HASSYNCHSERVER = new StructLink<ValueLinkTiny>(new ExtendedStructId(38), ValueLinkTiny.class, "hasSynchServer").setBidirLink(REVLINKS_HASSYNCHSERVER, IValueLink.OnLinkedDeletion.removeLinkValue);
  public static final Struct<ValueSynchDomainRoot> SYNCH_CONTEXTROOT = new Struct<ValueSynchDomainRoot>(new ExtendedStructId(39), ValueSynchDomainRoot.class);


  public static final Struct<ValueLifeCycle> LIFECYCLE = new Struct<ValueLifeCycle>(new ExtendedStructId(45), ValueLifeCycle.class);
  

  /**
   * REVLINKS_TASK and REVLINKS_TASK_WSP share the value class ValueRevLinksAct but are distinct
   * structures with their own ids and names. Each one backs exactly one link: LINK_TASK and
   * LINK_TASK_WSP.
   */
  public static final Struct<ValueRevLinksAct> REVLINKS_TASK = new Struct<ValueRevLinksAct>(new ExtendedStructId(51), ValueRevLinksAct.class, "revLinks_task");
  /**
   * Its value class, ValueRevLinkKeyAct, is also the key type argument of the sorted map in
   * REVLINKS_ACTMAP.
   */
  public static final Struct<ValueRevLinkKeyAct> REVLINK_KEYACT = new Struct<ValueRevLinkKeyAct>(new ExtendedStructId(52), ValueRevLinkKeyAct.class, "revLink_act");
  
  /**
   * This tree has id 56 but sits above REVLINKS_ACTMAP (id 53) because that collection takes it as
   * its tree structure. It is the only tree here that stores its size. It uses random-insert
   * balancing and rake and slot capacities of 128, half of those set on the scid-keyed trees.
   */
  public static final StructTree TREE_REVLINKS_ACT = new StructTree(new ExtendedStructId(56), "treeRevLinks_act")
      .setTreeConfig(new TreeStorageConfig()
          .setKeysStruct(TypesTree.LIST_FORTREE)
          .setValuesStruct(TypesBase.LIST)
          .setSizeStored(true)
          .setBalancingLayout(IBalancingLayout.DEFAULT_BALANCED_RANDOM_INSERT)
          .setRakeCapacity(128)
          .setSlotCapacity(128)
          .setConcurrencyPolicy(ITreeStorageConfig.ConcurrencyPolicy.Shared)
      );
  
  /**
   * The collection gets TypesBase.SORTED_MAP as its inline structure and TREE_REVLINKS_ACT as its
   * tree structure. The WspOdbTypes. prefix does not change initialization order, so the tree
   * still has to be declared above this line.
   */
  public static final StructBigableCollection<ValueBigableSortedMap<ValueRevLinkKeyAct,IValue<?>>> REVLINKS_ACTMAP = new StructBigableCollection<ValueBigableSortedMap<ValueRevLinkKeyAct,IValue<?>>>(new ExtendedStructId(53), ValueBigableSortedMap.class, "revLinks_actMap")
      .setStructInline(TypesBase.SORTED_MAP, 5, 1)
      .setStructTree(WspOdbTypes.TREE_REVLINKS_ACT, 512, 128)
      ;
  /**
   * Task links invalidate on deletion and register ValueLinkAct.SWITCH_LINKED_MGR as their
   * switch-link manager.
   */
  public static final IStructLink<ValueLinkAct<?,?>> LINK_TASK = new StructLink<ValueLinkAct<?,?>>(new ExtendedStructId(54), ValueLinkAct.class, "lnkTask").setBidirLink(REVLINKS_TASK, IValueLink.OnLinkedDeletion.invalidateLink).setSwitchLinkManager(ValueLinkAct.SWITCH_LINKED_MGR);
  public static final Struct<ValueTask> TASK = new Struct<ValueTask>(new ExtendedStructId(55), ValueTask.class, "task");
  
  public static final Struct<ValueRevLinksAct> REVLINKS_TASK_WSP = new Struct<ValueRevLinksAct>(new ExtendedStructId(57), ValueRevLinksAct.class, "revLinks_taskWsp");
  /**
   * Unlike LINK_TASK, this workspace variant deletes the linker record when the linked record is
   * deleted.
   */
  public static final IStructLink<ValueLinkActWsp<?,?>> LINK_TASK_WSP = new StructLink<ValueLinkActWsp<?,?>>(new ExtendedStructId(58), ValueLinkActWsp.class, "lnkTaskWsp").setBidirLink(REVLINKS_TASK_WSP, IValueLink.OnLinkedDeletion.deleteLinkerRecord);
  
 
  public static final StructBigableCollection<ValueRevLinksMUBsp<?>> REVLINKS_PRIVATE_FOLDER_USER = new StructBigableCollection<ValueRevLinksMUBsp<?>>(new ExtendedStructId(61), ValueRevLinksMUBsp.class, "revLinks_privateFolder_user");
  /**
   * The private folder user link deletes the linker record on deletion, like the private folder
   * source link below.
   */
  public static final IStructLink<ValueLinkTiny> LINK_PRIVATE_FOLDER_USER = new StructLink<ValueLinkTiny>(new ExtendedStructId(62), ValueLinkTiny.class, "privateFolder_user").setBidirLink(REVLINKS_PRIVATE_FOLDER_USER, IValueLink.OnLinkedDeletion.deleteLinkerRecord);

  /**
   * This is the only collection configured with setThresholdInline. Its ValueString type argument
   * matches the ValueLinkPropsBsp<?,ValueString> value of LINK_PRIVATE_FOLDER_SRC.
   */
  public static final StructBigableCollection<ValueRevLinksIBspU<ValueString>> REVLINKS_PRIVATE_FOLDER_SRC = new StructBigableCollection<ValueRevLinksIBspU<ValueString>>(new ExtendedStructId(63), ValueRevLinksIBspU.class, "revLinks_privateFolder_src").setThresholdInline(12,3).setStructTree(TypesTree.TREE_REVLINKS, 256, 64);
  public static final IStructLink<ValueLinkPropsBsp<?,ValueString>> LINK_PRIVATE_FOLDER_SRC = new StructLink<ValueLinkPropsBsp<?,ValueString>>(new ExtendedStructId(64), ValueLinkPropsBsp.class, "privateFolder_src").setBidirLink(REVLINKS_PRIVATE_FOLDER_SRC, IValueLink.OnLinkedDeletion.deleteLinkerRecord);  

 
  // INV 
  public static final Struct<ValueRevLinksUUBsp<ValueByte>> REVLINKS_DRF_HASREF_AXIS = new Struct<>(new ExtendedStructId(65), ValueRevLinksUUBsp.class, "revLinks_drfHasRefAxis");
  /**
   * This follows the same wrapper pattern as REVLINKS_DRV_HASMASTER, with REVLINKS_DRF_HASREF_AXIS
   * as its sub reverse-link structure.
   */
  public static final Struct<ValueRevLinksNamed> REVLINKS_DRF_HASREF = new StructRevLinksWrapper<ValueRevLinksNamed>(new ExtendedStructId(66), ValueRevLinksNamed.class, "revLinks_drfHasRef")
      .setSubRevLinksStuct(REVLINKS_DRF_HASREF_AXIS);
  /**
   * This link deletes the linker record when its target is deleted, whereas LINK_DRV_HASMASTER
   * only removes the link value.
   */
  public static final IStructLink<ValueLinkNamedPropsBsp<?,ValueByte>> LINK_DRF_HASREF = new StructLink<>(new ExtendedStructId(67), ValueLinkNamedPropsBsp.class, "drfHasRef").setBidirLink(REVLINKS_DRF_HASREF, IValueLink.OnLinkedDeletion.deleteLinkerRecord);
  public static final Struct<ValueDrfSrcContent> DRF_SRC = new Struct<ValueDrfSrcContent>(new ExtendedStructId(68), ValueDrfSrcContent.class);

  
  public static final StructBigableCollection<ValueRevLinksMUBsp<?>> REVLINKS_INVUSER = new StructBigableCollection<ValueRevLinksMUBsp<?>>(new ExtendedStructId(70), ValueRevLinksMUBsp.class, "revLinks_resp_invUser");
  /**
   * ValueRespInvUser is both the value class of this link and the holder of its switch-link
   * manager. The link invalidates itself on deletion.
   */
  public static final IStructLink<ValueRespInvUser> LINK_INVUSER = new StructLink<ValueRespInvUser>(new ExtendedStructId(71), ValueRespInvUser.class, "resp_invUser").setBidirLink(REVLINKS_INVUSER,  IValueLink.OnLinkedDeletion.invalidateLink).setSwitchLinkManager(ValueRespInvUser.SWITCH_LINKED_MGR);
  public static final Struct<ValueResps> RESPS = new Struct<ValueResps>(new ExtendedStructId(72), ValueResps.class);

  
  public static final StructBigableCollection<ValueRevLinksMUBsp<?>> REVLINKS_CLONEAUTO = new StructBigableCollection<ValueRevLinksMUBsp<?>>(new ExtendedStructId(75), ValueRevLinksMUBsp.class, "revLinks_proxyAuto");
  public static final StructBigableCollection<ValueRevLinksMUBsp<?>> REVLINKS_CLONEMAN = new StructBigableCollection<ValueRevLinksMUBsp<?>>(new ExtendedStructId(76), ValueRevLinksMUBsp.class, "revLinks_proxyMan");
  /**
   * LINK_CLONEAUTO and LINK_CLONEMAN share a value class and the invalidateLink policy, and each
   * has its own reverse collection. Only this one sets a switch-link manager,
   * ValueClone.SWITCHLINKS_CLONEAUTO.
   */
  public static final IStructLink<ValueLinkTiny> LINK_CLONEAUTO = new StructLink<ValueLinkTiny>(new ExtendedStructId(77), ValueLinkTiny.class, "link_proxyAuto").setBidirLink(REVLINKS_CLONEAUTO, IValueLink.OnLinkedDeletion.invalidateLink).setSwitchLinkManager(ValueClone.SWITCHLINKS_CLONEAUTO);
  public static final IStructLink<ValueLinkTiny> LINK_CLONEMAN = new StructLink<ValueLinkTiny>(new ExtendedStructId(78), ValueLinkTiny.class, "link_proxyMan").setBidirLink(REVLINKS_CLONEMAN, IValueLink.OnLinkedDeletion.invalidateLink);
 
  /**
   * Casting through the raw IStruct turns off generic checking, so nothing but this cast ties the
   * declared String-to-String types to the TypesBase.LIST_STRING keys and LIST_SCID values
   * configured below. The same double cast is used for both wsp reverse-link maps.
   */
  public static final IStruct<ValueDichotoMap<String, String>> CLONE_LASTSYNCH_ITEMLINKS = (IStruct<ValueDichotoMap<String, String>>) (IStruct) new StructDichotoMap(new ExtendedStructId(79), "clone_lastSynchItemLinks")
      .setDichotoMapConfig(new DichotoMapStorageConfig()
      .setKeysStruct(TypesBase.LIST_STRING)
      .setValuesStruct(LIST_SCID));

  
  public static final Struct<ValueClone> CLONE = new Struct<ValueClone>(new ExtendedStructId(80), ValueClone.class);

  
  /**
   * This is the inline form of REVLINKS_AIR_WSP: a StructDichotoMap from LIST_SCID keys to
   * TypesBase.LIST_RID values, typed as String to ORID through the raw cast.
   */
  public static final IStruct<ValueDichotoMap<String, ORID>> REVLINKS_AIR_WSP_MAP = (IStruct<ValueDichotoMap<String, ORID>>) (IStruct) new StructDichotoMap(new ExtendedStructId(86), "revLinks_airWspMap")
      .setDichotoMapConfig(new DichotoMapStorageConfig()
          .setKeysStruct(LIST_SCID)
          .setValuesStruct(TypesBase.LIST_RID));
  /**
   * This is the tree form of REVLINKS_AIR_WSP, with the same key and value structures as the map
   * above. It balances for incremental insert, where REVLINKS_PROXY_WSP_TREE balances for random
   * insert; both use Shared concurrency and do not store their size.
   */
  public static final StructTree REVLINKS_AIR_WSP_TREE = new StructTree(new ExtendedStructId(87), "revLinks_airWspTree")
      .setTreeConfig(new TreeStorageConfig()
          .setKeysStruct(LIST_SCID)
          .setValuesStruct(TypesBase.LIST_RID)
          .setSizeStored(false)
          .setBalancingLayout(IBalancingLayout.DEFAULT_BALANCED_INCREMENTAL_INSERT)
          .setRakeCapacity(256)
          .setSlotCapacity(256)
          .setConcurrencyPolicy(ITreeStorageConfig.ConcurrencyPolicy.Shared)
      )
  ;
  
  /**
   * The collection combines the tree and the map declared just above, so both must be initialized
   * first. The tree is set before the inline map here, in REVLINKS_PROXY_WSP it is set the same
   * way, and in REVLINKS_ACTMAP the order is reversed.
   */
  public static final StructBigableCollection<ValueRevLinksMUNamed> REVLINKS_AIR_WSP = new StructBigableCollection<ValueRevLinksMUNamed>(new ExtendedStructId(88), ValueRevLinksMUNamed.class, "revLinks_airWsp")
      .setStructTree(REVLINKS_AIR_WSP_TREE, 512, 300)
      .setStructInline(REVLINKS_AIR_WSP_MAP, 10, 3);
  /**
   * The air wsp link deletes the linker record when the linked record is deleted.
   */
  public static final IStructLink<ValueLinkAirWsp> LINK_AIR_WSP = new StructLink<ValueLinkAirWsp>(new ExtendedStructId(89), ValueLinkAirWsp.class, "link_airWsp").setBidirLink(REVLINKS_AIR_WSP, IValueLink.OnLinkedDeletion.deleteLinkerRecord);
     
  
  /**
   * This has the same shape as REVLINKS_AIR_WSP_MAP, with its own id (90) and name, and serves as
   * the inline form of REVLINKS_PROXY_WSP.
   */
  public static final IStruct<ValueDichotoMap<String, ORID>> REVLINKS_PROXY_WSP_MAP = (IStruct<ValueDichotoMap<String, ORID>>) (IStruct) new StructDichotoMap(new ExtendedStructId(90), "revLinks_proxyWspMap")
      .setDichotoMapConfig(new DichotoMapStorageConfig()
          .setKeysStruct(LIST_SCID)
          .setValuesStruct(TypesBase.LIST_RID));
  public static final StructTree REVLINKS_PROXY_WSP_TREE = new StructTree(new ExtendedStructId(91), "revLinks_proxyWspTree")
      .setTreeConfig(new TreeStorageConfig()
          .setKeysStruct(LIST_SCID)
          .setValuesStruct(TypesBase.LIST_RID)
          .setSizeStored(false)
          .setBalancingLayout(IBalancingLayout.DEFAULT_BALANCED_RANDOM_INSERT)
          .setRakeCapacity(256)
          .setSlotCapacity(256)
          .setConcurrencyPolicy(ITreeStorageConfig.ConcurrencyPolicy.Shared)
      )
  ;
  
  /**
   * This is the proxy counterpart of REVLINKS_AIR_WSP. Both LINK_PROXY_WSP and
   * LINK_PROXY_WSP_ALIASSCID register against it.
   */
  public static final StructBigableCollection<ValueRevLinksMUNamed> REVLINKS_PROXY_WSP = new StructBigableCollection<ValueRevLinksMUNamed>(new ExtendedStructId(92), ValueRevLinksMUNamed.class, "revLinks_proxyWsp")
      .setStructTree(REVLINKS_PROXY_WSP_TREE, 10, 3)
      .setStructInline(REVLINKS_PROXY_WSP_MAP, 10, 3);
  public static final IStructLink<ValueLinkNamed> LINK_PROXY_WSP = new StructLink<ValueLinkNamed>(new ExtendedStructId(93), ValueLinkNamed.class, "link_proxyWsp").setBidirLink(REVLINKS_PROXY_WSP, IValueLink.OnLinkedDeletion.deleteLinkerRecord);
  /**
   * This link shares the name "link_proxyWsp" and the reverse collection REVLINKS_PROXY_WSP with
   * LINK_PROXY_WSP. They differ only in id (94 against 93) and in deletion policy: removeLinkValue
   * here, deleteLinkerRecord there.
   */
  public static final IStructLink<ValueLinkNamed> LINK_PROXY_WSP_ALIASSCID = new StructLink<ValueLinkNamed>(new ExtendedStructId(94), ValueLinkNamed.class, "link_proxyWsp").setBidirLink(REVLINKS_PROXY_WSP, IValueLink.OnLinkedDeletion.removeLinkValue);

  
  public static final Struct<ValueProxy> PROXY = new Struct<ValueProxy>(new ExtendedStructId(95), ValueProxy.class);
  
  
  /**
   * The body is empty. Calling WspOdbTypes.init() triggers class initialization, which runs every
   * field initializer above once and in order, and later calls have no further effect.
   */
  public static void init() {
  }
  
}
