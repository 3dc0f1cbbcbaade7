package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.ScException;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Création des loaders de systèmes de sources. Le type d'un élément <code>source</code> est un nom enregistré
 * ({@link #registerLoader}) ou le nom complet de la classe du loader.
 */
public class SrcSystemFactory {

  /**
   * Every read and write takes the lock on this map itself, because a HashMap is not thread-safe.
   */
  protected static final Map<String, Class<? extends ISrcSystemLoader>> sLoaders = new HashMap<String, Class<? extends ISrcSystemLoader>>();

  public static void registerLoader(String pType, Class<? extends ISrcSystemLoader> pLoaderClass) {
    synchronized (sLoaders) {
      // Registering a type again replaces the previous loader class for it.
      sLoaders.put(pType, pLoaderClass);
    }
  }

  /** Nouveau loader pour le type donné. */
  public static ISrcSystemLoader getInstanceLoader(String pType) throws Exception {
    if (pType == null) throw new ScException("Source type missing.");
    Class<? extends ISrcSystemLoader> vClass;
    synchronized (sLoaders) {
      vClass = sLoaders.get(pType);
    }
    if (vClass == null) {
      // A type with no registered name is loaded as a class name, with static initialisation. The
      // thread's context class loader is used, or this class's loader when the thread has none. An
      // unknown name throws ClassNotFoundException.
      Class<?> vFound = Class.forName(pType, true, Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : SrcSystemFactory.class.getClassLoader());
      // Rejected before any instance is created, so an arbitrary class named in the type is never
      // constructed.
      if (!ISrcSystemLoader.class.isAssignableFrom(vFound)) throw new ScException("Source type unknown: " + pType);
      vClass = vFound.asSubclass(ISrcSystemLoader.class);
    }
    // Each call creates a new loader through its no-argument constructor, so loaders are never
    // shared between definitions.
    return vClass.getDeclaredConstructor().newInstance();
  }

  /**
   * Loader d'un élément <code>source</code> de type quelconque : sur l'élément racine, il crée le loader du type
   * indiqué par l'attribut <code>type</code> et lui délègue l'élément.
   */
  public static ISrcSystemLoader newGenericSourceSystemLoader(Object pOwner, ISrcNode pDocSource) {
    GenericLoader vLoader = new GenericLoader();
    vLoader.setOwner(pOwner);
    vLoader.setSourceDefinition(pDocSource);
    return vLoader;
  }

  protected static class GenericLoader extends SrcSystemLoaderBase {

    protected ISrcSystemLoader fDelegate = null;

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (isRootElt()) {
        // A missing type attribute passes null, and getInstanceLoader throws "Source type
        // missing."
        fDelegate = getInstanceLoader(pAttributes.getValue(TAG_XXX_ATT_TYPE));
        // Owner and document are set before delegating, because the delegate resolves relative
        // paths from the document while it reads.
        fDelegate.setOwner(fOwner);
        fDelegate.setSourceDefinition(fCurrentDocSource);
        // Le délégué lit l'élément racine et tout son contenu, puis rend la main à ce loader.
        fDelegate.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
        return true;
      }
      return false;
    }

    @Override
    public ISrcSystem getSrcSystem() {
      // Null until the root element has been read.
      return fDelegate != null ? fDelegate.getSrcSystem() : null;
    }
  }
}
