package com.velvevo.s.fw.utils;

import java.util.LinkedList;

/**
 * Liste chainée (file ou pile d'objets) : nom ancien de {@link LinkedList}.
 */
public class HLinkedList extends LinkedList<Object> {

  /**
   * LinkedList is Serializable, so the id is fixed here.
   */
  private static final long serialVersionUID = 1L;
}
