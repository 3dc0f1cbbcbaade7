package eu.velvevo.wsp.module.bsbinding;

import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.core.agt.IBehaviorSheet;

import java.util.List;

/**
 * Module "bsBinding" d'un type d'item : les feuilles de comportement (behavior sheets) qui créent les agents principaux des
 * items de ce type, selon le contexte.
 */
public interface IModuleBsBinding extends IHModule {

  /** Une feuille de comportement liée au type. */
  public interface IBsBinding {

    /** Uri de la feuille (clé de partage de ses agents entre contextes). */
    public String getBsUri();

    /** La feuille, null si elle n'est pas disponible. */
    public IBehaviorSheet getBs() throws Exception;
  }

  /** Les feuilles liées pour le contexte de code pContextCode. */
  public List<IBsBinding> getBsList(String pContextCode) throws Exception;
}
