/*
 * Registers the plugin's XPath extension functions in the shared FunctionTable. Each function is
 * registered under the name that expressions use to call it. The registrations happen in a static
 * initializer, so they run once, when this class is first initialized, and nothing is installed
 * before that.
 */
package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.HInstallXPathFunctionDom.FunctionTable;

/**
 * Installation dans la table des fonctions XPath, étendues pour SCENARI des fonctions contribuées par ce plugin
 */
public class InitXPathFunctions {

  static {
    // Each entry maps the name called in an expression to the ZXPath subclass that implements it.
    // Adding a function takes one more line here.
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
}
