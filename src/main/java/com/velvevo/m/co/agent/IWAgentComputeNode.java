package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;

import org.w3c.dom.Node;

/**
 * Agent (ou service) qui calcule un noeud XML pour un dialogue.
 */
public interface IWAgentComputeNode {

  /**
   * Does not extend IWAgent, so a service outside the agent tree can implement it.
   */
  public Node hComputeNode(IHDialog pDialog, Object pArguments) throws Exception;
}
