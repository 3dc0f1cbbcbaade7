package com.velvevo.m.ge.agent;

import eu.velvevo.core.agt.IAgent;

/**
 * Agent d'une publication navigable (pages, groupes de pages) : ses dialogues sont des IAgtDialogNavigable.
 */
public interface IAgentNavigable extends IAgent {

}
