package eu.velvevo.core.service.generic;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.IReaderParamsQS;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IReaderHttpRequest;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Dialogue permettant d'initialiser<br>
 * <li>les paramètres du service depuis l'url : SvcGenericDialog implémente {@link IReaderParamsQS}<br>
 * <li>les paramètres du service depuis une requête http : SvcGenericDialog implémente {@link IReaderHttpRequest}<br>
 * <li>Le résultat du dialogue qui précédemment était fixé par la définition du service<br>
 * MANUEL DE DEFINITION : <br>
 * <li>la récupération d'un paramètre du dialogue est faîte en utilisant getParam( "nomParam" );<br>
 * <li>le paramètrage du service peut être finalisé en utilisant getSvcAttribute( "nomParam" );<br>
 * <li>on peut non seulement récupérer, mais aussi définir un paramètre du dialogue en spécifiant sa valeur :addParam( "nomParam", valeur);
 * ! addParam écrase une valeur éventuellement déjà positionnée pour ce paramètre<br>
 * OBSERVATIONS :<br>
 * <li>Tous les attributs sont des String :<br>
 * d'où l'utilisation de <code>getString( adp, svc , null)</code> pour convertir l'attribut selon les besoin :
 * <li>l'url est quasi illisible avec un premier mapping des paramètres HttpServlet ou QueryString, puis un mapping des attributs de la déclaration du service, et enfin un mapping des
 * paramètres du dialogue lui même.<br>
 * La solution la plus simple dans ce cas est de contourner le mapping des paramètres des requêtes Http en passant par l'adaptateur de service.<br>
 */
public class SvcGenericDialog extends SvcDialogBase implements IReaderParamsQS, IReaderHttpRequest {
  public static final String CDACTION_DO = "Do";

  /**
   * Donnée conteant le <b>résultat du dialogue</b>. Une fois fixé, ce résultat sera utilisé dans le flux http
   */
  protected String fDialogResult = null;

  /**
   * Table de hachage de paramètres sous la forme <code>nomDonnee, valeur donnee </code><br>
   * Ces paramètres sont initialisés lors de l'initialisation du dialogue :{@link #initDialogFromMap}.<br>
   * Des donnée supplémentaires peuvent éventuellement être définies entre le moment ou le dialogue est créé (
   * {@link IService#newDialog()}) et le moment ou il est exécuté : {@link #addParam}<br>
   */
  protected Map fParams = null;

  /**
   * Appelé lors de la création du nouveau dialogue par le service {@link IService#newDialog()} => nécessaire pour
   * {@link SvcGenericDialog#getSvcAttribute(String)}<br>
   */
  public SvcGenericDialog(SvcGeneric pService) {
    super(pService);
  }

  /**
   * @return le résultat du dialogue
   */
  public final Object getDialogResult(IExecFrame pExecFrame) {
    return fDialogResult;
  }

  /**
   * On récupère la valeur de l'attribut <code>pCode</code> du service auquel est liée le dialogue.
   *
   * @throws Exception car {@link IServiceData#getString(IDialog, IService, ILoaderDescripteursDependants)} peut générer une exception
   */
  public String getSvcAttribute(String pCode) throws Exception {
    // This cast relies on the service being a SvcGeneric, which is the type the constructor
    // requires.
    // null for an attribute the service does not declare (SequenceGenSvc's optional startValue...)
    IServiceData vData = ((SvcGeneric)fService).getSvcAttribute(pCode);
    return vData == null ? null : vData.getString(this, fService, null);
  }

  /**
   * Si la table des paramètres n'existe pas, on n'a pas encore fait appel à addParam ni initialisé les paramètres du dialogue.<br>
   * On retourne alors null.<br>
   *
   * @param pCodeParam le code de l'attribut dont on veut connaitre la valeur<br>
   *        pCodeParam me sert de clé dans la table <code>fParams</code>
   * @return la valeur de l'attribut de code pCodeParam et <b>null</b> si cet attribut n'a pas été défini, c'est à dire aucune initialisation de type <code> [nom, valeur] </code> dans la table<br>
   */
  public Object getParam(String pCodeParam) {
    // A missing table and a missing key give the same null, so callers cannot tell "not
    // initialised" from "not set".
    if (fParams == null)
      return null;
    else return fParams.get(pCodeParam);
  }

