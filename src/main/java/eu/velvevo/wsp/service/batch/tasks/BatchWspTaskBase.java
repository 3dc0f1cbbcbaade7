package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.bdp.service.batch.tasks.TaskBase;

/**
 * Base des taches batch qui travaillent sur les ateliers : leur contexte (fContext) est un
 * {@link eu.velvevo.wsp.service.batch.BatchWspContext}.
 */
public abstract class BatchWspTaskBase extends TaskBase {
}
