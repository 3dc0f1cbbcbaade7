package com.velvevo.m.bdp.module.save.task;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.lifecycle.LifeCycleLoader;

import org.xml.sax.Attributes;

public class HModuleSaveTaskLoader extends HModuleLoader {
  
  /** Le module en cours de chargement. */
  protected HModuleSaveTask fModule = null;
  
  
  /**
   * A module element must come before lifeCycle, otherwise fModule is null there.
   */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if("module".equals(pLocalName)) {
      String vCodeModule = pAttributes.getValue("code");
      // D'abord, on vérifie si ce code de module est déjà connu.
      IHModule vModule = fType.getModule(vCodeModule);
      // Si oui, ce doit être un module déjà chargé avec le même nom,
      // on factorise dans ce cas.
      if(vModule != null && vModule.getClass() == HModuleSaveTask.class) {
        fModule = (HModuleSaveTask)vModule;
      } else {
        fModule=new HModuleSaveTask(fType, vCodeModule);
        fType.setModule(vCodeModule, fModule);
      }
    } else if ("lifeCycle".equals(pLocalName)) {
      LifeCycleLoader vCycleLoader = new LifeCycleLoader(fModule.getLifeCycle());
      vCycleLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }

}
