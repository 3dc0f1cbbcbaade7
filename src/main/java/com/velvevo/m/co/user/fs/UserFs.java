/*
 * Stores one user of a UserMgrFs as an XML document at ac/{account}/acdef.xml in the manager's
 * user sources. wLoad parses that document through the inner UserSaxHandler into a new instance.
 * Each mutator (hSet, hSetRole, hSetIsSuperAdmin) changes fields and then rewrites the whole
 * document with xSave, so memory and storage agree after each call. The password is kept only as a
 * base 64 digest built with the account name, which is why renaming an account needs a new
 * password. Roles are only granted, never refused or inherited.
 */
package com.velvevo.m.co.user.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.UserBase;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Utilisateur d'un UserMgrFs (successeur de WUserFs) : un document "ac/{compte}/acdef.xml" des sources
 * des utilisateurs. Le mot de passe n'y est stocké que sous forme d'empreinte (UserBase.digestPassword).
 */
public class UserFs extends UserBase implements IUserRolable {

  /**
   * Owner manager; every path of this user is resolved under its getSourceUsers().
   */
  protected UserMgrFs fMgr;
  protected String fAccount;
  protected String fLastName;
  protected String fFirstName;
  protected String fEmail;
  /** Empreinte du mot de passe en base 64, null si aucun mot de passe. */
  protected String fPasswordDigest;
  protected boolean fIsDisabled;
  protected boolean fIsSuperAdmin;
  /**
   * Starts as an immutable empty list; the SAX handler replaces it with a new ArrayList before
   * adding to it, and hSetRole replaces it with a copy.
   */
  protected List<String> fGrantedRoles = Collections.emptyList();

  protected UserFs(UserMgrFs pMgr, String pAccount) {
    fMgr = pMgr;
    fAccount = pAccount;
  }

  /**
   * Saves at once, so a new account gets a document holding only its account attribute and no
   * password, and checkPassword refuses everything until hSet sets one.
   */
  static UserFs wCreate(UserMgrFs pMgr, String pAccount) throws Exception {
    UserFs vResult = new UserFs(pMgr, pAccount);
    vResult.xSave();
    return vResult;
  }

  /**
   * Removes the whole ac/{account} node, not just acdef.xml; failures are logged and swallowed, so
   * callers such as hSet carry on.
   */
  static void wDelete(UserMgrFs pMgr, String pAccount) {
    try {
      SrcFeaturePaths.findContentByPath(pMgr.getSourceUsers(), "ac/".concat(pAccount), false).removeSrc();
    } catch (Exception e) {
      LogMgr.publishException(e, "Erreur lors de la suppression de l'acteur " + pAccount);
    }
  }

  /**
   * @return null si le compte n'a pas de document de définition.
   */
  static UserFs wLoad(UserMgrFs pMgr, String pAccount) throws Exception {
    // Returns null rather than failing when there is no account or no user source.
    if (pAccount == null || pMgr.getSourceUsers() == null) return null;
    ISrcNode vDoc = SrcFeaturePaths.findNodeByPath(pMgr.getSourceUsers(), xDefPath(pAccount), false);
    // A non-positive content status is treated as no document, giving a null result.
    InputStream vIn = vDoc.getContentStatus() > 0 ? vDoc.newInputStream(false) : null;
    if (vIn == null) return null;
    // The account starts null and is filled from the document's account attribute by the handler.
    UserFs vResult = new UserFs(pMgr, null);
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      vReader.setContentHandler(vResult.new UserSaxHandler());
      vReader.parse(new InputSource(vIn));
    } finally {
      vIn.close();
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
    // Rejects a document whose account attribute is missing or differs from the one asked for:
    // loading 'bob' from a file saying account="alice" throws.
    if (!pAccount.equals(vResult.fAccount)) throw LogMgr.newException("Le fichier Xml '%s' définissant le compte '%s' est mal formé.", xDefPath(pAccount), pAccount);
    return vResult;
  }

  protected static String xDefPath(String pAccount) {
    return "ac/".concat(pAccount).concat("/acdef.xml");
  }

  /**
   * Met à jour l'utilisateur ; un mot de passe null laisse le précédent.
   */
  public void hSet(String pAccount, String pPassword, String pLastName, String pFirstName, String pEmail, boolean pIsDisabled) throws Exception {
    String vOldAccount = fAccount;
    // xDigest mixes in the account, so after a rename the stored digest could never match again;
    // renaming is refused unless a new password is given or none was stored.
    if (pAccount != null && !pAccount.equals(vOldAccount) && pPassword == null && fPasswordDigest != null) throw LogMgr.newException("Un nouveau mot de passe est requis pour renommer le compte '%s'.", vOldAccount);
    // Set before the digest below, so a new password is digested with the new account.
    fAccount = pAccount;
    // null keeps the current digest, an empty string removes the password so checkPassword then
    // always fails, and any other value is digested.
    if (pPassword != null) fPasswordDigest = pPassword.length() == 0 ? null : xDigest(pPassword);
    fLastName = pLastName;
    fFirstName = pFirstName;
    fEmail = pEmail;
    fIsDisabled = pIsDisabled;
    fDisplayName = null;
    // The new document is written before the old folder is removed; if saving throws, the old
    // account's document stays in place.
    xSave();
    // Only on a real rename; a null old account has nothing to delete.
    if (vOldAccount != null && !vOldAccount.equals(fAccount)) wDelete(fMgr, vOldAccount);
  }

