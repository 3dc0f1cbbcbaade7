package eu.velvevo.core.service.batch.tasks;

public class TaskLogger {
}
