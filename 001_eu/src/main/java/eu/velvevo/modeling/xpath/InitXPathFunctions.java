package eu.velvevo.modeling.xpath;

import com.velvevo.xsldom.xpath.Expression;

/**
 * Installation dans la table des fonctions XPath, étendues pour SCENARI des fonctions contribuées par ce plugin
 */
public class InitXPathFunctions {

  static {
    // Runs once, when the class is initialized. Each name is the function name used in
    // expressions, so renaming an entry breaks existing expressions that call it.
    FunctionTable.installFunction("switchAxis", XPathSwitchAxis.class);
    FunctionTable.installFunction("gotoSubModel", XPathGotoSubModel.class);
    FunctionTable.installFunction("gotoMeta", XPathGotoMeta.class);
    FunctionTable.installFunction("currentModel", XPathCurrentModel.class);
    FunctionTable.installFunction("rootModel", XPathRootModel.class);
    FunctionTable.installFunction("getContent", XPathGetContent.class);
    FunctionTable.installFunction("getProps", XPathGetProps.class);
    FunctionTable.installFunction("getView", XPathGetView.class);
    FunctionTable.installFunction("getUrl", XPathGetUrl.class);
    FunctionTable.installFunction("getFullTitleText", XPathGetFullTitleText.class);
    FunctionTable.installFunction("getShortTitleText", XPathGetShortTitleText.class);
  }

  /**
   * La table des fonctions de Xalan 2.1.0 (xsldom) s'enrichit d'une instance modèle de la fonction : cette forme prend la classe.
   */
  protected static class FunctionTable {
    static void installFunction(String pName, Class<? extends Expression> pClass) {
      try {
        // Xalan 2.1.0 ne réserve que 30 places aux fonctions ajoutées : la table grandit quand sa dernière place est prise.
        com.velvevo.xsldom.xpath.compiler.FuncLoader[] vTable = com.velvevo.xsldom.xpath.compiler.FunctionTable.m_functions;
        if (vTable[vTable.length - 1] != null) com.velvevo.xsldom.xpath.compiler.FunctionTable.m_functions = java.util.Arrays.copyOf(vTable, vTable.length * 2);
        com.velvevo.xsldom.xpath.compiler.FunctionTable.installFunction(pName, pClass.getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("XPath function " + pName + " can not be created.", e);
      }
    }
  }
}