  public void hSetRole(List pRoles) throws Exception {
    // Copies the caller's list so later changes to it do not reach the stored roles; null clears
    // all roles.
    fGrantedRoles = new ArrayList<String>(pRoles != null ? pRoles : Collections.emptyList());
    xSave();
  }

  public void hSetIsSuperAdmin(boolean pIsSuperAdmin) throws Exception {
    fIsSuperAdmin = pIsSuperAdmin;
    xSave();
  }

  protected String xDigest(String pPassword) {
    // The digest depends on fAccount, so the same password gives a different digest under another
    // account.
    return Base64.getEncoder().encodeToString(digestPassword(fAccount, pPassword, 0, null));
  }

  @Override
  public boolean checkPassword(String pPasswordClear) {
    if (fPasswordDigest == null || pPasswordClear == null) return false;
    // MessageDigest.isEqual compares the bytes of the two base 64 strings in time that does not
    // depend on where they first differ.
    return MessageDigest.isEqual(fPasswordDigest.getBytes(), xDigest(pPasswordClear).getBytes());
  }

  @Override
  public String getAccount() {
    return fAccount;
  }

  @Override
  public String getLastName() {
    return fLastName;
  }

  @Override
  public String getFirstName() {
    return fFirstName;
  }

  @Override
  public String getEmail() {
    return fEmail;
  }

  @Override
  public boolean isSuperAdmin() {
    return fIsSuperAdmin;
  }

  @Override
  public boolean isDisabled() {
    return fIsDisabled;
  }

  @Override
  public Collection<String> getGrantedRoles() {
    // Returns the internal list itself, not a copy.
    return fGrantedRoles;
  }

  @Override
  public Collection<String> getRefusedRoles() {
    return Collections.emptyList();
  }

  @Override
  public void overrideRoles(RolesSet pRoles) {
    for (String vRole : fGrantedRoles) pRoles.add(vRole);
  }

  @Override
  public RolesSet getInheritedRoles() {
    return new RolesSet();
  }

  protected void xSave() throws Exception {
    // Passing true creates the node when it is missing, so wCreate and renames can write to a new
    // path; the document is rewritten whole each time.
    Writer vWriter = new OutputStreamWriter(SrcFeaturePaths.findNodeByPath(fMgr.getSourceUsers(), xDefPath(fAccount), true).newOutputStream(false), "UTF-8");
    try {
      XMLSerializer vSer = new XMLSerializer(vWriter, new OutputFormat("xml", "UTF-8", false));
      AttributesImpl vAtts = new AttributesImpl();
      vSer.startDocument();
      vAtts.addAttribute("", "account", "", "CDATA", fAccount);
      // Absent fields are left out rather than written empty, so the handler reads them back as
      // null; the two flags are written only when true and read back as false when missing.
      if (fLastName != null) vAtts.addAttribute("", PROP_LASTNAME, "", "CDATA", fLastName);
      if (fFirstName != null) vAtts.addAttribute("", PROP_FIRSTNAME, "", "CDATA", fFirstName);
      if (fEmail != null) vAtts.addAttribute("", PROP_EMAIL, "", "CDATA", fEmail);
      if (fPasswordDigest != null) vAtts.addAttribute("", "passwordDigest", "", "CDATA", fPasswordDigest);
      if (fIsDisabled) vAtts.addAttribute("", PROP_ISDISABLED, "", "CDATA", "true");
      if (fIsSuperAdmin) vAtts.addAttribute("", PROP_ISSUPERADMIN, "", "CDATA", "true");
      vSer.startElement("", "user", "user", vAtts);
      for (String vRole : fGrantedRoles) {
        // Cleared because the same attribute set was already used for the user element.
        vAtts.clear();
        vAtts.addAttribute("", "code", "", "CDATA", vRole);
        vSer.startElement("", "role", "role", vAtts);
        vSer.endElement("", "role", "role");
      }
      vSer.endElement("", "user", "user");
      vSer.endDocument();
    } catch (Exception e) {
      // Rethrown with the account added to the message; the finally block still closes the writer.
      throw LogMgr.addMessage(e, "Erreur au stockage de l'acteur '" + fAccount + "'.");
    } finally {
      vWriter.close();
    }
  }

  /** Lecture du document écrit par xSave. */
  protected class UserSaxHandler extends FragmentSaxHandlerBase {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      if ("user".equals(pLocalName)) {
        fAccount = pAtts.getValue("account");
        fLastName = pAtts.getValue(PROP_LASTNAME);
        fFirstName = pAtts.getValue(PROP_FIRSTNAME);
        fEmail = pAtts.getValue(PROP_EMAIL);
        fPasswordDigest = pAtts.getValue("passwordDigest");
        fIsDisabled = "true".equals(pAtts.getValue(PROP_ISDISABLED));
        fIsSuperAdmin = "true".equals(pAtts.getValue(PROP_ISSUPERADMIN));
        // A new mutable list is needed before the role children append to it.
        fGrantedRoles = new ArrayList<String>();
      } else if ("role".equals(pLocalName)) {
        // Roles keep document order, and a role without a code attribute adds null.
        fGrantedRoles.add(pAtts.getValue("code"));
      }
      return true;
    }
  }
}
