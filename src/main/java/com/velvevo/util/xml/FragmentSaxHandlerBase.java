package com.velvevo.util.xml;

/**
 * Ancien nom (paquetage com.velvevo.util.xml) du handler SAX de fragment : c'est
 * eu.velvevo.commons.util.xml.FragmentSaxHandlerBase, dont il reprend tout le comportement.
 */
public abstract class FragmentSaxHandlerBase extends eu.velvevo.commons.util.xml.FragmentSaxHandlerBase {
}
