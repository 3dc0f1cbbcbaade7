package eu.velvevo.commons.syntax.cdm;

import com.velvevo.s.fw.utils.CharSeqSegment;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.fw.utils.HIntArrayList;

import java.util.ArrayList;

/**
 * Each instance keeps its cursor state in fields, so one instance serves one parse or one
 * iteration at a time.
 */
public class CdmParser implements ICdmParser {

  /**
   * An unbounded LIFO pool shared by all threads. Every access to it is made under its own lock.
   */
  protected static ArrayList<CdmParser> sPool = new ArrayList<CdmParser>();

  /** Obtient une nouvelle instance ou les réutilise. */
  public static CdmParser getPooledParser() {
    synchronized(sPool) {
      int vL = sPool.size();
      if(vL > 0) {
        return sPool.remove(vL - 1);
      }
    }
    // Created outside the lock when the pool is empty.
    return new CdmParser();
  }

  /** Permet de réutiliser des parser. L'instance ne doit pas être utilisé justse après cet appel. */
  public static void freePooledParser(CdmParser pParser) {
    synchronized(sPool) {
      // Drops the reference to the last source so that a pooled parser does not keep it reachable.
      pParser.setSource(null);
      sPool.add(pParser);
    }
  }

  /** Container du nom courant */
  public static class Name extends CharSeqSegment {

    /** Offset pour avoir une trace dans le charSeq du next word après récupération du nom. */
    protected int fNextWord = 0;
    /** Pile de couples (status, offset) des objets et arrays ouverts */
    protected HIntArrayList fObjectStack = new HIntArrayList(9);
    /** Nom déséchappé, utilisé à la place du segment quand le nom est entre quotes */
    protected CharSequence fSubstitute = null;
    protected Value fEscapedName;

    /** @see com.velvevo.s.fw.utils.CharSeqSegment#reset(java.lang.CharSequence, int, int) */
    @Override
    public void reset(CharSequence pSubCharSeq, int pStart, int pEnd) {
      super.reset(pSubCharSeq, pStart, pEnd);
      // fObjectStack always holds pairs pushed as status then offset. Its size is therefore even,
      // and each pair is popped offset first.
      fObjectStack.clear();
      fSubstitute = null;
      // Re-pointed as well, so a later quoted name reads from the new source.
      if(fEscapedName != null) {
        fEscapedName.reset(pSubCharSeq, pStart, pEnd);
      }
    }

    /** Retourne le nom courant. */
    public CharSequence getName() {
      // For a quoted name this is the unescaped text; otherwise it is this segment over the
      // source.
      return fSubstitute != null ? fSubstitute : this;
    }

