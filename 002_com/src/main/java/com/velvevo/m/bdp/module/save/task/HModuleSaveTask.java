/*
 * Saves task items by turning an incoming stream of update commands into a new version of the
 * task's stored XML, then handing that XML to the inherited save. hSaveItem parses the previous
 * content through TaskCommandInjector. The injector copies that content to a serializer and, when
 * the stk:task element closes, writes a stk:update element whose body comes from parsing the
 * command stream with TaskCommandHandler. TaskCommandHandler applies each command to the task
 * aspect while it forwards the command elements, so the stored update records what was done.
 * executeAct reuses the same path with a generated one-transition command when a forthcoming task
 * comes due, and fLifeCycle supplies transitions and role overrides.
 */
package com.velvevo.m.bdp.module.save.task;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.act.IModuleActExecutor;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.util.xml.HXmlParserAttributes;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.act.IActSchedulable;
import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.roles.IUserRolesHook;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import com.velvevo.xerces.serialize.OutputFormat;
import com.velvevo.xerces.serialize.Serializer;
import com.velvevo.xerces.serialize.SerializerFactory;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.ILcTransition;
import eu.velvevo.wsp.objecttype.IObjectType;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Also serves as executor for due scheduled acts and as a roles hook that lets the task's
 * lifecycle state adjust a node's roles.
 */
public class HModuleSaveTask extends HModuleSave implements IModuleActExecutor, IUserRolesHook {
  
  /**
   * Element names of the task command and storage vocabulary; every constant shares one namespace
   * and the "stk" prefix, and lName is the constant's own name, so handlers can compare incoming
   * SAX names against these strings by identity.
   */
  public static enum STK {
    updateTask, task, update, execTransition, setScheduledDt, setTitle, setDeadline, setExecutionDt, putUser, removeUser, putTouchedContent, removeTouchedContent, setDescription, addComment;

    /**
     * Built once per constant, e.g. updateTask gives "stk:updateTask"; intern makes it the
     * canonical string instance.
     */
    protected String fQname = (prefix()+ ":" + toString()).intern();

    public String lName() {
      return toString();
    }

    public String qName() {
      return fQname;
    }

    public String ns() {
      return "velvevo.eu:task:1.0";
    }

    public String prefix() {
      return "stk";
    }
  }
  
  /**
   * One-command update that runs a single transition. With "%s" replaced by a code X it reads
   * <stk:updateTask xmlns:stk="velvevo.eu:task:1.0"><stk:execTransition
   * transition="X"/></stk:updateTask>.
   */
  protected static final String WAKEUP_TASK =
    "<"+STK.updateTask.qName()
    + " xmlns:" + STK.updateTask.prefix() + "=\"" + STK.updateTask.ns()+"\">"
    + "<"+STK.execTransition.qName()+" transition=\"%s\"/>"
    + "</"+STK.updateTask.qName()+">";
  
  //////////////////
  // Static Utils //
  //////////////////
  protected static class TaskCommandHandler extends XMLFilterImpl implements LexicalHandler {
    
    /**
     * Namespace and local name of the attribute whose values are collected from elements inside a
     * setDescription command; see startElement.
     */
    protected String fAttRefUriNs = "http://www.utc.fr/ics/scenari/v3/core";
    protected String fAttRefUriLocalName = "refUri";
    protected LexicalHandler fLexicalHandler;
    protected IHWorkspace fWsp;
    protected HModuleSaveTask fModuleSave;
    protected ISrcTask fTask;
    /**
     * Stays null until a setDescription command starts; while null, updateTouchedContents leaves
     * touched contents as they are, and each new setDescription discards refs gathered by an
     * earlier one.
     */
    protected List<String> fRefUriContentsToAdd;
    /**
     * Set once the stk:updateTask root has been accepted; any other first element aborts the
     * parse.
     */
    protected boolean fRootTagRead = false;
    protected boolean fInDescription = false;

