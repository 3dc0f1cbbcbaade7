/*
 * Message instruction kinds, each carrying an error level; warning, debug and objectSynchError
 * share level 0.
 */
package eu.velvevo.wspodb.synch.vocab;

public enum MsgInstruction {
  warning(0), debug(0), roundTripError(10), sessionError(20), objectSynchError(0), fatalSynchError(30);

  protected int fLevelError;

  private MsgInstruction(int pLevelError) {
    fLevelError = pLevelError;
  }

  public int getLevelError() {
    return fLevelError;
  }
}
