package eu.velvevo.wspodb.struct;

import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;

/**
 * Interface qui se déclare sur une structure afin de signifier qu'elle supporte le cycle de vie {@link ILifeCycleAspect}.<br>
 * Les Structures marquées par cette interface retournent une Values qui elle-même est déclarée supporter l'interface
 * {@link ILifeCycleAspect}.<br>
 * L'interface est spécifiée au niveau des values afin que celle-ci soit accessible sans avoir besoin de la structure et ainsi pouvoir être
 * appliquée à n'importe quelle hiérarchie de values sans en dépendre.
 *
 */
public interface IValueLifeCycle extends ILifeCycleAspect {

}
