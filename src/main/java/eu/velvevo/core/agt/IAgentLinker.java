package eu.velvevo.core.agt;

/**
 * Agent qui porte des liens vers d'autres agents (successeur de IWAgentAvecLiens) : ZXPath remonte
 * les agents parents jusqu'au premier IAgentLinker pour résoudre les agents liés.
 */
public interface IAgentLinker extends IAgent {
}