    /**
     * pSerializer receives both content and lexical events, so it must implement LexicalHandler or
     * the cast fails here.
     */
    public TaskCommandHandler(IHWorkspace pWsp, HModuleSaveTask pModuleSave, ISrcTask pTask, ContentHandler pSerializer) {
      fWsp = pWsp;
      fModuleSave = pModuleSave;
      fTask = pTask;
      setContentHandler(pSerializer);
      fLexicalHandler = (LexicalHandler)pSerializer;
    }
    
    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      // The root itself is not forwarded: its children are written inside the stk:update element
      // opened by TaskCommandInjector. Names are compared with ==, so the reader must report
      // interned strings.
      if(!fRootTagRead) {
        if(pUri==STK.updateTask.ns() && pLocalName==STK.updateTask.lName()) {
          fRootTagRead=true;
          return;
        }
        else {
          throw new SAXException("Root tag unknown for updating task : " + pQName);        
        }
      }
      
      // Commands are matched on local name only; each branch applies its change to fTask before
      // the element is forwarded, so a failing command stops the parse before that element is
      // written.
      if (pLocalName == STK.execTransition.lName()) {
        IWspSrc vWspSrc = fTask.getAspect(IWspSrc.WSPSRC_ASPECT_TYPE);
        ILcTransition vTransition = fModuleSave.getLifeCycle().getTransition(vWspSrc, pAtts.getValue("transition"), null);
        if (vTransition == null) throw LogMgr.newException("Life cycle transition '" + pAtts.getValue("transition") + "' not found for '" + fTask + "'.");
        vTransition.executeTransition(vWspSrc, null);
        // The state and act stage reached after the transition are added to a copy of the
        // attributes, so the stored element records the outcome as well as the requested
        // transition.
        String vNewState = fTask.getAspect(ILifeCycleAspect.TYPE).getLcState();
        AttributesImpl vAtts = new AttributesImpl(pAtts);
        vAtts.addAttribute("", "newState", "newState", "CDATA", vNewState);
        vAtts.addAttribute("", "newActStage", "newActStage", "CDATA", fTask.getActStage().name());
        pAtts = vAtts;
      }
      else if (pLocalName == STK.setScheduledDt.lName()) {
        String vDt = pAtts.getValue("newDt");
        String vAdd = pAtts.getValue("addToScheduler");
        // A missing or empty newDt becomes 0; a non-numeric value makes parseLong throw
        // NumberFormatException. For example newDt="1700" gives 1700L.
        long vNewDt = vDt != null && vDt.length() != 0 ? Long.parseLong(vDt) : 0L;
        try {
          // The second argument is true unless addToScheduler is exactly "false"; a missing
          // attribute counts as true.
          fTask.getAspect(IActSchedulable.TYPE).setScheduled(vNewDt, vAdd == null || !vAdd.equals("false"));
        }
        catch (Exception e) {
          throw TunneledException.wrap(e);
        }
      }
      else if (pLocalName == STK.setTitle.lName()) {
        String vNewTile = pAtts.getValue("newTitle");
        fTask.setActTitle(vNewTile);
      }
      else if(pLocalName == STK.setDeadline.lName()) {
        String vDt = pAtts.getValue("newDt");
        long vNewDt = vDt != null && vDt.length() != 0 ? Long.parseLong(vDt) : 0L;
        fTask.setDeadline(vNewDt);
      }
      else if(pLocalName == STK.setExecutionDt.lName()) {
        String vDt = pAtts.getValue("newDt");
        long vNewDt = vDt != null && vDt.length() != 0 ? Long.parseLong(vDt) : 0L;
        fTask.setCompletedDt(vNewDt);
      }
      else if(pLocalName == STK.putUser.lName()) {
        // If getStringList returns null the command does nothing; otherwise the account must
        // resolve to a user, or findUser throws.
        String[] vNewResps = ObjectConverter.getStringList(pAtts.getValue("resp"));
        String vAccount = pAtts.getValue("account");
        if(vNewResps != null ) fTask.updateInvolvedUser(findUser(vAccount), vNewResps, null);
      }
      else if(pLocalName == STK.removeUser.lName()) {
        String[] vRespsToRemove = ObjectConverter.getStringList(pAtts.getValue("resp"));
        String vAccount = pAtts.getValue("account");
        if(vRespsToRemove != null) fTask.updateInvolvedUser(findUser(vAccount), null, vRespsToRemove);
      }
      else if(pLocalName == STK.putTouchedContent.lName()) {
        String vSrcId = pAtts.getValue("srcId");
        ISrcContent vContent;
        try {
          // Unlike removeTouchedContent, which takes the id as given, adding requires the id to
          // resolve to a content; a null result becomes an exception carrying the id.
          vContent = SrcFeatureIds.findContentById(fWsp.findNodeByUri(""), vSrcId);
          if(vContent == null) throw new ScException("Content not found.");
        }
        catch (Exception pE) {
          throw TunneledException.wrap(LogMgr.addMessage(pE, "Unable to find content id '" + vSrcId + "'."));
        }
        fTask.putActTouchedContent(vContent);
      }
      else if(pLocalName == STK.removeTouchedContent.lName()) {
        String vSrcId = pAtts.getValue("srcId");
        fTask.removeActTouchedContent(vSrcId);
      }
      else if(pLocalName == STK.setDescription.lName()) {
        // Starts collecting refUri values for this description; they are reconciled with the
        // task's touched contents when the root element closes.
        fRefUriContentsToAdd = new ArrayList<>();
        fInDescription = true;
      }
      
