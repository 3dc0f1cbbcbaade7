package com.velvevo.s.co.indexeur;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parcourt un flux XML décrivant des raws à traiter par l'indexeur.
 * <br>Chaque balise principale correspondant à une table porte une action (creer, supprimer, lier, delier) et un identifiant de ligne.
 * Les balises filles décrivent les valeurs d'index (creer) ou les liens (liende, lienvers).
 */
public class HRawSaxParser extends DefaultHandler{
	/**
	 * The action constants are compared by identity later on, so startElement replaces fAction
	 * with these constants.
	 */
	public static final String ACTION_CREER="creer";
	public static final String ACTION_SUPPRIMER="supprimer";
	public static final String ACTION_LIER="lier";
	public static final String ACTION_DELIER="delier";
	public static final String TAG_LIENDE="liende";
	public static final String TAG_LIENVERS="lienvers";
	public static final String TAG_XXX_ATT_ACTION="action";
	public static final String TAG_XXX_ATT_IDLIGNE="idligne";
	public static final String TAG_LIEN_ATT_ROLE="role";
	public static final String TAG_LIEN_ATT_TABLE="table";
	public static final String TAG_XXX_ATT_CLE="cle";
	public static final String TAG_XXX_ATT_DE="de";
	public static final String TAG_XXX_ATT_A="a";
	IWIndexeur fIndexeur= null;
	IWRawDef fCurrentRaw= null;
	String fAction= null;
	/**
	 * Depth below the main tag: 0 when it opens, +1 for each child start, -1 for each end. The raw
	 * is flushed when an end is seen at 0.
	 */
	int fCountNode= 0;

