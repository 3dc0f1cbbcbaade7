/*
 * Rewrites a stored task document, an XML history of update commands, each time new commands are
 * saved for it. hSaveItem parses the stored document through one of two SAX filters, chosen by the
 * drop-history flag. The appender copies the history and adds one stk:update just before stk:task
 * closes. The merger drops the history except comments and writes a single update that summarises
 * the task. In both cases the client's stk:updateTask document goes through TaskCommandExecutor,
 * which applies each command to the task aspect and forwards it into the output, and the
 * serialized result then replaces the client stream before the parent save runs.
 */
package com.velvevo.m.bdp.module.save.task;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.act.IModuleActExecutor;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.serializer.ISerializerHandler;
import com.velvevo.serializer.SerializerHandlerAdapter;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.act.IActSchedulable;
import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.roles.IUserRolesHook;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.search.helpers.util.ObjectConverter;
import org.apache.xml.serialize.XMLSerializer;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.SourceTreeHandler;
import com.velvevo.xsldom.xml.utils.TreeWalker;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.ILcTransition;
import eu.velvevo.wsp.objecttype.IObjectType;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.NamespaceSupport;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * HModuleSaveTask enregistre les taches au format XML. L'objet encapsulé est alors un ISrcTask.
 * <p>Le format utilisé est une série de commandes qui viennent mettre à jour la tache en appliquant une action précise.
 * 
 * <p><stk:execTransition transition="CodeTransition"/>
 * <p>Applique la transition dont le code est donné par l'attribut transition.
 * <br/>A la fin de cette commande, 2 attributs sont ajoutés à la commande :
 * <br/><code>newState</code> indiquant le nouvel état suite à la transition
 * <br/><code>newActStage</code> indiquant le nouveau stade de l'acte. 
 * Ces 2 attributs n'ont pas à être fournis lors de l'écriture de la commande.
 * 
 * <p><stk:setScheduledDt newDt="newDt" [addToScheduler="true|false"]/>
 * <p>Indique la date à laquelle sera déclenchée l'activation de la tache. addToScheduler indique s'il faut ajouter la tache au scheduler.
 * 
 * <p><stk:setTitle newTitle="title"/>
 * <p>Indique le nouveau titre de la tache.
 * 
 * <p><stk:setDeadline newDt="newDt"/>
 * <p>Indique la nouvelle date d'échéance de la tache.
 * 
 * <p><stk:setCompletedDt newDt="newDt"/>
 * <p>Indique que la tache est terminée à la date donnée.
 * 
 * <p><stk:putUser account="account" resp="RespToAdd"/>
 * <p>Ajoute les responsabilités RespToAdd à l'acteur identifié par account.
 * Le champ resp contient la liste des responsabilités ajoutées, séparées par des virgules.
 * 
 * <p><stk:removeUser account="account" resp="RespToRemove"/>
 * <p>Retire les responsabilités RespToRemove à l'acteur identifié par account.
 * Le champ resp contient la liste des responsabilités retirées, séparées par des virgules. 
 * Il n'est pas obligatoire d'enlever toutes les responsabilités à l'acteur.
 * 
 * <p><stk:putTouchedContent srcId="ref"/>
 * <p>Ajoute le contenu identifé par ref à la liste des contenus touchés. 
 * 
 * <p><stk:removeTouchedContent srcId="ref"/>
 * <p>Retire le contenu identifé par ref de la liste des contenus touchés. 
 * 
 * <p><stk:setDescription>...des éléments html ...</stk:setDescription>
 * <p>Modifie la description de la tache en fournissant le HTML. 
 * Les référence aux contenus SCENARI via les attributs refUri sont intégrées automatiquement à la liste des contenus touchés.
 * 
 * <p><stk:addComment>...des éléments html ...</stk:addComment>
 * <p>Ajoute un commentaire à la suite de la tache.
 */
public class HModuleSaveTask extends HModuleSave implements IModuleActExecutor, IUserRolesHook {

  /**
   * Names of the elements in the task namespace, all sharing one namespace and the prefix stk. The
   * handlers compare incoming URIs and names with these values by identity (==), so the XML reader
   * must hand over the very same string instances for a match to succeed.
   */
  public enum STK {
    // Les éléments :

    /**
     * Racine du document de commande d'update de tache
     */
    updateTask,
    /**
     * Racine du document de la tache
     */
    task,
    /**
     * conteneur d'une commande d'update
     */
    update,
    /**
     * commande stk:execTransition
     */
    execTransition,
    /**
     * commande stk:setScheduledDt
     */
    setScheduledDt,
    /**
     * commande stk:setTitle
     */
    setTitle,
    /**
     * commande stk:setDeadline
     */
    setDeadline,
    /**
     * commande stk:setCompletedDt
     */
    setCompletedDt,
    /**
     * commande stk:putUser
     */
    putUser,
    /**
     * commande stk:removeUser
     */
    removeUser,
    /**
     * commande stk:putTouchedContent
     */
    putTouchedContent,
    /**
     * commande stk:removeTouchedContent
     */
    removeTouchedContent,
    /**
     * commande stk:setDescription
     */
    setDescription,
    /**
     * commande stk:addComment
     */
    addComment;

    /**
     * nom qualifié de l'élément
     */
    protected String fQname;

