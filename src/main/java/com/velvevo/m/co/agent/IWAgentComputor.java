package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;

import org.w3c.dom.Node;

/**
 * Agent (ou service) qui calcule un résultat, en texte ou en noeud XML, pour un dialogue.
 */
public interface IWAgentComputor {

  /**
   * Independent of IWAgent, so a service outside the agent tree can implement it.
   */
  public String computeAsString(IHDialog pDialog, Object pArguments) throws Exception;

  public Node computeAsNode(IHDialog pDialog, Object pArguments) throws Exception;
}
