package com.velvevo.m.ge.context;

/**
 * Adaptateur du contexte d'une génération (IContext.getAdapted(ICtxAdapterGen.class)) : donne le générateur en cours.
 */
public interface ICtxAdapterGen {

  /**
   * @return le générateur de ce contexte, null si le contexte n'est pas celui d'une génération.
   */
  public com.velvevo.m.ge.generator.IGenerator getGenerator();

}