    STK() {
      // The qualified name is built once per constant, for example "stk:setTitle" for setTitle,
      // and interned so it can be compared by reference.
      fQname = (prefix() + ":" + toString()).intern();
    }

    /**
     * The local name is the constant's own name, for example execTransition, so the constant names
     * must match the element names exactly.
     */
    public String lName() {
      return toString();
    }

    public String qName() {
      return fQname;
    }

    /**
     * Every constant returns this same literal, so updateTask.ns(), task.ns() and update.ns() are
     * interchangeable in the comparisons below.
     */
    public String ns() {
      return "velvevo.eu:task:1.0";
    }

    public String prefix() {
      return "stk";
    }
  }

  /**
   * Filtre XMLFilter et LexicalHandler interceptant les commandes de mise à jour "stk:" d'une tache (par example, stk:execTransition). La commande
   * est ensuite exécutée. Enfin l'élément est passé au ContenHandler.
   */
  static protected class TaskCommandExecutor extends XMLFilterImpl implements LexicalHandler {

    /**
     * Namespace and local name of the attribute whose values, inside a stk:setDescription, are
     * collected as ids of touched contents.
     */
    protected String fAttRefUriNs = "http://www.utc.fr/ics/scenari/v3/core";
    protected String fAttRefUriLocalName = "refUri";

    /**
     * Serializer events that ContentHandler does not carry (comments, CDATA, DTD, entities) are
     * relayed to this handler when it is set.
     */
    protected LexicalHandler fLexicalHandler;
    protected IHWorkspace fWsp;
    protected HModuleSaveTask fModuleSave;
    protected ISrcTask fTask;
    /**
     * Content ids gathered from refUri attributes of the current description. It stays null until
     * a stk:setDescription is seen, and that is how updateTouchedContents knows whether to
     * reconcile.
     */
    protected List<String> fSrcIdContentsToAdd;
    /**
     * Set once the stk:updateTask root has been accepted; a new executor is built for each parse,
     * so this is never reset.
     */
    protected boolean fRootTagRead = false;
    /**
     * True from the start to the end of stk:setDescription, while refUri attributes are being
     * gathered.
     */
    protected boolean fInDescription = false;

    /**
     * @param pWsp le workspace dans lequel se trouve la tache
     * @param pModuleSave le module de sauvegarde
     * @param pTask l'objet tache
     * @param pSerializer le {@link ContentHandler} et {@link LexicalHandler} de sérisalisation des éléments de la tache
     */
    public TaskCommandExecutor(IHWorkspace pWsp, HModuleSaveTask pModuleSave, ISrcTask pTask, ContentHandler pSerializer) {
      fWsp = pWsp;
      fModuleSave = pModuleSave;
      fTask = pTask;
      setContentHandler(pSerializer);
      // The cast requires the serializer to implement LexicalHandler too; a plain ContentHandler
      // throws ClassCastException here.
      fLexicalHandler = (LexicalHandler) pSerializer;
    }

