/*
 * Fills a WUserFs while a SAX parser walks an actor definition document. Text goes to the user's
 * fields at each element's end, while roles and attribute pairs are gathered here and handed over
 * together when the closing acteur tag arrives. hSetUser must be called before parsing, because
 * every callback writes to fUser.
 */
package com.velvevo.m.co.user.fs;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lecture du document de définition d'un acteur (ac/compte/acdef.xml de l'espace 'Acteur'), tel
 * que l'écrit WUserFs.xSave :
 * <pre>
 * &lt;acteur compte="..." version="1.0"&gt;
 *   &lt;identite&gt;&lt;nom/&gt;&lt;prenom/&gt;&lt;email/&gt;&lt;/identite&gt;
 *   &lt;acces&gt;&lt;password/&gt;&lt;role type="..."/&gt;...&lt;/acces&gt;
 *   &lt;attributs&gt;&lt;attribut code="..."&gt;valeur&lt;/attribut&gt;...&lt;/attributs&gt;
 * &lt;/acteur&gt;
 * </pre>
 */
public class XUserSaxHandler extends DefaultHandler {

  protected WUserFs fUser = null;

  /**
   * Text of the element being read; it is cleared at every start and end tag, so only the text
   * directly before a closing tag is kept.
   */
  protected StringBuilder fBuf = new StringBuilder();

  /**
   * Role types in document order; a role without a type attribute is skipped.
   */
  protected List fRoles = new ArrayList();

  /**
   * Parallel to fAttributsValeurs: the key at index i goes with the value at index i, e.g.
   * <attribut code="x">v</attribut> adds x here and v there.
   */
  protected List fAttributsCles = new ArrayList();

  protected List fAttributsValeurs = new ArrayList();

  protected String fCurrentAttribut = null;

  public void hSetUser(WUserFs pUser) {
    fUser = pUser;
  }

  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    fBuf.append(pCh, pStart, pLength);
  }

  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    fBuf.setLength(0);
    if ("acteur".equals(pLocalName)) {
      fUser.fCompte = pAtts.getValue("compte");
    } else if ("role".equals(pLocalName)) {
      String vType = pAtts.getValue("type");
      if (vType != null) fRoles.add(vType);
    } else if ("attribut".equals(pLocalName)) {
      fCurrentAttribut = pAtts.getValue("code");
    }
  }

  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    String vText = fBuf.toString();
    fBuf.setLength(0);
    if ("nom".equals(pLocalName)) {
      fUser.fNom = vText;
    } else if ("prenom".equals(pLocalName)) {
      fUser.fPrenom = vText;
    } else if ("email".equals(pLocalName)) {
      fUser.fEmail = vText;
    } else if ("password".equals(pLocalName)) {
      fUser.fPassword = vText;
    } else if ("attribut".equals(pLocalName)) {
      // An attribut without a code is dropped along with its text.
      if (fCurrentAttribut != null) {
        fAttributsCles.add(fCurrentAttribut);
        fAttributsValeurs.add(vText);
      }
      fCurrentAttribut = null;
    } else if ("acteur".equals(pLocalName)) {
      // Rights are set even when no role was read; attributes are set only when at least one was
      // read.
      fUser.xSetRights(fRoles);
      try {
        if (!fAttributsCles.isEmpty()) fUser.xSetAttributs(fAttributsCles, fAttributsValeurs);
      } catch (Exception e) {
        // endElement may only throw SAXException, so other failures are wrapped in one.
        throw new SAXException(e);
      }
    }
  }
}
