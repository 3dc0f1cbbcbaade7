package eu.velvevo.userodb.authmethod;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.struct.lib.ValueUser;

import java.util.Map;

/**
 * Authentication method plugged into the user manager. getAuthCode identifies the method, and
 * DEFAULT_CODE is the code used when none is given. PROP_AUTHMETHOD names the user property that
 * holds it. init must be called with a non-null manager before the other methods. checkPassword
 * must accept a null user value, while updateDatas, deleteDatas, writeToJson and getProperty
 * require one.
 */
public interface IAuthMethod extends IAdaptable {
  /**
   * Code par défaut de la méthode d'authentification.
   */
  public static final String DEFAULT_CODE = "";

  /**
   * Nom de la propriété donnant la méthode d'authentification de l'utilisateur.
   */
  public static final String PROP_AUTHMETHOD = "authMethod";

  /*
   * *****************************************
   * GESTION DE LA METHODE D'AUTHENTIFICATION *
   ******************************************/

  /**
   * Retourne le code de la méthode d'authentification.
   * @return Le code.
   */
  public String getAuthCode();

  /**
   * Retourne le type de la méthode d'authentification (nom de l'implémentation).
   * @return Le type.
   */
  public String getAuthType();
  
  /**
   * Initialise la méthode d'authentification.
   * @param pUserMgr Gestionnaire d'utilisateur en charge. Ne peut être <code>null</code>.
   */
  public void init(IUserMgr pUserMgr);
  
  /*
   * ************************************************
   * GESTION DES CONTROLES D'AUTHENTIFICATION DIVERS *
   *************************************************/

  /**
   * Contrôle le mot de passe de l'utilisateur.
   * @param pUserOdb Le userOdb en cours. Ne peut être <code>null</code>.
   * @param pValueUser Valeur utilisateur.  Peut être <code>null</code>.
   * @param pPassword Mot de passe à contrôler.
   * @return <code>true</code> si l'utilisateur peut se connecter, sinon <code>false</code>.
   */
  public boolean checkPassword(UserOdb pUserOdb, ValueUser pValueUser, String pPassword);
  
  /**
   * Mise à jour des champs spécifiques à la méthode d'authentification de l'utilisateur.
   * @param pValueUser Valeur utilisateur. Ne peut être <code>null</code>.
   * @param pDatas Données utilisateur.
   */
  public void updateDatas(ValueUser pValueUser, Map<String, Object> pDatas);
  
  /**
   * Supprime les champs spécifiques à la méthode d'authentification de l'utilisateur.
   * @param pValueUser Valeur utilisateur. Ne peut être <code>null</code>.
   */
  public void deleteDatas(ValueUser pValueUser);

  /**
   * Sérialise les propriétés JSON spécifiques à la méthode d'authentification. 
   * @param pUserOdb Le userOdb actuel. Ne peut être <code>null</code>.
   * @param pValueUser Valeur utilisateur. Ne peut être <code>null</code>.
   * @param pJs Sérialiseur JSON. Ne peut être <code>null</code>.
   * @param pOptions Options éventuelles.
   * @throws Exception
   */
  public void writeToJson(UserOdb pUserOdb, ValueUser pValueUser, IJsonSerializer pJs, Object...pOptions) throws Exception;

  /**
   * Retourne la propriété demandée.
   * @param pKey Nom de la propriété. Ne peut être <code>null</code>.
   * @param pUserOdb Le userOdb actuel. Ne peut être <code>null</code>.
   * @param pValueUser Valeur utilisateur. Ne peut être <code>null</code>.
   * @return La propriété obtenue.
   */
  public Object getProperty(String pKey, UserOdb pUserOdb, ValueUser pValueUser);
}
