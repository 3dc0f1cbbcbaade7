package eu.velvevo.core.service.executor;

public class SvcExecutor {
}
