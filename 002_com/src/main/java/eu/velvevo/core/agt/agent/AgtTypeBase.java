package eu.velvevo.core.agt.agent;

public abstract class AgtTypeBase {
}