    /**
     * The first element is checked as the root and swallowed rather than forwarded, so the
     * commands land directly inside whatever element the caller has already opened, a stk:update.
     * Each later element is matched against the commands, applied to the task, then forwarded,
     * possibly with extra attributes.
     */
    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      if (!fRootTagRead) {
        // Any other root, with a wrong name or namespace, aborts the parse with a SAXException
        // before any command runs.
        if (pUri == STK.updateTask.ns() && pLocalName == STK.updateTask.lName()) {
          fRootTagRead = true;
        } else {
          throw new SAXException("Root tag unknown for updating task : " + pQName);
        }
      } else {
        // Commands are recognised by local name alone; each branch applies one change to the task
        // before the element is passed on.
        if (pLocalName == STK.execTransition.lName()) {
          IWspSrc vWspSrc = fTask.getAspect(IWspSrc.WSPSRC_ASPECT_TYPE);
          // La tâche d'un atelier en base n'est pas un noeud d'atelier : son item (même chemin) l'est.
          if (vWspSrc == null) vWspSrc = SrcFeaturePaths.findNodeByPath(fWsp.findNodeByUri(""), fTask.getSrcUri(), false).getAspect(IWspSrc.WSPSRC_ASPECT_TYPE);
          // The transition is looked up by the code in the transition attribute; an unknown code
          // throws the exception built by LogMgr, which ends the whole update.
          final ILcTransition vTransition = fModuleSave.getLifeCycle().getTransition(vWspSrc, pAtts.getValue("transition"), null);
          if (vTransition == null) {
            throw LogMgr.newException("Life cycle transition '" + pAtts.getValue("transition") + "' not found for '" + fTask + "'.");
          }
          vTransition.executeTransition(vWspSrc, null);
          // After the transition has run, the resulting lifecycle state and act stage are read
          // back and added to a copy of the attributes. The stored command thus records its
          // outcome as newState and newActStage beside transition.
          String vNewState = fTask.getAspect(ILifeCycleAspect.TYPE).getLcState();
          AttributesImpl vAtts = new AttributesImpl(pAtts);
          vAtts.addAttribute("", "newState", "newState", "CDATA", vNewState);
          vAtts.addAttribute("", "newActStage", "newActStage", "CDATA", fTask.getActStage().name());
          pAtts = vAtts;
        } else if (pLocalName == STK.setScheduledDt.lName()) {
          String vDt = pAtts.getValue("newDt");
          String vAdd = pAtts.getValue("addToScheduler");
          // A missing or empty newDt means 0. Any other value must be a decimal long, for example
          // "5000", or Long.parseLong throws NumberFormatException.
          long vNewDt = vDt == null || vDt.length() == 0 ? 0 : Long.parseLong(vDt);
          try {
            // The task is added to the scheduler unless addToScheduler is exactly "false"; absent,
            // "true" or "no" all pass true. Failures are rethrown through TunneledException.wrap.
            fTask.getAspect(IActSchedulable.TYPE).setScheduled(vNewDt, vAdd == null || !vAdd.equals("false"));
          } catch (Exception e) {
            throw TunneledException.wrap(e);
          }
        } else if (pLocalName == STK.setTitle.lName()) {
          String vNewTile = pAtts.getValue("newTitle");
          fTask.setActTitle(vNewTile);
        } else if (pLocalName == STK.setDeadline.lName()) {
          String vDt = pAtts.getValue("newDt");
          // newDt is parsed as for setScheduledDt, so a missing or empty value stores 0.
          long vNewDt = vDt == null || vDt.length() == 0 ? 0 : Long.parseLong(vDt);
          fTask.setDeadline(vNewDt);
        } else if (pLocalName == STK.setCompletedDt.lName()) {
          String vDt = pAtts.getValue("newDt");
          long vNewDt = vDt == null || vDt.length() == 0 ? 0 : Long.parseLong(vDt);
          fTask.setCompletedDt(vNewDt);
        } else if (pLocalName == STK.putUser.lName()) {
          // The resp value is turned into an array by ObjectConverter. When that yields null the
          // task is left unchanged, but the element is still forwarded and stored.
          String[] vNewResps = ObjectConverter.getStringList(pAtts.getValue("resp"));
          String vAccount = pAtts.getValue("account");
          if (vNewResps != null) {
            // The account must resolve to an existing user, otherwise findUser throws and the
            // update stops.
            fTask.updateInvolvedUser(findUser(vAccount), vNewResps, null);
          }
        } else if (pLocalName == STK.removeUser.lName()) {
          String[] vRespsToRemove = ObjectConverter.getStringList(pAtts.getValue("resp"));
          String vAccount = pAtts.getValue("account");
          if (vRespsToRemove != null) {
            fTask.updateInvolvedUser(findUser(vAccount), null, vRespsToRemove);
          }
        } else if (pLocalName == STK.putTouchedContent.lName()) {
          String vSrcId = pAtts.getValue("srcId");
          ISrcContent vContent;
          try {
            // The id is resolved from the workspace root. An unknown id or a lookup error is
            // rethrown with a message naming the id, which stops the parse.
            vContent = SrcFeatureIds.findContentById(fWsp.findNodeByUri(""), vSrcId);
            if (vContent == null) {
              throw new ScException("Content not found.");
            }
          } catch (Exception e) {
            throw TunneledException.wrap(LogMgr.addMessage(e, "Unable to find content id '" + vSrcId + "'."));
          }
          fTask.putActTouchedContent(vContent);
        } else if (pLocalName == STK.removeTouchedContent.lName()) {
          String vSrcId = pAtts.getValue("srcId");
          // Removal goes by id alone, without first resolving the content.
          fTask.removeActTouchedContent(vSrcId);
        } else if (pLocalName == STK.setDescription.lName()) {
          // Each description starts a new list, so only the refUri values of the last
          // stk:setDescription in the update decide the touched contents.
          fSrcIdContentsToAdd = new ArrayList<>();
          fInDescription = true;
        }
        // Forwarding happens after the command has run, so the serializer receives the attributes
        // enriched by execTransition.
        super.startElement(pUri, pLocalName, pQName, pAtts);
        // Elements of the task namespace, stk:setDescription included, are not scanned for refUri;
        // only the markup nested in a description is.
        if (pUri == STK.task.ns()) {
          return;
        }
        if (fInDescription) { // références à un contenu SCENARI dans la description
          final String vValue = pAtts.getValue(fAttRefUriNs, fAttRefUriLocalName);
          if (vValue != null) {
            // Values that are content ids are kept. A non-empty value that is not an id is only
            // traced, and an empty value is ignored.
            if (SrcFeatureIds.isSrcId(vValue)) {
              fSrcIdContentsToAdd.add(vValue);
            } else if (vValue.length() > 0) {
              LogMgr.publishTrace("Invalid ref srcId to content in task : " + vValue);
            }
          }
        }
      }
    }

    /**
     * Looks the account up in the repository's user manager; a missing user or any lookup failure
     * is rethrown with the account in the message.
     */
    protected IUser findUser(String pAccount) {
      try {
        IUser vUser = fWsp.hGetRepository().getUniverse().getUserMgr().getUser(pAccount);
        if (vUser == null) {
          throw new ScException("User not found.");
        }
        return vUser;
      } catch (Exception e) {
        throw TunneledException.wrap(LogMgr.addMessage(e, "Unable to find user '" + pAccount + "'."));
      }
    }

