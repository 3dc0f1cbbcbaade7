package com.velvevo.s.fw.log;

import com.velvevo.s.fw.properties.HLoaderFromStaticMethod;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.properties.stringlist.HStringListProperties;

/**
 * Properties de textes de log.
 */
public final class HLogStringsProperties extends HStringListProperties {

	// -------------------------------------------
	// Code du type de Properties
	public static final String TYPE_CODE = "Log strings"; //$NON-NLS-1$

	/**
	 * These Class references are filled on first use inside the static block below.
	 */
	static Class sClassHLogStringsProperties;
	static Class sClassHLoaderFromStaticMethod;
	static Class sClassHStringListLoaderFromTextFile;

	// -------------------------------------------
	// Enregistrement du type de Properties et de ses loaders

	static {
		// Registers this type and its two loaders, "Static method" and "Text file", when the class
		// is initialised. Loading this class is what makes the type available to HPropertiesMgr.
		HPropertiesMgr.hRegisterProperties(TYPE_CODE, sClassHLogStringsProperties == null ? (sClassHLogStringsProperties = classForName("com.velvevo.s.fw.log.HLogStringsProperties")) : sClassHLogStringsProperties); //$NON-NLS-1$
		HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE, "Static method", sClassHLoaderFromStaticMethod == null ? (sClassHLoaderFromStaticMethod = classForName("com.velvevo.s.fw.properties.HLoaderFromStaticMethod")) : sClassHLoaderFromStaticMethod); //$NON-NLS-1$ //$NON-NLS-2$
		HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE, "Text file", sClassHStringListLoaderFromTextFile == null ? (sClassHStringListLoaderFromTextFile = classForName("com.velvevo.s.fw.properties.stringlist.HStringListLoaderFromTextFile")) : sClassHStringListLoaderFromTextFile); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Constructeur.
	 *
	 * @param pCode code des Properties
	 */
	public HLogStringsProperties(String pCode) {
		super(pCode);
	}

	/**
	 * Création du niveau de basse d'un ensemble de textes donné en générant ses textes par défaut.
	 *
	 * @param pCodeProperties d'un niveau de traduction de message
	 * @param pClassBoot classe portant la méthode statique zFillLogStringsProperties
	 * @return un niveau de traduction de message construit
	 * @throws Exception si impossible à instancier
	 */
	public final static HLogStringsProperties hCreateLevelDefault(String pCodeProperties, Class pClassBoot) throws Exception {
		HLogStringsProperties vResult = null;

		// An existing properties object with this code is reused. The cast requires the code to
		// belong to this class's type.
		vResult = (HLogStringsProperties) HPropertiesMgr.hGetOrCreateProperties(HLogStringsProperties.TYPE_CODE, pCodeProperties);
		HLoaderFromStaticMethod vLoader = new HLoaderFromStaticMethod();
		// pClassBoot must declare a static zFillLogStringsProperties method, because the loader is
		// given that qualified name.
		vLoader.hSetParameters(pClassBoot.getName() + ".zFillLogStringsProperties"); //$NON-NLS-1$
		vLoader.hLoad(vResult, 0);

		return vResult;
	}

	/**
	 * @return code de l'implémentation du type des Properties en cours.
	 */
	public final String hGetTypeCode() {
		return TYPE_CODE;
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error so that the static block can call
	 * this method. A missing class then makes initialisation of this class fail.
	 */
	static Class classForName(String pClassName) {
		try {
			return Class.forName(pClassName);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
