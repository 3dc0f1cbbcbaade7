/*
 * Registers the project's custom XPath functions in the xsldom function table under their XPath
 * names when this class is initialized. The static block calls FunctionTable.installFunction once
 * per name. Deprecated names go through installDepreciatedFunction, which only delegates, so an
 * old name and its current name run the same class. Before each registration, installFunction
 * checks that the library's fixed-size table has a free last slot and doubles the table if it does
 * not. It then hands the library a freshly built instance.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;

/**
 * Holds no state of its own: all its effect comes from the static initializer, which Java runs
 * once when the class is first initialized.
 */
public class HInstallXPathFunctionDom {
  
  static {
    // Each call builds its own instance, so a class registered under two names, such as ZXPathIf
    // under if and si, ends up as two separate instances. If one creation fails, the
    // IllegalStateException leaves the static initializer. Java reports it as
    // ExceptionInInitializerError, and none of the names after it in this block get registered.
    FunctionTable.installFunction("log", ZXPathLog.class);
    FunctionTable.installFunction("warning", ZXPathLogWarning.class);
    FunctionTable.installFunction("error", ZXPathLogError.class);
    FunctionTable.installFunction("fatalError", ZXPathLogFatalError.class);
    FunctionTable.installFunction("isNull", ZXPathIsNull.class);
    FunctionTable.installFunction("addSuffixOnWords", ZXPathAddSuffixOnWords.class);
    FunctionTable.installFunction("min", ZXPathMin.class);
    FunctionTable.installFunction("max", ZXPathMax.class);
    FunctionTable.installFunction("calculate", ZXPathCalculate.class);
    FunctionTable.installFunction("if", ZXPathIf.class);
    // An old name is always bound to the same class as the current name on the line above it, so
    // expressions using either name evaluate identically.
    FunctionTable.installDepreciatedFunction("si", ZXPathIf.class);
    FunctionTable.installFunction("offset", ZXPathOffset.class);
    FunctionTable.installFunction("sum", ZXPathSum.class);
    FunctionTable.installDepreciatedFunction("somme", ZXPathSum.class);
    FunctionTable.installFunction("mean", ZXPathMean.class);
    FunctionTable.installDepreciatedFunction("moyenne", ZXPathMean.class);
    FunctionTable.installFunction("checkUrl", ZXPathCheckUrl.class);
    FunctionTable.installFunction("parseXml", ZXPathParseXml.class);
    FunctionTable.installFunction("bool2Str", ZXPathBool2Str.class);
    FunctionTable.installFunction("alphaHash", ZXPathAlphaHash.class);
    FunctionTable.installFunction("listXml", ZXPathListXml.class);
    FunctionTable.installFunction("listXmlExpr", ZXPathListXmlExpr.class);
    FunctionTable.installFunction("domNode2XPath", ZXPathDomNode2XPath.class);
    FunctionTable.installFunction("concatExpr", ZXPathConcatExpr.class);
    FunctionTable.installFunction("testExpr", ZXPathTestExpr.class);
    FunctionTable.installFunction("escapeJs", ZXPathEscapeJs.class);
    FunctionTable.installDepreciatedFunction("chaineProtegeJs", ZXPathEscapeJs.class);
    FunctionTable.installFunction("escapeHtmlAtt", ZXPathEscapeHtmlAtt.class);
    FunctionTable.installDepreciatedFunction("chaineProtegeAttHtml", ZXPathEscapeHtmlAtt.class);
    FunctionTable.installFunction("escapeHtmlText", ZXPathEscapeHtmlText.class);
    FunctionTable.installFunction("escapeXmlAtt", ZXPathEscapeXmlAtt.class);
    FunctionTable.installFunction("escapeXmlText", ZXPathEscapeXmlText.class);
    FunctionTable.installFunction("escapeUrl", ZXPathEscapeUrl.class);
    FunctionTable.installDepreciatedFunction("chaineProtegeUrl", ZXPathEscapeUrl.class);
    FunctionTable.installFunction("stringWidth", ZXPathStringWidth.class);
    FunctionTable.installDepreciatedFunction("chaineLargeur", ZXPathStringWidth.class);
    FunctionTable.installFunction("stringEllipsed", ZXPathStringEllipsed.class);
    FunctionTable.installDepreciatedFunction("chaineExtrait", ZXPathStringEllipsed.class);
    FunctionTable.installFunction("escapeXslAtt", ZXPathEscapeXslAtt.class);
    FunctionTable.installFunction("escapeXpathString", ZXPathEscapeXpathString.class);
    FunctionTable.installFunction("escapeQueryString", ZXPathEscapeQueryString.class);
    FunctionTable.installFunction("containWord", ZXPathContainWord.class);
    FunctionTable.installFunction("matchesRegex", ZXPathMachesRegex.class);
    FunctionTable.installFunction("isWhiteSpace", ZXPathIsWhiteSpace.class);
    FunctionTable.installFunction("dialog", ZXPathDialog.class);
    FunctionTable.installFunction("agent", ZXPathAgent.class);
    FunctionTable.installFunction("codeAgent", ZXPathCodeAgent.class);
    FunctionTable.installFunction("enabledAgent", ZXPathEnabledAgent.class);
    FunctionTable.installDepreciatedFunction("actifAgent", ZXPathEnabledAgent.class);
    FunctionTable.installFunction("srcFileAgent", ZXPathSrcFileAgent.class);
    FunctionTable.installFunction("resolveSrcPath", ZXPathResolveSrcPath.class);
    FunctionTable.installFunction("srcFields", ZXPathSrcFields.class);
    FunctionTable.installFunction("srcFieldsXon", ZXPathSrcFieldsXon.class);
    FunctionTable.installFunction("srcElemAgent", ZXPathSrcElemAgent.class);
    FunctionTable.installFunction("typeAgent", ZXPathTypeAgent.class);
    FunctionTable.installFunction("pathAgent", ZXPathPathAgent.class);
    FunctionTable.installFunction("pathDialogAgent", ZXPathPathDialogAgent.class);
    FunctionTable.installFunction("titleAgent", ZXPathIntitule.class);
    FunctionTable.installDepreciatedFunction("intituleAgent", ZXPathIntitule.class);
    FunctionTable.installFunction("descAgent", ZXPathDescriptif.class);
    FunctionTable.installDepreciatedFunction("descriptifAgent", ZXPathDescriptif.class);
    FunctionTable.installFunction("linkedAgents", ZXPathLinkedAgents.class);
    FunctionTable.installDepreciatedFunction("agentsLies", ZXPathLinkedAgents.class);
    FunctionTable.installFunction("deepAgentHierarchyByType", ZXPathDeepAgentHierarchyByType.class);
    FunctionTable.installDepreciatedFunction("agentsParType", ZXPathDeepAgentHierarchyByType.class);
    FunctionTable.installFunction("agentHierarchy", ZXPathAgentHierarchy.class);
    FunctionTable.installDepreciatedFunction("agentsHier", ZXPathAgentHierarchy.class);
    FunctionTable.installFunction("computeStr", ZXPathComputeStr.class);
    FunctionTable.installDepreciatedFunction("resultat", ZXPathComputeStr.class);
    FunctionTable.installFunction("computeStrDialog", ZXPathComputeStrDialog.class);
    FunctionTable.installDepreciatedFunction("resultatDialogue", ZXPathComputeStrDialog.class);
    FunctionTable.installFunction("computeStrAgent", ZXPathComputeStrAgent.class);
    FunctionTable.installDepreciatedFunction("resultatAgent", ZXPathComputeStrAgent.class);
    FunctionTable.installFunction("computeStrSvc", ZXPathComputeStrSvc.class);
    FunctionTable.installDepreciatedFunction("resultatService", ZXPathComputeStrSvc.class);
    FunctionTable.installFunction("computeNode", ZXPathComputeNode.class);
    FunctionTable.installFunction("computeNodeAgent", ZXPathComputeNodeAgent.class);
    FunctionTable.installFunction("context", ZXPathContext.class);
    FunctionTable.installFunction("getIdNode", ZXPathIdNode.class);
    FunctionTable.installFunction("getIdFromPath", ZXPathIdFromPath.class);
    FunctionTable.installFunction("extractFileNameFromPath", ZXPathExtractFileNameFromPath.class);
    FunctionTable.installFunction("execute", ZXPathExecute.class);
    FunctionTable.installFunction("returnFirst", ZXPathReturnFirst.class);
    FunctionTable.installFunction("returnFirstExpr", ZXPathReturnFirstExpr.class);
    FunctionTable.installFunction("try", ZXPathTry.class);
    FunctionTable.installFunction("formatStr", ZXPathFormatStr.class);
    FunctionTable.installFunction("filterInlineLoc", ZXPathFilterInlineLoc.class);
    FunctionTable.installFunction("checkNoCycleAgent", ZXPathCheckNoCycleAgent.class);
    FunctionTable.installFunction("getAttrOnCurrentElt", ZXPathGetAttrOnCurrentElt.class);
    FunctionTable.installFunction("getDialogVar", ZXPathGetDialogVar.class);
    FunctionTable.installFunction("setDialogVar", ZXPathSetDialogVar.class);
    FunctionTable.installFunction("removeDialogVar", ZXPathRemoveDialogVar.class);
  }

