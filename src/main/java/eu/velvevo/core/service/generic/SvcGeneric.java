package eu.velvevo.core.service.generic;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.HashMap;

/**
 * Doublage (basique) de {@link eu.velvevo.core.service.SvcBase} qui ajoute deux attributs de service :<br>
 * - le résultat du dialogue<br>
 * - une MAP d'attributs de services (sous la forme nomDonnee, donnee)<br>
 * attributs qui sont fixes au niveau du service (donc ne peuvent être accédés en écriture par les dialogues)<br>
 * Un {@link IDialog} spécifique au service SvcGeneric ({@link eu.velvevo.core.service.generic.SvcGenericDialog}) va permettre la définition de paramètres au niveau de chaque dialogue.<br>
 */
public class SvcGeneric extends SvcBase {

  /**
   * Donnée constante définissant la valeur du résultat qui sera transmis au client.<br>
   * Cette donnée constante est fixée au travers du tag XML de la déclaration du service.<br>
   */
  protected IServiceData fDialogResult = IServiceData.NULL;

  /**
   * Table de hachage qui pourra contenir certains attributs du service sous la forme nomDonnee, donnee<br>
   * Attributs fixes au niveau du service (accessibles en lecture mais <b>pas</b> en écriture par les dialogues).<br>
   * Cette mapping est fixée à travers le tag XML de déclaration du service.<br>
   */
  protected HashMap fAttributes = null;

  /**
   * @param pCodeAttribut le code de l'attribut dont on veut connaitre la valeur<br>
   *        Le code sert de clé dans la table <code>fAttributes</code>
   * @return la valeur de l'attribut de code <code>pCodeAttribut</code><br>
   *         null si cet attribut n'a pas été défini (aucune initialisation de type [nom, donnee] dans la table <code>fAttributes</code>)<br>
   */
  public IServiceData getSvcAttribute(String pCodeAttribut) {
    // With no attribute declared at all this returns IServiceData.NULL, not null.
    if (fAttributes == null) return IServiceData.NULL;
    // An unknown code gives whatever the map holds for it, so null when the code was never added.
    return (IServiceData)fAttributes.get(pCodeAttribut);
  }

  /**
   * @return la donnée définissant le résultat du dialogue
   */
  public final IServiceData getDialogResult() {
    return fDialogResult;
  }

  @Override
  public final ISvcDialog newDialog() {
    return new SvcGenericDialog(this);
  }

  /**
   * Fixe la valeur par défaut d'une sortie du dialogue.
   */
  public final void setDialgResult(IServiceData pDialofResult) {
    fDialogResult = pDialofResult;
  }

  /**
   * Ajoute un attribut du service sous la forme clé nomDonnee, valeur donnee.
   */
  public void addSvcAttribute(String pCode, IServiceData pData) {
    // The map is created on the first add, so a service with no attribute tag keeps fAttributes
    // null.
    if (fAttributes == null) fAttributes = new HashMap();
    // A repeated code replaces the earlier data for that code.
    fAttributes.put(pCode, pData);
  }

}
