package com.velvevo.src.fs.basic;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.system.SrcSystemBase;
import com.velvevo.src.system.SrcSystemLoaderBase;

import eu.velvevo.commons.util.xml.SaxAttributes;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Système de sources sur un dossier du système de fichiers. Définition XML :
 * <code>&lt;source type="com.velvevo.src.fs.basic.FsBasicSystem$Loader" path="..."/&gt;</code>.
 */
public class FsBasicSystem extends SrcSystemBase {

  public static final String ATT_PATH = "path";

  /**
   * Stays null until initRoot is called. getStartSrcNode and publishDefinition both read it.
   */
  protected File fRoot = null;

  public FsBasicSystem() {
  }

  public FsBasicSystem(Object pOwner) {
    fOwner = pOwner;
  }

  /** Fixe le dossier racine (rendu canonique). */
  public FsBasicSystem initRoot(String pPath) throws Exception {
    fRoot = new File(pPath).getCanonicalFile();
    return this;
  }

  public File getRoot() {
    return fRoot;
  }

  @Override
  public ISrcNode getStartSrcNode() throws Exception {
    return FsBasicFactory.newNodeFromCanonicalFile(fRoot);
  }

  @Override
  public void publishDefinition(ContentHandler pHandler) throws Exception {
    SaxAttributes vAtts = new SaxAttributes(2);
    vAtts.add("", "type", "type", Loader.class.getName());
    // The root was made canonical, so the published path is absolute even when the definition gave
    // a relative one.
    vAtts.add("", ATT_PATH, ATT_PATH, fRoot.getPath());
    pHandler.startElement("", "source", "source", vAtts);
    pHandler.endElement("", "source", "source");
  }

  /**
   * Loader d'un {@link FsBasicSystem} : attribut <code>path</code> (absolu, ou relatif au dossier du document de
   * définition quand celui-ci est un fichier du système de fichiers).
   */
  public static class Loader extends SrcSystemLoaderBase {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (isRootElt()) {
        String vPath = pAttributes.getValue(ATT_PATH);
        File vFile = new File(vPath);
        // A relative path resolves against the folder holding the definition document. For
        // example, "data" in /conf/src.xml gives /conf/data. Without a file path for that
        // document, getCanonicalFile resolves it against the working directory.
        if (!vFile.isAbsolute() && fCurrentDocSource != null) {
          String vDocPath = com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl.getFilePath(fCurrentDocSource);
          if (vDocPath != null) vFile = new File(new File(vDocPath).getParentFile(), vPath);
        }
        fCurrentSystem = new FsBasicSystem(fOwner).initRoot(vFile.getPath());
        return true;
      }
      return false;
    }
  }
}
