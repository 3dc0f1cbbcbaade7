package eu.velvevo.core.agt;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;

import eu.velvevo.core.dialog.IDialog;

/**
 * Agent : noeud d'exécution créé par une feuille de comportement (IBehaviorSheet) sur un élément
 * d'une source. Un agent principal (racine d'un IAgtBag) porte des agents fils ; ses dialogues
 * (IAgtDialog) le calculent ou le présentent.
 */
public interface IAgent extends ISrcAliasResolver {

  /**
   * @return la référence de l'agent (pour un agent principal : son IAgtPrincRef).
   */
  public Object getAgtCode();

  /**
   * Text form of getAgtCode(). For a main agent this is its reference. AgentBase returns null when
   * no code is set.
   */
  public String getAgtCodeAsString();

  /**
   * @return l'uri de l'agent : son chemin absolu (cf. AgtPathFactory), référence de son agent
   *         principal suivie des codes des agents fils.
   */
  public String getAgtUri();

  /**
   * Title of the agent in this dialog. AgentBase falls back to the agent code when the type gives
   * no title.
   */
  public String getAgtTitle(IDialog pDialog) throws Exception;

  public IAgtType getAgtType();

  /**
   * @return la source de l'agent.
   */
  public ISrcNode getSrc();

  public IAgtBag getAgtBag();

  /**
   * Null for a main agent, which is the root of its bag.
   */
  public IAgent getAgtParent();

  /**
   * @return l'agent principal de cet agent.
   */
  public IAgent getAgtPrinc();

  /**
   * @return l'agent fils de ce code, ou null.
   */
  public IAgent getAgtChild(String pCode);

  /**
   * @return l'agent désigné par un chemin d'agent relatif à cet agent.
   */
  public IAgent getAgtByAgtPath(String pAgtPath, IDialog pDialog) throws Exception;

  public boolean isAgtEnabled(IDialog pDialog) throws Exception;

  /**
   * @return l'url source avec son éventuel alias résolu (alias de la feuille de comportement).
   */
  @Override
  public String resolveAlias(String pUri);

  /**
   * New dialog with no context and no hierarchy; the caller must set the context.
   */
  public IAgtDialog newDialog() throws Exception;

  /**
   * @return un nouveau dialogue de cet agent, qui hérite du contexte du dialogue parent.
   */
  public IAgtDialog newDialog(IAgtDialog pParentDialog) throws Exception;
}
