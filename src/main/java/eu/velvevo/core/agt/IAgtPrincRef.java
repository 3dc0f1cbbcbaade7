package eu.velvevo.core.agt;

/**
 * Référence d'un agent principal, sous forme textuelle
 * "agtBagId;nodeId_role_Aaxis" (cf. eu.velvevo.core.agt.impl.AgtPrincRefFactory).
 */
public interface IAgtPrincRef extends CharSequence {

  /** @return l'id du sac d'agents, terminé par ';' si d'autres parties suivent. */
  public String getAgtBagId();

  public String getNodeId();

  public String getRole();

  public String getAxis();

  public IAgtPrincRef switchAxis(CharSequence pAxis);

  public IAgtPrincRef switchRole(CharSequence pRole, CharSequence pAxis);

  public IAgtPrincRef switchNode(CharSequence pNodeId, CharSequence pRole, CharSequence pAxis);

  /**
   * Appends the textual form to the target rather than building a String.
   */
  public void writeTo(Appendable pTarget) throws Exception;

  /** @return la forme textuelle de la référence. */
  public default String getAsString() {
    // Relies on toString() giving the textual form described on the interface.
    return toString();
  }
}