      // Every element after the root reaches the serializer, command elements included.
      super.startElement(pUri, pLocalName, pQName, pAtts);
            
      // Only elements outside the stk namespace, that is the description's own markup, are scanned
      // for refUri values, and only while inside setDescription.
      if(pUri != STK.task.ns()) {
        if(fInDescription) {
          String vValue = pAtts.getValue(fAttRefUriNs, fAttRefUriLocalName);
          if (vValue != null) fRefUriContentsToAdd.add(vValue);
        }
      }
    }
    
    /**
     * Resolves an account through the repository's user manager; an unknown account or a lookup
     * failure is thrown unchecked via TunneledException, with the account in the message.
     */
    protected IUser findUser(String pAccount) {
      try {
        IUser vUser = fWsp.hGetRepository().getUniverse().getUserMgr().getUser(pAccount);
        if(vUser == null) throw new ScException("User not found.");
        return vUser;
      }
      catch (Exception pE) {
        throw TunneledException.wrap(LogMgr.addMessage(pE, "Unable to find user '" + pAccount + "'."));
      }
    }
    
    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      // Closing the root is where the collected refs are applied, and like the opening tag it is
      // not forwarded; closing setDescription stops collection but is still forwarded.
      if (pUri == STK.updateTask.ns()) {
        if(pLocalName == STK.updateTask.lName()) {
          updateTouchedContents();
          return;
        }
        
        if (pLocalName == STK.setDescription.lName()) {
          fInDescription = false;
        }
      }
      super.endElement(pUri, pLocalName, pQName);
    }
    
    /**
     * Makes the touched contents match the refs from the last description: each ref is resolved to
     * a content and its src id, an id already touched is kept, a new one is added, and old ids not
     * referenced are removed. Example: touched {A, B} and refs [B, C] put C, remove A and keep B.
     * An unresolved ref throws before the trailing removals run.
     */
    protected void updateTouchedContents() {
      try {
        if(fRefUriContentsToAdd == null) return;
        
        Collection<IActTouchedContent> vOldColl = fTask.getActTouchedContents();
        // Copied so entries can be struck off as they are matched without changing the task's own
        // collection.
        List<IActTouchedContent> vOldList = vOldColl != null ? new ArrayList<>(vOldColl) : Collections.emptyList(); 
        
        ISrcContent vNewContent;
        String vSrcId;
        IActTouchedContent vOldContent;
        
        for (String vRef : fRefUriContentsToAdd) {
          
          vNewContent = SrcFeatureIds.findContentById(fWsp.findNodeByUri(""), vRef);
          if(vNewContent == null) throw new ScException("Content not found : " + vRef);
          vSrcId = SrcFeatureIds.getSrcId(vNewContent);
          if(vSrcId == null) throw new ScException("Content not found : " + vRef);
          
          boolean vFound = false;
          // A matched entry is removed from vOldList, so a ref listed twice finds no match the
          // second time and is put again.
          for(int i = 0 ; i < vOldList.size() ; i++) {
            vOldContent = vOldList.get(i);
            if(vOldContent.getActTouchedSrcId().equals(vSrcId)) {
              vFound = true;
              vOldList.remove(i);
              break;
            }
          }
          
          if(!vFound) {
            fTask.putActTouchedContent(vNewContent);
          }
        }
        
        // What remains was touched before but is no longer referenced by the description.
        for (IActTouchedContent vOldContent2 : vOldList) {
          fTask.removeActTouchedContent(vOldContent2.getActTouchedSrcId());
        }
      }
      catch (Exception pE) {
        throw TunneledException.wrap(pE);
      }
    }
    
    @Override
    public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
      // Mappings for the "stk" prefix are dropped, so the injected commands add no stk namespace
      // declaration of their own; other prefixes pass through.
      if(pPrefix != STK.task.prefix()) {
        super.startPrefixMapping(pPrefix, pUri);
      }
    }
    
    @Override
    public void endPrefixMapping(String pPrefix) throws SAXException {
      if(pPrefix != STK.task.prefix()) {
        super.endPrefixMapping(pPrefix);
      }
    }
    
    /**
     * Document events of the command stream are dropped because the serializer is in the middle of
     * the stored document when this handler runs.
     */
    @Override
    public void startDocument() throws SAXException {}
    
    @Override
    public void endDocument() throws SAXException {}
    
    @Override
    public void error(SAXParseException pE) throws SAXException {
      throw pE;
    }
    @Override
    public void fatalError(SAXParseException pE) throws SAXException {
      throw pE;
    }
        
    /**
     * Lexical events such as comments, CDATA and entities are passed straight to the serializer so
     * they are kept in the stored update.
     */
    @Override
    public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {
      fLexicalHandler.startDTD(pName, pPublicId, pSystemId);
    }

    @Override
    public void endDTD() throws SAXException {
      fLexicalHandler.endDTD();
    }

    @Override
    public void startEntity(String pName) throws SAXException {
      fLexicalHandler.startEntity(pName);
    }

    @Override
    public void endEntity(String pName) throws SAXException {
      fLexicalHandler.endEntity(pName);
    }

    @Override
    public void startCDATA() throws SAXException {
      fLexicalHandler.startCDATA();
    }

    @Override
    public void endCDATA() throws SAXException {
      fLexicalHandler.endCDATA();
    }

    @Override
    public void comment(char[] pCh, int pStart, int pLength) throws SAXException {
      fLexicalHandler.comment(pCh, pStart, pLength);
    }
    
  }
  
  /**
   * Copies the previously stored task XML into the serializer unchanged, except that just before
   * the stk:task element closes it writes a new stk:update element holding the commands read from
   * fInputToInject.
   */
  protected static class TaskCommandInjector extends XMLFilterImpl implements LexicalHandler {
    protected IItemDef fItem;
    protected HModuleSaveTask fModuleSave;
    protected InputStream fInputToInject;
    protected LexicalHandler fLexicalHandler;

    public TaskCommandInjector(HModuleSaveTask pModuleSave, IItemDef pItem, InputStream pInputToInject) {
      fItem = pItem;
      fModuleSave = pModuleSave;
      fInputToInject = pInputToInject;
    }
    
    @Override
    public void parse(InputSource pInput) throws SAXException, IOException {
      // Registers this filter as every handler of the parent reader, the lexical handler included,
      // so comments and CDATA of the stored content reach the serializer too.
      XMLReader vParentReader = getParent();
      if (vParentReader != null) {
        vParentReader.setEntityResolver(this);
        vParentReader.setDTDHandler(this);
        vParentReader.setContentHandler(this);
        vParentReader.setErrorHandler(this);
        vParentReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
      }
      getParent().parse(pInput);
    }
    
    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      // The update is written as the last child of stk:task, just before its end tag is forwarded.
      if (pUri == STK.task.ns() && pLocalName == STK.task.lName()) {
        HXmlParserAttributes vAtts = new HXmlParserAttributes(2);
        IUser vUser = ThreadUser.getUser();
        // by is written only when a user is bound to the current thread; date is the current time
        // in milliseconds.
        if (vUser != null) vAtts.hAdd("", "by", "by", vUser.getAccount());
        vAtts.hAdd("", "date", "date", Long.toString(System.currentTimeMillis()));
        getContentHandler().startElement(STK.update.ns(), STK.update.lName(), STK.update.qName(), vAtts);
        // A separate pooled reader parses the commands; it is returned to the pool in the finally
        // block whether or not a command fails, and any failure is rethrown unchecked.
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
        ISrcTask vTask = fItem.getSrcNode().getAspect(ISrcTask.TYPE);
        try {
          // The command handler writes to the same content handler as this filter, so its output
          // lands inside the update element opened above.
          TaskCommandHandler vCommandHandler = new TaskCommandHandler(fItem.getWorkspace(), fModuleSave, vTask, getContentHandler());
          vXmlReader.setContentHandler(vCommandHandler);
          vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vCommandHandler);
          vXmlReader.parse(new InputSource(fInputToInject));
        }
        catch (Exception e) {
          throw TunneledException.wrap(e);
        }
        finally {
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
        }
        getContentHandler().endElement(STK.update.ns(), STK.update.lName(), STK.update.qName());
      }
      super.endElement(pUri, pLocalName, pQName);
    }

    @Override
    public void setContentHandler(ContentHandler pHandler) {
      super.setContentHandler(pHandler);
      fLexicalHandler = (LexicalHandler) pHandler;
    }

    /**
     * Parse errors in the stored content abort the save instead of being reported and skipped.
     */
    @Override
    public void error(SAXParseException pE) throws SAXException {
     throw pE; 
    }
    @Override
    public void fatalError(SAXParseException pE) throws SAXException {
      throw pE;
    }
    
    @Override
    public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {
      // The null checks cover lexical events that arrive before any content handler has been set.
      if (fLexicalHandler != null) {
        fLexicalHandler.startDTD(pName, pPublicId, pSystemId);
      }
    }

    @Override
    public void endDTD() throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.endDTD();
      }
    }

    @Override
    public void startEntity(String pName) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.startEntity(pName);
      }
    }

    @Override
    public void endEntity(String pName) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.endEntity(pName);
      }
    }

    @Override
    public void startCDATA() throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.startCDATA();
      }
    }

    @Override
    public void endCDATA() throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.endCDATA();
      }
    }

    @Override
    public void comment(char[] pCh, int pStart, int pLength) throws SAXException {
      if (fLexicalHandler != null) {
        fLexicalHandler.comment(pCh, pStart, pLength);
      }
    }
    
  }
  
  ////////////
  // Module //
  ////////////
  
  /** lifecycle settings */
  protected LifeCycleTask fLifeCycle = new LifeCycleTask();
  
  public HModuleSaveTask(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }
  
  public LifeCycleTask getLifeCycle() {
    return fLifeCycle; 
  }
  
  /**
   * Transitions are linked only after the inherited module linking has run.
   */
  @Override
  public void wLinkModules() {
    super.wLinkModules();
    getLifeCycle().initLifeCycle();
  }

  /**
   * The incoming stream is rewritten before saving: the previous content, with the new stk:update
   * added inside stk:task, is serialized into vOut and substituted as the stream the inherited
   * hSaveItem stores. The commands are applied to the task aspect of pPreviousItemDef while this
   * happens.
   */
  @Override
  public IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception {
    
    // The update commands of the incoming stream are applied and injected into the previous task content.
    OutputStreamBlob vOut = new OutputStreamBlob();
    OutputFormat vOutputFormat = new OutputFormat("xml", "UTF-8", false);
    Serializer vSer = SerializerFactory.getSerializerFactory("xml").makeSerializer(vOut, vOutputFormat);
    
    TaskCommandInjector vTaskCommand = new TaskCommandInjector(this, pPreviousItemDef, pStreamHandler.hGetLastInputStream());
    vTaskCommand.setContentHandler(vSer.asContentHandler());
    
    InputStream vIn = null;
    // Only a non-empty previous content is parsed; the stream is closed on success and before a
    // failure is rethrown.
    if(pPreviousItemDef.getSrcNode().getContentSize() > 0) {
      vIn = pPreviousItemDef.getSrcNode().newInputStream(false);
      if(vIn != null) {
        try {
          XMLReader vSourceReader = PoolXmlReader.singleton().popXmlReader(true, false);
          InputSource vSaxSource = new InputSource();
          try {
            vSaxSource.setByteStream(vIn);
            vTaskCommand.setParent(vSourceReader);
            vTaskCommand.parse(vSaxSource);
          }
          finally {
            PoolXmlReader.singleton().freeXmlReader(vSourceReader);
          }
          vIn.close();
        }
        catch (Exception e) {
          vIn.close();
          throw e;
        }
      }
    }
    
    // Reached when there was no previous content or no stream could be opened: an empty stk:task
    // element is synthesized and passed through the injector, whose end-tag handling then writes
    // the update, so the result is a stk:task holding one stk:update.
    if (vIn == null) {
      AttributesImpl vAtts = new AttributesImpl();
      vTaskCommand.startDocument();
      vTaskCommand.startPrefixMapping(STK.updateTask.prefix(), STK.updateTask.ns());
      vTaskCommand.startElement(STK.task.ns(), STK.task.lName(), STK.task.qName(), vAtts);
      vTaskCommand.endElement(STK.task.ns(), STK.task.lName(), STK.task.qName());
      vTaskCommand.endPrefixMapping(STK.updateTask.prefix());
      vTaskCommand.endDocument();
    }
    
    // From here the inherited save sees the rewritten document instead of the command stream.
    pStreamHandler.substituteStream(vOut.getInputStream(true));
    return super.hSaveItem(pPreviousItemDef, pUriRes, pStreamHandler, pClientId, pTrans);
  }
  
  @Override
  public void xFillItem(IItem pItem, IItemDef pPreviousItemDef, String pUriRes, boolean pIsRemoveRes, HStreamHandler pStreamHandler) throws Exception {
    // The item title is taken from the task aspect of the previous item's sub node.
    ISrcTask vChild = pPreviousItemDef.getSrcNode().getSubSrcNode().getAspect(ISrcTask.TYPE);
    pItem.setTitle(vChild.getActTitle());
    super.xFillItem(pItem, pPreviousItemDef, pUriRes, pIsRemoveRes, pStreamHandler);
  }
  
  /**
   * Called when a scheduled act comes due. Only a forthcoming task is woken: if the lifecycle has
   * a transition for the "triggerOnScheduler" event, a one-command update running it is saved
   * through hSaveItem, with no resource URI, client id -1 and no transaction.
   */
  @Override
  public void executeAct(IItemDef pItemDef, Object... pOptions) {
    try{      
      ISrcNode vSrc = pItemDef.getSrcNode().getSubSrcNode();
      ISrcTask vTask = vSrc.getAspect(ISrcTask.TYPE);
      IActSchedulable vSchedulable = vSrc.getAspect(IActSchedulable.TYPE);
      IAct.ActStage vStage = vTask.getActStage();
      
      if(vStage == IAct.ActStage.forthcoming) {
        ILcTransition vTransition = getLifeCycle().getTransitionOnEvent("triggerOnScheduler", pItemDef.getSrcNode(), null);
        if(vTransition != null) {
          // Example: transition code X yields WAKEUP_TASK with transition="X"; getBytes encodes it
          // with the platform default charset.
          String vUpdate = WAKEUP_TASK.replace("%s", vTransition.getCodeTransition());
          HStreamHandler vStreamHandler = new HStreamHandler(new ByteArrayInputStream(vUpdate.getBytes()));
          hSaveItem(pItemDef, null, vStreamHandler, -1, null);
        }
      }
      // Runs for every stage: the scheduled date is set again to its current value with the second
      // argument false, the value a setScheduledDt command passes when addToScheduler is "false".
      vSchedulable.setScheduled(vSchedulable.getScheduledDt(), false);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Role adjustments depend on the node's lifecycle state; see LifeCycleTask.overrideRoles.
   */
  @Override
  public void overrideRoles(ISrcContent pNode, RolesSet pSetToUpdate) throws Exception {
    getLifeCycle().overrideRoles(pNode, pSetToUpdate);
  }

}
