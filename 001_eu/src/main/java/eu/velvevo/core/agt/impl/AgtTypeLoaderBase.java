package eu.velvevo.core.agt.impl;

public abstract class AgtTypeLoaderBase {
}
