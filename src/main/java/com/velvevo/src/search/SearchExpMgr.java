/*
 * Keeps a process-wide table from search expression type names to ISearchExp classes. The static
 * initializer registers the built-in expressions under each class's own ID constant when the class
 * is first initialised, before any lookup can run. registerExp can add or replace entries later,
 * and getExpByType reads them. Both lock on the map itself, since HashMap is not safe for
 * concurrent use.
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
import com.velvevo.src.search.exp.LinkParentsFromSubItem;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.src.search.exp.NavigateGraph;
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
import com.velvevo.src.search.exp.act.TasksDeadline;
import com.velvevo.src.search.exp.act.TasksScheduled;

import java.util.HashMap;
import java.util.Map;

public class SearchExpMgr {

   /**
    * Protected and static, so subclasses can reach the table directly, without the lock the two
    * methods take.
    */
   protected static Map<String, Class<? extends ISearchExp>> sMap = new HashMap<>();
   static {
      // Registration order only matters if two classes share an ID, in which case the later one
      // wins.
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
      registerExp(LinkParentsFromSubItem.ID, LinkParentsFromSubItem.class);
      registerExp(LinkParentsOutOfFolder.ID, LinkParentsOutOfFolder.class);
      registerExp(NavigateGraph.ID, NavigateGraph.class);
      registerExp(OccurencesSubExp.ID, OccurencesSubExp.class);
      registerExp(Path.ID, Path.class);
      registerExp(RegexpUri.ID, RegexpUri.class);
      registerExp(Responsibilities.ID, Responsibilities.class);
      registerExp(RootFolder.ID, RootFolder.class);
      registerExp(TreeLastModif.ID, TreeLastModif.class);
      registerExp(OccurencesTouchedContents.ID, OccurencesTouchedContents.class);
      registerExp(TasksAll.ID, TasksAll.class);
      registerExp(TasksBySrc.ID, TasksBySrc.class);
      registerExp(TasksByUsers.ID, TasksByUsers.class);
      registerExp(TasksDeadline.ID, TasksDeadline.class);
      registerExp(TasksScheduled.ID, TasksScheduled.class);
   }

   /**
    * A null type is accepted as a key, since HashMap allows one null key.
    */
   public static void registerExp(String pType, Class<? extends ISearchExp> pClass) {
      synchronized (sMap) {
         // HashMap.put replaces any class already stored under the same type, so registering again
         // under an ID such as All.ID overrides the built-in.
         sMap.put(pType, pClass);
      }
   }

   public static Class<? extends ISearchExp> getExpByType(String pType) {
      synchronized (sMap) {
         // Returns the class, not an instance, and null for a type never registered; the match is
         // exact and case-sensitive.
         return sMap.get(pType);
      }
   }

}
