package com.velvevo.src.feature.fields;

import eu.velvevo.commons.util.collector.IDatasCollector;

/**
 * Collecteur des données ("fields") d'un contenu : les clés demandées sont fixées à la création (voir
 * {@link FieldsCollectorBuilder}), les valeurs sont renseignées par {@link SrcFeatureFields#fillFields}.
 */
public interface IFieldsCollector extends IDatasCollector {

}
