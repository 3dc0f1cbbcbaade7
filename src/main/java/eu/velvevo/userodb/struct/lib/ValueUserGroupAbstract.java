package eu.velvevo.userodb.struct.lib;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.value.ValueExtendableAbstract;
import eu.velvevo.userodb.UserOdbMgr;
import eu.velvevo.userodb.config.UserOdbTypes;
import eu.velvevo.wspodb.auth.IValueUser;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represente un ensemble de methodes permettant de gérer des objets en rapport avec les user.
 */
public abstract class ValueUserGroupAbstract<T> extends ValueExtendableAbstract<T> implements IValueInitable, IValueUser {
  
  /**
   * Actif
   */
  public static byte USERSTATUS_LIVE = 1;
  
  /**
   * Désactivé.
   */
  public static byte USERSTATUS_DISABLED = 2;
  
  /**
   * Logiquement supprimé.
   */
  public static byte USERSTATUS_DELETED = 3;
  
  /**
   * Chaine de caractère correspondant au nom du compte.
   */
  protected String fAccount;
  
  /**
   * Liens vers les groupes d'appartenance.
   */
  protected ValueList<IValueLink> fGroups;
  
  /**
   * Rôles
   */
  protected String[] fGrantedRoles;
  
  /**
   * Both role arrays stay null when empty after a read, since a zero count allocates nothing.
   */
  protected String[] fRefusedRoles;
  
  /**
   * Version synchro de l'utilisateur
   */
  protected ValueStamp fStamp;
  
  /**
   * L'adresse mail de l'objet. 
   */
  protected String fEmail;
  
  /**
   * Le statut de la validité de l'utilisateur.
   * <br/>Actif.
   * <br/>Désactivé.
   * <br/>Logiquement supprimé.
   */
  protected byte fUserStatus;
  
  protected ValueUserGroupAbstract() {
  }
  
  protected ValueUserGroupAbstract(String pAccount, IValueOwnerAware pOwner) {
    super(pOwner);
    // getStruct is virtual and subclass field initializers have not run yet here, so only the
    // struct constant may be relied on.
    initFromPojo(getStruct(), pAccount);
  }
  
  //------------------------------------------------------------------------------------------------------------------//
  //---------------------------------------------------Methodes basique-----------------------------------------------//
  //------------------------------------------------------------------------------------------------------------------//

  /**
   * Renvoie le nom du compte (Chaine de caractère texte).
   * @return le nom du compte en texte brut.
   */
  @Override
  public String getAccount() {
    return fAccount;
  }

  /**
   * Renomme le compte (UsersRenaming).
   * @param pNewAccount le nouveau nom du compte.
   */
  public void renameAccount(String pNewAccount) {
    fAccount = pNewAccount;
    setDirty();
  }
  
  /**
   * l'adresse mail de l'objet.
   * @return le l'adresse mail en texte brut.
   */
  public String getEmail() {
    return fEmail;
  }
  
  /**
   * Renvoie true si le statut de l'utilisateur est "Disabled".
   * @return true si le statut de l'utilisateur est "Disabled".
   */
  public boolean isDisabled() {
    return fUserStatus == USERSTATUS_DISABLED;
  }
  
  /**
   * Renvoie true si le statut de l'utilisateur est "Deleted".
   * @return true si le statut de l'utilisateur est "Deleted".
   */
  public boolean isDeleted() {
    return fUserStatus == USERSTATUS_DELETED;
  }

  /**
   * Permet de passer le statut de l'utilisateur courant dans l'un des status possible (Voir chapeau de la classe).
   * @param pStatus La nouvelle valeur de statut.
   */
  public void setStatus(byte pStatus) {
    // Setting the same status does not mark the value dirty.
    if (fUserStatus != pStatus) {
      fUserStatus = pStatus;
      setDirty();
    }
  }
  
  /**
   * Retourne la version synchro de l'utilisateur.
   * @return la version synchro de l'utilisateur.
   */
  public ValueStamp getStamp() {
    return fStamp;
  }
  
  /**
   * Retourne les comptes des groupes d'appartenance.
   * @return la liste des comptes des groupes, null si aucune liste de groupes.
   */
  public String[] getGroups() {
    // An empty but non-null list yields an empty array, not null.
    if (fGroups == null)
      return null;
    int vSize = fGroups.size();
    String[] vResult = new String[vSize];
    for (int i = 0; i < vSize; i++) {
      IValueLink vLink = fGroups.get(i);
      // Each link carries the group account as its property, so names come without loading the
      // group record.
      vResult[i] = vLink.getLinkProperties().getPojo().toString();
    }
    return vResult;
  }
  