    /**
     * Positionne le fStart de manière à ce qu'il pointe sur le début du prochain nom.
     * @return le status courant du parser
     * @throws Exception s'il y a un problème de parsing.
     */
    protected int searchNextName() throws Exception {
      // Skips separators up to the next significant char. Returns with the segment on the bare
      // name, which is empty for a container end or an array value, and with fNextWord just past
      // the char that decided the status.
      fSubstitute = null;
      // fNextWord défini à la fin du nom, du parenthèse ouvrante ou du parenthèse fermante
      // ce 1er fNextWord = début de la donnée CDM
      // seek le début du prochain truc (fStart)
      int vLen = fSubCharSeq.length();
      fLength = 0;
      while(fStart < vLen) {
        char vChar = fSubCharSeq.charAt(fStart);
        if(vChar == ')') {
          fNextWord = fStart + 1;
          int vStackLen = fObjectStack.size();
          if(vStackLen == 0) {
            throw new Exception("Parsing CDM failed, too many ) : " + fSubCharSeq); //$NON-NLS-1$ //$NON-NLS-2$
          }
          fLength = 0;
          // fStart moves back to where the closed container began.
          fStart = fObjectStack.removeInt(--vStackLen);
          // A ')' closing a '*' container fails here, for example a*'x').
          if(fObjectStack.removeInt(--vStackLen) != STATUS_OBJECT_START) {
            throw new Exception("CDM not well formed : " + fSubCharSeq); //$NON-NLS-1$
          }
          return STATUS_OBJECT_END;
        } else if(vChar == '(') {
          fNextWord = fStart + 1;
          fLength = 0;
          fObjectStack.addInt(STATUS_OBJECT_START);
          fObjectStack.addInt(fStart);
          return STATUS_OBJECT_START;
        } else if(vChar == '\'') {
          // Si j'ouvre direct un quote dans un array, c'est une valeur
          if(isInArray()) {
            // Inside an array, a quote opens a nameless value, so the name stays empty.
            fNextWord = fStart + 1;
            fLength = 0;
            return STATUS_PROPERTY;
          } else {
            // Anywhere else, the quote opens an escaped name. fSubstitute holds it, and the
            // bare-name scan below is skipped.
            fSubstitute = getEscapedName().parseValue(fStart + 1);
            fNextWord = getEscapedName().fNextWord;
            fLength = 0;
            fStart = fNextWord;
            break;
          }
        } else if(vChar == '*') {
          fNextWord = fStart + 1;
          fLength = 0;
          fObjectStack.addInt(STATUS_ARRAY_START);
          fObjectStack.addInt(fStart);
          return STATUS_ARRAY_START;
        } else if(vChar == '-') {
          fNextWord = fStart + 1;
          fLength = 0;
          int vStackLen = fObjectStack.size();
          if(vStackLen == 0) {
            throw new Exception("Parsing CDM failed, too many - : " + fSubCharSeq); //$NON-NLS-1$ //$NON-NLS-2$
          }
          fStart = fObjectStack.removeInt(--vStackLen);
          if(fObjectStack.removeInt(--vStackLen) != STATUS_ARRAY_START) {
            throw new Exception("CDM not well formed : " + fSubCharSeq); //$NON-NLS-1$
          }
          return STATUS_ARRAY_END;
        } else {
          // Any other char outside the name range, such as a space or '.', is a separator.
          if(isNameChar(vChar)) {
            break;
          }
        }
        fStart++;
      }
      // A name was reached: find where it ends, then find the char that tells what it names.
      if(fStart < vLen) {
        if(fSubstitute == null) {
          int vEnd = fStart + 1;
          while(vEnd < vLen) {
            char vChar = fSubCharSeq.charAt(vEnd);
            if(isNameChar(vChar)) {
              vEnd++;
            } else {
              break;
            }
          }
          fLength = vEnd - fStart;
          fNextWord = vEnd;
        }

        // Only non-name chars may sit between a name and its '(', '*' or quote. This lets a quoted
        // name be followed by '.', as in 'n'.'v'.
        if(fNextWord < vLen) {
          // next caractère important
          while(fNextWord < vLen) {
            char vChar = fSubCharSeq.charAt(fNextWord);
            if(vChar == '(') {
              fNextWord++;
              fObjectStack.addInt(STATUS_OBJECT_START);
              // Stores the start of the name, not the offset of the '(', as the container's
              // offset.
              fObjectStack.addInt(fStart);
              return STATUS_OBJECT_START;
            } else if(vChar == '*') {
              fNextWord++;
              fObjectStack.addInt(STATUS_ARRAY_START);
              fObjectStack.addInt(fStart);
              return STATUS_ARRAY_START;
            } else if(vChar == '\'') {
              fNextWord++;
              return STATUS_PROPERTY;
            } else if(isNameChar(vChar)) {
              // Two bare names in a row, as in a b'x', are rejected.
              throw new Exception("Character '" + vChar + "' not allowed at offset " + fNextWord + " : " + fSubCharSeq); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
            fNextWord++;
          }
        }
        // A name with nothing after it is an error.
        throw new Exception("Characters not allowed at the end : " + fSubCharSeq); //$NON-NLS-1$
      }
      // At the end of input, every opened container must have been closed.
      if(fObjectStack.size() != 0) {
        throw new Exception("Parsing CDM failed, not enough ): " + fSubCharSeq); //$NON-NLS-1$
      }
      return STATUS_END;
    }

    /**
     * Positionne le segment juste avant le nom précédemment lu par searchNextName().
     * @param pIsObject true si le nom précédemment lu est un objet et là, le CDM a un  mot complémentaire connu, sinon c'est une value.
     */
    protected void rewindBeforeCurrName(boolean pIsObject) throws Exception {
      if(pIsObject) {
        // Drops the pair pushed when this container was opened, so that reading it again pushes
        // the pair again.
        int vSize = fObjectStack.size() - 1;
        fObjectStack.removeInt(vSize--);
        fObjectStack.removeInt(vSize);
      }
      fNextWord = getStart();
    }

    /** Indique si le dernier nom lu était dans un array. Return false si cet objet est en root. */
    protected boolean isInArray() {
      int vSize = fObjectStack.size();
      if(vSize == 0) {
        return false;
      }
      // The status of the innermost open container, stored just below its offset.
      return fObjectStack.getInt(vSize - 2) == STATUS_ARRAY_START;
    }

    /**
     * Created on the first quoted name, on the current source.
     */
    public Value getEscapedName() {
      if(fEscapedName == null) {
        fEscapedName = new Value();
        fEscapedName.reset(fSubCharSeq, fStart, fStart + fLength);
      }
      return fEscapedName;
    }

    public boolean isRoot() {
      return fObjectStack.size() == 0;
    }
  }

