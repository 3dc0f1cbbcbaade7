package eu.velvevo.wspodb.auth;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * Adaptateur (IUser.getAdapted(IOdbUserAdapter.class)) d'un utilisateur stocké dans la base : accès à
 * son enregistrement, pour lier des valeurs à cet utilisateur.
 */
public interface IOdbUserAdapter {

  /**
   * Le rid de l'enregistrement de l'utilisateur.
   */
  ORID getRid();

  /**
   * L'enregistrement de l'utilisateur (chargé au besoin dans la base du thread).
   */
  IRecordStruct<IValue<?>> getRecord();

  /**
   * L'utilisateur dont l'enregistrement a ce rid.
   */
  IUser getUser(ORID pRid);
}
