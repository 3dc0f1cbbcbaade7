package com.velvevo.src.feature.clone;

/**
 * Type de clone d'un noeud.
 */
public enum ECloneType {
  cln, clnAuto, prx, prxAuto
}
