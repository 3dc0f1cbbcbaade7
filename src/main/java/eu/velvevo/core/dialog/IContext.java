package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Contexte de configuration dans lequel un dialogue s'exécute (utilisateur, cadre d'exécution,
 * client...). Les aspects particuliers d'un contexte s'obtiennent par getAdapted() (ex :
 * ICtxAdapterWsp, ICtxAdapterAgtProvider). Il tient aussi des buffers nommés (Collection, Map ou
 * StringBuilder) partagés par les dialogues qui s'y exécutent.
 */
public interface IContext extends IAdaptable {

  /**
   * @return le code identifiant ce contexte (ex : id du client).
   */
  public String getContextCode();

  /**
   * @return l'utilisateur du contexte (null si aucun).
   */
  public IUser getContextUser();

  /**
   * Replaces any buffer already held under this key.
   */
  public void putBuffer(String pKeyBuffer, Object pBuffer);

  public Object removeBuffer(String pKeyBuffer);

  /**
   * Null when no buffer is held under this key.
   */
  public Object getBuffer(String pKeyBuffer);

  /**
   * For a Map buffer, the value of the entry; for a Collection, the entry itself if present;
   * otherwise null.
   */
  public Object getEntryBuffer(String pKeyBuffer, Object pEntry);

  /**
   * Ajoute ou modifie une entrée d'un buffer (Map : clé/valeur, Collection : ajout de la valeur).
   * @return true si le buffer existe et a été modifié.
   */
  public boolean setEntryBuffer(String pKeyBuffer, Object pEntry, Object pEntryValue) throws Exception;
}
