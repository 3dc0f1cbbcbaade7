/*
 * Registers the "Labels" properties type with HPropertiesMgr, together with a static-method loader
 * and a text-file loader, when the class is first initialized. It also creates level-0 label sets
 * filled by a static method of a given boot class. Lookups and parameter substitution come from
 * HStringListProperties.
 */
package com.velvevo.s.fw.properties.stringlist;

import com.velvevo.s.fw.properties.HLoaderFromStaticMethod;
import com.velvevo.s.fw.properties.HPropertiesMgr;

public final class HLabelsProperties extends HStringListProperties{
	public static final String TYPE_CODE="Labels";
	
	public HLabelsProperties(String pCode) {
		super(pCode);
	}

	/**
	 * Gets or creates the "Labels" properties named pCodeProperties, then fills them at level 0.
	 * The loader is given the name of pClassBoot followed by ".zFillLabelsProperties", so the
	 * static method with that name on the boot class supplies the labels.
	 */
	public static final HLabelsProperties hCreateLevelDefault(String pCodeProperties, Class pClassBoot) throws Exception{
		HLabelsProperties vResult=null;
		vResult=(HLabelsProperties)HPropertiesMgr.hGetOrCreateProperties(TYPE_CODE, pCodeProperties);
		HLoaderFromStaticMethod vLoader=new HLoaderFromStaticMethod();
		vLoader.hSetParameters(pClassBoot.getName()+".zFillLabelsProperties");
		vLoader.hLoad(vResult,0);

		return vResult;
	}
	
	public final String hGetTypeCode(){
		return TYPE_CODE;
	}
	
static Class sLabelsPropertiesClass;
static Class sLoaderFromStaticMethodClass;
static Class sStringListLoaderFromTextFileClass;
static{
	HPropertiesMgr.hRegisterProperties(TYPE_CODE,sLabelsPropertiesClass==null?(sLabelsPropertiesClass=loadClass("com.velvevo.s.fw.properties.stringlist.HLabelsProperties")):sLabelsPropertiesClass);
	HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE,"Static method",sLoaderFromStaticMethodClass==null?(sLoaderFromStaticMethodClass=loadClass("com.velvevo.s.fw.properties.HLoaderFromStaticMethod")):sLoaderFromStaticMethodClass);
	HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE,"Text file",sStringListLoaderFromTextFileClass==null?(sStringListLoaderFromTextFileClass=loadClass("com.velvevo.s.fw.properties.stringlist.HStringListLoaderFromTextFile")):sStringListLoaderFromTextFileClass);
	
}

/**
 * Turns ClassNotFoundException into NoClassDefFoundError, which lets the static initializer
 * resolve classes without handling a checked exception.
 */
static Class loadClass(String pClassName){
	try{
		return Class.forName(pClassName);
	}
	catch (ClassNotFoundException e){
		throw new NoClassDefFoundError(e.getMessage());
	}
}
}
