package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.coder.HexaUtils;

import java.io.IOException;

/**
 * Serializer in JSON format.
 */
public class JsonSerializer extends JsonSerializerAbstract implements IJsonSerializer {

   /*
    * ========================================================================== STATIC
    * ==========================================================================
    */

   /**
    * Write a String char in a "JS String" compatible with JSON.parse (escape ", \, and javaScript new line chars).
    * 
    * @param pChar
    * @param pAppendable where to append the Js char.
    * @throws IOException
    */
   public static void writeJsChar(char pChar, Appendable pAppendable) throws IOException {
      switch (pChar) {
         // LF
         case 0x0A:
            pAppendable.append("\\n");
            break;
         // TAB
         case 0x09:
            pAppendable.append("\\t");
            break;
         // CR is dropped
         case 0x0D:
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
      }
   }

   /**
    * Write a String char in a "JS String" compatible with JSON.parse and All ASCII chars, (escape ", \, and javaScript new line chars and all non ascii
    * characters).
    * 
    * @param pChar
    * @param pAppendable where to append the JS char.
    * @throws IOException
    */
   public static void writeJsASCIIChar(char pChar, Appendable pAppendable) throws IOException {
      if (pChar > 127) {
         pAppendable.append('\\');
         pAppendable.append('u');
         HexaUtils.encodeHexa4Chars(pChar, pAppendable);
         return;
      }
      writeJsChar(pChar, pAppendable);
   }

   /**
    * Write a String in a "JS String" compatible with JSON.parse (escape ", \, and javaScript new line chars).
    * 
    * @param pChars
    * @param pAppendable where to append the Js String.
    * @param pRestrictASCIIChars if true encode not ASCII chars in order to have only ASCII chars.
    * @throws IOException
    */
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

   /**
    * Write a String in a "JS String" compatible with JSON.parse (escape ", \, and javaScript new line chars).
    * <p/>
    * This method is "alias" for {@link #writeQuotedJsString(CharSequence, Appendable, boolean)}
    * 
    * @param pChars
    * @param pAppendable where to append the Js String.
    * @param pRestrictASCIIChars if true encode not ASCII chars in order to have only ASCII chars.
    * @throws IOException
    */
   public static void writeJsKey(CharSequence pChars, Appendable pAppendable, boolean pRestrictASCIIChars) throws IOException {
      writeQuotedJsString(pChars, pAppendable, pRestrictASCIIChars);
   }

   /*
    * ========================================================================== JSON APPENDABLE
    * ==========================================================================
    */

   /**
    * Current states in serialization.
    * 
    */
   protected enum SerialStatus {
      /**
       * closed is also set whenever the stack offset drops to 0 or below.
       */
      start, key, object, array, closed /* closed after root object (stack empty) */;
   }

   protected SerialStatus fCurrentStatus = SerialStatus.start;
   protected SerialStatus[] fStackStatus;
   protected int fStackStatusOffset = 0;
   protected Appendable fAppendable;
   protected boolean fNeedComma = false;
   protected boolean fRestrictASCIIChars = false;

   /**
    * Constructor.
    */
   public JsonSerializer() {
      super();
      fStackStatus = new SerialStatus[10];
      fAppendable = new StringBuilder();
   }

   /**
    * Constructor.
    * 
    * @param pAppendable where to write
    */
   public JsonSerializer(Appendable pAppendable) {
      super();
      fStackStatus = new SerialStatus[10];
      fAppendable = pAppendable;
   }

   /**
    * Constructor.
    * 
    * @param pAppendable where to write
    * @param pRestrictASCIIChars if true differ encode String to ASCII chars and not as UTF8.
    */
   public JsonSerializer(Appendable pAppendable, boolean pRestrictASCIIChars) {
      super();
      fStackStatus = new SerialStatus[10];
      fAppendable = pAppendable;
      fRestrictASCIIChars = pRestrictASCIIChars;
   }

   /*
    * ==========================================================================
    * IJsonAppendable
    * ==========================================================================
    */

   @Override
   public IJsonSerializer startObject() throws Exception {
      switch (fCurrentStatus) {
         // Falls through to append '{' after any needed comma. In key state, key() has already
         // cleared the flag, so only the brace is added.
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
         default:
            break;
      }
      pushStatus(SerialStatus.object);
      return this;
   }

   @Override
   public IJsonSerializer startArray() throws Exception {
      switch (fCurrentStatus) {
         // Falls through on purpose; pushStatus then resets fNeedComma.
         case array:
            if (fNeedComma) {
               fAppendable.append(',');
            }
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
         default:
            break;
      }
      pushStatus(SerialStatus.array);
      return this;
   }

   @Override
   public IJsonSerializer endObject() throws Exception {
      switch (fCurrentStatus) {
         case key:
            throw new Exception("JsonAppendable need value after key.");
         case array:
            throw new Exception("JsonAppendable can't close object in current array.");
         case start:
            throw new Exception("JsonAppendable can't close object just after start.");
         case closed:
            throw new Exception("JsonAppendable closed");
         default:
            // Only object status reaches here; the brace closes the current object, and its
            // parent's state is restored.
            fAppendable.append('}');
            popStatus();
            return this;
      }
   }

