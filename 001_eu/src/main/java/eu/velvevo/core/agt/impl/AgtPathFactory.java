package eu.velvevo.core.agt.impl;

public class AgtPathFactory {
}
