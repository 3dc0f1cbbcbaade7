package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * return true si pas d'autres agent dans la pile de dialog à existe depuis le current agent jusqu'a la fin de la pile
 */
public class ZXPathCheckNoCycleAgent extends ZXPath{

   public ZXPathCheckNoCycleAgent() {
      super();
   }

   public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
      if (argNum == 0)
         return;
      throw new WrongNumberArgsException("0"); //$NON-NLS-1$
   }

   public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
      throw new WrongNumberArgsException("0"); //$NON-NLS-1$
   }

   public XObject xExecute(XPathContext ctx) throws Exception {
      IHDialog vDialog = (IHDialog) wGetDialogFromCtx(ctx);
      IWAgent vDialogAgent = ((IWADialog)vDialog).hGetAgent(); 
      IWAgent vAgt = (IWAgent) wGetAgentFromCtx(ctx);
      // Walks down toward index 0. A stack of size 0 or 1 skips the loop and answers true.
      for (int i = vDialog.hExecStackSize() - 2; i >= 0; i--) { // On part de - 2 car on est dans l'appel de la pile et on part du current agent
         Object vObj = vDialog.hExecStackGet(i);
         // The dialog's own agent is tested first, so if it is the same object as the current
         // agent the result is true.
         if (vObj == vDialogAgent) // Si on rencontre l'agent du dialog d'appel son n'a pas cycle
            return XBoolean.S_TRUE;
         if (vObj == vAgt) // si on rencontre le current agent on n'a cycle
            return XBoolean.S_FALSE;
      }
      // Reaching the bottom without meeting either agent counts as no cycle.
      return XBoolean.S_TRUE;
   }
}
