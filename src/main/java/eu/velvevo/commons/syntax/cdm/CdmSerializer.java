package eu.velvevo.commons.syntax.cdm;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes CDM text for each handler event. It is either driven by serializeCdmObject or used as the
 * handler of a parse.
 */
public class CdmSerializer implements ICdmHandler {

  /**
   * The root gets an empty name, so a Map is written as (...) and a List as *...-. A string is
   * written as a bare quoted value, which CdmObjectBuilder reads back as a String.
   */
  public static void serializeCdmObject(Object pSource, Appendable pAppendable) throws Exception {
    serializeCdmObject(pSource, "", new CdmSerializer(pAppendable)); //$NON-NLS-1$
  }

  /**
   *
   * @param pSource
   * @param pPropertyHolderName vide si on travaille directement sur un array/objet. Si c'est un objet, la décomposition sera faite mais sera de la forme :
   *          racine( a'toto' b'titi' )
   * @param pSerializer
   * @throws Exception
   */
  protected static void serializeCdmObject(Object pSource, CharSequence pPropertyHolderName, CdmSerializer pSerializer) throws Exception {
    // A null writes nothing, so a null Map value loses its key as well.
    if(pSource == null) {
      // rien !
    } else if(pSource instanceof CharSequence) {
      pSerializer.property(pPropertyHolderName, (CharSequence)pSource);
    } else if(pSource instanceof Map) {
      pSerializer.startObject(pPropertyHolderName);
      for(Iterator vIt = ((Map)pSource).entrySet().iterator(); vIt.hasNext();) {
        Map.Entry vEntry = (Map.Entry)vIt.next();
        serializeCdmObject(vEntry.getValue(), vEntry.getKey().toString(), pSerializer);
      }
      pSerializer.endObject();
    } else if(pSource instanceof List) {
      pSerializer.startArray(pPropertyHolderName);
      for(Object vChild : (List)pSource) {
        // Array items have no name.
        serializeCdmObject(vChild, "", pSerializer); //$NON-NLS-1$
      }
      pSerializer.endArray();
    } else {
      // Any other type is written as its toString(), so it reads back as a String.
      pSerializer.property(pPropertyHolderName, pSource.toString());
    }
  }

  protected Appendable fAppendable;
  /**
   * True when the last char written closes a quoted value or quoted name.
   */
  protected boolean fPreviousIsCoat = false;

  /** Pour un réutilisation directe du constructeur (à vider à la main avant usage) */
  public CdmSerializer() {
    fAppendable = new StringBuilder();
  }

  public CdmSerializer(Appendable pAppendable) {
    if(pAppendable == null) {
      fAppendable = new StringBuilder();
    } else {
      fAppendable = pAppendable;
    }
  }

  public Appendable getAppendable() {
    return fAppendable;
  }

  /** @see eu.velvevo.commons.syntax.cdm.ICdmHandler#property(java.lang.CharSequence, java.lang.CharSequence) */
  @Override
  public void property(CharSequence pName, CharSequence pValue) throws Exception {
    writeName(pName);
    value(pValue);
  }

  /** Ecrit la valeur entre quotes, en doublant les quotes internes. */
  public void value(CharSequence pValue) throws Exception {
    // Two adjacent quoted tokens would read as one doubled quote, so a '.' separates them. Two
    // list items give *'a'.'b'-.
    if(fPreviousIsCoat) {
      fAppendable.append('.');
    }
    fAppendable.append('\'');
    for(int i = 0, l = pValue.length(); i < l; i++) {
      char vC = pValue.charAt(i);
      if(vC == '\'') {
        fAppendable.append('\'');
      }
      fAppendable.append(vC);
    }
    fAppendable.append('\'');
    fPreviousIsCoat = true;
  }

  /**
   * Ecrit correctement le nom courant. Ajoute un espace si le précédent se terminait par une quote.
   *
   * @param pName
   * @throws Exception
   */
  protected void writeName(CharSequence pName) throws Exception {
    if(pName.length() == 0) {
      // pas nom (root de l'obj).
      return;
    }
    // A space separator, for the same reason as in value().
    if(isEscapingNeeded(pName)) {
      if(fPreviousIsCoat) {
        fAppendable.append(' ');
      }
      fAppendable.append('\'');
      for(int i = 0, l = pName.length(); i < l; i++) {
        char vC = pName.charAt(i);
        if(vC == '\'') {
          fAppendable.append('\'');
        }
        fAppendable.append(vC);
      }
      fAppendable.append('\'');
      fPreviousIsCoat = true;
    } else {
      // A bare name needs no separator after a quote, since a name char already ends the quoted
      // text.
      fAppendable.append(pName);
      fPreviousIsCoat = false;
    }
  }

  /**
   * Quoting is needed as soon as one char falls outside the bare-name range. writeName handles the
   * empty name before this is called.
   */
  protected boolean isEscapingNeeded(CharSequence pName) {
    for(int i = 0, l = pName.length(); i < l; i++) {
      if(!CdmParser.isNameChar(pName.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  /** @see eu.velvevo.commons.syntax.cdm.ICdmHandler#startObject(java.lang.CharSequence) */
  @Override
  public void startObject(CharSequence pName) throws Exception {
    writeName(pName);
    fAppendable.append('(');
    fPreviousIsCoat = false;
  }

  /** @see eu.velvevo.commons.syntax.cdm.ICdmHandler#endObject() */
  @Override
  public void endObject() throws Exception {
    fAppendable.append(')');
    fPreviousIsCoat = false;
  }

  /** @see eu.velvevo.commons.syntax.cdm.ICdmHandler#startArray(java.lang.CharSequence) */
  @Override
  public void startArray(CharSequence pName) throws Exception {
    writeName(pName);
    fAppendable.append('*');
    fPreviousIsCoat = false;
  }

  /** @see eu.velvevo.commons.syntax.cdm.ICdmHandler#endArray() */
  @Override
  public void endArray() throws Exception {
    fAppendable.append('-');
    fPreviousIsCoat = false;
  }
}