  /** Container de la valeur courante */
  public static class Value extends CharSeqSegment {

    /** Offset pour avoir une trace dans le chaSeq du next word après récupération de la valeur. */
    protected int fNextWord = 0;
    /** StringBuilder où copier les chars de la valeur dans le cas des quotes doublées. */
    protected StringBuilder fUnescapedValue = new StringBuilder();

    /**
     * Recherche la fin de la donnée qui commence à l'offset pStart.
     * Positionne le fNextWord sur le prochain truc.
     * @return la valeur déséchappée, ou null si la quote de fermeture n'est pas trouvée.
     */
    protected CharSequence parseValue(int pStart) {
      // pStart is just after the opening quote. A doubled quote stands for one quote. From the
      // first doubled quote on, chars are copied to fUnescapedValue, which is seeded with what
      // came before. Example: it''s' returns it's, with fNextWord after the last quote.
      fStart = pStart;
      fLength = 0;
      int vLen = fSubCharSeq.length();
      int vEnd = fStart;
      boolean vUseUnescapedValue = false;
      while(vEnd < vLen) {
        char vChar = fSubCharSeq.charAt(vEnd);
        switch (vChar) {
        case '\'':
          if(vEnd + 1 < vLen && fSubCharSeq.charAt(vEnd + 1) == vChar) {
            if(!vUseUnescapedValue) {
              vUseUnescapedValue = true;
              fUnescapedValue.setLength(0);
              fUnescapedValue.append(fSubCharSeq, fStart, vEnd); // init
            }
            vEnd++; // Je zappe la doublée
          } else { // quote de fermeture.
            fNextWord = vEnd + 1;
            fLength = vEnd - fStart;
            // The buffer is reused by the next call and the segment tracks the source, so callers
            // must copy whatever they keep.
            return vUseUnescapedValue ? fUnescapedValue : this;
          }
        }
        if(vUseUnescapedValue) {
          fUnescapedValue.append(vChar);
        }
        vEnd++;
      }
      // Le retour null du parse execute l'exception.
      return null;
    }
  }

  protected Name fCurrName = new Name();
  protected Value fValueParser = new Value();
  protected int fCurrStatus = STATUS_START;
  protected CharSequence fCurrValue = null;


  /** @see eu.velvevo.commons.syntax.cdm.ICdmParser#parse(java.lang.CharSequence, eu.velvevo.commons.syntax.cdm.ICdmHandler) */
  @Override
  public void parse(CharSequence pSeq, ICdmHandler pHandler) throws Exception {
    // Both segments start on the new source. The finally block sets them back to null so the
    // source is not kept reachable.
    fCurrName.reset(pSeq, 0, 0);
    fValueParser.reset(pSeq, 0, 0);
    try {
      for(;;) {
        switch (fCurrName.searchNextName()) {
        case STATUS_END:
          // At the end, a quoted name left over at root level means the whole input was one quoted
          // string. It is reported as a property with a null name.
          if(
            (fCurrName.isRoot())
            && (fCurrName.fSubstitute != null)) { // Gestion du cas des propriétés-racines qui ont un nom=String="" qu'il faut skiper
            // ( ... ) OU bien root( ... ) root étant un CDM quelconque.
            // Mais pas root('chose')
            pHandler.property(null, fCurrName.getName());
          }
          return; // fin
        case STATUS_PROPERTY:
          CharSequence vVal = fValueParser.parseValue(fCurrName.fNextWord);
          if(vVal != null) {
            pHandler.property(fCurrName.getName(), vVal);
            // Resumes after the closing quote of the value.
            fCurrName.setStart(fValueParser.fNextWord);
          } else {
            throw new Exception("Parsing CDM failed : " + pSeq); //$NON-NLS-1$
          }
          break;
        case STATUS_OBJECT_START :
          pHandler.startObject(fCurrName.getName());
          // fNextWord is past the '(', so scanning resumes inside the object.
          fCurrName.setStart(fCurrName.fNextWord);
          break;
        case STATUS_OBJECT_END :
          pHandler.endObject();
          // searchNextName moved fStart back to the container start, so this resumes past the ')'.
          fCurrName.setStart(fCurrName.fNextWord);
          break;
        case STATUS_ARRAY_START :
          pHandler.startArray(fCurrName.getName());
          fCurrName.setStart(fCurrName.fNextWord);
          break;
        case STATUS_ARRAY_END :
          pHandler.endArray();
          fCurrName.setStart(fCurrName.fNextWord);
          break;
        case STATUS_FAILED :
          throw new Exception("Parsing CDM failed : " + pSeq); //$NON-NLS-1$
        }
      }
    } finally {
      fCurrName.reset(null, 0, 0);
      fValueParser.reset(null, 0, 0);
    }
  }

