package com.velvevo.m.co.donnee;

/**
 * Contexte de lecture des données d'une définition de type d'agent (source lue, préfixes), passé
 * aux données qui s'en servent pour résoudre leurs références.
 */
public interface IDataResolver {
}
