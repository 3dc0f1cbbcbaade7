/*
 * Writes JSON text to an Appendable from a sequence of calls, checking each call against a state
 * machine so that commas, colons and nesting come out right. fCurrentStatus holds what the next
 * call may be, a stack records the kind of each open container, and fNeedComma says whether the
 * next member needs a separating comma. Containers are opened with startObject or startArray,
 * filled with key and val calls and closed with the matching end call; closing the outermost
 * container moves to the closed state, after which each status-checking call throws. Static
 * helpers escape characters and strings for the instance methods.
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.coder.HexaUtils;

import java.io.IOException;

public class JsonSerializer extends JsonSerializerAbstract {

  protected Appendable fAppendable;

  /**
   * start: nothing written yet; object: inside an object, waiting for a key or its end; key: a key
   * and colon written, waiting for the value; array: inside an array; closed: the outermost
   * container has ended.
   */
  protected static enum SerialStatus {
    start, key, object, array, closed;
  }
  
  protected SerialStatus fCurrentStatus = SerialStatus.start;
  /**
   * Kind of each open container; index 0 stays unused because pushStatus increments the offset
   * before storing, so the first container sits at index 1. The key status is never pushed, only
   * held in fCurrentStatus.
   */
  protected SerialStatus[] fStackStatus;
  protected int fStackStatusOffset = 0;
  /**
   * True once the current container has a member, so the next key, or the next value in an array,
   * is preceded by a comma.
   */
  protected boolean fNeedComma = false;
  protected boolean fRestrictASCIIChars = false;

  
  
  public static void writeJsChar(char pChar, Appendable pAppendable) throws IOException {
    switch (pChar) {
    case '\t':
      pAppendable.append("\\t");
      break;
    case '\n':
      pAppendable.append("\\n");
      break;
    case '\r':
      // carriage returns are dropped
      break;
    case '"':
      pAppendable.append("\\\"");
      break;
    case '\\':
      pAppendable.append("\\\\");
      break;
    default:
      if (pChar < 0x20) {
        pAppendable.append("\\u");
        HexaUtils.encodeHexa4Chars(pChar, pAppendable);
      } else {
        pAppendable.append(pChar);
      }
      break;
    }
  }

  public static void writeJsASCIIChar(char pChar, Appendable pAppendable) throws IOException {
    if (pChar > 127) {
      pAppendable.append('\\').append('u');
      HexaUtils.encodeHexa4Chars(pChar, pAppendable);
    } else {
      writeJsChar(pChar, pAppendable);
    }
  }

  public static void writeQuotedJsString(CharSequence pChars, Appendable pAppendable, boolean pRestrictASCIIChars) throws IOException {
    pAppendable.append('"');
    if (pRestrictASCIIChars) {
      for (int i = 0; i < pChars.length(); i++) {
        writeJsASCIIChar(pChars.charAt(i), pAppendable);
      }
    } else {
      for (int i = 0; i < pChars.length(); i++) {
        writeJsChar(pChars.charAt(i), pAppendable);
      }
    }
    pAppendable.append('"');
  }

  public static void writeJsKey(CharSequence pChars, Appendable pAppendable, boolean pRestrictASCIIChars) throws IOException {
    writeQuotedJsString(pChars, pAppendable, pRestrictASCIIChars);
  }

  public JsonSerializer() {
    // The StringBuilder's text is read back through getAppendable.
    fStackStatus = new SerialStatus[10]; //Initial depth, grows on demand
    fAppendable = new StringBuilder();
  }
  public JsonSerializer(Appendable pAppendable) {
    fStackStatus = new SerialStatus[10]; //Initial depth, grows on demand
    fAppendable = pAppendable;
  }

  public JsonSerializer(Appendable pAppendable, boolean pRestrictASCIIChars) {
    fStackStatus = new SerialStatus[10]; //Initial depth, grows on demand
    fAppendable = pAppendable;
    fRestrictASCIIChars = pRestrictASCIIChars;
  }
  
  @Override
  public IJsonSerializer startObject() throws Exception {
    // Inside an array a pending comma is written, then key and array fall through to write the
    // brace; the parent's comma flag is set again by popStatus when this object closes.
    switch (fCurrentStatus) {
    case key:
    case array:
      if (fNeedComma) {
        fAppendable.append(',');
        fNeedComma = false;
      }
    case start:
      fAppendable.append('{');
      break;
    case object:
      throw new Exception("JsonAppendable need key before.");
    case closed:
      throw new Exception("JsonAppendable closed");
    }
    // Pushing clears fNeedComma, so the first member of the new object gets no comma.
    pushStatus(SerialStatus.object);
    return this;
  }

  @Override
  public IJsonSerializer startArray() throws Exception {
    switch (fCurrentStatus) {
    // Same rules as startObject; here the comma flag is left as is because pushStatus clears it.
    case array:
      if (fNeedComma)
        fAppendable.append(',');
    case key:
      fAppendable.append('[');
      break;
    case start:
      fAppendable.append('[');
      break;
    case object:
      throw new Exception("JsonAppendable need key before.");
    case closed:
      throw new Exception("JsonAppendable closed");
    }
    pushStatus(SerialStatus.array);
    return this;
  }

  @Override
  public IJsonSerializer endObject() throws Exception {
    // Only the object status reaches the append, being the one status not listed; an empty object
    // {} is allowed.
    switch (fCurrentStatus) {
    case key:
      throw new Exception("JsonAppendable need value after key.");
    case array:
      throw new Exception("JsonAppendable can't close object in current array.");
    case start:
      throw new Exception("JsonAppendable can't close object just after start.");
    case closed:
      throw new Exception("JsonAppendable closed");
    }
    fAppendable.append('}');
    popStatus();
    return this;
  }

  @Override
  public IJsonSerializer endArray() throws Exception {
    // Only the array status reaches the append, so [] is allowed.
    switch (fCurrentStatus) {
    case key:
      throw new Exception("JsonAppendable need value after key.");
    case start:
      throw new Exception("JsonAppendable can't close array just after start.");
    case object:
      throw new Exception("JsonAppendable can't close array in current object.");
    case closed:
      throw new Exception("JsonAppendable closed");
    }
    fAppendable.append(']');
    popStatus();
    return this;
  }

  @Override
  public IJsonSerializer key(CharSequence pKey) throws Exception {
    switch (fCurrentStatus) {
    case key:
      throw new Exception("JsonAppendable can't write key after key.");
    case array:
      throw new Exception("JsonAppendable can't write key in an array.");
    case start:
      throw new Exception("JsonAppendable can't write key just after start.");
    case closed:
      throw new Exception("JsonAppendable closed");
    }
    if (fNeedComma) {
      fAppendable.append(',');
      fNeedComma = false;
    }
    writeJsKey(pKey, fAppendable, fRestrictASCIIChars);
    fAppendable.append(':');
    // The key status is not pushed: a scalar value restores the object status from the stack top,
    // and a nested container replaces it, with popStatus restoring the object when that container
    // ends.
    fCurrentStatus = SerialStatus.key;
    return this;
  }

  @Override
  public IJsonSerializer valString(Object pValue) throws Exception {
    setContextForVal();
    // A null value is written as an empty string; valStringOrNull writes null instead.
    if (pValue == null)
      fAppendable.append("\"\"");
    else
      writeQuotedJsString(pValue instanceof CharSequence ? (CharSequence) pValue : pValue.toString(), fAppendable, fRestrictASCIIChars);
    return this;
  }
  
  @Override
  public IJsonSerializer valStringStart() throws Exception {
    // valStringStart, valStringPush and valStringEnd write one string value in fragments; only
    // this call checks and updates the status, so the three must come in that order with no other
    // value between them.
    setContextForVal();
    this.fAppendable.append('"');
    return this;
  }

  @Override
  public IJsonSerializer valStringPush(CharSequence pFragment) throws Exception {
    // A null fragment writes nothing.
    if (pFragment == null)
      return this;
    if(fRestrictASCIIChars) {
      for (int i = 0; i < pFragment.length(); i++) {
        writeJsASCIIChar(pFragment.charAt(i), this.fAppendable);
      }
    } else {
      for (int i = 0; i < pFragment.length(); i++) {
        writeJsChar(pFragment.charAt(i), this.fAppendable);
      }
    }
    return this;
  }

  @Override
  public IJsonSerializer valStringEnd() throws Exception {
    this.fAppendable.append('"');
    return this;
  }  

  @Override
  public IJsonSerializer valNull() throws Exception {
    setContextForVal();
    this.fAppendable.append("null");
    return this;
  }

  @Override
  public IJsonSerializer valBoolean(boolean pBoolean) throws Exception {
    setContextForVal();
    this.fAppendable.append(pBoolean ? "true" : "false");
    return this;
  }
  
  @Override
  public IJsonSerializer valNumber(double pDouble) throws Exception {
    setContextForVal();
    // Double.toString may use exponent form: 1e10 is written 1.0E10 and 1 as 1.0, both of which
    // JsonReader reads back.
    this.fAppendable.append(Double.toString(pDouble));
    return this;
  }
  
  @Override
  public IJsonSerializer valNumber(int pInt) throws Exception {
    setContextForVal();
    this.fAppendable.append(Integer.toString(pInt));
    return this;
  }

  @Override
  public IJsonSerializer valNumber(long pLong) throws Exception {
    setContextForVal();
    this.fAppendable.append(Long.toString(pLong));
    return this;
  }
  
  @Override
  public IJsonSerializer valNumber(Number pNumber) throws Exception {
    setContextForVal();
    this.fAppendable.append(pNumber.toString());
    return this;
  }
  
  /** 
   * Prepare the context for a value that the caller writes
   * directly into the appendable.
   */
  public IJsonSerializer valWrittenExternally() throws Exception {
    // Only the comma and status are handled here; the caller must then write one complete value to
    // getAppendable itself.
    setContextForVal();
    return this;
  }
  
  @Override
  public Appendable getAppendable() {
    return fAppendable;
  }

  @Override
  public boolean isRestrictASCIIChars() {
    return fRestrictASCIIChars;
  }

  @Override
  public void setRestrictASCIIChars(boolean pRestrictASCIIChars) {
    fRestrictASCIIChars = pRestrictASCIIChars;
  }

  /**
   * Runs before every scalar value and each valStringStart. After a key it returns to the
   * enclosing object from the stack top and marks a comma for the next key; in an array it writes
   * a comma before every value but the first; at the start a scalar is written with no container
   * and the status stays start.
   */
  protected void setContextForVal() throws Exception {
    switch (fCurrentStatus) {
    case key:
      fCurrentStatus = fStackStatus[fStackStatusOffset];
      if (!fNeedComma)
        fNeedComma = true;
      break;
    case array:
      if (fNeedComma)
        fAppendable.append(',');
      else
        fNeedComma = true;
      break;
    case start:
      fNeedComma = false;
      break;
    case object:
      throw new Exception("JsonAppendable can't write value before key object.");
    case closed:
      throw new Exception("JsonAppendable closed");
    default:
      break;
    }
  }

  /**
   * Leaving the outermost container brings the offset back to 0 and closes the serializer;
   * otherwise the parent status returns and, since the parent now holds this container as a
   * member, a comma is needed before its next member.
   */
  protected void popStatus() throws Exception {
    fStackStatusOffset--;
    if (fStackStatusOffset <= 0) { // root
      fCurrentStatus = SerialStatus.closed;
    } else {
      fCurrentStatus = fStackStatus[fStackStatusOffset];
      fNeedComma = true;
    }
  }

  /**
   * When the offset reaches the array length the stack doubles: with length 10, the tenth push
   * makes the offset 10, so a 20-slot array receives indices 0 to 9 and the new entry goes to
   * index 10.
   */
  protected void pushStatus(SerialStatus pStatus) throws Exception {
    fStackStatusOffset++;
    if (fStackStatus.length == fStackStatusOffset) { // Stack out of capacity
      SerialStatus[] vNew = new SerialStatus[fStackStatusOffset * 2];
      System.arraycopy(fStackStatus, 0, vNew, 0, fStackStatusOffset);
      fStackStatus = vNew;
    }
    fStackStatus[fStackStatusOffset] = pStatus;
    fCurrentStatus = pStatus;
    fNeedComma = false;
  }

}
