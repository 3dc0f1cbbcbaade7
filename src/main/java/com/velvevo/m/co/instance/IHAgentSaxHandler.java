package com.velvevo.m.co.instance;

import org.xml.sax.ContentHandler;

/**
 * Handler SAX propre à un agent : au chargement d'une instance, il reçoit le contenu de l'élément
 * de l'agent (entre startDocument et endDocument).
 */
public interface IHAgentSaxHandler extends ContentHandler {
}
