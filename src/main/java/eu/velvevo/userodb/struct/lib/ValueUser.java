/*
 * Stores a user account: last and first names, authentication method, password digest,
 * password-update and creation times, and a super-admin flag. These sit on top of the account,
 * status, stamp, group links, roles and email kept by the base class. writeValue always emits the
 * current layout, tagged with version 4. initFromStream reads older layouts too, by testing the
 * leading version byte before each field that was added later.
 */
package eu.velvevo.userodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.userodb.config.UserOdbTypes;

/**
 * Objet métier permettant de stocker un user au sein de la bd.
 */
public class ValueUser extends ValueUserGroupAbstract<ValueUser> {
  
  /**
   * Written as the first byte of every user record. initFromStream compares it with 2, 3 and 4 to
   * learn which optional fields the record holds.
   */
  protected static final byte VERS_SER_CURRENT = 4;
  
  protected String fLastName = ""; // Chaine de caractère suceptible de ne pas être assigner, d'où son initialisation vers une chaine vides.
  
  protected String fFirstName = ""; // Chaine de caractère suceptible de ne pas être assigner, d'où son initialisation vers une chaine vides.
  
  protected String fAuthMethod = ""; // Le mode d'authentification utilisé par l'objet métier.
  
  protected byte[] fDigestPassword; // Le condensé du mot de passe de l'utilisateur.
  
  /**
   * Stays 0 when read from a record older than version 4.
   */
  protected long fPasswordUpdateDt; 
  
  /**
   * Stays 0 when read from a record older than version 2, unless set through the account
   * constructor or the setter.
   */
  protected long fCreationDt;

  protected boolean fSuperAdmin = false; // Permettant de donner les droits de SuperAdmin à un utilisateur. Possède un isager dédié dans l'objet pour être vérifier facilement.
  
  public ValueUser() {
    super();
  }
  
  public ValueUser(String pAccount, IValueOwnerAware pOwner) {
    super(pAccount, pOwner);
    // Only the account constructor stamps the creation time. The no-argument constructor, used
    // before initFromStream, leaves it at 0.
    fCreationDt = System.currentTimeMillis();
  }
  
  @Override
  public IStruct<ValueUser> getStruct() {
    return UserOdbTypes.USER;
  }
  
  public String getFirstName() {
    return fFirstName;
  }

  public String getLastName() {
    return fLastName;
  }

  public boolean isSuperAdmin() {
    return fSuperAdmin;
  }

  public String getAuthMethod() {
    return fAuthMethod;
  }
  
  public byte[] getDigestPassword() {
    return fDigestPassword;
  }
  
  public long getPasswordUpdateDt() {
    return fPasswordUpdateDt;
  }

  public long getCreationDt() {
    return fCreationDt;
  }

  public void setFirstName(String pFirstName) {
    fFirstName = pFirstName;
    setDirty();
  }

  public void setLastName(String pLastName) {
    fLastName = pLastName;
    setDirty();
  }

  public void setSuperAdmin(boolean pSuperAdmin) {
    fSuperAdmin = pSuperAdmin;
    setDirty();
  }

  public void setDigestPassword(byte[] pDigestPassword) {
    fDigestPassword = pDigestPassword;
    setDirty();
  }
  
  public void setPasswordUpdateDt(long pPasswordUpdateDt) {
    fPasswordUpdateDt = pPasswordUpdateDt;
    setDirty();
  }
  
  public void setAuthMethod(String pAuthMethod) {
    fAuthMethod = pAuthMethod;
    setDirty();
  }

  public void setCreationDt(long pCreationDt) {
    fCreationDt = pCreationDt;
    setDirty();
  }
  
  @Override
  public <RET extends IValue<ValueUser>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    // The base copy above has already taken the account, groups, roles, email and status, so only
    // the user-specific fields are handled here.
    ValueUser vFrom = (ValueUser) pFromValue;
    fLastName = vFrom.fLastName;
    fFirstName = vFrom.fFirstName;
    fDigestPassword = vFrom.fDigestPassword;
    fSuperAdmin = vFrom.fSuperAdmin;
    return (RET) this;
  }
  
  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    // The order below must match initFromStream field for field. Moving a field on one side only
    // would shift every later read.
    pWriter.addAsByte(VERS_SER_CURRENT);
    pWriter.addAsString(fAccount);
    writeStatus(pWriter);
    writeTouchStamp(pWriter);
    pWriter.addAsString(fAuthMethod);
    
    pWriter.addAsByteArray(fDigestPassword);
    pWriter.addAsLong(fPasswordUpdateDt);
    pWriter.addAsLong(fCreationDt);
    
    pWriter.addAsBoolean(fSuperAdmin);
    writeGroupsAndRoles(pWriter);
    pWriter.addAsString(fLastName);
    pWriter.addAsString(fFirstName);
    writeEmail(pWriter);
    writeExtandable(pWriter);
    pWriter.endValue(getStruct());
  }
  
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Example: a version 2 record has no auth method and no password-update time. So the next
    // value after the digest is read as the creation date, fAuthMethod keeps its "" default and
    // fPasswordUpdateDt keeps 0.
    byte vVers = pReader.getAsByte();
    fAccount = pReader.getAsString();
    readStatus(pReader);
    readTouchStamp(pReader);

    // The auth method came in with version 3 and sits before the digest.
    if(vVers >= 3)
      fAuthMethod = pReader.getAsString();
    
    fDigestPassword = pReader.getAsByteArray();
    
    // The password-update time came in with version 4 but precedes the version 2 creation date in
    // the stream. The checks therefore follow stream order, not version order.
    if(vVers >= 4)
      fPasswordUpdateDt = pReader.getAsLong();
    
    if(vVers >= 2)
      fCreationDt = pReader.getAsLong();
    
    fSuperAdmin = pReader.getAsBoolean();
    readGroupsAndRoles(pReader);
    fLastName = pReader.getAsString();
    fFirstName = pReader.getAsString();
    
    readEmail(pReader);
    readExtandable(pReader);
    // As for groups, records loaded from the database start clean, and any other source marks the
    // value dirty.
    fDirty = !pInitFromDb;
  }
}
