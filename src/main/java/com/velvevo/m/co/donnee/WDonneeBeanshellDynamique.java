/*
 * Holds a BeanShell script as its value and produces the data's string, streamed or DOM form by
 * calling functions that the script defines. On first use, xLoadScript evaluates the script text
 * kept in fContent, caches the interpreter and records which of getString, writeValue and getNode
 * exist. Each public accessor then calls its preferred script function and derives the missing
 * forms from the others. A script that defines none of them yields an empty string, writes nothing
 * and gives a null node.
 */
package com.velvevo.m.co.donnee;

import bsh.Interpreter;

import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.dialog.IDialog;

import java.io.StringWriter;
import java.io.Writer;

import org.w3c.dom.Node;

public class WDonneeBeanshellDynamique extends WDonnee implements Cloneable{

  public static TracePoint sTrace = TraceMgr.register(WDonneeBeanshellDynamique.class.getName(), "Trace les executions des donn\u00e9es Beanshell dynamiques.");
    
  /**
   * Built lazily by xLoadScript and not serialized; the three flags below mean something only once
   * it is non-null.
   */
  protected transient Interpreter fInterpreter = null;
  protected boolean fGetString = false;//Le script implémente getString(dialog, owner, arguments)
  protected boolean fWriteValue = false;//Le script implémente writeValue(writer, dialog, owner, arguments)
  protected boolean fGetNode = false;//Le script implémente getNode(dialog, owner, arguments)
  
  @Override
  public final int getLevel() throws Exception{
    return 3;
  }
  
  @Override
  public final String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    xLoadScript(pDialog);
    if (fGetString)return xGetString(pDialog, pOwner, pArguments);
    if(fWriteValue){
      // The writer comes from a shared pool, so the text is copied out with substring before the
      // finally block hands it back, even when the script throws.
      StringWriter vWriter = PoolBuffers.popStringWriter();
      try {
        xWriteValue(vWriter, pDialog, pOwner, pArguments);
        return vWriter.getBuffer().substring(0);
      }finally {
        PoolBuffers.freeStringWriter(vWriter);
      }
    }
    if(fGetNode)return HDonneeUtils.hGetStringFromNode(this, pDialog, pOwner, pArguments);
    return "";
  }
  
  /**
   * Requires xLoadScript to have run first; the script's global getString is invoked by name with
   * the three arguments, and its result is cast to String.
   */
  public final String xGetString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    return (String)fInterpreter.getNameSpace().getGlobal(fInterpreter).invokeMethod("getString", new Object[]{pDialog, pOwner, pArguments});
  }
  
  @Override
  public final String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    throw new Exception("Cette donn\u00e9e n'est pas une ressource statique.");
  }
  
  @Override
  public final boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    return false;
  }
  
  @Override
  public final void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    xLoadScript(pDialog);
    if(fWriteValue){
      xWriteValue(pWriter, pDialog, pOwner, pArguments);
    }else if (fGetString){
      pWriter.write(xGetString(pDialog, pOwner, pArguments));
    }else if(fGetNode){
      HDonneeUtils.hWriteFromNode(this, pDialog, pOwner, pArguments, pWriter);
    }
  }

    /**
     * Requires xLoadScript to have run first; the script writes straight into the caller's writer,
     * so nothing is buffered here.
     */
    public final void xWriteValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception{
    fInterpreter.getNameSpace().getGlobal(fInterpreter).invokeMethod("writeValue", new Object[]{pWriter, pDialog, pOwner, pArguments});
  }
  
  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    xLoadScript(pDialog);
    // Order of preference is getNode, then writeValue, then getString; when the script defines
    // none of them, null is returned.
    if(fGetNode)return xGetNode(pDialog, pOwner, pArguments);
    if(fWriteValue)return HDonneeUtils.hGetNodeFromString(this, pDialog, pOwner, pArguments);
    if (fGetString)return HDonneeUtils.hGetNodeFromString(this, pDialog, pOwner, pArguments);
    return null;
  }
  
  public Node xGetNode(IDialog pDialog, Object pOwner, Object pArguments)throws Exception{
    return (Node)fInterpreter.getNameSpace().getGlobal(fInterpreter).invokeMethod("getNode", new Object[]{pDialog, pOwner, pArguments});
  }
  
  public final IData initDataForAgent(IAgent pAgent, XPathContext pXPathContext) throws Exception{
    return this;
  }
  
  /**
   * Synchronized so that concurrent first calls share one interpreter; the script is evaluated
   * once, and the names of the methods it defines set the flags. For example, a script defining
   * getString and getNode sets fGetString and fGetNode, leaving fWriteValue false.
   */
  protected synchronized void xLoadScript(IDialog pDialog) throws Exception{
    if(fInterpreter == null){
      fInterpreter = new Interpreter();
      fInterpreter.eval(fContent);
      String[] vMethods = fInterpreter.getNameSpace().getMethodNames();
      String vName;
      for(int i=0; i<vMethods.length; i++){
        vName = vMethods[i]; 
        if (vName.equals("getString"))fGetString = true;
        else if (vName.equals("writeValue"))fWriteValue = true;
        else if (vName.equals("getNode"))fGetNode = true;
       }
    }
  }

}
