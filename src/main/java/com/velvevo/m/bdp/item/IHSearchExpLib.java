/*
 * Supplies an expression object for a given type name and repository.
 */
package com.velvevo.m.bdp.item;

public interface IHSearchExpLib {
   public Object hGetExpByType(String pType, IHRepository pRepos);
}
