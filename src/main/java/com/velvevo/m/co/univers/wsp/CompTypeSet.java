/*
 * Compiles the XML files listed under a directory URI into component types and caches the
 * components those types build from content sources. hLoadComposantTypes rebuilds the type list,
 * reusing each old type whose file and recorded resources are unchanged and recompiling the rest.
 * Each recompiled type is passed to xAddCompType, which updates every cached ComposantsSet; those
 * sets rebuild their components lazily on the next hGetComposants. The type whose code is
 * sCodeCompTypeRoot is kept apart in fCompTypeRoot and builds one ComposantRoot per source. Memory
 * estimates and hFreeCompByLastUse let a caller purge sets and roots that have not been used
 * recently.
 */
package com.velvevo.m.co.univers.wsp;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.composant.LoadOnlyRootDefSaxException;
import com.velvevo.m.co.donnee.HContextDonnee;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.mem.HMemoryMgr;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.Parent;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CompTypeSet {

	/**
	 * When true, the SAX handler may stop early with LoadOnlyRootDefSaxException, which
	 * xLoadCompType treats as success; such types are fully loaded by xReLoadCompType the first
	 * time hIsComposantPrincCreatable accepts a document.
	 */
	public static boolean				sLoadOnlyBsRootDefinition	= false;

	public static HTrace				sTrace						= HTraceMgr.hRegister(CompTypeSet.class.getName(), "Trace la compilation des composants-types.");

	public static HChrono				sChrono						= HChronoMgr.hRegister(CompTypeSet.class);

	/**
	 * Any type with this code is stored in fCompTypeRoot instead of fCompTypes, and compiling it
	 * clears every cached ComposantRoot.
	 */
	public static String				sCodeCompTypeRoot			= "_root";

	protected static ArrayList			sPoolSaxParsers				= new ArrayList();

	protected WContenuMgrWsp			fContenuMgr					= null;

	protected String					fUriJeuFc					= null;

	protected String					fUriFcs						= null;

	protected String					fUriReFo					= null;

	/**
	 * Non-root types in listing order; null until the first hLoadComposantTypes, which replaces
	 * the whole list rather than editing it.
	 */
	protected List						fCompTypes					= null;

	protected IHComposantType			fCompTypeRoot				= null;

	/**
	 * Values are either a live ComposantsSet or, after a purge, the String id it had, so
	 * rebuilding that URI reuses the same id.
	 */
	protected HashMap					fMapCompSetByUri			= new HashMap();

	/**
	 * Ids are never removed here, so hGetComposantsSetById still resolves an id whose set was
	 * purged.
	 */
	protected HashMap					fMapUriById					= new HashMap();

	protected HashMap					fMapCompRootByUri			= new HashMap();

	/**
	 * Milliseconds of the latest hLoadComposantTypes call, set even when nothing is reloaded.
	 */
	protected long						fLastUsed					= 0;

	/**
	 * Suffix for ids "c0", "c1", ...; incremented only while fMapCompSetByUri is locked.
	 */
	protected long						fLastId						= 0;

	public CompTypeSet(WContenuMgrWsp pContenuMgr, String pUriJeuFc) throws Exception {
		fContenuMgr = pContenuMgr;
		fUriJeuFc = pUriJeuFc;
		// Both forms yield the same URIs: "a/b/" and "a/b" each give fUriFcs "a/b" and fUriReFo
		// "a/b/_common".
		if (pUriJeuFc.endsWith("/")) {
			fUriFcs = pUriJeuFc.substring(0, pUriJeuFc.length() - 1);
			fUriReFo = pUriJeuFc.concat("_common");
		} else {
			fUriFcs = pUriJeuFc;
			fUriReFo = pUriJeuFc.concat("/_common");
		}
	}

	/**
	 * Returns the cached set; otherwise builds a new one, reusing the id left by a purge or
	 * allocating the next one. Example: the first call for "x" gets "c0"; after "x" is purged the
	 * map holds "c0", so the next call builds a set with id "c0" again.
	 */
	public ComposantsSet hGetComposantsSet(String pUriComp) throws Exception {
		Object vCompSet = null;
		String vId = null;
		synchronized (fMapCompSetByUri) {
			vCompSet = fMapCompSetByUri.get(pUriComp);
			if (vCompSet != null) {
				if (vCompSet instanceof ComposantsSet)
					return (ComposantsSet) vCompSet;
				vId = (String) vCompSet;
			} else {
				vId = "c" + (fLastId++);
				fMapUriById.put(vId, pUriComp);
			}
		}
		ComposantsSet vCompSetNew = new ComposantsSet();
		vCompSetNew.fId = vId;
		// The source lookup runs without holding the map lock.
		vCompSetNew.fSource = fContenuMgr.fUnivers.hGetEspaceSources().hFindSource(pUriComp);
		synchronized (fMapCompSetByUri) {
			fMapCompSetByUri.put(pUriComp, vCompSetNew);
		}
		return vCompSetNew;
	}

	/**
	 * Returns null for an unknown id; a known id goes through hGetComposantsSet, so a purged set
	 * is rebuilt.
	 */
	public ComposantsSet hGetComposantsSetById(String pId) throws Exception {
		String vUri = (String) fMapUriById.get(pId);
		if (vUri != null) {
			return hGetComposantsSet(vUri);
		}
		return null;
	}

	/**
	 * Lookup and creation both happen under the lock, so a URI has one ComposantRoot until it is
	 * purged or the root type is recompiled.
	 */
	public ComposantRoot hGetComposantRoot(String pUriComp) throws Exception {
		synchronized (fMapCompRootByUri) {
			ComposantRoot vCompRoot = (ComposantRoot) fMapCompRootByUri.get(pUriComp);
			if (vCompRoot != null) {
				return vCompRoot;
			}
			vCompRoot = new ComposantRoot();
			vCompRoot.fSource = fContenuMgr.fUnivers.hGetEspaceSources().hFindSource(pUriComp);
			fMapCompRootByUri.put(pUriComp, vCompRoot);
			return vCompRoot;
		}
	}

	/**
	 * Synchronized on the instance. Only the first call or a call with pCheckUpadtes does any
	 * work, building a fresh list from the current directory listing; names that are no longer
	 * listed simply drop out.
	 */
	public synchronized void hLoadComposantTypes(boolean pCheckUpadtes) throws Exception {
		// On remet à jour la dernière utilisation
		fLastUsed = System.currentTimeMillis();
		if (fCompTypes == null || pCheckUpadtes) {
			if (sChrono != null) {
				sChrono.hBegin();
			}

			// On parcoure les FC afin de les mettre à jour
			IHSource vJeuFc = fContenuMgr.fUnivers.hGetEspaceSources().hFindSource(fUriJeuFc);
			// On rafraichit le répertoire pour être sur à jour
			vJeuFc.hRefresh();
			// On liste les FC du répertoire
			List vListSourcesFc = fContenuMgr.fUnivers.hGetEspaceSources().hFindElemByPath(fUriFcs).hGetNameChilds(1, null);

			// On prepare une copie de la liste qui va recevoir les composants à jour !
			List vNewCompTypeList = new ArrayList(vListSourcesFc.size());
			// Snapshot of the old types; the inner loop visits fCompTypeRoot as index -1 before
			// these.
			IHComposantType[] vOldCompTypes = fCompTypes != null ? (IHComposantType[]) fCompTypes.toArray(new IHComposantType[fCompTypes.size()]) : null;
			for (int i = 0; i < vListSourcesFc.size(); i++) {
				String vNameFc = (String) vListSourcesFc.get(i);
				// An old type matches when its URI has the length of fUriFcs + "/" + name and ends
				// with name. Example: fUriFcs "d" and name "x.xml" give 7, which matches
				// "d/x.xml".
				int vLengthUri = fUriFcs.length() + vNameFc.length() + 1;
				boolean vOldCompTypeFound = false;
				if (vOldCompTypes != null) { // il y a un ancien jeu de composant-types
					for (int j = -1; j < vOldCompTypes.length; j++) {
						// On cherche son ancien composant
						IHComposantType vOldCompType = j == -1 ? fCompTypeRoot : vOldCompTypes[j];
						if (vOldCompType != null) {
							XInfoCompType vOldInfo = (XInfoCompType) vOldCompType.wGetContenuMgrInfo();
							String vUriOldFc = vOldInfo.fSourceFc.hGetUri();
							if (vLengthUri == vUriOldFc.length() && vUriOldFc.endsWith(vNameFc)) {
								// Any result other than -1 counts as a change; the resource loop
								// stops at the first changed resource.
								boolean vUpdated = vOldInfo.fSourceFc.hIsUpdated() != -1;
								if (!vUpdated && vOldInfo.fSourceResUsed != null) {
									for (int k = 0; k < vOldInfo.fSourceResUsed.size(); k++) {
										IHSource vRes = (IHSource) vOldInfo.fSourceResUsed.get(k);
										vUpdated = vRes.hIsUpdated() != -1;
										if (vUpdated)
											break;
									}
								}
								if (vUpdated) { // Une des ressources s'est changé => on recompile !
									// The old type is passed along so cached sets swap it for the
									// new one.
									IHComposantType vCompType = xLoadCompType(vOldInfo.fSourceFc);
									if (vCompType != null) {
										xAddCompType(vCompType, vNewCompTypeList, vOldCompType);
									} else {
										HLogMgr.hPublishException("La feuille de comportement d'url '" + vOldInfo.fSourceFc.hGetUri()
												+ "' n'a pas été reconnue (aucun composant-type créé).");
									}
								} else { // aucune ressource n'a changé => on reprend l'ancien composant
									// An unchanged root type also lands in this list; the loop
									// below moves it out.
									vNewCompTypeList.add(vOldCompType);
								}
								vOldCompTypeFound = true;
								if (j > 0) {
									vOldCompTypes[j] = null;
								}
							}
						}
					}
				}
				// A name with no old type is compiled from scratch and offered to every cached set
				// as a new type.
				if (!vOldCompTypeFound) { // Aucun ancien composant => on en reprend un nouveau !
					String vUrlFc = fUriFcs + "/" + vNameFc;
					IHComposantType vCompType = xLoadCompType(fContenuMgr.fUnivers.hGetEspaceSources().hFindSource(vUrlFc));
					if (vCompType != null) {
						xAddCompType(vCompType, vNewCompTypeList, null);
					} else {
						HLogMgr.hPublishException("La feuille de comportement d'url '" + vUrlFc + "' n'a pas été reconnue (aucun composant-type créé).");
					}
				}
			}

			// On affecte maintenant les comp-types chargés !
			for (int i = 0; i < vNewCompTypeList.size();) {
				// Moves any type coded sCodeCompTypeRoot into fCompTypeRoot, since only recompiled
				// root types go through xAddCompType.
				IHComposantType vCompType = (IHComposantType) vNewCompTypeList.get(i);
				if (vCompType.hGetCode().equals(CompTypeSet.sCodeCompTypeRoot)) {
					fCompTypeRoot = vCompType;
					vNewCompTypeList.remove(i);
				} else {
					i++;
				}
			}

			// Assigning a new list means a ComposantsSet that already read fCompTypes keeps
			// iterating its own unchanged list.
			fCompTypes = vNewCompTypeList;
			if (sChrono != null) {
				sChrono.hEnd();
			}
		}
	}

	/**
	 * Flat estimate of 300000 per non-root type: 4 types give 1,200,000.
	 */
	public long hEvalMemory() {
		long vResult = 0;
		if (fCompTypes != null) {
			vResult = fCompTypes.size() * 300000;
		}
		return vResult;
	}

	/**
	 * Sums the live sets' estimates plus 100000 per cached root; purged placeholders count
	 * nothing.
	 */
	public long hEvalMemoryAllComp() {
		long vResult = 0;

		synchronized (fMapCompSetByUri) {
			Iterator vIt = fMapCompSetByUri.values().iterator();
			while (vIt.hasNext()) {
				Object vValue = vIt.next();
				if (vValue instanceof ComposantsSet)
					vResult += ((ComposantsSet) vValue).hEvalMemory();
			}
		}
		vResult += fMapCompRootByUri.size() * 100000;

		return vResult;
	}

	/**
	 * Purges entries whose fLastUsedComp is nonzero and older than pLimit and returns their summed
	 * estimate; zero means never stamped and is skipped. Sets are turned back into their id
	 * placeholder, while roots are removed outright.
	 */
	public long hFreeCompByLastUse(long pLimit) {
		long vResult = 0;

		synchronized (fMapCompSetByUri) {
			List vListToRemove = null;
			Iterator vIt = fMapCompSetByUri.values().iterator();
			while (vIt.hasNext()) {
				Object vValue = vIt.next();
				if (!(vValue instanceof ComposantsSet))
					continue;
				ComposantsSet vCompList = (ComposantsSet) vValue;
				if (vCompList.fLastUsedComp < pLimit && vCompList.fLastUsedComp != 0) {
					vResult += vCompList.hEvalMemory();
					if (vListToRemove == null) {
						vListToRemove = new ArrayList();
					}
					vListToRemove.add(vCompList);
					if (HMemoryMgr.sTrace.hIsActive()) {
						HMemoryMgr.sTrace.hPublishDebug("Purge de " + vCompList.toString() + " car non utilisé depuis : " + new Date(vCompList.fLastUsedComp));
					}
				}
			}
			// Placeholders are written after the scan so the map is not changed while its values
			// are being iterated.
			if (vListToRemove != null) {
				for (int i = 0; i < vListToRemove.size(); i++) {
					ComposantsSet vCompSet = (ComposantsSet) vListToRemove.get(i);
					// The key is taken from the set's source URI.
					fMapCompSetByUri.put(vCompSet.fSource.hGetUri(), vCompSet.fId);
				}
			}
		}

		synchronized (fMapCompRootByUri) {
			Iterator vIt = fMapCompRootByUri.values().iterator();
			while (vIt.hasNext()) {
				ComposantRoot vCompRoot = (ComposantRoot) vIt.next();
				if (vCompRoot.fLastUsedComp < pLimit && vCompRoot.fLastUsedComp != 0) {
					vResult += vCompRoot.hEvalMemory();
					vIt.remove();
					if (HMemoryMgr.sTrace.hIsActive()) {
						HMemoryMgr.sTrace.hPublishDebug("Purge de " + vCompRoot.toString() + " car non utilisé depuis : " + new Date(vCompRoot.fLastUsedComp));
					}
				}
			}
		}

		// TODO on libere les autres aussi

		return vResult;
	}

	/**
	 * Parses the file with a fresh handler and returns the type it built, which may be null;
	 * callers log that case. On a parse failure the input stream is closed and the exception is
	 * rethrown with the file named.
	 */
	protected IHComposantType xLoadCompType(IHSource pSourceFc) throws Exception {
		XMLReader vParser = xGetXmlReader();
		XFcSaxHandler vSaxHandler = new XFcSaxHandler(this, sLoadOnlyBsRootDefinition);
		vSaxHandler.hSetXmlReader(vParser);
		InputSource vSource = null;
		try {
			vSaxHandler.hSetDocSourceFc(pSourceFc);
			vSource = new InputSource(pSourceFc.hGetInputStream());
			vSource.setSystemId(pSourceFc.hGetSystemId());
			vParser.setEntityResolver(pSourceFc);
			vParser.setContentHandler(vSaxHandler);
			vParser.parse(vSource);
			pSourceFc.hSetUsed();
			if (sTrace.hIsActive()) {
				sTrace.hPublishDebug("Compilation de la FC : " + pSourceFc);
			}
		} catch (LoadOnlyRootDefSaxException e) {
			// An early stop for root-only loading still marks the source used and returns whatever
			// the handler holds.
			pSourceFc.hSetUsed();
		} catch (Exception e) {
			if (vSource != null && vSource.getByteStream() != null) {
				vSource.getByteStream().close();
			}
			throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la feuille de comportement '" + pSourceFc + "'.");
		} finally {
			xFreeXmlReader(vParser);
		}
		return vSaxHandler.fCompType;
	}

	/**
	 * A root type replaces fCompTypeRoot and empties the root cache so every ComposantRoot is
	 * rebuilt. Any other type is appended to pNewList and pushed to each live set: swapped in when
	 * its root definitions equal the old type's, otherwise the old type's components are dropped
	 * and the new type queued.
	 */
	protected void xAddCompType(IHComposantType pCompType, List pNewList, IHComposantType pOldCompTypeToReplace) {
		if (pCompType.hGetCode().equals(CompTypeSet.sCodeCompTypeRoot)) {
			fCompTypeRoot = pCompType;
			synchronized (fMapCompRootByUri) {
				fMapCompRootByUri.clear();
			}
		} else {
			boolean vEqualsDefRoots = pOldCompTypeToReplace != null ? pOldCompTypeToReplace.wEqualsDefRoots(pCompType) : false;
			pNewList.add(pCompType);
			Iterator vIt;
			synchronized (fMapCompSetByUri) {
				// The values are copied under the map lock and then iterated without it, so each
				// set's own lock is taken while the map lock is free.
				vIt = new ArrayList(fMapCompSetByUri.values()).iterator();
			}

			while (vIt.hasNext()) {
				Object vValue = vIt.next();
				if (!(vValue instanceof ComposantsSet))
					continue;
				ComposantsSet vCompSet = (ComposantsSet) vValue;
				if (pOldCompTypeToReplace != null) {
					if (vEqualsDefRoots) {
						vCompSet.replaceCompType(pOldCompTypeToReplace, pCompType);
					} else {
						vCompSet.removeCompType(pOldCompTypeToReplace);
						vCompSet.addNewCompType(pCompType);
					}
				} else {
					vCompSet.addNewCompType(pCompType);
				}
			}
		}
	}

	/**
	 * Builds a new parser on every call: namespaces on, no validation, external DTD not loaded.
	 */
	protected final static XMLReader xGetXmlReader() throws Exception {
		SAXParser vResult = new SAXParser();
		vResult.setFeature("http://xml.org/sax/features/validation", false);
		vResult.setFeature("http://xml.org/sax/features/namespaces", true);
		vResult.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		vResult.setFeature("http://xml.org/sax/features/validation", false);
		return vResult;
	}

	protected final static void xFreeXmlReader(XMLReader pReader) {
		// Aucun pool de parseurs : rien à libérer
	}

	public String toString() {
		return "<jeuFc uri=\"" + fUriJeuFc + "\"/>";
	}

	/**
	 * Returns null when the source has no input stream. Otherwise it parses the source into an
	 * stree document through StreeDOMBuilder, marks every node complete and closes the stream; on
	 * failure it closes the stream and rethrows with the file named.
	 */
	protected Document xGetDocument(IHSource pSource) throws Exception {
		Document vDoc = null;
		if (sTrace.hIsActive()) {
			sTrace.hPublishDebug("Compilation du contenu : " + pSource);
		}
		InputStream vReader = pSource.hGetInputStream();
		if (vReader != null) {
			XMLReader vXmlReader = xGetXmlReader();
			InputSource vSaxSource = new InputSource();
			try {
				vXmlReader.setEntityResolver(pSource);
				vSaxSource.setByteStream(vReader);
				vSaxSource.setSystemId(pSource.hGetSystemId());
				vDoc = new DocumentImpl(8192); // Xalan 2.1.0 : seul le constructeur (taille du tampon de caractères) est public
				StreeDOMBuilder vContentHandler = new StreeDOMBuilder(vDoc);
				vXmlReader.setContentHandler(vContentHandler);

				try {
					// The lexical handler is optional; parsing goes on without it if the parser
					// refuses the property.
					vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler);
				} catch (SAXException se) {
					// nonfatal error, so just continue
				}

				vXmlReader.parse(vSaxSource);
				// Must run before the document is handed out; see xSetComplete.
				xSetComplete(vDoc);
				vReader.close();
			} catch (Exception e) {
				if (vReader != null) {
					vReader.close();
				}
				throw (Exception) HLogMgr.hAddMessage(e, "Le parsing du fichier " + pSource + " de l'espace source a échoué.");
			} finally {
				xFreeXmlReader(vXmlReader);
			}
		}
		return vDoc;
	}

	/**
	 * StreeDOMBuilder (Xalan 2.1.0) leaves the nodes it builds incomplete, and getFirstChild of an
	 * incomplete node waits for a parse to finish them: once parsed, the whole tree is complete.
	 */
	protected static void xSetComplete(Node pNode) {
		// Each node is marked complete before its children are read, so getFirstChild never waits;
		// recursion depth follows the document's nesting depth.
		if (pNode instanceof Parent)
			((Parent) pNode).setComplete(true);
		for (Node vCh = pNode.getFirstChild(); vCh != null; vCh = vCh.getNextSibling())
			xSetComplete(vCh);
	}

	/**
	 * Fully loads a type that was compiled in root-only mode. It parses the type's file again into
	 * the existing object, using a new instance of its class's loader and the type itself as alias
	 * resolver, then clears the root-only flag so later callers build components directly.
	 */
	protected void xReLoadCompType(IHComposantType pCompType) throws Exception {
		XMLReader vParser = xGetXmlReader();
		IWClasseComposant vClassComp = pCompType.hGetClasseComposant();
		IHComposantTypeLoader vLoader = (IHComposantTypeLoader) vClassComp.hGetLoaderClasse().newInstance();
		XInfoCompType vInfoCompType = (XInfoCompType) pCompType.wGetContenuMgrInfo();
		vLoader.hSetXmlReader(vParser);
		HContextDonnee vContextDonnee = new HContextDonnee(null, new PrefixResolverStatic(null));
		InputSource vSource = null;
		try {
			vContextDonnee.fDocSource = vInfoCompType.fSourceFc;
			vContextDonnee.fDocSource.hSetAliasResolver((IHAliasResolver) pCompType);
			vLoader.hSetCompType(pCompType);
			vLoader.hSetXmlReader(vParser);
			vLoader.hSetContextDonnee(vContextDonnee);
			vSource = new InputSource(vContextDonnee.fDocSource.hGetInputStream());
			vSource.setSystemId(vContextDonnee.fDocSource.hGetSystemId());
			vParser.setEntityResolver(vContextDonnee.fDocSource);
			vParser.setContentHandler(vLoader);
			vParser.parse(vSource);
			vInfoCompType.fSourceFc.hSetUsed();
			((HComposantType) pCompType).wSetOnlyRootDefinitionLoaded(false);

			if (sTrace.hIsActive()) {
				sTrace.hPublishDebug("Re-compilation de la FC : " + vContextDonnee.fDocSource);
			}
		} catch (Exception e) {
			throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la feuille de comportement '" + vContextDonnee.fDocSource + "'.");
		} finally {
			xFreeXmlReader(vParser);
		}
	}

	/**
	 * Holds the components built from one content source. Types added or replaced since the last
	 * build wait in fNewCompTypes until the next hGetComposants.
	 */
	public class ComposantsSet {
		protected IHSource	fSource				= null;

		protected String	fId					= null;

		/**
		 * Filled through xAddComp while types build components; null until the first build.
		 */
		protected List		fComps				= null;

		protected long		fLastUsedComp		= 0;

		protected List		fNewCompTypes		= null;

		public CompTypeSet getCompTypeSet() {
			return CompTypeSet.this;
		}

		/**
		 * Works only when nothing is built yet, a check is asked for, or types are pending. If
		 * hIsUpdated() is at least 0, every type in fCompTypes rebuilds fComps, so
		 * hLoadComposantTypes must already have run. Otherwise only pending types add to the
		 * existing list. Returns null if nothing was ever built and the source reports -1.
		 */
		public synchronized List hGetComposants(boolean pCheckUpdates) throws Exception {
			if (fComps == null || pCheckUpdates || fNewCompTypes != null) {

				if (fSource.hIsUpdated() >= 0) {
					if (fComps != null) {
						fComps.clear();
					} else {
						fComps = new ArrayList();
					}
					// A null document leaves fComps empty, but the source is still marked used and
					// pending types are cleared.
					Document vDoc = xGetDocument(fSource);
					List vCompTypes = fCompTypes;
					if (vDoc != null) {
						for (int i = 0; i < vCompTypes.size(); i++) {
							IHComposantType vCompType = (IHComposantType) vCompTypes.get(i);
							// A root-only type is fully loaded only when it can build from this
							// document.
							if (vCompType.isOnlyRootDefinitionLoaded()) {
								if (vCompType.hIsComposantPrincCreatable(vDoc, fSource, this)) {
									xReLoadCompType(vCompType);
									vCompType.hCreateComposantPrinc(vDoc, fSource, this);
								}
							} else {
								vCompType.hCreateComposantPrinc(vDoc, fSource, this);
							}
						}
					}
					fSource.hSetUsed();
					fNewCompTypes = null;

				} else if (fNewCompTypes != null && fNewCompTypes.size() > 0) {
					Document vDoc = xGetDocument(fSource);
					for (int i = 0; i < fNewCompTypes.size(); i++) {
						IHComposantType vCompType = (IHComposantType) fNewCompTypes.get(i);
						if (vCompType.isOnlyRootDefinitionLoaded()) {
							if (vCompType.hIsComposantPrincCreatable(vDoc, fSource, this)) {
								xReLoadCompType(vCompType);
								vCompType.hCreateComposantPrinc(vDoc, fSource, this);
							}
						} else {
							vCompType.hCreateComposantPrinc(vDoc, fSource, this);
						}
					}
					fSource.hSetUsed();
					fNewCompTypes = null;
				}
			}
			return fComps;
		}

		/**
		 * fComps must already exist, as it does once hGetComposants has started a build.
		 */
		public void xAddComp(IWComposant pComp) {
			fComps.add(pComp);
		}

		/**
		 * No duplicate check: the same type can be queued twice.
		 */
		public synchronized void addNewCompType(IHComposantType pCompType) {
			if (fNewCompTypes == null) {
				fNewCompTypes = new ArrayList();
			}
			fNewCompTypes.add(pCompType);
		}

		/**
		 * Matching is by identity: every pending occurrence goes, along with every component whose
		 * type is pCompType.
		 */
		public synchronized void removeCompType(IHComposantType pCompType) {
			if (fNewCompTypes != null) {
				for (int i = 0; i < fNewCompTypes.size();) {
					if (fNewCompTypes.get(i) == pCompType) {
						fNewCompTypes.remove(i);
					} else {
						i++;
					}
				}
			}
			if (fComps != null) {
				for (int i = 0; i < fComps.size();) {
					IWComposant vComp = (IWComposant) fComps.get(i);
					if (vComp.hGetComposantType() == pCompType) {
						fComps.remove(i); // TODO A faire sur la classs (free)
					} else {
						i++;
					}
				}
			}
		}

		/**
		 * If the old type is still pending, it has no components yet, so swapping its first
		 * occurrence is enough. Otherwise components of the old type are removed and the new type
		 * is queued so the next hGetComposants rebuilds them.
		 */
		public synchronized void replaceCompType(IHComposantType pOldCompType, IHComposantType pNewCompType) {
			if (fNewCompTypes != null) {
				for (int i = 0; i < fNewCompTypes.size(); i++) {
					if (fNewCompTypes.get(i) == pOldCompType) {
						fNewCompTypes.set(i, pNewCompType);
						return;
					}
				}
			}
			if (fComps != null) {
				for (int i = 0; i < fComps.size();) {
					IWComposant vComp = (IWComposant) fComps.get(i);
					if (vComp.hGetComposantType() == pOldCompType) { // S'il y a des comp => il y aussi des old semp-types !
						fComps.remove(i); // TODO A faire sur la classs (free)
						addNewCompType(pNewCompType);
					} else {
						i++;
					}
				}
			}
		}

		/**
		 * Flat 100000 per component, 0 before the first build.
		 */
		public long hEvalMemory() {
			long vResult = 0;
			if (fComps != null) {
				vResult = fComps.size() * 100000;
			}
			return vResult;
		}

		public String toString() {
			return "Composants issus de " + fSource;
		}
	}

	/**
	 * Holds the single root component of one source; the root type sets it through xSetComp when
	 * it builds from this object.
	 */
	public class ComposantRoot {
		protected IHSource	fSource				= null;

		protected IWComposant				fComp				= null;

		protected long						fLastUsedComp		= 0;

		public CompTypeSet getCompTypeSet() {
			return CompTypeSet.this;
		}

		public long hEvalMemory() {
			return 100000;
		}

		public String toString() {
			return "Composant racine issus de " + fSource;
		}

		/**
		 * Rebuilds only when nothing is built yet or a check is asked for, a root type is loaded,
		 * and hIsUpdated() is at least 0; otherwise it returns the current component, which may be
		 * null.
		 */
		public IWComposant hGetComposantRoot(boolean pCheckUpdates) throws Exception {
			if ((fComp == null || pCheckUpdates) && fCompTypeRoot != null && fSource.hIsUpdated() >= 0) {
				Document vDoc = xGetDocument(fSource);
				if (fCompTypeRoot.isOnlyRootDefinitionLoaded()) {
					if (fCompTypeRoot.hIsComposantPrincCreatable(vDoc, fSource, this)) {
						xReLoadCompType(fCompTypeRoot);
						fCompTypeRoot.hCreateComposantPrinc(vDoc, fSource, this);
					}
				} else {
					fCompTypeRoot.hCreateComposantPrinc(vDoc, fSource, this);
				}
			}
			return fComp;
		}

		public void xSetComp(IWComposant pComp) {
			fComp = pComp;
		}
	}

}
