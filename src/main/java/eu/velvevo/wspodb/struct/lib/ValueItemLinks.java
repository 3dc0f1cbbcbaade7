package eu.velvevo.wspodb.struct.lib;

import com.orientechnologies.orient.core.db.record.OIdentifiable;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkProps;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ISwitchLinkedManager;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.utils.BufferRecordsToUpdate;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IResetContentAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List of links to items. Each link's properties hold its local refs, either as one String or as a
 * String array.
 */
public class ValueItemLinks extends ValueList<IValueLink> implements IResetContentAdapter {
  /**
   * Stream version byte. A stream with a lower version byte, such as -128, carries no rename flag.
   */
  protected static final byte VERS_SER_ITEMLINKS = -127;

  protected boolean fNeedRenameStream = false;

  /**
   * Teste si la ref locale est incluse dans les {@link IValueLink#getLinkProperties()}
   *
   * @param pLocalRef la string à tester
   * @param pLink
   * @return
   */
  public static boolean isLocalRefInProps(String pLocalRef, IValueLink pLink) {
    // Any struct other than STRING is taken to be a String array, and the order of refs does not
    // matter.
    if(pLink.getLinkProperties().getStruct() == TypesPrimitives.STRING) { // une simple
      return pLink.getLinkProperties().getPojo().equals(pLocalRef);
    } else { // un tableau
      String[] vLnkProps = (String[]) pLink.getLinkProperties().getPojo();
      for(String vRef: vLnkProps)
        if(vRef.equals(pLocalRef))
          return true;
      return false;
    }
  }

  /**
   * Teste si les refs locales sont incluses dans les {@link IValueLink#getLinkProperties()}
   *
   * @param pLocalRefs la string à tester ou un tableau
   * @param pLink
   * @return
   */
  public static boolean isLocalRefsInProps(Object pLocalRefs, IValueLink pLink) {
    // Every ref must be present, so an empty array gives true.
    if(pLocalRefs.getClass() == String.class) {
      return isLocalRefInProps((String) pLocalRefs, pLink);
    } else {
      String[] vRefs = (String[]) pLocalRefs;
      for(String vRef: vRefs) {
        if(!isLocalRefInProps(vRef, pLink))
          return false;
      }
      return true;
    }
  }

  /**
   * Ajoute une ref interne dans les {@link IValueLink#getLinkProperties()}
   *
   * @param pLocalRef
   * @param pLink
   */
  public static void addLocalRefInProps(String pLocalRef, IValueLink pLink) {
    IValue vProps = pLink.getLinkProperties();
    // Example: adding "b" to "a" gives {"a","b"}, and adding "c" then gives {"a","b","c"}.
    // Duplicates are not checked here.
    if(vProps == null) {
      pLink.setLinkProperties(TypesPrimitives.STRING.toValue(pLocalRef, pLink));
    } else if(vProps.getStruct() == TypesPrimitives.STRING) { // on converti selon ce qu'on a déjà
      String[] vRefs = new String[] { (String) vProps.getPojo(), pLocalRef };
      pLink.setLinkProperties(TypesPrimitives.ARRAY_STRING.toValue(vRefs, pLink));
    } else {
      String[] vOldRefs = (String[]) vProps.getPojo();
      String[] vRefs = new String[vOldRefs.length + 1];
      System.arraycopy(vOldRefs, 0, vRefs, 0, vOldRefs.length);
      vRefs[vOldRefs.length] = pLocalRef;
      pLink.setLinkProperties(TypesPrimitives.ARRAY_STRING.toValue(vRefs, pLink));
    }
  }

