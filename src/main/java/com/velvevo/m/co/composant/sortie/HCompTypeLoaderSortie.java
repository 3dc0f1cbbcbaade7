/*
 * Reads the XML definition of an output component type as SAX callbacks. While a component type is
 * open, it sends the `source`, `transformationxsl` and `resultat` elements to the setters of
 * `HComposantTypeSortie`. Any other element, or any element read while no type is open, goes to
 * the base loader. A stylesheet path is looked up from the current document source held in
 * `fContextDonnee`.
 */
package com.velvevo.m.co.composant.sortie;

import com.velvevo.m.co.composant.HComposantTypeLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HCompTypeLoaderSortie extends HComposantTypeLoader {
	public static final String TAG_RESULTAT		= "resultat";
	public static final String TAG_RESULTAT_ATT_CACHE		= "cache";
	public static final String TAG_SOURCE		= "source";
	public static final String TAG_TRANSFORMATIONXSL		= "transformationxsl";
	public static final String TAG_TRANSFORMATIONXSL_ATT_HREF		= "href";

	//Expand Classes ..............................................................
	/**Obtenir la Classe du ComposantType*/
	@Override
	public Class xGetClassComposantType(){
		// The casts of `fCurrentCompType` in `xStartElement` expect the open type to be of this
		// class.
		return HComposantTypeSortie.class;
	}

	//Construction ................................................................
	public HCompTypeLoaderSortie() {
		super("sortie");
	}

	//Read Xml ....................................................................
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		// Stays true for the three handled tags, even when `href` is missing; otherwise it is
		// whatever the base loader returns.
		boolean vResult = true;
		if (fCurrentCompType != null)
			if (pLocalName == TAG_SOURCE) {
				((HComposantTypeSortie) fCurrentCompType).xSetSource(xNewDonnee(pAttributes));
			} else if (pLocalName == TAG_TRANSFORMATIONXSL) {
				String vRef = pAttributes.getValue(TAG_TRANSFORMATIONXSL_ATT_HREF);
				// A missing or empty `href` only publishes an exception message and reading goes
				// on, so that stylesheet is left out of the type.
				if (vRef == null || vRef.equals(""))
					HLogMgr.hPublishException("L'attribut '" + TAG_TRANSFORMATIONXSL_ATT_HREF + "' est manquant dans le tag '" + TAG_TRANSFORMATIONXSL + "' d'un composant de sortie. " + fCurrentCompType);
				else
					((HComposantTypeSortie) fCurrentCompType).xAddTransformation(vRef, fContextDonnee.hGetDocSource());
			} else if (pLocalName == TAG_RESULTAT) {
				((HComposantTypeSortie) fCurrentCompType).xSetResultatCache(pAttributes.getValue(TAG_RESULTAT_ATT_CACHE));
			} else
				vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		else
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		return vResult;
	}
}
