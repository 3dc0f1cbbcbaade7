package com.velvevo.m.bdp.facet;

import com.velvevo.m.bdp.module.HModuleLoader;

/**
 * Base des chargeurs de modules de facette.
 */
public abstract class FacetLoader extends HModuleLoader {

}
