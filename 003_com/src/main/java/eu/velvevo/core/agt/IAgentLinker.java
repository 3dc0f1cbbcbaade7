package eu.velvevo.core.agt;

public interface IAgentLinker {
}
