package eu.velvevo.core.service.executor;

public interface ISvcExecutor {
}
