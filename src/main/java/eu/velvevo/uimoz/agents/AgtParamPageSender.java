package eu.velvevo.uimoz.agents;

import com.velvevo.m.ge.composant.param.HDialogParamEntry;
import com.velvevo.m.ge.composant.param.HDialogParamPage;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.StringReader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>Génère le XML d'une page de l'arbre d'adminitration:
 * <pre>
 * {@code <paramPage title="titre" dialogPath="path">}{@code
 *  <content>
 *   <h1>Hello World</h1>
 *   <inputText dialogPath="path de l'agent" title="titre de l'agent" defaultValue="valeur par défaut" (value="valeur si personnalisée")>
 *   <a href="path relatif">
 *   <div>
 *  </content>
 *  <map>}{@code
 *  <childPage title="titre de l'enfant" dialogPath="path de l'enfant" (children="true")>
 *  ...}{@code
 *  </map>
 * </paramPage>}
 * </pre></p>
 * <pre>
 * <b>Contenu</b>
 *  L'élément {@code <content>} permet de mettre du XHTML pour la mise en forme de la page.
 *  Les composants désignent par leur attribut "agent" un dialogue de type "paramètre de support",
 *  dont le path est écrit dans l'attribut "dialogPath". Les composants utilisés sont:
 *  {@code <inputText agent="..."> <inputTextArea ...> <inputColor ...> <inputCheckBox ...> <inputCheckBoxImg ...> <inputEnum ...> <inputFile ...>}
 * <b>children</b> dans l'élément &lt;childPage&gt; permet de savoir s'il y a une arborecence sous ce noeud ou non.
 *  (Pour permettre l'affichage éventuel d'un sigle pour ouvrir ou fermer son contenu.)
 * Si un composant de la partie &lt;content&gt; pointe sur un dialogue qui n'est pas de type
 * "paramètre de support", l'erreur est signalée dans les logs.
 * </pre>
 */
public class AgtParamPageSender extends SenderHttpResponseBase{
	
	/**
	 * Classe "SAX.handler" permettant de parcourir le node "map" de la page et de générer la liste des enfants.
	 */
	static protected class XListPagesSaxHandler extends DefaultHandler {
		
		/**
		 * Dialogue du noeud courant de la page 
		 */
		HDialogParamPage fParentDialogPage = null;
			
		/**
		 * Flux xml en sortie.
		 */
		IXmlWriter fWriter= null;
		
		/**
		 * Contrustructeur
		 */
		public XListPagesSaxHandler(HDialogParamPage pParentDialogPage, IXmlWriter pWriter) {
			fParentDialogPage= pParentDialogPage;
			fWriter = pWriter;
		}
		