	/**
	 * Lorsque une balise est fermée. Si c'est la fin de la balise principale d'une création, on met à jour l'index avec le raw.
	 *
	 */
	public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
		try{
			// Si on a pas encore créé d'objet, c'est que l'on est dans une balise inconnu donc on ne fait rien
			if(fCurrentRaw!=null){
	 			// Si on remonte au niveau d'ouverture principal
				if(fCountNode==0 && fAction==ACTION_CREER){
					// On ajoute ou on met à jour le raw
					fIndexeur.hAddOrUpdateRaw(fCurrentRaw);
				}
				// Fin de la balise principale : le raw suivant repart de zéro
				if(fCountNode==0){
					fCurrentRaw= null;
				}
				// On décrémente le compteur de balise
				fCountNode--;
			}
		}catch(SAXException ex){
			// Already a SAXException, so it is rethrown as is to avoid wrapping it twice.
			throw ex;
		}catch(Exception ex){
			// SAX callbacks can only throw SAXException, so other failures are wrapped together
			// with their logged message.
			throw (SAXException)HLogMgr.hAddMessage(new SAXException(ex), HLogMgr.hGetMessage(ex));
		}
	}

	/**
	 * On parse et on demande la mise à jour des raws.
	 *
	 * @param pIndexeur l'indexeur à utiliser
	 * @param pRawsToTreat le texte à indexé
	 * @throws Exception si on arrive pas à indexé pour une raison ou une autre.
	 */
	static final public void hParseRaws(IWIndexeur pIndexeur, String pRawsToTreat) throws Exception{
		// The reader comes from a shared pool and is returned in the finally block even when
		// parsing fails.
		XMLReader vReader= HPoolXmlReader.hGet().hGetXmlReader(false, false, false);
		try{
 			HRawSaxParser vSaxHandler= new HRawSaxParser();
 			vSaxHandler.hSetIndexeur(pIndexeur);
 			vReader.setContentHandler(vSaxHandler);
 			vReader.parse(new InputSource(new StringReader(pRawsToTreat)));
		}finally{
			HPoolXmlReader.hGet().hFreeXmlReader(vReader);
		}
	}

	/**
	 * Fixe l'indexeur à utiliser
	 *
	 */
	final public void hSetIndexeur(IWIndexeur pIndexeur){
		fIndexeur= pIndexeur;
	}

	/**
	 * Lorque on lit une balise ouverte (avec ou sans attributs). On décide ce que l'on interprete puis on crée l'objet d'indexation ou on incrémente le count de
	 * la balise.
	 *
	 */
	public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
		try{
			// Si on a pas encore d'objet
			if(fCurrentRaw==null){
	 			// On regarde si la balise est une table de la base
				IWTable vTable= fIndexeur.hGetTable(pLocalName);
				// On regarde si on a un identifiant passé en paramètre, c'est obligatoire
				String vId= pAttributes.getValue(TAG_XXX_ATT_IDLIGNE);
				// On regarder avec une action
				fAction= pAttributes.getValue(TAG_XXX_ATT_ACTION);
				// Si c'est dans la liste on créé l'objet
				if(vTable!=null){
					// Si on demande une création
					if(ACTION_CREER.equals(fAction)){
						// Stores the constant rather than the attribute string so that later ==
						// comparisons match.
						fAction = ACTION_CREER;
						// On créé le pseudRaw
						fCurrentRaw= fIndexeur.hCreateRawDef(vTable);
						// On y colle son id
						fCurrentRaw.hSetId(vId);
					}else if(ACTION_SUPPRIMER.equals(fAction)){
						// Removal is done at once on the opening tag; no raw is created for it.
						fAction = ACTION_SUPPRIMER;
						// Suppression
						fIndexeur.hRemoveRaw(vTable, vId);
					}else if(ACTION_LIER.equals(fAction)){
						fAction = ACTION_LIER;
						// On créé le pseudRaw
						fCurrentRaw= fIndexeur.hCreateRawDef(vTable);
						// On y colle son id
						fCurrentRaw.hSetId(vId);
					}else if(ACTION_DELIER.equals(fAction)){
						fAction = ACTION_DELIER;
						// On créé le pseudRaw
						fCurrentRaw= fIndexeur.hCreateRawDef(vTable);
						// On y colle son id
						fCurrentRaw.hSetId(vId);
					}else{
						// Reached only for a known table: an unknown or missing action fails the
						// whole parse.
						throw new SAXException("L'action '"+ fAction +"' est inconnue.");
					}
					// On commence à compter à 0
					fCountNode= 0;
				}
			}else{
				// Lors de la création
				if(ACTION_CREER == fAction){
					// On regarde si la balise est connu pour l'index
					IWIndex vIndex= fCurrentRaw.hGetTable().hGetIndex(pLocalName);
					// Child tags that are not an index of the table are skipped, but they are
					// still counted in fCountNode.
					if(vIndex!=null){
						// For alphaborneint, a missing or non-numeric de or a attribute makes
						// parseInt throw, which ends up as a SAXException.
						String vType= vIndex.hGetType();
						// Le type est un alpha
						if(vType=="alpha"){
							// On ajout la valeur à l'index
							fCurrentRaw.hAddValeurAlpha(vIndex, pAttributes.getValue(TAG_XXX_ATT_CLE));
						}else if(vType=="alphaborneint"){
							// On ajout la valeur à l'index
							fCurrentRaw.hAddValeurAlphaBorneInt(vIndex, pAttributes.getValue(TAG_XXX_ATT_CLE), Integer.parseInt(pAttributes.getValue(TAG_XXX_ATT_DE)), Integer.parseInt(pAttributes.getValue(TAG_XXX_ATT_A)));
						}else{
							throw new SAXException("Le type de donnée '"+ vType +"' est inconnu dans cette méthode de parsing");
						}
					}
				}else if(ACTION_LIER == fAction || ACTION_DELIER == fAction){
					// On récupère la table
					String vCodeTable= pAttributes.getValue(TAG_LIEN_ATT_TABLE);
					// The linked table is mandatory on link children; an unknown code aborts the
					// parse.
					IWTable vTable= fIndexeur.hGetTable(vCodeTable);
					if(vTable==null){
						throw new SAXException("La table '"+ vCodeTable +"' est inconnue.");
					}
					String vIdFrom= null;
					String vIdTo= null;
					String vCodeRole= pAttributes.getValue(TAG_LIEN_ATT_ROLE);
					IWRole vRole= null;
					// liende links from the given row to the current raw; lienvers links from the
					// current raw to the given row.
					if(TAG_LIENDE.equals(pLocalName)){
						vRole= fIndexeur.hGetRole(vTable, vCodeRole, fCurrentRaw.hGetTable());
						if(vTable==null){
							throw new SAXException("Le role '"+ vCodeRole +"' de la table '"+ vCodeTable + "' vers la table '"+ fCurrentRaw.hGetTable().hGetCode() +"' est inconnu.");
						}
						vIdFrom= pAttributes.getValue(TAG_XXX_ATT_IDLIGNE);
						vIdTo= fCurrentRaw.hGetId();
					}else if(TAG_LIENVERS.equals(pLocalName)){
						vRole= fIndexeur.hGetRole(vTable, vCodeRole, fCurrentRaw.hGetTable());
						if(vTable==null){
							throw new SAXException("Le role '"+ vCodeRole +"' de la table '"+ fCurrentRaw.hGetTable().hGetCode() + "' vers la table '"+ vCodeTable +"' est inconnu.");
						}
						vIdFrom= fCurrentRaw.hGetId();
						vIdTo= pAttributes.getValue(TAG_XXX_ATT_IDLIGNE);
					}
					if(ACTION_LIER == fAction) {
						fIndexeur.hAddLink(vIdFrom, vRole, vIdTo);
					}else {
						fIndexeur.hRemoveLink(vIdFrom, vRole, vIdTo);
					}
				}
				// Quelque soit la balise, on incrémente le count
				fCountNode++;
			}
		}catch(SAXException ex){
			throw ex;
		}catch(Exception ex){
			throw (SAXException)HLogMgr.hAddMessage(new SAXException(ex), HLogMgr.hGetMessage(ex));
		}
	}

}
