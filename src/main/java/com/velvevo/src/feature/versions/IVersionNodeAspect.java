/*
 * Describes a node that is a stored version of a live node. It gives the live node's uri and the
 * version's label, author, date and comment, and is reached through TYPE.
 */
package com.velvevo.src.feature.versions;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;


/**
 * Aspect d'un noeud qui est une version d'un noeud vivant.
 */
public interface IVersionNodeAspect {

  public static final ISrcAspectDef<IVersionNodeAspect> TYPE = new SrcAspectDef<IVersionNodeAspect>(IVersionNodeAspect.class, SrcAspectDef.FLAG_READ_META);

  public String getLiveUri();

  public String getVersionLabel();

  public String getVersionBy();

  public long getVersionDate();

  public String getVersionComment();
}
