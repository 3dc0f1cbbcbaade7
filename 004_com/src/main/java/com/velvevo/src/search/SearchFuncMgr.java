/*
 * Maps type names to ISearchFunction implementation classes, so a caller can look up which class
 * to instantiate for a given function type. The static block fills the registry with the built-in
 * types when the class is first loaded. registerFunction can add a type, and registering a name a
 * second time overwrites the earlier class. Every read and write locks the shared map, so
 * registration and lookup can happen on different threads.
 */
package com.velvevo.src.search;

import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.func.DataFunc;
import com.velvevo.src.search.func.DomContentFunc;
import com.velvevo.src.search.func.Long2DateFunc;
import com.velvevo.src.search.func.Path2UriFunc;
import com.velvevo.src.search.func.ResponsiblesFunc;
import com.velvevo.src.search.func.SubRequest2CsvFunc;
import com.velvevo.src.search.func.Uri2LeafNameFunc;
import com.velvevo.src.search.func.VarFunc;
import com.velvevo.src.search.func.XPathFunc;

import java.util.HashMap;
import java.util.Map;

/**
 * Un index de toutes les functions
 */
public class SearchFuncMgr {

	/**
	 * Shared registry keyed by type name; both static methods also use it as their lock object.
	 */
	protected static Map<String, Class<? extends ISearchFunction>> sMap = new HashMap<String, Class<? extends ISearchFunction>>(); 
	
	static {
		registerFunction("Data", DataFunc.class);
		registerFunction("DomContent", DomContentFunc.class);
		registerFunction("Constant", ConstantFunc.class);
		registerFunction("Long2Date", Long2DateFunc.class);
		registerFunction("Path2Uri", Path2UriFunc.class);
		registerFunction("SubRequest2Csv", SubRequest2CsvFunc.class);
		registerFunction("Uri2LeafName", Uri2LeafNameFunc.class);
		registerFunction("Var", VarFunc.class);
		registerFunction("XPath", XPathFunc.class);
		registerFunction("Responsibles", ResponsiblesFunc.class);
	}
	
	/**
	 * A later call with the same pType replaces the class registered before.
	 */
	public static void registerFunction(String pType, Class<? extends ISearchFunction> pClass) {
		synchronized (sMap) {
			sMap.put(pType, pClass); 
		}
	}
	
	/**
	 * Returns null when no class is registered under pType, as HashMap.get does.
	 */
	public static Class<? extends ISearchFunction> getFunctionByType(String pType) {
		synchronized (sMap) {
			return sMap.get(pType); 
		}
	}
	
}