  /**
   * Retourne tous les rôles autorisés.
   * @return Le tableaux des roles accordés, null sinon.
   */
  public String[] getGrantedRoles() {
    return fGrantedRoles;
  }
  
  /**
   * Retourne tous les rôles refusés.
   * @return Le tableaux des roles refusés, null sinon.
   */
  public String[] getRefusedRoles() {
    return fRefusedRoles;
  }

  /**
   * Définit un nouvel adresse mail pour l'objet.
   * @param pEmail la nouvelle valeur à prendre.
   */
  public void setEmail(String pEmail) {
    fEmail = pEmail;
    setDirty();
  }
  
  /**
   * Définit les groups d'appartenance pour cet utilisateur.
   * @param pGroups Le tableau d'utilisateur en RAM (Voir UsrInMem dans UserOdbMgr).
   */
  public void setGroups(UserOdbMgr.UsrInMem[] pGroups) {
    Map<String, IValueLink> vCurrent;
    // Null and empty both mean no groups; an existing list is emptied, not set to null.
    if (pGroups == null || pGroups.length == 0) {
      if (fGroups != null && fGroups.size() > 0) {
        fGroups.clear();
      }
    } else {
      if (fGroups == null) {
        fGroups = new ValueList<IValueLink>(this);
        // A fresh list has no links to reuse.
        vCurrent = Collections.EMPTY_MAP;
      } else {
        // Index existing links by group account so a group kept in the new array reuses its link
        // instead of getting a new one.
        vCurrent = new HashMap<String, IValueLink>();
        for (IValueLink vValueLink: fGroups) {
          vCurrent.put(vValueLink.getLinkProperties().getPojo().toString(), vValueLink);
        }
        // The list is rebuilt in the order of pGroups; duplicate accounts add one link each.
        fGroups.clear();
      }
      for (UserOdbMgr.UsrInMem vGroup: pGroups) {
        IValueLink vLink = vCurrent.get(vGroup.getAccount());
        if (vLink == null) {
          // New links point to the group record id and store its account as property for
          // getGroups.
          vLink = UserOdbTypes.LINK_USER_ISMEMBER.toValue(vGroup.getRid(), this);
          vLink.setLinkProperties(new ValueString(vGroup.getAccount()));
        } else {
          // A reused link is moved under the rebuilt list, keeping its identity for the reverse
          // links.
          vLink = vLink.copy(fGroups, CopyObjective.forMove);
        }
        fGroups.add(vLink);
      }
    }
  }
  
  /**
   * Définit les granted roles pour cet utilisateur
   * @param pAllowRoles les rôles accordés
   */
  public void setGrantedRoles(String[] pAllowRoles) {
    fGrantedRoles = pAllowRoles;
    setDirty();
  }
  
  public void setRefusedRoles(String[] pDenyRoles) {
    fRefusedRoles = pDenyRoles;
    setDirty();
  }
  
