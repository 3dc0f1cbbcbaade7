/*
 * Declares the aspect through which a node exposes its involved users. Callers fetch it with
 * getAspect(TYPE), then list users, look one up by account, change a user's responsibilities by
 * adding and removing names, or drop the user.
 */
package com.velvevo.src.feature.responsibility;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import eu.velvevo.commons.user.IUser;

import java.util.Collection;

/**
 * Aspect des responsabilités : utilisateurs impliqués sur un noeud.
 */
public interface IRespAspect {

  public static final ISrcAspectDef<IRespAspect> TYPE = new SrcAspectDef<IRespAspect>(IRespAspect.class, SrcAspectDef.FLAG_READ_META | SrcAspectDef.FLAG_WRITE_META);

  public Collection<IInvolvedUser> getInvolvedUsers();

  public IInvolvedUser getInvolvedUser(String pAccount);

  public void updateInvolvedUser(IUser pUser, String[] pRespToAdd, String[] pRespToRemove);

  public void removeInvolvedUser(String pAccountUser);
}