   @Override
   public IJsonSerializer endArray() throws Exception {
      switch (fCurrentStatus) {
         case key:
            throw new Exception("JsonAppendable need value after key.");
         case start:
            throw new Exception("JsonAppendable can't close array just after start.");
         case object:
            throw new Exception("JsonAppendable can't close array in current object.");
         case closed:
            throw new Exception("JsonAppendable closed");
         default:
            fAppendable.append(']');
            popStatus();
            return this;
      }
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
         default:
            // Only object status reaches here, and every key after the first is preceded by a
            // comma.
            if (fNeedComma) {
               fAppendable.append(',');
               fNeedComma = false;
            }
            // case object: can write !!
            writeJsKey(pKey, fAppendable, fRestrictASCIIChars);
            fAppendable.append(':');
            fCurrentStatus = SerialStatus.key;
            return this;
      }
   }

   @Override
   public IJsonSerializer valString(Object pValue) throws Exception {
      setContextForVal();
      if (pValue == null) {
         // A null string is written as an empty JSON string, not as null.
         fAppendable.append("\"\"");
      } else {
         writeQuotedJsString(pValue instanceof CharSequence ? (CharSequence) pValue : pValue.toString(), fAppendable, fRestrictASCIIChars);
      }
      return this;
   }

   @Override
   public IJsonSerializer valStringStart() throws Exception {
      setContextForVal();
      fAppendable.append('"');
      return this;
   }

   @Override
   public IJsonSerializer valStringPush(CharSequence pFragment) throws Exception {
      // Must be called after valStringStart and before valStringEnd; these calls do not check the
      // state.
      if (fRestrictASCIIChars) {
         for (int i = 0; i < pFragment.length(); i++) {
            writeJsASCIIChar(pFragment.charAt(i), fAppendable);
         }
      } else {
         for (int i = 0; i < pFragment.length(); i++) {
            writeJsChar(pFragment.charAt(i), fAppendable);
         }
      }
      return this;
   }

   @Override
   public IJsonSerializer valStringEnd() throws Exception {
      fAppendable.append('"');
      return this;
   }

   @Override
   public IJsonSerializer valNull() throws Exception {
      setContextForVal();
      fAppendable.append("null");
      return this;
   }

   @Override
   public IJsonSerializer valBoolean(boolean pBoolean) throws Exception {
      setContextForVal();
      fAppendable.append(pBoolean ? "true" : "false");
      return this;
   }

   @Override
   public IJsonSerializer valNumber(double pDouble) throws Exception {
      setContextForVal();
      // Double.toString gives "1.0" for 1 and "1.0E10" for 1e10; both parse as JSON numbers.
      fAppendable.append(Double.toString(pDouble));
      return this;
   }

   @Override
   public IJsonSerializer valNumber(int pInt) throws Exception {
      setContextForVal();
      fAppendable.append(Integer.toString(pInt));
      return this;
   }

   @Override
   public IJsonSerializer valNumber(long pLong) throws Exception {
      setContextForVal();
      fAppendable.append(Long.toString(pLong));
      return this;
   }

   @Override
   public IJsonSerializer valNumber(Number pNumber) throws Exception {
      setContextForVal();
      fAppendable.append(pNumber.toString());
      return this;
   }

   @Override
   public Appendable getAppendable() {
      return fAppendable;
   }

   /**
    * 
    * @return true if we restrict JS Strings to only ASCII chars, in order to not introduce multi chars encoding for non ASCII chars in UTF8.
    */
   @Override
   public boolean isRestrictASCIIChars() {
      return fRestrictASCIIChars;
   }

   /**
    * Change this before starting any JSON serialization...
    * 
    * @param pRestrictASCIIChars if true differ encode String to ASCII chars and not as UTF8.
    */
   @Override
   public void setRestrictASCIIChars(boolean pRestrictASCIIChars) {
      // Affects only strings written after the call; changing it mid-document mixes both
      // encodings.
      fRestrictASCIIChars = pRestrictASCIIChars;
   }

   /*
    * ==========================================================================
    * PRIVATE
    * ==========================================================================
    */

   protected void setContextForVal() throws Exception {
      Appendable vAppendable = fAppendable;
      switch (fCurrentStatus) {
         case key: // Nothing else have key here
            // After a key, the status returns to the enclosing object on top of the stack, and the
            // next key will need a comma.
            fCurrentStatus = fStackStatus[fStackStatusOffset];
            if (!fNeedComma) {
               fNeedComma = true;
            }
            break;
         case array:
            // Within an array, every element after the first is preceded by a comma.
            if (fNeedComma) {
               vAppendable.append(',');
            } else {
               fNeedComma = true;
            }
            break;
         case start:
            // A scalar at root leaves the status at start.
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

   protected void popStatus() throws Exception {
      fStackStatusOffset--;
      // Dropping back to offset 0 means the root container is closed, and every later write throws
      // "closed".
      if (fStackStatusOffset <= 0) {
         // if <0 it is an error too...
         fCurrentStatus = SerialStatus.closed;
      } else {
         fCurrentStatus = fStackStatus[fStackStatusOffset];
         // The closed container counts as a value in its parent, so the parent's next key or
         // element needs a comma first.
         fNeedComma = true;
      }
   }

   protected void pushStatus(SerialStatus pStatus) throws Exception {
      // Slot 0 is never written. The root container sits at offset 1, so offset 0 means outside
      // any container.
      fStackStatusOffset++;
      // The stack doubles when the next slot would be out of range: with length 10, the tenth
      // nested container moves it to 20 entries.
      if (fStackStatus.length == fStackStatusOffset) {
         // resize...
         SerialStatus[] vNew = new SerialStatus[fStackStatusOffset * 2];
         System.arraycopy(fStackStatus, 0, vNew, 0, fStackStatusOffset);
         fStackStatus = vNew;
      }
      fStackStatus[fStackStatusOffset] = pStatus;
      fCurrentStatus = pStatus;
      // A new container starts with no pending comma. This also clears a flag left set by the
      // comma written in startArray.
      fNeedComma = false;
   }
}
