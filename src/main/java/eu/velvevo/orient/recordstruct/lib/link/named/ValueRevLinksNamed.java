package eu.velvevo.orient.recordstruct.lib.link.named;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.ConcatenedCollection;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.StructRevLinksWrapper;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;
import eu.velvevo.orient.utils.collection.IRecordableMap;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/*= L'implémentation concrète d'une map nommée de linkers
 */
public class ValueRevLinksNamed extends ValueDictionary<IValueRevLinks<?>> implements IValueRevLinks.IValueRevLinksInternal<Map<String, IValueRevLinks<?>>>, IValueInitable, IRebuildValueAdapter {
  /**
   * Set by initFromStream or initFromPojo; getStruct and addRevLink read it, so it must be set
   * before the first addRevLink.
   */
  protected StructRevLinksWrapper<?> fStruct;
  /**
   * Context from the enclosing linker, stored by setRevLinksContext; each LinkNameAdapter asks it
   * first.
   */
  protected IAdaptable fRevLinksContext;

  /*!doc LinkNameAdapter est le contexte donné à chaque sous-linker de la map.
   * Implemente IAdaptable et passe d'abord les getAdapted(...) au contexte de ce linker nommé.
   * De plus, il a la responsabilité de faire remonter un linkName si on adapte en ILinkNamedAdapter.class 
   */
  public class LinkNameAdapter implements IAdaptable, ILinkNamedAdapter {
    protected String fLinkName;

    public LinkNameAdapter(String pLinkName) {
      fLinkName = pLinkName;
    }

    /*= {@inheritDoc}
     *<br> Passe le getAdapted(c) au contexte du linker qui contient la map.
     *<br> S'il ne répond pas, répond uniquement pour IValueRevLinks et ILinkNamedAdapter
     */
    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      // The enclosing context wins, so an outer ILinkNamedAdapter hides this map's own link name.
      if (fRevLinksContext != null) {
        T vResult = fRevLinksContext.getAdapted(pInterface);
        if (vResult != null) {
          return vResult;
        }
      }
      // Asking for IValueRevLinks gives the whole named map, not the sub-linker that holds this
      // adapter.
      if (pInterface == IValueRevLinks.class) {
        return (T) ValueRevLinksNamed.this;
      }
      if (pInterface == ILinkNamedAdapter.class) {
        return (T) this;
      }
      return null;
    }

