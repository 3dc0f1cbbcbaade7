/*
 * Declares the core struct constants with ids from 128 up, covering record links, sub-records,
 * bigable, map, list and blob structs. Each constant is built once when the class initializes.
 * After every field is set, the static block calls TypesTree.initInterdependentStructs, which
 * reads LIST_RID and LIST_LONG_CACHED from this class to configure the tree structs.
 */
package eu.velvevo.orient.recordstruct.types;

import eu.velvevo.orient.manager.scheduler.StructScheduledTime;
import eu.velvevo.orient.recordstruct.lib.base.StructBlob;
import eu.velvevo.orient.recordstruct.lib.base.StructList;
import eu.velvevo.orient.recordstruct.lib.base.StructListLong;
import eu.velvevo.orient.recordstruct.lib.base.StructListRID;
import eu.velvevo.orient.recordstruct.lib.base.StructListString;
import eu.velvevo.orient.recordstruct.lib.base.StructRID;
import eu.velvevo.orient.recordstruct.lib.base.StructSubRecord;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableDictionary;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableList;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableListRID;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableMap;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableSortedDic;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableSortedMap;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableSortedSet;
import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableString;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.lib.map.StructDictionary;
import eu.velvevo.orient.recordstruct.lib.map.StructMap;
import eu.velvevo.orient.recordstruct.lib.map.StructSet;
import eu.velvevo.orient.recordstruct.lib.map.StructSortedDic;
import eu.velvevo.orient.recordstruct.lib.map.StructSortedMap;
import eu.velvevo.orient.recordstruct.lib.map.StructSortedSet;
import eu.velvevo.orient.recordstruct.lib.tree.StructTreeRake;
import eu.velvevo.orient.recordstruct.lib.tree.StructTreeSlotKV;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.StructLink;

public abstract class TypesBase {
  /**
   * Each id is passed to its constructor and must stay below 256 to fit StructProvider's core
   * index. Ranges between groups, such as 134 to 156, are not assigned here.
   */
  public static final StructRID RID = new StructRID(128);

  public static final StructSubRecord SUBRECORD = new StructSubRecord(129);

  public static final StructListRID LIST_RID = new StructListRID(130);

  public static final IStructLink<ValueLinkTiny> LINK_TINY = new StructLink<ValueLinkTiny>(131, ValueLinkTiny.class);

  /**
   * Uses the same link class as LINK_TINY under id 133 and differs only by setLinkedIsSlave(true).
   */
  public static final IStructLink<ValueLinkTiny> LINK_TINY_LINKEDSLAVE = new StructLink<ValueLinkTiny>(133, ValueLinkTiny.class).setLinkedIsSlave(true);

  /**
   * These are separate instances from TypesTree.TREE_RAKE and TREE_SLOT_KV: those use ids 64 and
   * 65, while these use 157 and 158.
   */
  public static final StructTreeRake TREE_RAKE = new StructTreeRake(157);

  public static final StructTreeSlotKV TREE_SLOT_KV = new StructTreeSlotKV(158);

  public static final StructBigableString BIGABLE_STRING = new StructBigableString(160);

  public static final StructBigableMap BIGABLE_MAP = new StructBigableMap(161);

  public static final StructBigableSortedDic BIGABLE_SORTED_DIC = new StructBigableSortedDic(162);

  public static final StructBigableSortedMap BIGABLE_SORTED_MAP = new StructBigableSortedMap(163);

  public static final StructBigableSortedSet BIGABLE_SORTED_SET = new StructBigableSortedSet(164);

  public static final StructBigableDictionary BIGABLE_DICTIONARY = new StructBigableDictionary(165);

  public static final StructBigableList BIGABLE_LIST = new StructBigableList(166);

  public static final StructBigableListRID BIGABLE_LIST_RID = new StructBigableListRID(167);

  public static final StructBlob BLOB = new StructBlob(170);

  /**
   * setIndex receives "schedulerManager", and its result is cast back so the field keeps the
   * concrete StructScheduledTime type.
   */
  public static final StructScheduledTime SCHEDULED_TIME = (StructScheduledTime) new StructScheduledTime(171).setIndex("schedulerManager");

  public static final StructList LIST = new StructList(180);

  public static final StructSet SET = new StructSet(181);

  public static final StructMap MAP = new StructMap(182);

  public static final StructDictionary DICTIONARY = new StructDictionary(183);

  public static final StructSortedDic SORTED_DICTIONARY = new StructSortedDic(184);

  public static final StructSortedMap SORTED_MAP = new StructSortedMap(185);

  public static final StructSortedSet SORTED_SET = new StructSortedSet(186);

  /**
   * The two long-list structs differ only in id and the boolean flag, which is false here and true
   * for LIST_LONG_CACHED. TypesTree uses LIST_LONG_CACHED as the scheduler tree's keys.
   */
  public static final StructListLong LIST_LONG = new StructListLong(195, false);

  public static final StructListLong LIST_LONG_CACHED = new StructListLong(196, true);

  public static final StructListString LIST_STRING = new StructListString(197);

  static {
    // Must stay after every field, because static initializers run in source order. The tree
    // configs read LIST_RID and LIST_LONG_CACHED, which would still be null if this block ran
    // earlier.
    TypesTree.initInterdependentStructs();
  }
}
