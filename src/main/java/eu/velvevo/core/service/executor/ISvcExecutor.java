package eu.velvevo.core.service.executor;

import java.util.concurrent.Executor;

/**
 * Service d'exécution de tâches asynchrones d'un univers (service de code "executor").
 */
public interface ISvcExecutor {

  /**
   * @return l'exécuteur des tâches (chaque tâche y est exécutée dans le contexte de session du
   *         service, cf. wrapSessionContext).
   */
  public Executor getExecutor();

  /**
   * @return une tâche qui exécute pRunnable dans le contexte de session du service (ex : base de
   *         données ouverte sur le thread), pour une exécution sur le thread courant.
   */
  public Runnable wrapSessionContext(Runnable pRunnable);
}
