/*
 * Keeps a process-wide table from search function type names to ISearchFunction classes. The
 * static initializer fills it with literal names, and registerFunction can extend or override it;
 * both reads and writes lock the map.
 */
package com.velvevo.src.search;

import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.func.DataFunc;
import com.velvevo.src.search.func.DomContentFunc;
import com.velvevo.src.search.func.Long2DateFunc;
import com.velvevo.src.search.func.Path2UriFunc;
import com.velvevo.src.search.func.RefUri2Fragment;
import com.velvevo.src.search.func.RefUri2Path;
import com.velvevo.src.search.func.ResponsiblesFunc;
import com.velvevo.src.search.func.SubRequest2CsvFunc;
import com.velvevo.src.search.func.SubRequest2JsonFunc;
import com.velvevo.src.search.func.TranslateStrFunc;
import com.velvevo.src.search.func.Uri2LeafNameFunc;
import com.velvevo.src.search.func.VarFunc;
import com.velvevo.src.search.func.XPathFunc;

import java.util.HashMap;
import java.util.Map;

public class SearchFuncMgr {

   protected static Map<String, Class<? extends ISearchFunction>> sMap = new HashMap<>();
   static {
      // Names here are literal strings, not constants of the classes, so lookups must pass exactly
      // these spellings.
      registerFunction("Data", DataFunc.class);
      registerFunction("DomContent", DomContentFunc.class);
      registerFunction("Constant", ConstantFunc.class);
      registerFunction("Long2Date", Long2DateFunc.class);
      registerFunction("TranslateStr", TranslateStrFunc.class);
      registerFunction("Path2Uri", Path2UriFunc.class);
      registerFunction("RefUri2Fragment", RefUri2Fragment.class);
      registerFunction("RefUri2Path", RefUri2Path.class);
      registerFunction("SubRequest2Csv", SubRequest2CsvFunc.class);
      registerFunction("SubRequest2Json", SubRequest2JsonFunc.class);
      registerFunction("Uri2LeafName", Uri2LeafNameFunc.class);
      registerFunction("Var", VarFunc.class);
      registerFunction("XPath", XPathFunc.class);
      registerFunction("Responsibles", ResponsiblesFunc.class);
   }

   public static void registerFunction(String pType, Class<? extends ISearchFunction> pClass) {
      synchronized (sMap) {
         // A second registration under a name, such as "Data", replaces the class stored before.
         sMap.put(pType, pClass);
      }
   }

   public static Class<? extends ISearchFunction> getFunctionByType(String pType) {
      synchronized (sMap) {
         // Exact, case-sensitive match: "XPath" gives XPathFunc.class, while "xpath" gives null.
         return sMap.get(pType);
      }
   }

}