  /**
   * S'assure que les refs internes sont dans les {@link IValueLink#getLinkProperties()}
   *
   * @param pLocalRefs
   * @param pLink
   */
  public static void mergeLocalRefsInProps(Object pLocalRefs, IValueLink pLink) {
    if(pLocalRefs.getClass() == String.class) {
      addLocalRefInProps((String) pLocalRefs, pLink);
    } else {
      String[] vRefs = (String[]) pLocalRefs;
      // Only refs missing from the link are added, so merging the same array twice changes
      // nothing.
      for(String vRef: vRefs) {
        if(!isLocalRefInProps(vRef, pLink))
          addLocalRefInProps(vRef, pLink);
      }
    }
  }

  /**
   * Remplace les refs locales si elles ne sont pas toutes définies dans les {@link IValueLink#getLinkProperties()}
   *
   * @param pLocalRefs
   * @param pLink
   */
  public static void replaceLocalRefsInPropsIfNeeded(Object pLocalRefs, IValueLink pLink) {
    if(pLocalRefs.getClass() == String.class) {
      // A single String is replaced only when it differs.
      if(!pLink.getLinkProperties().getPojo().equals(pLocalRefs)) {
        pLink.setLinkProperties(TypesPrimitives.STRING.toValue(pLocalRefs, pLink));
      }
    } else {
      String[] vLocalRefs = (String[]) pLocalRefs;
      // On verifie que tout est là
      boolean vNeedUpdate = false;
      // Order is ignored, so stored {"a","b"} and wanted {"b","a"} need no update. A length
      // mismatch always replaces the properties.
      if(pLink.getLinkProperties().getStruct() != TypesPrimitives.ARRAY_STRING || ((String[]) pLink.getLinkProperties().getPojo()).length != vLocalRefs.length) {
        vNeedUpdate = true;
      } else {
        for(String vRef: vLocalRefs) {
          if(!isLocalRefInProps(vRef, pLink)) {
            vNeedUpdate = true;
            break;
          }
        }
      }
      if(vNeedUpdate) {
        pLink.setLinkProperties(TypesPrimitives.ARRAY_STRING.toValue(vLocalRefs, pLink));
      }
    }

  }

  public ValueItemLinks(IValueOwnerAware pOwner) {
    super(WspOdbTypes.ITEM_LINKS, pOwner);
  }

  public ValueItemLinks(List<IValueLink> pValue, IValueOwnerAware pOwner) {
    super(WspOdbTypes.ITEM_LINKS, pValue, pOwner);
  }

  protected ValueItemLinks(StructReader pBuffer, int pLen, IValueOwnerAware pOwner) {
    super(WspOdbTypes.ITEM_LINKS, pBuffer, pBuffer.getPosition(), pLen, pOwner);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Only IResetContentAdapter is answered here; every other interface goes to the parent.
    if(pInterface == IResetContentAdapter.class)
      return (I) this;
    else
      return super.getAdapted(pInterface);
  }

  @Override
  public IStruct getStruct() {
    return WspOdbTypes.ITEM_LINKS;
  }


  @Override
  public boolean add(IValueLink pE) {
    // A negative cluster position is only logged, and the link is still added.
    if(pE.getLinkedId().getClusterPosition() < 0) {
      LogMgr.publishException("Add invalid id :" + pE.getLinkedId() + " from " + getMainRecord().getIdentity(), ILogMsg.LogType.Warning);
    }
    return super.add(pE);
  }

  /**
   * Keeps the list as it is and returns true so the recursion continues.
   */
  @Override
  public boolean resetContent() {
    return true;
  }


  public boolean isNeedRenameStream() {
    // Loads the stored state first, since readFromStream also sets this flag.
    unmarshall();
    return fNeedRenameStream;
  }


  public void setNeedRenameStream(boolean pNeedRenameStream) {
    unmarshall();
    fNeedRenameStream = pNeedRenameStream;
    // Marks the value dirty so the new flag is written with the list.
    setDirty();
  }