    /**
     * The closing stk:updateTask is swallowed like its start tag. It is where touched contents are
     * reconciled, so that step runs once, after every command has been applied.
     */
    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      if (pUri == STK.updateTask.ns()) {
        if (pLocalName == STK.updateTask.lName()) {
          updateTouchedContents();
          return;
        } else if (pLocalName == STK.setDescription.lName()) {
          fInDescription = false;
        }
      }
      super.endElement(pUri, pLocalName, pQName);
    }

    /**
     * Makes the task's touched contents match the contents referenced by the last description.
     * Each referenced id already present is kept by striking it from a copy of the old list, each
     * new one is added, and whatever is left in the copy is removed. For example, with A and B
     * touched and a description referencing B and C, B stays, C is added and A is removed. Without
     * a description it does nothing.
     */
    protected void updateTouchedContents() {
      try {
        if (fSrcIdContentsToAdd == null) {
          return;
        }
        Collection<IActTouchedContent> vOldColl = fTask.getActTouchedContents();
        List<IActTouchedContent> vOldList = vOldColl != null ? new ArrayList<>(vOldColl) : Collections.emptyList();
        for (String vRef : fSrcIdContentsToAdd) {
          // A reference that no longer resolves, or that resolves to content without an id, fails
          // the whole update.
          ISrcContent vNewContent = SrcFeatureIds.findContentById(fWsp.findNodeByUri(""), vRef);
          if (vNewContent == null) {
            throw new ScException("Content not found : " + vRef);
          }
          String vSrcId = SrcFeatureIds.getSrcId(vNewContent);
          if (vSrcId == null) {
            throw new ScException("Content not found : " + vRef);
          }
          boolean vFound = false;
          for (int i = 0; i < vOldList.size(); i++) {
            IActTouchedContent vOldContent = vOldList.get(i);
            if (vOldContent.getActTouchedSrcId().equals(vSrcId)) {
              vFound = true;
              // Striking the match from the copy marks it as kept; the break leaves the loop
              // straight after the removal has shifted the list.
              vOldList.remove(i);
              break;
            }
          }
          if (!vFound) {
            fTask.putActTouchedContent(vNewContent);
          }
        }
        for (IActTouchedContent vOldContent : vOldList) {
          fTask.removeActTouchedContent(vOldContent.getActTouchedSrcId());
        }
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    /**
     * The stk prefix mapping of the update document is dropped, so it is not declared again on
     * each forwarded command. Other prefixes, such as those of description markup, go through; the
     * comparison is by identity.
     */
    @Override
    public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
      if (pPrefix != STK.task.prefix()) {
        super.startPrefixMapping(pPrefix, pUri);
      }
    }

    @Override
    public void endPrefixMapping(String pPrefix) throws SAXException {
      if (pPrefix != STK.task.prefix()) {
        super.endPrefixMapping(pPrefix);
      }
    }

    /**
     * Document start and end are dropped because the commands are embedded in an output document
     * that the caller opens and closes itself.
     */
    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    /**
     * Recoverable parse errors are treated as fatal by rethrowing them.
     */
    @Override
    public void error(SAXParseException pE) throws SAXException {
      throw pE;
    }

    @Override
    public void fatalError(SAXParseException pE) throws SAXException {
      throw pE;
    }

    /**
     * Lexical events are relayed only when a lexical handler is present; callers register this
     * object as the reader's lexical-handler property.
     */
    @Override
    public void startDTD(String pName, String pPublicId, String pSystemId) throws SAXException {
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

  /**
   * Classe abstraite pour les filtres d'agrégation d'une commande de mise à jour de tache.
   */
  static protected abstract class TaskCommandAggregator extends XMLFilterImpl implements LexicalHandler {

    /**
     * Item whose source node holds the task; its task aspect is what the client's commands are
     * applied to.
     */
    protected IItemDef fItem;
    protected HModuleSaveTask fModuleSave;
    /**
     * The client's update document. It is parsed once: when the stored stk:task closes in the
     * appender, or at document end in the merger.
     */
    protected InputStream fInputToAggreg;

    protected LexicalHandler fLexicalHandler;

    public TaskCommandAggregator(HModuleSaveTask pModuleSave, IItemDef pItem, InputStream pInputToAggreg) {
      fItem = pItem;
      fModuleSave = pModuleSave;
      fInputToAggreg = pInputToAggreg;
    }

    /**
     * Subclasses decide whether the serializer receives the stored events directly (appender) or
     * only what the filter chooses to write (merger).
     */
    public abstract void setResultSerializer(ISerializerHandler pHandler);

    /**
     * Every handler set here must also implement LexicalHandler because of the cast. Null is
     * accepted and makes the filter drop events, which the merger relies on.
     */
    @Override
    public void setContentHandler(ContentHandler pHandler) {
      super.setContentHandler(pHandler);
      fLexicalHandler = (LexicalHandler) pHandler;
    }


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

  /**
   * Classe permettant de fusionner une liste de commandes de mise à jour de tache à la suite de l'existant.
   */
  static protected class TaskCommandAppender extends TaskCommandAggregator {
    /**
     * @param pModuleSave le module de sauvegarde
     * @param pItem l'item identifiant la tache.
     * @param pInputToAppend l'inputstream contenant la liste des commandes de mise à jour (fourni par le client).
     */
    public TaskCommandAppender(HModuleSaveTask pModuleSave, IItemDef pItem, InputStream pInputToAppend) {
      super(pModuleSave, pItem, pInputToAppend);
    }

    @Override
    public void setResultSerializer(ISerializerHandler pHandler) {
      // The serializer becomes the content handler, so every event of the stored task document is
      // copied through unchanged.
      setContentHandler(pHandler);
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      // Just before the stored stk:task closes, a new stk:update is opened. It carries the current
      // user's account as by (only when a user is set on the thread) and the current time in
      // milliseconds as date, and the client's commands are executed and written inside it.
      if (pUri == STK.task.ns() && pLocalName == STK.task.lName()) {
        SaxAttributes vAtts = new SaxAttributes(2);
        IUser vUser = ThreadUser.getUser();
        if (vUser != null) {
          vAtts.add("by", vUser.getAccount());
        }
        vAtts.add("date", Long.toString(System.currentTimeMillis()));
        getContentHandler().startElement(STK.update.ns(), STK.update.lName(), STK.update.qName(), vAtts);
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
        ISrcTask vTask = fItem.getSrcNode().getAspect(ISrcTask.TYPE);
        try {
          // The executor writes straight into the serializer, so executed commands end up inside
          // the new update element.
          TaskCommandExecutor vCommandHandler = new TaskCommandExecutor(fItem.getWorkspace(), fModuleSave, vTask, getContentHandler());
          vXmlReader.setContentHandler(vCommandHandler);
          // Registering the executor as lexical handler lets comments and CDATA of the client
          // document reach the serializer.
          vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vCommandHandler);
          vXmlReader.parse(new InputSource(fInputToAggreg));
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        } finally {
          // The pooled reader is given back even when parsing fails.
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
        }
        getContentHandler().endElement(STK.update.ns(), STK.update.lName(), STK.update.qName());
      }
      // The stored stk:task end tag is emitted only after the update has been closed, which keeps
      // the new update inside the root.
      super.endElement(pUri, pLocalName, pQName);
    }

  }

  /**
   * Classe permettant de fusionner une liste de commandes de mise à jour de tache en une commande unique (enlève l'historique).
   */
  static protected class TaskCommandMerger extends TaskCommandAggregator {
    /**
     * Final serializer. The filter's own content handler starts as null, so events of the stored
     * document are dropped unless a comment or description briefly redirects them.
     */
    protected ISerializerHandler fMergedResult;
    /**
     * True while the client's commands are parsed from endDocument, during which the executor
     * feeds its events back into this filter.
     */
    protected boolean fInCommandExecutor;
    protected SaxAttributes fAtts = new SaxAttributes(2);

    /**
     * The by and date of the stored stk:update being read, copied onto the update that wraps each
     * kept comment.
     */
    protected String fCurrentUser;
    protected String fCurrentDt;
    /**
     * Last values seen, from both the stored history and the client commands; each is later
     * written out as one command.
     */
    protected String fLastTransition;
    protected DocumentImpl fLastDescDoc;
    protected String fLastSched;
    protected String fLastSchedAdded;
    /**
     * Ids added by putTouchedContent minus those removed by removeTouchedContent, in hash order;
     * refUri references in descriptions are not recorded here.
     */
    protected Set<String> fLastTouchedContents;

    /**
     * @param pModuleSave le module de sauvegarde
     * @param pItem l'item identifiant la tache.
     * @param pInputToMerge l'inputstream contenant la liste des commandes de mise à jour (fourni par le client).
     */
    public TaskCommandMerger(HModuleSaveTask pModuleSave, IItemDef pItem, InputStream pInputToMerge) {
      super(pModuleSave, pItem, pInputToMerge);
    }

    @Override
    public void setResultSerializer(ISerializerHandler pHandler) {
      fMergedResult = pHandler;
    }

    /**
     * Opens the result with an stk:task root that has no attributes; the stored root and its
     * prefix mappings are dropped because no content handler is set.
     */
    @Override
    public void startDocument() throws SAXException {
      if (fInCommandExecutor) {
        return;
      }
      fMergedResult.startDocument();
      fMergedResult.startElement(STK.task.ns(), STK.task.lName(), STK.task.qName(), fAtts);
    }

    @Override
    public void endDocument() throws SAXException {
      if (fInCommandExecutor) {
        return;
      }
      // Once the stored document has been read, one stk:update stamped with the current user and
      // time is opened. The client's commands then run into this filter, which both changes the
      // task and updates the recorded values, before the summary commands are written.
      try {
        fAtts.reset();
        IUser vUser = ThreadUser.getUser();
        if (vUser != null) {
          fAtts.add("by", vUser.getAccount());
        }
        fAtts.add("date", Long.toString(System.currentTimeMillis()));
        fMergedResult.startElement(STK.update.ns(), STK.update.lName(), STK.update.qName(), fAtts);
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
        ISrcTask vTask = fItem.getSrcNode().getAspect(ISrcTask.TYPE);
        try {
          fInCommandExecutor = true;
          // Passing this filter as the executor's serializer routes the client commands through
          // startElement below, where they are recorded like stored ones. Comments among them go
          // straight to the result, inside the update already open.
          TaskCommandExecutor vCommandHandler = new TaskCommandExecutor(fItem.getWorkspace(), fModuleSave, vTask, this);
          vXmlReader.setContentHandler(vCommandHandler);
          vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vCommandHandler);
          vXmlReader.parse(new InputSource(fInputToAggreg));
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        } finally {
          fInCommandExecutor = false;
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
        }
        // Only the code of the last transition is kept, without its state attributes; earlier
        // transitions are not written again.
        if (fLastTransition != null) {
          fAtts.reset();
          fAtts.add("transition", fLastTransition);
          fMergedResult.startElement(STK.execTransition.ns(), STK.execTransition.lName(), STK.execTransition.qName(), fAtts);
          fMergedResult.endElement(STK.execTransition.ns(), STK.execTransition.lName(), STK.execTransition.qName());
        }
        // Title, involved users, deadline and completion date are read from the task after the
        // client commands have run, not from the recorded commands. A zero deadline or completion
        // date is left out.
        if (vTask.getActTitle() != null) {
          fAtts.reset();
          fAtts.add("newTitle", vTask.getActTitle());
          fMergedResult.startElement(STK.setTitle.ns(), STK.setTitle.lName(), STK.setTitle.qName(), fAtts);
          fMergedResult.endElement(STK.setTitle.ns(), STK.setTitle.lName(), STK.setTitle.qName());
        }
        for (IInvolvedUser vInvolvedUser : vTask.getInvolvedUsers()) {
          fAtts.reset();
          fAtts.add("account", vInvolvedUser.getInvolvedAccount());
          // Each user's responsibilities are joined back into one resp value with ArrayUtils.join.
          fAtts.add("resp", ArrayUtils.join(vInvolvedUser.getUserResponsibilities()));
          fMergedResult.startElement(STK.putUser.ns(), STK.putUser.lName(), STK.putUser.qName(), fAtts);
          fMergedResult.endElement(STK.putUser.ns(), STK.putUser.lName(), STK.putUser.qName());
        }
        if (vTask.getDeadline() != 0) {
          fAtts.reset();
          fAtts.add("newDt", Long.toString(vTask.getDeadline()));
          fMergedResult.startElement(STK.setDeadline.ns(), STK.setDeadline.lName(), STK.setDeadline.qName(), fAtts);
          fMergedResult.endElement(STK.setDeadline.ns(), STK.setDeadline.lName(), STK.setDeadline.qName());
        }
        if (vTask.getCompletedDt() != 0) {
          fAtts.reset();
          fAtts.add("newDt", Long.toString(vTask.getCompletedDt()));
          fMergedResult.startElement(STK.setCompletedDt.ns(), STK.setCompletedDt.lName(), STK.setCompletedDt.qName(), fAtts);
          fMergedResult.endElement(STK.setCompletedDt.ns(), STK.setCompletedDt.lName(), STK.setCompletedDt.qName());
        }
        // The schedule is written as last received, with addToScheduler only when that command
        // carried it.
        if (fLastSched != null) {
          fAtts.reset();
          fAtts.add("newDt", fLastSched);
          if (fLastSchedAdded != null) {
            fAtts.add("addToScheduler", fLastSchedAdded);
          }
          fMergedResult.startElement(STK.setScheduledDt.ns(), STK.setScheduledDt.lName(), STK.setScheduledDt.qName(), fAtts);
          fMergedResult.endElement(STK.setScheduledDt.ns(), STK.setScheduledDt.lName(), STK.setScheduledDt.qName());
        }
        if (fLastTouchedContents != null) {
          for (String vSrcId : fLastTouchedContents) {
            fAtts.reset();
            fAtts.add("srcId", vSrcId);
            fMergedResult.startElement(STK.putTouchedContent.ns(), STK.putTouchedContent.lName(), STK.putTouchedContent.qName(), fAtts);
            fMergedResult.endElement(STK.putTouchedContent.ns(), STK.putTouchedContent.lName(), STK.putTouchedContent.qName());
          }
        }
        // The kept description DOM has stk:setDescription as its document element, because the
        // element itself was forwarded to the builder. It is replayed as SAX events into the result.
        if (fLastDescDoc != null) {
          try {
            new TreeWalker(fMergedResult).traverse(fLastDescDoc.getDocumentElement());
          } catch (Exception e) {
            throw TunneledException.wrap(e);
          }
        }
        // Closing the update, then the root, then the document completes the output; any failure
        // is rethrown through TunneledException.wrap.
        fMergedResult.endElement(STK.update.ns(), STK.update.lName(), STK.update.qName());
        fMergedResult.endElement(STK.task.ns(), STK.task.lName(), STK.task.qName());
        fMergedResult.endDocument();
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    /**
     * Records each task-namespace command as it passes, whether it comes from the stored history
     * or from the executor. The element is then forwarded to whatever handler is current, which is
     * usually none.
     */
    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      if (pUri == STK.task.ns()) {
        if (pLocalName == STK.update.lName()) {
          fCurrentUser = pAtts.getValue("by");
          fCurrentDt = pAtts.getValue("date");
        } else if (pLocalName == STK.addComment.lName()) {
          if (!fInCommandExecutor) {
            fAtts.reset();
            fAtts.add("by", fCurrentUser);
            fAtts.add("date", fCurrentDt);
            fMergedResult.startElement(STK.update.ns(), STK.update.lName(), STK.update.qName(), fAtts);
          }
          setContentHandler(fMergedResult);
        } else if (pLocalName == STK.setDescription.lName()) {
          // A description is captured into a new DOM that replaces any earlier one, so only the
          // last description survives. The builder also receives the setDescription element
          // itself, because super.startElement runs after the switch.
          SourceTreeHandler vDomBuilder = new SourceTreeHandler();
          fLastDescDoc = (DocumentImpl) vDomBuilder.getRoot();
          vDomBuilder.startDocument();
          setContentHandler(vDomBuilder);
        } else if (pLocalName == STK.execTransition.lName()) {
          fLastTransition = pAtts.getValue("transition");
        } else if (pLocalName == STK.setScheduledDt.lName()) {
          fLastSched = pAtts.getValue("newDt");
          fLastSchedAdded = pAtts.getValue("addToScheduler");
        } else if (pLocalName == STK.putTouchedContent.lName()) {
          if (fLastTouchedContents == null) {
            fLastTouchedContents = new HashSet<>();
          }
          fLastTouchedContents.add(pAtts.getValue("srcId"));
        } else if (pLocalName == STK.removeTouchedContent.lName() && fLastTouchedContents != null) {
          fLastTouchedContents.remove(pAtts.getValue("srcId"));
        }
      }
      super.startElement(pUri, pLocalName, pQName, pAtts);
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      if (pUri == STK.task.ns()) {
        if (pLocalName == STK.addComment.lName()) {
          // The comment's end tag is written to the result directly. The handler is cleared before
          // super.endElement, which therefore forwards nothing.
          fMergedResult.endElement(pUri, pLocalName, pQName);
          if (!fInCommandExecutor) {
            fMergedResult.endElement(STK.update.ns(), STK.update.lName(), STK.update.qName());
          }
          setContentHandler(null);
        } else if (pLocalName == STK.setDescription.lName()) {
          // The description's end tag and the document end complete the DOM before the handler is
          // cleared.
          getContentHandler().endElement(pUri, pLocalName, pQName);
          getContentHandler().endDocument();
          setContentHandler(null);
        }
      }
      super.endElement(pUri, pLocalName, pQName);
    }

  }

  /**
   * Update document used by executeAct. The placeholder is replaced with String.replace, not
   * String.format, and the transition code is inserted as it is.
   */
  protected static final String WAKEUP_TASK = "<stk:updateTask xmlns:stk=\"velvevo.eu:task:1.0\"><stk:execTransition transition=\"%s\"/></stk:updateTask>";

  /**
   * Lifecycle used to find transitions and to override roles; it is initialised in wLinkModules.
   */
  protected LifeCycleTask fLifeCycle = new LifeCycleTask();

  /**
   * Chooses the aggregator in hSaveItem: true merges the history into a single update, false
   * appends to it.
   */
  protected boolean fDropHistory;

  /**
   * @param pType le type d'objet
   * @param pCdModule le codeModule permettant l'accès aux paramètres
   */
  public HModuleSaveTask(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  public LifeCycleTask getLifeCycle() {
    return fLifeCycle;
  }

  @Override
  public void wLinkModules() {
    super.wLinkModules();
    // The lifecycle is initialised only after the parent class has linked its modules.
    getLifeCycle().initLifeCycle();
  }

  /**
   * The output is serialized into memory with namespaces enabled and then substituted for the
   * client stream, so the parent save stores the aggregated task rather than the raw commands.
   */
  @Override
  public IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception {
    final OutputStreamBlob vOut = new OutputStreamBlob();
    final XMLSerializer vSer = new XMLSerializer();
    vSer.setNamespaces(true);
    vSer.setOutputByteStream(vOut);

    TaskCommandAggregator vCommandsAggregator;
    if (fDropHistory) {
      // The client's input stream is handed to the aggregator and read only during aggregation.
      vCommandsAggregator = new TaskCommandMerger(this, pPreviousItemDef, pStreamHandler.hGetLastInputStream());
    } else {
      vCommandsAggregator = new TaskCommandAppender(this, pPreviousItemDef, pStreamHandler.hGetLastInputStream());
    }
    vCommandsAggregator.setResultSerializer(new SerializerHandler(vSer));

    InputStream vIn = null;
    // Stored content is parsed only when non-empty. The aggregator acts as a filter over a pooled
    // reader, and the reader is returned in every case.
    if (pPreviousItemDef.getSrcNode().getContentSize() > 0) {
      vIn = pPreviousItemDef.getSrcNode().newInputStream(false);
      if (vIn != null) {
        try {
          XMLReader vSourceReader = PoolXmlReader.singleton().popXmlReader(true, false);
          InputSource vSaxSource = new InputSource();
          try {
            vSaxSource.setByteStream(vIn);
            vCommandsAggregator.setParent(vSourceReader);
            vCommandsAggregator.parse(vSaxSource);
          } finally {
            PoolXmlReader.singleton().freeXmlReader(vSourceReader);
          }
          // The stored stream is closed both after success and before an exception is rethrown.
          vIn.close();
        } catch (Exception e) {
          vIn.close();
          throw e;
        }
      }
    }
    if (vIn == null) { // Contenu vide : on génère une tache vide à laquelle les commandes sont agrégées
      // Also reached when the node reports content but returns no stream. The synthetic events
      // make the aggregator see an empty stk:task, so the appender then writes a single stk:update
      // holding the client commands.
      final AttributesImpl vAtts = new AttributesImpl();
      vCommandsAggregator.startDocument();
      vCommandsAggregator.startPrefixMapping(STK.updateTask.prefix(), STK.updateTask.ns());
      vCommandsAggregator.startElement(STK.task.ns(), STK.task.lName(), STK.task.qName(), vAtts);
      vCommandsAggregator.endElement(STK.task.ns(), STK.task.lName(), STK.task.qName());
      vCommandsAggregator.endPrefixMapping(STK.updateTask.prefix());
      vCommandsAggregator.endDocument();
    }
    // From here on, the stream handler yields the aggregated document instead of the client's
    // commands.
    pStreamHandler.substituteStream(vOut.getInputStream(true));
    return super.hSaveItem(pPreviousItemDef, pUriRes, pStreamHandler, pClientId, pTrans);
  }

  @Override
  public void xFillItem(IItem pItem, IItemDef pPreviousItemDef, String pUriRes, boolean pIsRemoveRes, HStreamHandler pStreamHandler) throws Exception {
    // The item title is taken from the task aspect of the previous item's sub-source node, that
    // is, from the title left by the last setTitle.
    pItem.setTitle(pPreviousItemDef.getSrcNode().getSubSrcNode().getAspect(ISrcTask.TYPE).getActTitle());
    super.xFillItem(pItem, pPreviousItemDef, pUriRes, pIsRemoveRes, pStreamHandler);
  }

  @Override
  public void executeAct(IItemDef pItemDef, Object... pOptions) {
    try {
      ISrcNode vSrc = pItemDef.getSrcNode().getSubSrcNode();
      ISrcTask vTask = vSrc.getAspect(ISrcTask.TYPE);
      IActSchedulable vSchedulable = vSrc.getAspect(IActSchedulable.TYPE);

      final IAct.ActStage vStage = vTask.getActStage();
      if (vStage == IAct.ActStage.forthcoming) {
        ILcTransition vTransition = getLifeCycle().getTransitionOnEvent("triggerOnScheduler", pItemDef.getSrcNode(), null);
        if (vTransition != null) {
          String vUpdate = WAKEUP_TASK.replace("%s", vTransition.getCodeTransition());
          // getBytes uses the platform default charset to encode the update document.
          HStreamHandler vStreamHandler = new HStreamHandler(new ByteArrayInputStream(vUpdate.getBytes()));
          hSaveItem(pItemDef, null, vStreamHandler, -1, null);
        }
      }

      // Whatever the stage, the schedule is set again to its current date, with addToScheduler
      // false.
      vSchedulable.setScheduled(vSchedulable.getScheduledDt(), false);

    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void overrideRoles(ISrcContent pNode, RolesSet pSetToUpdate) {
    try {
      getLifeCycle().overrideRoles(pNode, pSetToUpdate);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  public boolean isDropHistory() {
    return fDropHistory;
  }

  public void setDropHistory(boolean pDropHistory) {
    fDropHistory = pDropHistory;
  }

  /**
   * Le XMLSerializer vu comme un ISerializerHandler : transmet les événements SAX au sérialiseur et déclare les
   * namespaces des éléments et attributs dont le préfixe n'est lié à aucune déclaration en cours (les éléments rejoués
   * depuis un DOM n'ont pas de startPrefixMapping).
   */
  private static class SerializerHandler extends SerializerHandlerAdapter {
    /**
     * Mirror of the namespace bindings seen by the serializer, with one context per open element.
     */
    private final NamespaceSupport fNs = new NamespaceSupport();
    /**
     * Set when prefix mappings have already pushed the context for the element about to start, so
     * startElement does not push a second one.
     */
    private boolean fCtxPushed;

    SerializerHandler(XMLSerializer pSer) {
      super(pSer, pSer);
    }

    /**
     * Declares the prefix of a qualified name when its current binding differs from the namespace
     * of the element or attribute, treating an unbound prefix as bound to "". For example,
     * stk:setTitle in the task namespace with stk unbound gets a startPrefixMapping for stk. A div
     * with no namespace and no default binding gets nothing, and xmlns is never declared.
     */
    private void xDeclareIfUnbound(String pUri, String pQName) throws SAXException {
      final int vIdx = pQName.indexOf(':');
      final String vPrefix = vIdx > 0 ? pQName.substring(0, vIdx) : "";
      final String vUri = pUri != null ? pUri : "";
      final String vCurrent = fNs.getURI(vPrefix);
      if (vUri.equals(vCurrent != null ? vCurrent : "") || vPrefix.equals("xmlns")) return;
      fNs.declarePrefix(vPrefix, vUri);
      // super.startPrefixMapping is the adapter's method, which bypasses the override, so no
      // second context is pushed for the element being started.
      super.startPrefixMapping(vPrefix, vUri);
    }

    @Override
    public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
      if (!fCtxPushed) {
        fNs.pushContext();
        fCtxPushed = true;
      }
      fNs.declarePrefix(pPrefix, pUri);
      super.startPrefixMapping(pPrefix, pUri);
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      // A context is pushed for every element so that endElement always has one to pop; mappings
      // announced just before have already pushed it.
      if (!fCtxPushed) fNs.pushContext();
      fCtxPushed = false;
      xDeclareIfUnbound(pUri, pQName);
      for (int i = 0; i < pAtts.getLength(); i++) {
        final String vQName = pAtts.getQName(i);
        // Only prefixed attributes are checked; unprefixed attributes are in no namespace and need
        // no declaration.
        if (vQName.indexOf(':') > 0) xDeclareIfUnbound(pAtts.getURI(i), vQName);
      }
      super.startElement(pUri, pLocalName, pQName, pAtts);
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      super.endElement(pUri, pLocalName, pQName);
      // Popping after the serializer has closed the element discards the bindings declared for it,
      // including those added by xDeclareIfUnbound.
      fNs.popContext();
    }
  }
}
