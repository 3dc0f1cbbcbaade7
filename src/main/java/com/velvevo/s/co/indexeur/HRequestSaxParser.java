/*
 * Builds an IWRequest from an XML query, given either as text parsed by a pooled SAX reader or as
 * a DOM node replayed into the same handler. The requete element creates the first request on a
 * named table. Each ou, sauf, liende or lienvers element pushes the current request on a stack and
 * may attach a sub-request to it, which stays current until its end tag pops the parent back. Each
 * index element collects key values from itself and its val children into a shared list, and its
 * end tag applies them as one restriction on the current request. When the tags balance, the
 * request left current at the end is the one created by requete, and that request is returned.
 */
package com.velvevo.s.co.indexeur;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parseur SAX de l'écriture des requêtes en XML
 */
public class HRequestSaxParser extends DefaultHandler {
	/**
	 * Matched against the local name in startElement and endElement; elements with any other name
	 * are ignored.
	 */
	public static final String TAG_REQUETE = "requete";
	public static final String TAG_INDEX = "index";
	public static final String TAG_VAL = "val";
	public static final String TAG_OU = "ou";
	public static final String TAG_SAUF = "sauf";
	public static final String TAG_LIENDE = "liende";
	public static final String TAG_LIENVERS = "lienvers";
	
	/**
	 * table is read by requete, liende and lienvers; idligne is read by those and by ou and sauf,
	 * and restricts to a single row id.
	 */
	public static final String TAG_XXX_ATT_TABLE = "table";
	public static final String TAG_XXX_ATT_IDLIGNE = "idligne";
	
	/**
	 * code selects an index of the current request's table; cle, de and a give one key and its
	 * integer bounds.
	 */
	public static final String TAG_INDEX_ATT_CODE = "code";
	public static final String TAG_INDEX_ATT_CLE = "cle";
	public static final String TAG_INDEX_ATT_DE = "de";
	public static final String TAG_INDEX_ATT_A = "a";
	
	public static final String TAG_LIEN_ATT_ROLE = "role";
	
	
	/**
	 * Enclosing requests are saved here when ou, sauf, liende or lienvers opens, and the matching
	 * end tag removes them from the end.
	 */
	IWIndexeur fIndexeur = null;
	ArrayList fStackRequest = null;
	/**
	 * Receives every restriction and is also the parse result.
	 */
	IWRequest fCurrentRequest = null;

	/**
	 * Non-null only between the start and end of an index element; fListValues is reused by each
	 * index element.
	 */
	IWIndex fCurrentIndex = null;
	ArrayList fListValues = null;
	
	/**
	 * Pour lire une requête en XML
	 */
	public static final IWRequest hParseRequest(IWIndexeur pIndexeur, String pRequest) throws Exception {
		// Récupère le reader depuis le pool de reader
		XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(false, false, false );
		// Each call needs a fresh handler because the parse state lives in its fields.
		HRequestSaxParser vSaxHandler = new HRequestSaxParser();
		try {
			vSaxHandler.hSetIndexeur(pIndexeur);
			vReader.setContentHandler(vSaxHandler);
			// The finally block returns the reader to the pool even when parsing throws.
			vReader.parse(new InputSource( new StringReader( pRequest)));
		} finally {
			// Libére le reader
			HPoolXmlReader.hGet().hFreeXmlReader(vReader);
		}
		return vSaxHandler.hGetRequestResult();
	}

	public static final IWRequest hParseRequest( IWIndexeur pIndexeur, Node pNode ) throws Exception {
	    HRequestSaxParser vSaxHandler = new HRequestSaxParser();
	    vSaxHandler.hSetIndexeur(pIndexeur);
        // An identity transform replays the DOM node as SAX events into the handler, so both entry
        // points share the same element logic.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(pNode), new SAXResult(vSaxHandler));
        return vSaxHandler.hGetRequestResult();
	}
	
	public final void hSetIndexeur(IWIndexeur pIndexeur) {
		fIndexeur = pIndexeur;
	}
	
