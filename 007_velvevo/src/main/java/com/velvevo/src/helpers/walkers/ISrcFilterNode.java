package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

/**
 * Asked before each node is visited. It may throw, and the error then goes back to the walk's
 * caller.
 */
public interface ISrcFilterNode {
	/**
	 * entrée du ISrcFilterNode appelé avant de visiter un node pour savoir si on l'accepte.
	 * Si <code>null</code>, on visite tous les nodes
	 * 
	 * @param pNode
	 * @return vrai si le node est accepté
	 */
	boolean isNodeAccepted(ISrcNode pNode) throws Exception;

}
