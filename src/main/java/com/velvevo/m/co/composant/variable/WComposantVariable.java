package com.velvevo.m.co.composant.variable;

import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IWSDonnee;

/**
 * Composant de type "Variable" : une valeur éditée par un service d'édition de variable
 * (service.editvar), enregistrée par le service de gestion dont il donne le code. La lecture de ce
 * code est propre à chaque sorte de variable.
 */
public abstract class WComposantVariable extends WComposant {

  /**
   * Le code du service (de la prescription, à défaut de l'univers) qui gère la valeur de la variable.
   */
  public abstract IWSDonnee hGetCodeServiceGestion();
}