	@Override
	public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
		try {
			if (TAG_REQUETE.equals(pLocalName)){
				String vCodeTable = pAttributes.getValue ( TAG_XXX_ATT_TABLE);
				IWTable vTable = fIndexeur.hGetTable(vCodeTable);
				if ( vTable == null) {
					throw new SAXException("La table '"+vCodeTable+"' est inconnue.");
				} else {
					fCurrentRequest = fIndexeur.hCreateRequest( vTable);
					String vId = pAttributes.getValue( TAG_XXX_ATT_IDLIGNE);
					if ( vId != null) {
						fCurrentRequest.hRestrictId( vId);
					}
				}				
			} else if (TAG_INDEX.equals(pLocalName)) {
				String vCodeIndex = pAttributes.getValue(TAG_INDEX_ATT_CODE);
				// An index before any requete finds fCurrentRequest null, and the resulting
				// exception is wrapped by the last catch.
				fCurrentIndex = fCurrentRequest.hGetTable().hGetIndex( vCodeIndex);
				if ( fCurrentIndex == null) {
					throw new SAXException("L'index '" + vCodeIndex + "' n'existe pas dans la table '" + fCurrentRequest.hGetTable().hGetCode()+"'.");
				}
				if ( fListValues != null) {
					fListValues.clear();
				} else {
					fListValues = new ArrayList();
				}
				// The index element may itself carry a cle, so its own attributes are read before
				// those of any val child.
				xReadValues( pAttributes);
			} else if (TAG_VAL.equals(pLocalName)) {
				// fCurrentIndex is reset at the end of each index, so this also rejects val after
				// a closed index.
				if ( fCurrentIndex == null) {
					throw new SAXException("Un élément '" + TAG_VAL + "' est défini en dehors d'un élément '" + TAG_INDEX+"'.");
				} else {
					xReadValues( pAttributes);
				}
			} else if (TAG_OU.equals(pLocalName)) {
				if ( fStackRequest == null) {
					fStackRequest = new ArrayList();
				}
				// The ou branch is a new request on the same table joined to the parent by union.
				fStackRequest.add( fCurrentRequest);
				IWRequest vNewReq = fIndexeur.hCreateRequest( fCurrentRequest.hGetTable());
				fCurrentRequest.hUnion( vNewReq);
				fCurrentRequest = vNewReq;
				
				String vId = pAttributes.getValue( TAG_XXX_ATT_IDLIGNE);
				if ( vId != null) {
					fCurrentRequest.hRestrictId( vId);
				}			
				
			} else if (TAG_SAUF.equals(pLocalName)) {
				if ( fStackRequest == null) {
					fStackRequest = new ArrayList();
				}
				fStackRequest.add( fCurrentRequest);
				IWRequest vNewReq = fIndexeur.hCreateRequest( fCurrentRequest.hGetTable());
				// The sauf branch is joined by exclusion, so rows it matches are removed from the
				// parent's result.
				fCurrentRequest.hExclude( vNewReq);
				fCurrentRequest = vNewReq;
				
				String vId = pAttributes.getValue( TAG_XXX_ATT_IDLIGNE);
				if ( vId != null) {
					fCurrentRequest.hRestrictId( vId);
				}
			} else if (TAG_LIENDE.equals(pLocalName)) {
				String vCodeRole = pAttributes.getValue(TAG_LIEN_ATT_ROLE);
				String vCodeTable = pAttributes.getValue ( TAG_XXX_ATT_TABLE);
				IWTable vTable = fIndexeur.hGetTable( vCodeTable);
				if ( vTable == null) {
					throw new SAXException("La table '"+vCodeTable+"' déclarée dans un lien est inconnue.");
				} else { 
					// liende looks up the role from the named table to the current table; lienvers
					// looks it up the other way.
					IWRole vRole = fIndexeur.hGetRole(vTable, vCodeRole, fCurrentRequest.hGetTable());
					if (vRole == null) {
						throw new SAXException("Le role '" + vCodeRole + "' de la table '"+vCodeTable+"' vers la table '"+ fCurrentRequest.hGetTable().hGetCode() + "' est inconnu.");
					}
					if ( fStackRequest == null) {
						fStackRequest = new ArrayList();
					}
					// The push happens even when idligne leaves the current request unchanged, so
					// the matching end tag always has something to pop.
					fStackRequest.add( fCurrentRequest);
					
					String vId = pAttributes.getValue( TAG_XXX_ATT_IDLIGNE);
					if ( vId != null) {
						// With an id, the link targets that one row and no sub-request opens, so
						// index elements inside still restrict the parent.
						fCurrentRequest.hRestrictTo( vId, vRole);
					} else {
						IWRequest vNewReq = fIndexeur.hCreateRequest( vTable);
						fCurrentRequest.hRestrictTo( vNewReq, vRole);
						// Without an id, restrictions inside liende apply to a new request on the
						// linked table.
						fCurrentRequest = vNewReq;
					}
				}
			} else if (TAG_LIENVERS.equals(pLocalName)) {
				String vCodeRole = pAttributes.getValue(TAG_LIEN_ATT_ROLE);
				String vCodeTable = pAttributes.getValue ( TAG_XXX_ATT_TABLE);
				IWTable vTable = fIndexeur.hGetTable( vCodeTable);
				if ( vTable == null) {
					throw new SAXException("La table '"+vCodeTable+"' déclarée dans un lien est inconnue.");
				} else {
					IWRole vRole = fIndexeur.hGetRole(fCurrentRequest.hGetTable(), vCodeRole, vTable);
					if (vRole == null) {
						throw new SAXException("Le role '" + vCodeRole + "' de la table '"+ fCurrentRequest.hGetTable().hGetCode() + "' vers la table '" + vCodeTable + "' est inconnu.");
					}
					if ( fStackRequest == null) {
						fStackRequest = new ArrayList();
					}
					fStackRequest.add( fCurrentRequest);
					
					String vId = pAttributes.getValue( TAG_XXX_ATT_IDLIGNE);
					if ( vId != null) {
						// Same scheme as liende with the role direction reversed.
						fCurrentRequest.hRestrictFrom( vRole, vId);
					} else {
						IWRequest vNewReq = fIndexeur.hCreateRequest( vTable);
						fCurrentRequest.hRestrictFrom( vRole, vNewReq);
						fCurrentRequest = vNewReq;
					}
				}
			}
		} catch (SAXException e) {
			// A SAXException is passed through unchanged; any other exception is wrapped and its
			// message added through HLogMgr.
			throw e;
		} catch (Exception e){
			throw (SAXException) HLogMgr.hAddMessage( new SAXException(e),HLogMgr.hGetMessage(e));
		}
	}
	
	@Override
	public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
		if ( fCurrentIndex != null && TAG_INDEX.equals(pLocalName)) {
			String vType = fCurrentIndex.hGetType();
			if ( vType.equals( IWIndex.TYPE_ALPHA)) {
				// A single value uses the scalar overload. With no values, an empty array is still
				// passed as a restriction.
				if ( fListValues.size() == 0) {
					fCurrentRequest.hRestrictAlpha( fCurrentIndex, new String[]{});
				} else if ( fListValues.size() == 1) {
					fCurrentRequest.hRestrictAlpha( fCurrentIndex, (String) fListValues.get(0));
				} else {
					fCurrentRequest.hRestrictAlpha( fCurrentIndex,(String[]) fListValues.toArray(new String[ fListValues.size()]));
				}
			} else if ( vType.equals( IWIndex.TYPE_ALPHABORNEINT)) {
				// Values are stored as triplets of key, min and max.
				if ( fListValues.size() == 0) {
					fCurrentRequest.hRestrictAlphaBorneInt( fCurrentIndex, new String[]{}, new int[]{},new int[]{});
				} else if ( fListValues.size() == 3) {
					// A missing or non-numeric bound keeps the open bound; for example, de="5"
					// with no a gives 5 to Integer.MAX_VALUE.
					int vMin = Integer.MIN_VALUE;
					int vMax = Integer.MAX_VALUE;
					try {
						vMin = Integer.parseInt((String)fListValues.get( 1));
					} catch( Exception ignore){}
					try {
						vMax = Integer.parseInt((String)fListValues.get( 2));
					} catch( Exception ignore){}
					fCurrentRequest.hRestrictAlphaBorneInt( fCurrentIndex, (String) fListValues.get(0), vMin, vMax);
				} else {
					// Six values give vNb = 2, with keys at 0 and 3, mins at 1 and 4 and maxs at 2
					// and 5.
					int vNb = fListValues.size()/3;
					String[] vCles = new String[vNb];
					int[] vMins = new int[vNb];
					int[] vMaxs = new int[vNb];
					int vIdx = 0;
					for (int i = 0; i < vNb; i++) {
						int vMin = Integer.MIN_VALUE;
						int vMax = Integer.MAX_VALUE;
						try {
							vMin = Integer.parseInt((String)fListValues.get(vIdx + 1));
						} catch( Exception ignore){}
						try {
							vMax = Integer.parseInt((String)fListValues.get(vIdx + 2));
						} catch( Exception ignore){}
						vCles[i] = (String)fListValues.get( vIdx);
						vMins[i] = vMin;
						vMaxs[i] = vMax;
						vIdx += 3;
					}
					fCurrentRequest.hRestrictAlphaBorneInt( fCurrentIndex, vCles, vMins,vMaxs);
				}
			}
			// Cleared so that a later val is rejected and a later end tag of index does nothing.
			fCurrentIndex = null;
		} else if ( TAG_OU.equals(pLocalName) ||TAG_SAUF.equals(pLocalName) || TAG_LIENDE.equals(pLocalName)|| TAG_LIENVERS.equals(pLocalName)) {
			// Restores the parent pushed by the matching start tag.
			fCurrentRequest = (IWRequest) fStackRequest.remove( fStackRequest.size()-1);
		}
	}	

	/**
	 * Lecture des valeurs suivant le type d'index
	 */
	protected void xReadValues( Attributes pAttributes) throws SAXException {
		String vType = fCurrentIndex.hGetType();
		if ( vType.equals( IWIndex.TYPE_ALPHA)) {
			String vCle = pAttributes.getValue( TAG_INDEX_ATT_CLE);
			if ( vCle != null) {
				fListValues.add( vCle);
			}
		} else if ( vType.equals( IWIndex.TYPE_ALPHABORNEINT)) {
			// Three entries are added even when de or a is absent, which keeps the triplets
			// aligned; a val without cle adds nothing.
			String vCle = pAttributes.getValue( TAG_INDEX_ATT_CLE);
			if ( vCle != null) {
				fListValues.add( vCle);
				fListValues.add( pAttributes.getValue( TAG_INDEX_ATT_DE));
				fListValues.add( pAttributes.getValue( TAG_INDEX_ATT_A));
			}			
		} else {
			throw new SAXException("Le type de donnée '" + vType +"' est inconnu dans cette méthode de parsing");
		}
	}

	/**
	 * Only meaningful once parsing has finished.
	 */
	public IWRequest hGetRequestResult() {
		return fCurrentRequest;
	}	
}
