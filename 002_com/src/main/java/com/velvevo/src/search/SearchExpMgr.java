/*
 * Maps expression type names to ISearchExp classes. The static block fills the map when the class
 * loads, and registerExp can add entries later. Both registration and lookup lock the shared map,
 * so an entry registered on one thread is visible to getExpByType on another.
 */
package com.velvevo.src.search;

import com.velvevo.src.search.exp.All;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.DrfStates;
import com.velvevo.src.search.exp.DrvDefaultContentAxis;
import com.velvevo.src.search.exp.DrvStates;
import com.velvevo.src.search.exp.FullText;
import com.velvevo.src.search.exp.FullXPath;
import com.velvevo.src.search.exp.LastModif;
import com.velvevo.src.search.exp.LastUser;
import com.velvevo.src.search.exp.LifeCycleStates;
import com.velvevo.src.search.exp.LinkAsc;
import com.velvevo.src.search.exp.LinkChildren;
import com.velvevo.src.search.exp.LinkChildrenOutOfFolder;
import com.velvevo.src.search.exp.LinkDesc;
import com.velvevo.src.search.exp.LinkParents;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.OccurencesSubExp;
import com.velvevo.src.search.exp.Or;
import com.velvevo.src.search.exp.Path;
import com.velvevo.src.search.exp.RegexpUri;
import com.velvevo.src.search.exp.Responsibilities;
import com.velvevo.src.search.exp.RootFolder;
import com.velvevo.src.search.exp.TreeLastModif;
import com.velvevo.src.search.exp.act.OccurencesTouchedContents;
import com.velvevo.src.search.exp.act.TasksAll;
import com.velvevo.src.search.exp.act.TasksBySrc;
import com.velvevo.src.search.exp.act.TasksByUsers;

import java.util.HashMap;
import java.util.Map;

/**
 * Repository des {@link ISearchExp}.
 *
 */
public class SearchExpMgr{
  
  /**
   * The key is the type string and the value is the class, not an instance. Registering an
   * existing key again replaces the earlier class. The map is static and protected, so subclasses
   * share it with every caller.
   */
  protected static Map<String, Class<? extends ISearchExp>> sMap = new HashMap<>();
  
  static{
    registerExp(All.ID, All.class);
    registerExp(And.ID, And.class);
    registerExp(Or.ID, Or.class);
    registerExp(Not.ID, Not.class);
    registerExp(DrfStates.ID, DrfStates.class);
    registerExp(DrvDefaultContentAxis.ID, DrvDefaultContentAxis.class);
    registerExp(DrvStates.ID, DrvStates.class);
    registerExp(FullText.ID, FullText.class);
    registerExp(FullXPath.ID, FullXPath.class);
    registerExp(LastModif.ID, LastModif.class);
    registerExp(LastUser.ID, LastUser.class);
    registerExp(LifeCycleStates.ID, LifeCycleStates.class);
    registerExp(LinkAsc.ID, LinkAsc.class);
    registerExp(LinkChildren.ID, LinkChildren.class);
    registerExp(LinkChildrenOutOfFolder.ID, LinkChildrenOutOfFolder.class);
    registerExp(LinkDesc.ID, LinkDesc.class);
    registerExp(LinkParents.ID, LinkParents.class);
    registerExp(LinkParentsOutOfFolder.ID, LinkParentsOutOfFolder.class);
    registerExp(OccurencesSubExp.ID, OccurencesSubExp.class);
    registerExp(Path.ID, Path.class);
    registerExp(RegexpUri.ID, RegexpUri.class);
    // Registered under a literal string instead of the class's ID constant, like TasksByUsers
    // below. Changing either literal changes the key that lookups must use.
    registerExp("Responsibilities", Responsibilities.class);
    registerExp(RootFolder.ID, RootFolder.class);
    registerExp(TreeLastModif.ID, TreeLastModif.class);
    registerExp(OccurencesTouchedContents.ID, OccurencesTouchedContents.class);
    registerExp(TasksAll.ID, TasksAll.class);
    registerExp(TasksBySrc.ID, TasksBySrc.class);
    registerExp("TasksByUsers", TasksByUsers.class);
  }
  
  /**
   * The lock is the map object itself, the same one getExpByType uses. HashMap accepts a null key,
   * so a null type can be registered and looked up.
   */
  public static void registerExp(String pType, Class<? extends ISearchExp> pClass){
    synchronized (sMap){
      sMap.put(pType, pClass);
    }
  }
  
  /**
   * Returns null for an unknown type. Callers receive the class and not an instance.
   */
  public static Class<? extends ISearchExp> getExpByType(String pType){
    synchronized (sMap){
      return sMap.get(pType);
    }
  }
  
}