  /**
   * La table des fonctions de Xalan 2.1.0 (xsldom) s'enrichit d'une instance modèle de la fonction : ces formes prennent la
   * classe. Une fonction dépréciée est installée comme les autres sous son ancien nom. Sert aussi aux fonctions des modèles
   * (eu.velvevo.modeling.xpath.InitXPathFunctions).
   */
  public static class FunctionTable {
    /**
     * Takes the class rather than an instance and builds the instance through its declared
     * no-argument constructor. A missing, inaccessible or throwing constructor ends in an
     * IllegalStateException that carries the function name and the reflective cause.
     */
    public static void installFunction(String pName, Class<? extends Expression> pClass) {
      // Only reflective failures are caught here; any other runtime exception from the table
      // update or from the library call propagates unchanged.
      try {
        // Xalan 2.1.0 ne réserve que 30 places aux fonctions ajoutées : la table grandit quand sa dernière place est prise.
        com.velvevo.xsldom.xpath.compiler.FuncLoader[] vTable = com.velvevo.xsldom.xpath.compiler.FunctionTable.m_functions;
        // The check runs before every install, so the library call always finds the last slot
        // empty. Growth uses Arrays.copyOf, which keeps each entry at its index and fills the new
        // half with null. For example, a full table of 60 slots becomes 120 slots, with indexes 60
        // to 119 empty. The result is written back to the library's public static field, so every
        // later lookup sees the larger table.
        if (vTable[vTable.length - 1] != null) com.velvevo.xsldom.xpath.compiler.FunctionTable.m_functions = java.util.Arrays.copyOf(vTable, vTable.length * 2);
        com.velvevo.xsldom.xpath.compiler.FunctionTable.installFunction(pName, pClass.getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("XPath function " + pName + " can not be created.", e);
      }
    }

    /**
     * Package-private and identical in effect to installFunction; the separate name only marks, at
     * each call site, which registrations are deprecated aliases.
     */
    static void installDepreciatedFunction(String pName, Class<? extends Expression> pClass) {
      installFunction(pName, pClass);
    }
  }
}
