package eu.velvevo.core.service.batch.tasks;

public abstract class TaskBase {
}