  /**
   * Returns the first index at or after pOffset whose link holds the ref, or -1. Pass the result
   * plus one to find the next match.
   */
  public int indexOfLocalRef(String pLocalRef, int pOffset) {
    int s = size();
    for(int i = pOffset; i < s; i++) {
      Object vLnkProps = get(i).getLinkProperties().getPojo();
      if(vLnkProps.getClass() == String.class) {
        if(vLnkProps.equals(pLocalRef))
          return i;
      } else {
        for(String vRef: (String[]) vLnkProps) {
          if(vRef.equals(pLocalRef))
            return i;
        }
      }
    }
    return -1;
  }

  /**
   * Linear search that returns the first link to pItem, or null.
   */
  public IValueLink getLinkForRid(OIdentifiable pItem) {
    int s = size();
    for(int i = 0; i < s; i++) {
      IValueLink vLink = get(i);
      if(vLink.getLinkedId().equals(pItem))
        return vLink;
    }
    return null;
  }


  //-----------------
  //--- Serialization

  /**
   * Lit la version, le flag de renommage puis la liste des liens.
   *
   * @param pReader
   * @param pLen
   */
  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    byte vVers = pReader.getAsByte();
    // Must mirror writeToStream: version byte, flag, count, then each link.
    if(vVers >= VERS_SER_ITEMLINKS)
      fNeedRenameStream = pReader.getAsBoolean();
    int vSize = pReader.getAsIntDynLength();
    // The extra capacity of 8 leaves room for a few additions before the list grows.
    fPojo = new ArrayList<IValueLink>(vSize + 8);
    // Keeps this list as the current owner while its links are read, so push and pop must stay
    // balanced.
    pReader.pushOwner(this);
    for(int i = 0; i < vSize; i++)
      fPojo.add((IValueLink) pReader.getAsValue());
    pReader.popOwner();
    startRecording();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(this.getStruct(), 16383);
    // Always writes the current version, so a stream written here always carries the flag.
    pWriter.addAsByte(VERS_SER_ITEMLINKS);
    pWriter.addAsBoolean(fNeedRenameStream);
    pWriter.addAsIntDynLength(getUnderlying().size());
    for(IValueLink vEntry: getUnderlying())
      vEntry.writeValue(pWriter);
    pWriter.endValue(getStruct());
  }

  /**
   * Outil commun de mise à jour d'un lien d'item
   */
  public static final ISwitchLinkedManager SWITCH_LINKED_MGR = new ISwitchLinkedManager() {
    @Override
    public void switchLinked(ILink pLink, IRecordStruct<IValue<?>> pNewLinked, BufferRecordsToUpdate<IRecordStruct<IValue<?>>> pRecordsToUpdate, Object... pOptions) {
      // Assumes the link value is a ValueLinkProps owned by a ValueItemLinks. Any other shape
      // throws ClassCastException.
      ValueLinkProps<IValue<?>> vValueLink = (ValueLinkProps<IValue<?>>) pLink.getLinkValueInLinker();
      ValueItemLinks vItemLinks = (ValueItemLinks) vValueLink.getOwner();
      IValueLink vLinkForNewLinked = vItemLinks.getLinkForRid(pNewLinked);
      // Example: the existing link to the target holds {"a","b"}. Switching a link holding "a"
      // removes it, while one holding "c" merges into {"a","b","c"}.
      if(vLinkForNewLinked == null) {
        // le target n'est pas encore dans le owner => on se reset simplement
        vValueLink.setLinked(pNewLinked);
      } else {
        // le target est déjà dans le owner
        // si ses refs sont déjà toutes dans le lien existant => on le supprime
        if(ValueItemLinks.isLocalRefsInProps(vValueLink.getLinkProperties().getPojo(), vLinkForNewLinked)) {
          vValueLink.removeValue();
        }
        // sinon on fusionne ses refs dans le lien existant
        else {
          ValueItemLinks.mergeLocalRefsInProps(vValueLink.getLinkProperties().getPojo(), vLinkForNewLinked);
        }
      }
      //On propage au record parent
      pRecordsToUpdate.addRecord(vValueLink.getMainRecord(), BufferRecordsToUpdate.RecordOperation.save);
    }
  };
}
