/*
 * Extends the clone value with a named link to the owning workspace, whose link name is the
 * proxy's public ScId, and an optional list of alias ScId links to that same workspace. The clone
 * fields are read and written through the parent's readClone and writeClone, followed by the
 * workspace link, the alias list and the extensions, in the same order in both directions. The
 * workspace link is built by initFromPojo or read from the stream, and the ScId and owner
 * accessors use it directly after unmarshalling. Persistence, events, visiting and copying all go
 * through the parent first and then these two extra children.
 */
package eu.velvevo.wspodb.struct.lib.prx;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueLinkNamed;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.wspodb.config.WspOdbTypes;

public class ValueProxy extends ValueClone implements IValueInitable {
    /**
     * Written as the first byte of a serialized proxy, in place of the clone version byte;
     * readFromStream skips it.
     */
    protected static final byte VERS_SER_PROXY = -128;

    /**
     * Holds both the owning workspace record id and, as its link name, the public ScId.
     */
    protected ValueLinkNamed fWspLink;
    /**
     * Stays null until the first alias is added or copied in.
     */
    protected ValueList<ValueLinkNamed> fScIdAliases;

    @Override
    public IStruct getStruct() {
        return WspOdbTypes.PROXY;
    }

    public String getPublicScId() {
        unmarshall();
        return fWspLink.getLinkName();
    }

    /**
     * Defini le ScId de publication de ce proxy.
     *
     * @param pScId le scId à definir.
     */
    public void setPublicScId(String pScId) {
        unmarshall();
        fWspLink.setLinkName(pScId);
        setDirty();
    }

    /**
     * Ajoute un alias de ScId à ce proxy.
     *
     * @param pAliasScId le ScId alias a ajouter.
     */
    public void addPublicScIdAlias(String pAliasScId) {
        unmarshall();
        if (fScIdAliases == null) {
            // The list is created on the first alias, with this proxy as owner.
            fScIdAliases = (ValueList<ValueLinkNamed>) TypesBase.LIST.toValue(null, this);
        }
        // Each alias points at the same workspace record as the main link and is owned by the
        // list, differing only by its link name.
        ValueLinkNamed vNewLink = WspOdbTypes.LINK_PROXY_WSP_ALIASSCID.toValue(fWspLink.getLinkedId(), fScIdAliases);
        vNewLink.setLinkName(pAliasScId);
        fScIdAliases.add(vNewLink);
    }

    public ORID getWspOwner() {
        unmarshall();
        return fWspLink.getLinkedId();
    }

    public ValueLinkNamed getWspLink() {
        unmarshall();
        return fWspLink;
    }

    /**
     * Like the other accessors, both setters unmarshall first and mark the value dirty.
     */
    public void setWspOner(ORID pRid) {
        unmarshall();
        fWspLink.setLinkedId(pRid);
        setDirty();
    }

    public void setWspOner(IRecordStruct<?> pWspRecord) {
        unmarshall();
        fWspLink.setLinked(pWspRecord);
        setDirty();
    }

    @Override
    public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
        super.onPersist(pStep, pRecord, pRemovedValue);
        if (pRemovedValue) {
            // dépropage du contexte d'edition vers les valeurs fils.
            fWspLink.onPersist(pStep, pRecord, true);
            if (fScIdAliases != null) {
                fScIdAliases.onPersist(pStep, pRecord, true);
            }
        } else {
            // dépropage du contexte d'edition vers les valeurs fils.
            if (fWspLink != null) {
                fWspLink.onPersist(pStep, pRecord, false);
            }
            if (fScIdAliases != null) {
                fScIdAliases.onPersist(pStep, pRecord, false);
            }
        }
    }

    @Override
    public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
        // The parent first relays the event to the clone children, then the workspace link and
        // aliases receive it if loaded.
        super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
        if (fWspLink != null) {
            fWspLink.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
        }
        if (fScIdAliases != null) {
            fScIdAliases.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
        }
    }

    @Override
    public IValueVisitor.Result accept(IValueVisitor pVisitor) {
        IValueVisitor.Result vResult = pVisitor.visitValue(this);
        if (vResult == IValueVisitor.Result.gotoNext) {
            // d'abord les valeurs du clone
            unmarshall();
            if (acceptClone(pVisitor) == IValueVisitor.Result.stopVisiting) {
                return IValueVisitor.Result.stopVisiting;
            }
            // Visiting order is clone children, workspace link, aliases, then extensions, with
            // stopVisiting ending the walk at the first child that returns it.
            if (fWspLink.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
                return IValueVisitor.Result.stopVisiting;
            }
            if (fScIdAliases != null) {
                if (fScIdAliases.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
                    return IValueVisitor.Result.stopVisiting;
                }
            }
            if (acceptExtandable(pVisitor) == IValueVisitor.Result.stopVisiting) {
                return IValueVisitor.Result.stopVisiting;
            }
        }
        return vResult.returnResult();
    }

    @Override
    public <RET extends IValue<ValueClone>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
        // The parent unmarshalls the source before copying, so its workspace link and aliases are
        // loaded when read below.
        super.copyFrom(pFromValue, pObjective);
        ValueProxy vFrom = (ValueProxy) pFromValue;
        // Copies into this proxy's existing workspace link, so that link must already exist here.
        fWspLink.copyFrom(vFrom.fWspLink, pObjective);
        if (vFrom.fScIdAliases != null) {
            if (fScIdAliases == null) {
                fScIdAliases = (ValueList<ValueLinkNamed>) TypesBase.LIST.toValue(null, this);
            }
            fScIdAliases.copyFrom(vFrom.fScIdAliases, pObjective);
        }
        return (RET) this;
    }

    @Override
    public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
        // The pojo is not read; this only builds an empty workspace link owned by this proxy.
        fWspLink = WspOdbTypes.LINK_PROXY_WSP.toValue(null, this);
    }
    // ------------------------
    // Sérialisation
    // ------------------------

    @Override
    protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
        pReader.skipByte(); // version
        pReader.pushOwner(this);
        readClone(pReader);
        fWspLink = (ValueLinkNamed) pReader.getAsValueOrNull();
        // Read right after the clone block and before the extensions, matching the write order in
        // writeToStream.
        fScIdAliases = (ValueList<ValueLinkNamed>) pReader.getAsValueOrNull();
        readExtandable(pReader);
        pReader.popOwner();
    }

    @Override
    protected void writeToStream(IStructWriter pWriter) {
        pWriter.startValue(getStruct(), 16383);
        pWriter.addAsByte(VERS_SER_PROXY);
        writeClone(pWriter);
        // These two values go between the clone block and the extensions, so any change here must
        // be mirrored in readFromStream.
        pWriter.addAsValueOrNull(fWspLink);
        pWriter.addAsValueOrNull(fScIdAliases);
        writeExtandable(pWriter);
        pWriter.endValue(getStruct());
    }
}
