package com.velvevo.c.co.servlets;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.WUniversHandle;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler;
import com.velvevo.s.fw.util.xml.HSaxParsingEnCours;

import java.net.URL;
import java.net.URLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Cette classe hérite de la classe de base <code>HInitAppSaxHandler</code>. 
 * Le handler ajoute le traitement de balises complémentaires pour les univers de contenu :
 * <ul>
 * 		<li>La balise <code>univers</code> ajoute un univers en appelant
 * 		    <code>HUniversMgr.hGetUniversHandle</code>.</li>
 * 		<li>La balise <code>jeuTransformations</code> permet de créer un manager de transformation.</li>
 * 		<li>La balise <code>transformation</code>, fille de <code>jeuTransformations</code>,
 * 		permet de gérer une transformation (code - chemin d'accès à la classe).</li>
 * 		<li>La balise <code>property</code>, fille de <code>transformation</code>, permet d'ajouter 
 * 			une propriété à la transformation en cours de lecture dans le code XML.</li>
 * </ul><BR>
 * Un exemple de fichier de configuration utilisant toutes les balises et attributs possibles :
 * <PRE>
 * &lt;?xml version="1.0" <U>encoding="utf-8"</U> ?&gt;
 * &lt;builderPropsApp&gt;
 * &lt;univers code="test" file="D:/Mes Documents/devel/univers/test" <U>universMgrService</U>="univers/<U>universTRtest</U>"  applicationglobale="univers"&gt;
 *	<U>&lt;jeuTransformations code="VarEngine_test"&gt;
 *		&lt;transformation code="VE_start" type="com.velvevo.s.co.transform.varengine2.HTransformVE2str"&gt;
 *			&lt;property key="ve2.cache.enable" value="true"/&gt;
 *			&lt;property key="ve2.hash.type" value="messagedigest"/&gt;
 *			&lt;property key="ve2.hash.messagedigest.algorithm" value="MD5"/&gt;
 *		&lt;/transformation&gt;
 *		&lt;transformation code="VE_exe" type="com.velvevo.s.co.transform.varengine2.HTransformVE2exe"&gt;
 *			&lt;property key="ve2.cache.enable" value="true"/&gt;
 *			&lt;property key="ve2.hash.type" value="messagedigest"/&gt;
 *			&lt;property key="ve2.hash.messagedigest.algorithm" value="MD5"/&gt;
 *		&lt;/transformation&gt;
 *	&lt;/jeuTransformations&gt;
 *	&lt;jeuTransformations code="VarEngine_test2"&gt;
 *		&lt;transformation code="VE_st" type="com.velvevo.s.co.transform.varengine2.HTransformVE2str"&gt;
 *			&lt;property key="ve2.cache.enable" value="true"/&gt;
 *			&lt;property key="ve2.hash.type" value="messagedigest"/&gt;
 *			&lt;property key="ve2.hash.messagedigest.algorithm" value="MD5"/&gt;
 *		&lt;/transformation&gt;
 *		&lt;transformation code="VE_ex" type="com.velvevo.s.co.transform.varengine2.HTransformVE2exe"&gt;
 *			&lt;property key="ve2.cache.enable" value="true"/&gt;
 *			&lt;property key="ve2.hash.type" value="messagedigest"/&gt;
 *			&lt;property key="ve2.hash.messagedigest.algorithm" value="MD5"/&gt;
 *		&lt;/transformation&gt;
 *	&lt;/jeuTransformations&gt;</U>
 * </PRE>
 * 
 * @see org.xml.sax.helpers.DefaultHandler
 * @see com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler
 */
public class HInitAppScenariSaxHandler extends HInitAppSaxHandler {
	
	/**
	 * Constante désignant la balise <code>univers</code>.
	 * <PRE>(+) TAG = "univers";</PRE>
	 */
	public static final String TAG_UNIVERS								= "univers"; 
    
	/**
	 * Constante désignant l'attribut <code>code</code>.
	 * <PRE>(+) TAG = "code";</PRE>
	 */
	public static final String TAG_XXX_ATT_CODE							= "code"; 

	/**
	 * Constante désignant l'attribut <code>type</code>.
	 * <PRE>(+) TAG = "type";</PRE>
	 */
	public static final String TAG_XXX_ATT_TYPE							= "type"; 

	/**
	 * Constante désignant la balise <code>jeuTransformations</code>.
	 * <PRE>(+) TAG = "jeuTransformations";</PRE>
	 */
	public static final String TAG_TRANFORMERSET					= "jeuTransformations"; 

	/**
	 * Constante désignant la balise <code>transformation</code>.
	 * <PRE>(+) TAG = "transformation";</PRE>
	 */
	public static final String TAG_TRANFORMER						= "transformation"; 

	/**
	 * Constante désignant la balise <code>property</code>.
	 * <PRE>(+) TAG = "property";</PRE>
	 */
	public static final String TAG_PROPERTY						= "property"; 

	/**
	 * Constante désignant l'attribut <code>key</code>.
	 * <PRE>(+) TAG = "key";</PRE>
	 */
	public static final String TAG_XXX_ATT_KEY							= "key"; 

	/**
	 * Constante désignant l'attribut <code>value</code>.
	 * <PRE>(+) TAG = "value";</PRE>
	 */
	public static final String TAG_XXX_ATT_VALUE							= "value"; 

	/** Constante désignant l'attribut <code>src</code> (URL relative au fichier d'init). */
	public static final String TAG_XXX_ATT_SRC							= "src"; 

	/**
	 * Objet dans lequel on va mettre le handle de l'univers créé par la balise <code>univers</code>.
	 */
	protected WUniversHandle fUniversHandle									= null;

	/**
	 * Transformer Manager. Objet que l'on crée lors de l'item <code>jeuTransformations</code>.
	 */
	protected IHTransformMgr fTransformerMgr							= null;

	/**
	 * Transformer dans lequel on va mettre le handle de la transformation créée par la balise <code>transformation</code>.
	 */
	protected IHTransformer fTransformer							= null;


	/**
	 * Traite le début de balise XML.
	 * 
	 * @param pUri l'URI.
	 * @param pLocalName le nom local.
	 * @param pQName le nom.
	 * @param pAttributes les attributs.
	 * @return <code>true</code> si on doit enregistrer le contenu de ce tag dans le buffer de sax.
	 * @throws org.xml.sax.SAXException si une erreur se produit lors du traitement.
	 * @see com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler#xStartElement(String, String, String, Attributes)
	 */
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		boolean vResult = true;
		if (pLocalName.equals(TAG_UNIVERS)) {
			// Création de l'univers.
			String vCode = pAttributes.getValue(TAG_XXX_ATT_CODE);
			// An univers tag with no code, or an empty one, is ignored without any message.
			if (vCode != null && !vCode.equals("")) {
				try {
					// substring(5) drops the first five characters of the source URL's external
					// form, the "file:" scheme prefix. The rest is URL-decoded as UTF-8 so that
					// escapes such as %20 become real characters in the file system path.
					String vUrl=URLDecoder.decode(fUrlSource.toExternalForm().substring(5),"UTF-8");
					// The handle is built from the file holding this configuration, and it gets
					// the current SAX parsing state. Any failure is only logged, so parsing goes
					// on without this univers.
					fUniversHandle = HUniversMgr.hGetUniversHandle(vCode, FsMiniFactory.newNodeFromPath(vUrl, false), new HSaxParsingEnCours(fXMLReader, pUri, pLocalName, pQName, pAttributes));
				} catch (Exception e) {
					HLogMgr.hPublishException(e);
				}
			}
		} else if (pLocalName.equals(TAG_TRANFORMERSET)) {
			String vCode = pAttributes.getValue(TAG_XXX_ATT_CODE);
			// A jeuTransformations with an existing code reuses the registered manager, so several
			// sets with the same code add to one manager. A missing code passes null to the
			// registry lookup and registration.
			fTransformerMgr = HTransformerMgr.hGetTransformerMgr(vCode);
			if (fTransformerMgr == null) {
				fTransformerMgr = new HTransformerMgr();
				HTransformerMgr.hSetTransformerMgr(vCode, fTransformerMgr);
			}

		} else if (fTransformerMgr != null && pLocalName.equals(TAG_TRANFORMER)) {
			String vCode = pAttributes.getValue(TAG_XXX_ATT_CODE);
			String vType = pAttributes.getValue(TAG_XXX_ATT_TYPE);
			if (vCode != null && vType != null) {
				try {
					// The type must name a class with a public no-argument constructor that
					// implements IHTransformer. Otherwise the exception is logged, fTransformer
					// keeps its previous value and the tag is skipped.
					Class vClass = Class.forName(vType);
					fTransformer = (IHTransformer)vClass.newInstance();
					fTransformer.wSetCode(vCode);
					// The transformer is registered before its property children are read, so
					// later properties change the instance that is already registered.
					fTransformerMgr.hSetTransformer(fTransformer);
				} catch (Exception e) {
					HLogMgr.hPublishException(e, "Echec \u00e0 la lecture d'une transformation de code '"+vCode+"' et de type '"+vType+"'.");
				}
			}

		} else if (fTransformer != null && pLocalName.equals(TAG_PROPERTY)) {
			String vKey = pAttributes.getValue(TAG_XXX_ATT_KEY);
			String vValue = pAttributes.getValue(TAG_XXX_ATT_VALUE);
			String vSrc = pAttributes.getValue(TAG_XXX_ATT_SRC);
			// Un attribut src désigne un fichier, résolu par rapport au fichier d'init comme les href.
			if (vValue == null && vSrc != null) fTransformer.wSetProperty(vKey, new URL(fUrlSource, vSrc));
			else fTransformer.wSetProperty(vKey, vValue);
		} else
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		// The tags handled here return true, so their content is recorded in the SAX buffer.
		return vResult;
	}

	/**
	 * Traite les fins de balises XML.
	 * @param pNamespaceURI la namespace.
	 * @param pLocalName le nom local.
	 * @param pQName le nom complet.
	 * @exception Exception s'il y a un problème.
	 * @see com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler#xEndElement(String, String, String)
	 */
	protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		// Resetting the current transformer and manager closes their scope, so later property and
		// transformation tags are no longer attached to them.
		if (fTransformer != null && pLocalName.equals(TAG_TRANFORMER)) {
			fTransformer = null;

		} 
		else if (fTransformerMgr != null && pLocalName.equals(TAG_TRANFORMERSET))
			fTransformerMgr = null;
		
		else
			super.xEndElement(pNamespaceURI, pLocalName, pQName);
	}

}
