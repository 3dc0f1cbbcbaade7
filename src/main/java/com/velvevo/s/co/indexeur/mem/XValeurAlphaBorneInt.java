package com.velvevo.s.co.indexeur.mem;

import java.io.Serializable;

/**
* Structure de stockage de la borne d'un mot, présent dans une certaine idexAlpha.
*/
final class XValeurAlphaBorneInt implements Serializable {
  
  /**
  * Le mot stocké 
  */
  String fValeur = null;
  /**
  * L'index min dans l'indexTable du mot stocké (en valeur absolue par rapport à la taille d'un sonde)
  */
  int fMin = 0;
  /**
  * L'index max dans l'indexTable du mot stocké (en valeur absolue par rapport à la taille d'un sonde)
  */
  int fMax = 0;

  /**
   * Kept fixed so previously serialized instances still deserialize; changing it makes them
   * unreadable.
   */
  private static final long serialVersionUID = -8285170364794536183L;

  /**
   * No check that pMin does not exceed pMax.
   */
  public XValeurAlphaBorneInt(String pValeur, int pMin, int pMax) {
    super();
    fValeur = pValeur;
    fMax = pMax;
    fMin = pMin;
  }

  public String toString() {
    return (new StringBuffer()).append("<val cle=\"").append(fValeur).append("\" min=\"").append(fMin).append("\" max=\"").append(fMax).append("\"/>").toString();
  }

}