  // Méthodes à utiliser de préférence pour le traitement itératif
  // Rque : c'est appelé >>donnée<< Array et non >>élément<< car ce qui est de + haut niveau s'appelle >>element<<.

  /**
   * Se position au début d'un objet (qu'on ne fermera pas)
   *
   * @see eu.velvevo.commons.syntax.cdm.ICdmParser#setSource(java.lang.CharSequence)
   */
  @Override
  public void setSource(CharSequence pSeq) {
    // Resets iteration to before the first datum. The first gotoNextData or gotoFirstChildData
    // then reads from offset 0.
    fCurrName.reset(pSeq, 0, 0);
    fValueParser.reset(pSeq, 0, 0);
    fCurrStatus = STATUS_START;
    fCurrValue = null;
  }

  /** Retourne le charSeq passé en source du parser. */
  @Override
  public CharSequence getSource() {
    return fCurrName.getSubCharSequence();
  }

  /**
   * Positionne le parser sur la prochaine donnée. Pour skiper le contenu de cette donnée, utiliser {@link #gotoNextSiblingData()}
   *
   * @return STATUS_PROPERTY, STATUS_OBJECT_START, STATUS_ARRAY_START, en fonction du type de données atteint.
   */
  @Override
  public int gotoNextData() throws Exception {
    // Any exception leaves the parser in STATUS_FAILED, after which every goto call throws.
    try {
      switch (fCurrStatus) {
      case STATUS_PROPERTY:
        nextData(fValueParser.fNextWord);
        break;
      case STATUS_ARRAY_START:
      case STATUS_ARRAY_END: // Arrive si Array vide
      case STATUS_OBJECT_START:
      case STATUS_OBJECT_END: // Arrive si Obj vide
        // For a container start this enters the container; for a container end it continues after
        // the closing char.
        nextData(fCurrName.fNextWord);
        break;
      case STATUS_START:
        nextData(0);
        break;
      case STATUS_FAILED:
      case STATUS_END:
      default:
        throw new Exception("CDM parser : no more data."); //$NON-NLS-1$
      }
      return fCurrStatus;
    } catch(Exception e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /**
   * Positionne le parser sur la prochaine donnée SOEUR. En skipant les donnée filles si l'actuelle est un tableau ou un objet.
   * C'est exactement le même code que {@link #gotoNextData()} sauf pour le STATUS_OBJECT_START et STATUS_ARRAY_START.
   * @return STATUS_PROPERTY, STATUS_OBJECT ou STATUS_ARRAY.
   */
  @Override
  public int gotoNextSiblingData() throws Exception {
    try {
      switch (fCurrStatus) {
      case STATUS_PROPERTY:
        nextData(fValueParser.fNextWord);
        break;
      case STATUS_ARRAY_START:
        // Skips the whole array, including nested arrays and quoted text, and resumes after its
        // '-'.
        int vEnd = seekEndArray(fCurrName.fNextWord);
        fCurrName.rewindBeforeCurrName(true);
        nextData(vEnd);
        break;
      case STATUS_OBJECT_START :
        vEnd = seekEndObject(fCurrName.fNextWord);
        fCurrName.rewindBeforeCurrName(true);
        nextData(vEnd);
        break;
      case STATUS_ARRAY_END:
      case STATUS_OBJECT_END:
        nextData(fCurrName.fNextWord);
        break;
      default:
        throw new Exception("CDM parser : gotoNextSiblingData() not allowed in this context."); //$NON-NLS-1$
      }
      return fCurrStatus;
    } catch(Exception e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /**
   * Entre un niveau dans l'arbre si le datum courant est un objet ou un tableau.
   * @return le statut que va avoir le datum atteint
   */
  @Override
  public int gotoFirstChildData() throws Exception {
    try {
      switch (fCurrStatus) {
      case STATUS_ARRAY_START:
      case STATUS_OBJECT_START:
        nextData(fCurrName.fNextWord);
        break;
      case STATUS_START:
        nextData(0);
        break;
      default:
        throw new Exception("CDM parser : gotoFirstChildData() not allowed in this context."); //$NON-NLS-1$
      }
      return fCurrStatus;
    } catch(Exception e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /**
   * Se positionne sur la fin de l'objet ou tableau courant. Une prochaine itération de parsing pointera sur son objet ou tableau parent.
   * <br>Attention, si une exception est retournée, le parsing n'est plus possible sur cet objet et le status de l'objet passe en STATUS_FAILED.
   */
  @Override
  public int gotoEnd() throws Exception {
    try {
      // The pair of the innermost open container.
      int vStackLen = fCurrName.fObjectStack.size();
      if(vStackLen == 0) {
        throw new Exception("CDM parser : gotoParentData() not allowed in root context."); //$NON-NLS-1$
      }
      int vEnd;
      switch (fCurrStatus) {
      case STATUS_ARRAY_END:
      case STATUS_OBJECT_END:
        vEnd = fCurrName.isInArray() ? seekEndArray(fCurrName.fNextWord) : seekEndObject(fCurrName.fNextWord);
        break;
      case STATUS_ARRAY_START:
        vEnd = seekEndArray(fCurrName.fNextWord);
        break;
      case STATUS_OBJECT_START :
        vEnd = seekEndObject(fCurrName.fNextWord);
        break;
      case STATUS_PROPERTY:
        // From a property, the end is searched for after its value.
        vEnd = fCurrName.isInArray() ? seekEndArray(fValueParser.fNextWord) : seekEndObject(fValueParser.fNextWord);
        break;
      default:
        throw new Exception("CDM parser : gotoEnd() not allowed in this context."); //$NON-NLS-1$
      }
      // Resumes after the closing char. The name segment is placed, empty, at the offset stored
      // for the container. The status reads OBJECT_END for arrays too.
      fCurrName.fNextWord = vEnd;
      fCurrName.setSegment(fCurrName.fObjectStack.removeInt(--vStackLen), 0);
      fCurrName.fObjectStack.removeInt(--vStackLen);
      fCurrStatus = STATUS_OBJECT_END;
      return fCurrStatus;
    } catch(Exception e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /** Pouvoir revenir en arrière dans un array ou un objet */
  @Override
  public void rewindBeforeCurrentData() throws Exception {
    try {
      switch (fCurrStatus) {
      case STATUS_OBJECT_START:
      case STATUS_ARRAY_START:
        // The next gotoNextData reads this container again from its name.
        fCurrName.rewindBeforeCurrName(true);
        break;
      case STATUS_PROPERTY:
        // gotoNextData for a property resumes from fValueParser.fNextWord, which is now the name
        // start, so the property is read again.
        fValueParser.fNextWord = fCurrName.fSubstitute != null ? fCurrName.getEscapedName().getStart() - 1 : fCurrName.getStart();
        break;
      default:
        throw new Exception("CDM parser : revertBeforeCurrentData not allowed."); //$NON-NLS-1$
      }
    } catch(Exception e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /** Retourne le charSeq du nom (de la prop ou du tableau ou de l'objet courant). */
  @Override
  public CharSequence getCurrName() throws Exception {
    // Returns the raw segment, which for a quoted name does not hold the unescaped text.
    // currNameEquals, by contrast, compares getName().
    return fCurrName;
  }

  /**
   * resource lente : compare n fois la même chose.
   */
  public boolean currNameEquals(CharSequence pName) {
    return HCharSeqUtil.equals(fCurrName.getName(), pName);
  }

  /**
   * Retourne le status de la donnée courante. Les valeurs retournées possibles sont
   * {@link #STATUS_PROPERTY}, {@link #STATUS_ARRAY_START}, {@link #STATUS_OBJECT_START}, {@link #STATUS_FAILED}
   */
  @Override
  public int getCurrStatus() throws Exception {
    return fCurrStatus;
  }

  /**
   * Retourne le charSeq de la valeur de la property courante. Possible uniquement si le status est {@link #STATUS_PROPERTY}.
   */
  @Override
  public CharSequence getCurrValue() throws Exception {
    return fCurrValue;
  }

  /** Retourne la profondeur courante de la donnée. 1 si dans la racine, 2 ... */
  @Override
  public int getCurrDepth() throws Exception {
    // Two stack entries per open container.
    return fCurrName.fObjectStack.size() / 2;
  }

  /**
   * ASCII '0' to 'z'. All five reserved chars, spaces, '.' and non-ASCII letters fall outside this
   * range, so they end a bare name.
   */
  protected static boolean isNameChar(char pChar) {
    return pChar > 47 && pChar < 123;
  }

  /**
   * Se positionne sur la prochaine donnée à partir de l'offset pOffset. Initialise le CurrName.
   * @param pOffset
   */
  protected void nextData(int pOffset) throws Exception {
    // fCurrValue is only updated on a property. A missing closing quote is an error.
    fCurrName.setStart(pOffset);
    fCurrStatus = fCurrName.searchNextName();
    if(fCurrStatus == STATUS_PROPERTY) {
      fCurrValue = fValueParser.parseValue(fCurrName.fNextWord);
      if(fCurrValue == null) {
        throw new Exception("Parsing CDM failed : " + fCurrName.getSubCharSequence()); //$NON-NLS-1$
      }
    }
  }

  /** Retourne l'offset du prochain caractère ')' fermant l'objet courant (donc encore 1 de plus). */
  protected int seekEndObject(int pOffset) throws Exception {
    // Quoted text is skipped, doubled quotes included, so parentheses inside values are ignored;
    // only '(' and ')' change the depth. Example: in a(b'x)'c()), starting from offset 2, it
    // returns 11.
    CharSequence vSeq = fCurrName.getSubCharSequence();
    int vLen = vSeq.length();
    int vDeep = 0;
    for(int vOffset = pOffset; vOffset < vLen; vOffset++) {
      char vC = vSeq.charAt(vOffset);
      switch (vC) {
      case '\'':
        do {
          vOffset++;
          if(vOffset >= vLen) {
            break;
          }
          vC = vSeq.charAt(vOffset);
          if(vC == '\'') {
            if(vOffset + 1 < vLen && vSeq.charAt(vOffset + 1) == '\'') {
              vOffset++; // quote doublée
            } else {
              break;
            }
          }
        } while(true);
        break;
      case '(':
        vDeep++;
        break;
      case ')':
        if(vDeep == 0) {
          return vOffset + 1;
        } else {
          vDeep--;
        }
      }
    }
    throw new Exception("Parsing CDM failed, end object not found: " + vSeq); //$NON-NLS-1$
  }

  /** Retourne l'offset du prochain caractère '-' fermant l'array courant (donc encore 1 de plus). */
  protected int seekEndArray(int pOffset) throws Exception {
    // The same scan as seekEndObject, but with '*' and '-'. Parentheses do not change the depth
    // here.
    CharSequence vSeq = fCurrName.getSubCharSequence();
    int vLen = vSeq.length();
    int vDeep = 0;
    for(int vOffset = pOffset; vOffset < vLen; vOffset++) {
      char vC = vSeq.charAt(vOffset);
      switch (vC) {
      case '\'':
        do {
          vOffset++;
          if(vOffset >= vLen) {
            break;
          }
          vC = vSeq.charAt(vOffset);
          if(vC == '\'') {
            if(vOffset + 1 < vLen && vSeq.charAt(vOffset + 1) == '\'') {
              vOffset++; // quote doublée
            } else {
              break;
            }
          }
        } while(true);
        break;
      case '*':
        vDeep++;
        break;
      case '-':
        if(vDeep == 0) {
          return vOffset + 1;
        } else {
          vDeep--;
        }
        break;
      }
    }
    throw new Exception("Parsing CDM failed, end array not found: " + vSeq); //$NON-NLS-1$
  }
}