    /*= {@inheritDoc}
     */
    @Override
    public String getLinkName() {
      return fLinkName;
    }
  }

  /*!doc Utilitaire pour parcourir une collec de IValueRevLinks comme une collec de collec de SubRevlinks
   */
  public class AllLinksColl extends AbstractCollection<Collection<ILink>> {
    @Override
    public Iterator<Collection<ILink>> iterator() {
      // The iterator reads the live map, so changes made while iterating go through the map's own
      // iterator rules.
      Map<String, IValueRevLinks<?>> vMap = ValueRevLinksNamed.this.getPojo();
      final Iterator<IValueRevLinks<?>> vIt = vMap.values().iterator();
      return new IteratorBufferedNextBase<Collection<ILink>>() {
        @Override
        public boolean hasNext() {
          // fNext buffers one sub-collection so repeated hasNext calls do not advance the map
          // iterator.
          if (fNext != null) {
            return true;
          }
          IValueRevLinks<?> vNextEntry = vIt.hasNext() ? vIt.next() : null;
          // A sub-linker whose getLinks returns null ends the iteration early, even if more
          // entries follow.
          fNext = vNextEntry != null ? vNextEntry.getLinks() : null;
          return fNext != null;
        }
      };
    }

    @Override
    public int size() {
      // Counts sub-linkers, not links; a map of two linkers holding 3 and 5 links gives 2 here.
      return ValueRevLinksNamed.this.size();
    }

    @Override
    public boolean isEmpty() {
      return ValueRevLinksNamed.this.isEmpty();
    }
  }
  /* => constructeurs
   */
  public ValueRevLinksNamed() {
    super();
  }

  public ValueRevLinksNamed(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  /* => Overrides
   */
  @Override
  public <I> I getAdapted(final Class<I> pInterface) {
    // Only rebuild adaptation is answered; the map adds no other adapter of its own.
    if (pInterface == IRebuildValueAdapter.class) {
      return (I) this;
    }
    return null;
  }

  /* => Surcharge de map + implem de I..
   */
  /*= {@inheritDoc}
   */
  @Override
  public StructRevLinksWrapper<?> getStruct() {
    return fStruct;
  }

  /*= {@inheritDoc}
   *<br>Initialise le linker avec son nom
   *</br>Enregistre dans la map le nom et le linker concerné
   */
  @Override
  public IValueRevLinks<?> put(String pKey, IValueRevLinks<?> pValue) {
    ((IValueRevLinks.IValueRevLinksInternal<?>) pValue).setRevLinksContext(new LinkNameAdapter(pKey));
    // The context is set before storing so the sub-linker knows its name as soon as it is
    // reachable; a value that is not IValueRevLinksInternal fails the cast before anything is
    // stored.
    return super.put(pKey, pValue);
  }

  /*= {@inheritDoc}
   *Enregistre dans la map le nom et le linker concerné
   */
  @Override
  public void putAll(Map<? extends String, ? extends IValueRevLinks<?>> pM) {
    // Every value gets its name context first; a wrong-typed value fails the cast before
    // super.putAll runs.
    for (Map.Entry<? extends String, ? extends IValueRevLinks<?>> vEntry : pM.entrySet()) {
      ((IValueRevLinks.IValueRevLinksInternal<?>) vEntry.getValue()).setRevLinksContext(new LinkNameAdapter(vEntry.getKey()));
    }
    super.putAll(pM);
  }

  @Override
  public <RET extends IValue<Map<String, IValueRevLinks<?>>>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Linkers always refuse copying, whatever the objective.
    throw new ScException("Copy linkers not allowed.");
  }

  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    // Only the prepareValues stage empties the map; other stages leave it as it is.
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareValues) {
      this.clear();
    }
  }

  /* => IValueRevLinks Impl.
   */

  /*= {@inheritDoc}
   *<br>Concatène dans une collection tout les RLinks des ValueRLink.
   */
  @Override
  public Collection<ILink> getLinks() {
    // A lazy view: links are collected from the sub-linkers on each iteration, not copied.
    return new ConcatenedCollection<>(new AllLinksColl());
  }

  /*= {@inheritDoc}
   *<br>Renvoi la 1ère références du 1er ValueRevLink de la map
   */
  @Override
  public ILink getFirstLink() {
    // Returns from the first entry only; if that sub-linker is empty the result is null, even when
    // later sub-linkers hold links.
    for (Iterator vIterator = this.getPojo().values().iterator(); vIterator.hasNext();) {
      IValueRevLinks<?> vSubRevLinks = (IValueRevLinks<?>) vIterator.next();
      return vSubRevLinks.getFirstLink();
    }
    return null;
  }

  /*= {@inheritDoc}
   *<br>Regarde si le linker possède au moins une sous-ref
   */
  @Override
  public boolean hasAtLeastOneRevLink() {
    Map<String, IValueRevLinks<?>> vMap = this.getPojo();
    // Stops at the first sub-linker that reports a link; an empty map gives false.
    for (IValueRevLinks<?> vSubRevLinks : vMap.values()) {
      if (vSubRevLinks.hasAtLeastOneRevLink()) {
        return true;
      }
    }
    return false;
  }

  public IValueRevLinks getRevLinksByName(String pLinkName) {
    return get(pLinkName);
  }

  public ILink getFirstLinkByName(String pLinkName) {
    IValueRevLinks vSubRevLinks = get(pLinkName);
    // An unknown name gives null rather than an error.
    if (vSubRevLinks == null) {
      return null;
    }
    return vSubRevLinks.getFirstLink();
  }

  public Set<String> getLinkNameLinkers() {
    return keySet();
  }

  /* => IValueRevLinksInternal Impl.
   */
  /*= {@inheritDoc}
   *<br> Ajoute un VRevLink à la sous-map en fonction de la clé
   */
  @Override
  public void addRevLink(IValueLink pNewLink) {
    // The link must answer ILinkNamedAdapter, or the chained getLinkName call throws.
    String vLinkName = pNewLink.getAdapted(ILinkNamedAdapter.class).getLinkName();
    IValueRevLinks vSubRevLinks = get(vLinkName);
    if (vSubRevLinks == null) {
      // A missing name gets a new sub-linker built from the configured sub-struct and stored
      // through put, so it gets its name context.
      vSubRevLinks = (IValueRevLinks<?>) this.getStruct().getSubRevLinksStuct().toValue(null, this);
      put(vLinkName, vSubRevLinks);
    }
    vSubRevLinks.addRevLink(pNewLink);
    this.setDirty();

  }

  /*= {@inheritDoc}
   *<br> Supprime un VRevLink à la sous-map en fonction de la clé
   */
  @Override
  public void removeRevLink(ILink pOldLink) {
    String vLinkName = pOldLink.getAdapted(ILinkNamedAdapter.class).getLinkName();
    IValueRevLinks vSubRevLinks = get(vLinkName);
    // An unknown name is only logged as a warning; the map stays unchanged and is not marked
    // dirty.
    if (vSubRevLinks == null) {
      LogMgr.publishTrace("ValueRevLinksNamed.removeRevLink(): linkName unknown on linked record. linkName: %s", ILogMsg.LogType.Warning, vLinkName);
      return;
    }
    vSubRevLinks.removeRevLink(pOldLink);
    // An emptied sub-linker is dropped, so keys only name sub-linkers that still hold links.
    if (!vSubRevLinks.hasAtLeastOneRevLink()) {
      this.remove(vLinkName);
    }
    this.setDirty();
  }

  /*= {@inheritDoc}
   *<br> Enregistre le contexte
   */
  @Override
  public void setRevLinksContext(IAdaptable pContext) {
    fRevLinksContext = pContext;
  }

  /* => Overrides
   */
  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    // Lit le nombre de (clé / valeur) puis crée la map underlyied.
    int vSize = pReader.getAsIntDynLength();
    // The wire format is a count followed by that many key and value pairs, each key a string.
    this.createUnderlying(vSize);
    // Pour chaque (clé / valeur) les infos sont extraites du flux 
    pReader.pushOwner(this);
    for (int i = 0; i < vSize; i++) {
      String vKey = pReader.getAsString();
      IValueRevLinks.IValueRevLinksInternal<?> vVal = (IValueRevLinks.IValueRevLinksInternal<?>) pReader.getAsValue();
      vVal.setRevLinksContext(new LinkNameAdapter(vKey));
      // Entries go straight into fPojo, skipping put, so the name context is set by hand on the
      // line above.
      fPojo.put(vKey, vVal);
    }
    pReader.popOwner();
    ((IRecordableMap) fPojo).startRecording();
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // The struct is set before super reads the stream, so it is already in place once the stream
    // has been read.
    fStruct = (StructRevLinksWrapper<?>) pStruct;
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = (StructRevLinksWrapper<?>) pStruct;
    // Only null is accepted; any given pojo raises ConversionException.
    if (pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
  }

}
