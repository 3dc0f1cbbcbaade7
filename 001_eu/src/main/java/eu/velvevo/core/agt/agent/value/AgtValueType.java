package eu.velvevo.core.agt.agent.value;

public class AgtValueType {
}