		/**
		 * Ouverture d'un tag XML
		 * @param pLocalName: Contient le nom de la balise
		 * @param pAttributes: Contient les attributs de la balise
		 */
		@Override
		public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
			// Only page elements produce output. Every other element of the sub-page list is
			// ignored.
			if(pLocalName.equals("page")) {
				try{
					String vRef = pAttributes.getValue("ref");
						
					// The ref must lead to an HDialogParamPage. A failure is logged and that entry
					// is skipped, so the rest of the list is still written.
					HDialogParamPage vPage = (HDialogParamPage)fParentDialogPage.goToDialog(vRef);
					if (vPage!=null) {
						// on remplit la balise
						fWriter.writeStartTag("childPage"); {
							// attributs dialogPath et title
							fWriter.writeAttribute("dialogPath", vPage.getCanonicalUrl());
							fWriter.writeAttribute("title", vPage.getAgent().getAgtTitle(vPage));
							
							// attribut children, qu's'il y a des enfants
							String vChilds=vPage.hGetSubPages();
							if(vChilds!=null && vChilds.length()>0){
								fWriter.writeAttribute("children", "true");
							}
						}
						// Each child is written as an empty childPage element.
						fWriter.writeEndEmptyTag();
					}
				}catch (Exception e) {
					LogMgr.publishException(e);
				}
			}
		}
	}
	
	/**
	 * Classe "SAX.handler" permettant de parcourir le contenu de la page et de les interprêter pour écrire ces informations en XML.
	 */
	static protected class XContentPageSaxHandler extends DefaultHandler {
		
		/**
		 * Dialogue courant 
		 */
		HDialogParamPage fDialogPage = null;
			
		/**
		 * Flux xml en sortie.
		 */
		IXmlWriter fWriter= null;
		
		/**
		 * Contrustructeur
		 */
		public XContentPageSaxHandler(HDialogParamPage pParentDialogPage, IXmlWriter pWriter) {
			fDialogPage= pParentDialogPage;
			fWriter = pWriter;
		}
		
		/**
		 * Ouverture d'un tag XML
		 * @param pLocalName: Contient le nom de la balise
		 * @param pAttributes: Contient les attributs de la balise
		 */
		@Override
		public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
			// Any failure is logged and parsing goes on with the next event.
			try{
				// si on a un composant
				if(pLocalName.equals("inputText")
					|| pLocalName.equals("inputTextArea")
					|| pLocalName.equals("inputColor")
					|| pLocalName.equals("inputCheckBox")
					|| pLocalName.equals("inputCheckBoxImg")
					|| pLocalName.equals("inputEnum")
					|| pLocalName.equals("inputFile")
				  ){
					// on va chercher le dialogue référencé
					String vUrlAgent = pAttributes.getValue("agent");
					IDialog vDial = fDialogPage.goToDialog(vUrlAgent);
					if(vDial!= null && vDial instanceof HDialogParamEntry){
						HDialogParamEntry vDialEntry=(HDialogParamEntry)vDial;
						// on remplit la balise
						if(vDialEntry!=null){
							//Les attributs:
							fWriter.writeStartTag(pLocalName); {
								// Computed attributes come first. All source attributes are then
								// copied after them, including agent.
								fWriter.writeAttribute("dialogPath", vDialEntry.getAgent().getAgtUri());	// Chemin du dialogue
								fWriter.writeAttribute("title", vDialEntry.getAgent().getAgtTitle(fDialogPage)); // Titre de l'agent
								fWriter.writeAttribute("defaultValue", vDialEntry.hGetParamDefaultValue()); 	// Valeur par défaut
								
								// "value" uniquement si personnalisé
								if(vDialEntry.hIsPersonnalized()) {
									fWriter.writeAttribute("value", vDialEntry.hGetParamValue());
								}
								
								// "error" si erreur
								String vErr = vDialEntry.hGetParamError();
								if(vErr.length()>0){
									fWriter.writeAttribute("error", vDialEntry.hGetParamError());
								}
								
								// Ajout des autres attributs provenants de la source
								for(int i=0; i<pAttributes.getLength(); i++) {
									String vName = pAttributes.getLocalName(i);
									fWriter.writeAttribute(vName, pAttributes.getValue(i));
								}
							}
							// Left open. endElement closes it, as it does every element.
							fWriter.writeEndOpenTag();
						}
					}else{
						// An unresolved agent, or an agent of another type, still gets an opening
						// tag that endElement closes. Only the second case is logged.
						fWriter.writeOpenTag(pLocalName);
						//TODO gérer ce cas à la sortie?
						if(vDial!=null){
							LogMgr.publishException("Un noeud "+pLocalName+" pointe sur un agent '"+vUrlAgent+"' qui n'est pas du type paramètre de support.");
						}
					}
				}else{
					// Other elements, XHTML included, are copied with their attributes by local
					// name.
					if(pAttributes.getLength()>0) {
						fWriter.writeStartTag(pLocalName);
						for(int i=0; i<pAttributes.getLength(); i++) {
							fWriter.writeAttribute(pAttributes.getLocalName(i), pAttributes.getValue(i));
						}
						fWriter.writeEndOpenTag();
					} else{
						fWriter.writeOpenTag(pLocalName);
					}
				}
			}catch (Exception e) {
				LogMgr.publishException(e);
			}
		}
		
		/**
		 * Contenu d'un tag XML
		 * @param pCh: Contenu la balise
		 * @param pStart: Position de  début 
		 * @param pLength: Longueur du contenu
		 */
		@Override
		public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
			try{
				// Text inside every element, component or not, is copied.
				fWriter.writeText(pCh, pStart, pLength);
			}catch (Exception e) {
				LogMgr.publishException(e);
			}
		}
		
		/**
		 * Fermeture d'un tag XML
		 * @param pLocalName: Contient le nom de la balise
		 */
		@Override
		public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
			try{
				// Every element opened in startElement is closed here, so start and end tags pair
				// up.
				fWriter.writeCloseTag(pLocalName);
			}catch (Exception e) {
				LogMgr.publishException(e);
			}
		}
	}
	
	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception{
		// The dialog must be an HDialogParamPage. Any other type throws, and sendDialogResult
		// reports it.
		HDialogParamPage vDialog = (HDialogParamPage)pDialog;
		
		//TODO mettre en place la sécurité?
		pResp.setContentType("text/xml; charset=UTF-8");
		Writer vW = getWriterUTF8(pResp);
		IXmlWriter vWriter = new XmlWriterAppendable(vW);
		try{
			//le noeud racine
			vWriter.writeStartTag("paramPage"); {
				//On fixe les attributs dialogPath et title
				vWriter.writeAttribute("dialogPath", vDialog.getCanonicalUrl());
				vWriter.writeAttribute("title", vDialog.getAgent().getAgtTitle(vDialog));
			}
			vWriter.writeEndOpenTag();
			
			
			//Content
			String vContent = vDialog.hGetContent();
			// An empty content string writes no content element at all.
			if (vContent.length() > 0) {
				vWriter.writeStartTag("content");
					// The XHTML namespace is declared on content because the copied elements carry
					// no prefix.
					vWriter.writeAttribute("xmlns", "http://www.w3.org/1999/xhtml");
				vWriter.writeEndOpenTag();
				XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
				vReader.setContentHandler(new XContentPageSaxHandler(vDialog, vWriter));
				// The handler writes straight into vWriter, between the content tags.
				vReader.parse(new InputSource(new StringReader(vContent)));
				vWriter.writeCloseTag("content");
				// The pooled reader is returned once parsing is done.
				PoolXmlReader.singleton().freeXmlReader(vReader);
			}
			
			
			//Les sous-pages
			String vSubPages = vDialog.hGetSubPages();
			// An empty sub-page list writes no map element. Otherwise map holds only childPage
			// entries.
			if (vSubPages.length() > 0) {
				vWriter.writeOpenTag("map");
				XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
				vReader.setContentHandler(new XListPagesSaxHandler(vDialog, vWriter));
				vReader.parse(new InputSource(new StringReader(vSubPages)));
				vWriter.writeCloseTag("map");
				PoolXmlReader.singleton().freeXmlReader(vReader);
			}
			
			//Fin du xml
			vWriter.writeCloseTag("paramPage");
		}finally{
			// Closing flushes the UTF-8 writer into the response, even when a parse fails.
			vWriter.close();
		}
	}
}
