package com.velvevo.m.bdp.item;

/**
 * Requête sur le réseau des items (les liens entre items). Une implémentation est obtenue par
 * IHWorkspace.hCreateReqItemNet(Class) en passant l'interface de la requête voulue.
 */
public interface IHReqItNet {

}