  /**
   * Ajoute un paramètre <b>valeur</b> associé à une <b>clé</b> à la table de hachage {@link #fParams}
   *
   * @param pCodeParam le code du paramètre<br>
   *        Le code sert de clé dans la table <code>fParams</code>
   * @param pValueParam la valeur du paramètre
   */
  public void addParam(String pCodeParam, Object pValueParam) {
    // The table is created lazily, so addParam may run before any initDialogFrom* call, and those
    // calls then merge into it.
    if (fParams == null) fParams = new HashMap();
    fParams.put(pCodeParam, pValueParam);
  }

  /**
   * Le dialogue sert lui-même d'initialiseur de paramètres, via les méthodes initDialogFromMap,
   * initDialogFromQueryString et initDialogFromServlet.
   */
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return this;
  }

  /**
   * @return <b>Do</b> PAR défaut du SvcGenericDialog<br>
   *         Une surcharge est possible si on souhaite définir un autre cmdAction par défaut
   */
  protected final String getDefaultCdAction() {
    return CDACTION_DO;
  }

  /**
   * L'action Do récupère la valeur du résultat du dialogue.
   *
   * @throws Exception car {@link IServiceData#getString(IDialog, IService, ILoaderDescripteursDependants)} peut générer une exception
   */
  protected final IDialog xExecuteDialog() throws Exception {
    // The dialog is returned unchanged unless the parent class hands back another dialog.
    IDialog vResult = this;
    // Only the Do action is handled here. Any other action code goes to SvcDialogBase.
    if (getCdAction().equals(CDACTION_DO))
      // on récupère la valeur du résultat du service
      fDialogResult = ((SvcGeneric)fService).getDialogResult().getString(this, fService, null);
    else vResult = super.xExecuteDialog();
    // Two cases end here with an exception: a Do whose configured result yields a null string, and
    // any other action that the parent class resolves to this dialog without a result set. A
    // parent result that is another dialog passes through.
    if (vResult == this && fDialogResult == null) throw LogMgr.newException("Le code action '" + getCdAction() + "' est inconnu ou le service de ce dialogue est mal paramétré : " + this);
    return vResult;
  }

  /**
   * Initialisation des paramètres du service à partir d'une table de hachage :<br>
   * chaque couple [Clé,Valeur] de la map passée en paramètre est ajouté aux paramètres du dialogue
   */
  public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception {
    // When params already exist, for example from addParam, the incoming map wins on equal keys.
    if (fParams != null)
      // ajoute tous les couples[Clé, Valeur] de la MAP pMap dans fParams.
      // écrase si [Clé] est déjà présente dans fParams
      fParams.putAll(pMap);
    // copie pour que addParam reste possible même si la map fournie n'est pas modifiable
    else fParams = pMap == null ? null : new HashMap(pMap);
  }

  /**
   * Initialisation des paramètres du service à partir d'une <b>queryString</b> :<br>
   * On commence par convertir la queryString en MAP de paramètres http, puis on fait appel à la fonction {@link #initDialogFromMap(IDialog, Map)}<br>
   * {@link HParamsQueryString#hParseQueryString(String)} pour plus d'info
   */
  public void initDialogFromQueryString(IDialog pDialog, String pQueryString) throws Exception {
    // The query string is parsed first and then goes through the same merge rules as
    // initDialogFromMap.
    initDialogFromMap(pDialog, HParamsQueryString.hParseQueryString(pQueryString));
  }

  /**
   * Initialisation des paramètres du service à partir d'une <b>requête http</b> :<br>
   * {@link HttpServletRequest#getParameterMap()} pour plus d'info
   */
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    // Per the Servlet API, the values of getParameterMap are String arrays. For example,
    // "?a=1&a=2" stores {"1","2"} under "a", so getParam returns a String[] here and not a String.
    initDialogFromMap(pDialog, pRequest.getParameterMap());
  }

  /**
   * @return false : l'initialisation depuis la requête http n'est pas entièrement prise en charge par ce dialogue
   * @see IReaderParamsQS#isInitFromServletFullyHandled
   * @see #initDialogFromServlet
   */
  public boolean isInitFromServletFullyHandled() {
    return false;
  }
}