  //------------------------------------------------------------------------------------------------------------------//
  //----------------------------------------------Override IValue/Value-----------------------------------------------//
  //------------------------------------------------------------------------------------------------------------------//

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Persist events must reach the group links and the stamp so bidirectional links and the sync
    // version stay in step.
    super.onPersist(pStep, pRecord, pRemovedValue);
    if (fGroups != null) {
      fGroups.onPersist(pStep, pRecord, pRemovedValue);
    }
    if(fStamp != null) {
      fStamp.onPersist(pStep, pRecord, pRemovedValue);
    }
  }
  
  @Override
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // The cast throws ClassCastException if the source is not a user or group value.
    ValueUserGroupAbstract<?> vFrom = (ValueUserGroupAbstract<?>)pFromValue; 
    fAccount = vFrom.fAccount;
    // Copying onto a value that already has groups is refused.
    if(fGroups != null) {
      throw new ScException("Merge user groups not implemented.");
    }
    fGroups = vFrom.fGroups == null ? null : vFrom.fGroups.copy(this, pObjective);
    fGrantedRoles = vFrom.fGrantedRoles;
    fRefusedRoles = vFrom.fRefusedRoles;
    fEmail = vFrom.fEmail;
    fUserStatus = vFrom.fUserStatus;
    // The sync stamp moves only with forMove; other copies keep their own stamp.
    if (pObjective == CopyObjective.forMove && vFrom.fStamp != null) {
      if (fStamp == null) {
        fStamp = vFrom.fStamp.copy(this, pObjective);
      } else {
        fStamp.copyFrom(vFrom.fStamp, pObjective);
      }
    }
    return (RET) this;
  }
  
  /**
   * accept du Visitor
   */
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // Children are visited only when the visitor asks to go on; either child part can stop the
    // whole visit.
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (this.acceptUserGroup(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
      if (this.acceptExtandable(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }
  
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Forcing unmarshalling first ensures the fields below are loaded before the event reaches
    // them.
    if (pForceUnmarshall) {
      unmarshall();
    }
    this.onEventUserGroup(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    this.onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }
  
  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fAccount = pPojo != null ? pPojo.toString() : null;
    // Every value built from an account gets a new stamp, which writeTouchStamp requires to be
    // non-null.
    fStamp = WspOdbTypes.STAMP.toValue(null, this);
  }
  
  //------------------------------------------------------------------------------------------------------------------//
  //-------------------------------------------Implémentation spécifique----------------------------------------------//
  //------------------------------------------------------------------------------------------------------------------//
  
  /**
   * accept du Visitor pour User/Group.
   * @param pVisitor le visiteur
   * @return stopVisiting si la visite doit s'arrêter, gotoNext sinon
   */
  protected IValueVisitor.Result acceptUserGroup(IValueVisitor pVisitor) {
    // Groups
    if ((fGroups != null) && fGroups.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
      return IValueVisitor.Result.stopVisiting;
    
    // Stamp synch
    if ((fStamp != null) && fStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
      return IValueVisitor.Result.stopVisiting;
    
    // Suite des traitements
    return IValueVisitor.Result.gotoNext;
  }
  
  /**
   * onEvent pour User/Group
   */
  protected void onEventUserGroup(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Liens groups
    if (fGroups != null)
      fGroups.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    
    // Stamp synch
    if(fStamp != null)
      fStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }
  
  protected void writeTouchStamp(IStructWriter pWriter) {
    // Throws if the stamp is null, as on a value made by the no-arg constructor and not yet read.
    fStamp.writeValue(pWriter);
  }
  
  protected void writeStatus(IStructWriter pWriter) {
    pWriter.addAsByte(fUserStatus);
  }
  
  protected void writeEmail(IStructWriter pWriter) {
    pWriter.addAsString(fEmail);
  }
  
  protected void writeGroupsAndRoles(IStructWriter pWriter) {
    // An empty list is written as null, so it reads back as null rather than an empty list.
    if (fGroups != null && fGroups.size() > 0) {
      fGroups.writeValue(pWriter);
    } else {
      ValueNull.NULL.writeValue(pWriter);
    }
    // Null arrays are written as a zero count; readGroupsAndRoles then leaves the field unchanged.
    pWriter.addAsIntDynLength(fGrantedRoles != null ? fGrantedRoles.length : 0);
    if (fGrantedRoles != null)
      for (String vRole: fGrantedRoles) {
        pWriter.addAsString(vRole);
      }
    pWriter.addAsIntDynLength(fRefusedRoles != null ? fRefusedRoles.length : 0); 
    if (fRefusedRoles != null)
      for (String vRole: fRefusedRoles) {
        pWriter.addAsString(vRole);
      }
  }
  
  protected void readEmail(StructReader pReader) {
    fEmail = pReader.getAsString();
  }
  
  protected void readStatus(StructReader pReader) {
    fUserStatus = pReader.getAsByte();
  }
  
  protected void readTouchStamp(StructReader pReader) {
    fStamp = (ValueStamp) pReader.getAsValue();
  }
  
  protected void readGroupsAndRoles(StructReader pReader) {
    // Values read here, the group links, are attached to this value as their owner; popOwner must
    // match.
    pReader.pushOwner(this);
    fGroups = (ValueList<IValueLink>) pReader.getAsValueOrNull();
    int vCountAllowRoles = pReader.getAsIntDynLength();
    if(vCountAllowRoles > 0) {
      fGrantedRoles = new String[vCountAllowRoles];
      for (int i=0;i<vCountAllowRoles;i++)
        fGrantedRoles[i] = pReader.getAsString().intern();
    }
    int vCountDenyRoles = pReader.getAsIntDynLength();
    if(vCountDenyRoles > 0) {
      fRefusedRoles = new String[vCountDenyRoles];
      for(int i=0;i<vCountDenyRoles;i++)
        fRefusedRoles[i] = pReader.getAsString().intern();
    }
    pReader.popOwner();
  }
  
}
