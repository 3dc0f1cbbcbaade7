/*
 * Keeps the in-memory indexer state on disk under one root folder. It uses a model file for tables
 * and roles, a segments file listing each table's raw and link segment files, and one raw file
 * plus one link file per segment. The add and remove hooks only mark the affected segment dirty;
 * xStckAddRaw also picks or creates a segment for each new raw. xStckSave later rewrites every
 * dirty segment from the in-memory fRawsById lists. xStckInit reloads the model, then the segment
 * list, then every raw, and only then every link.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndexeur;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class HIndexeurFs extends HIndexeur implements IWIndexeur {

  /**
   * Root folder; every file this class writes is created directly inside it.
   */
  protected File fFolderRoot = null;

  protected File fDocModele = null;

  /**
   * Holds the two File[][] segment arrays, written by xSaveSegments and read back by xStckInit.
   */
  protected File fDocSegments = null;

  /**
   * Indexed by [table index][segment number] and kept the same shape as fDocSegmentsLinks and both
   * dirty-flag arrays, because all four grow together in xStckAddTable and xStckAddRaw.
   */
  protected File[][] fDocSegmentsRaws;
  
  protected File[][] fDocSegmentsLinks;

  /**
   * A true entry means that segment's file must be rewritten by the next xStckSave.
   */
  protected boolean[][] fDocSegmentsRawsToUpdate;
  
  protected boolean[][] fDocSegmentsLinksToUpdate;

  /**
   * Byte limit compared with File.length() of a segment's raw and link files when choosing where a
   * new raw goes.
   */
  protected int fSegmentSize = 5000;

  /**
   * With pReinitAll set, existing files are ignored and the indexer starts empty instead of
   * reloading from the folder.
   */
  public HIndexeurFs(String pFolderRoot, boolean pReinitAll) throws Exception {
    super();
    fFolderRoot = new File(pFolderRoot);
    fDocModele = new File(fFolderRoot, "modele.obj");
    fDocSegments = new File(fFolderRoot, "segments.obj");
    if (pReinitAll) {
      xRaz();
    } else {
      xInit();
    }
  }

  /**
   * Writes raws first and links second, the order xStckInit reads them back.
   */
  private void xSaveSegments() throws Exception {
    ObjectOutputStream vOutput = new ObjectOutputStream(new FileOutputStream(fDocSegments));
    try {
      vOutput.writeObject(fDocSegmentsRaws);
      vOutput.writeObject(fDocSegmentsLinks);
    } finally {
      vOutput.close();
    }
  }

  // -------------------------------------------------------
  // Sauvegarde incrémentale de XRAWs
  // -------------------------------------------------------
  
  @Override
  protected void xStckAddLink(XRaw pRawFrom, int pRoleFromIdx, int pRoleToIdx, XRaw pRawTo) throws Exception {
    // Links are stored with their source raw, so only the source raw's link segment is marked for
    // rewriting.
    fDocSegmentsLinksToUpdate[pRawFrom.fTableIdx][pRawFrom.fSegment] = true;
  }

  @Override
  protected void xStckAddRaw(XRaw pRaw, int pRawIdx) throws Exception {
    File[] vFilesRaws = fDocSegmentsRaws[pRaw.fTableIdx];
    File[] vFilesLinks = fDocSegmentsLinks[pRaw.fTableIdx];
    // The scan runs downward and overwrites on each match, so the lowest-numbered segment with
    // room wins. If segments 0 and 2 are both under 5000 bytes, fSegment ends at 0.
    for (int i = vFilesRaws.length - 1; i >= 0; i--) {
      if ((vFilesRaws[i].length() < fSegmentSize)
          && (vFilesLinks[i].length() < fSegmentSize)) {
        pRaw.fSegment = i;
      }
    }
    // No segment had room, so fSegment is still negative and a new raw/link file pair is appended
    // for this table.
    if (pRaw.fSegment < 0) {
      File[] vNew = new File[vFilesRaws.length + 1];
      System.arraycopy(vFilesRaws, 0, vNew, 0, vFilesRaws.length);
      // The file number is the new array length, so it is one-based. A table 2 that already has 3
      // segments gets raw2_4.obj at index 3.
      vNew[vFilesRaws.length] = new File(fFolderRoot, "raw"+pRaw.fTableIdx+"_"+vNew.length+".obj");
      vFilesRaws = vNew;
      fDocSegmentsRaws[pRaw.fTableIdx] = vFilesRaws;
      vNew = new File[vFilesLinks.length + 1];
      System.arraycopy(vFilesLinks, 0, vNew, 0, vFilesLinks.length);
      vNew[vFilesLinks.length] = new File(fFolderRoot, "lnk"+pRaw.fTableIdx+"_"+vNew.length+".obj");
      vFilesLinks = vNew;
      fDocSegmentsLinks[pRaw.fTableIdx] = vFilesLinks;
      // A new link file holds only the end marker, so xStckInit reads it as an empty segment.
      DataOutputStream vOutput = new DataOutputStream(new FileOutputStream(vFilesLinks[vFilesLinks.length-1]));
      vOutput.writeUTF("\n");
      vOutput.close();
      // Raw files are read with ObjectInputStream, so even the empty file needs the object stream
      // header that ObjectOutputStream writes.
      ObjectOutputStream vRawOutput = new ObjectOutputStream(new FileOutputStream(vFilesRaws[vFilesRaws.length-1]));
      vRawOutput.writeUTF("\n");
      vRawOutput.close();
      // The dirty flags grow by one slot alongside the file arrays so that both keep the same
      // shape.
      boolean[] vOldB = fDocSegmentsRawsToUpdate[pRaw.fTableIdx];
      boolean[] vNeewB = new boolean[vOldB.length + 1];
      System.arraycopy(vOldB, 0, vNeewB, 0, vOldB.length);
      fDocSegmentsRawsToUpdate[pRaw.fTableIdx] = vNeewB;
      vOldB = fDocSegmentsLinksToUpdate[pRaw.fTableIdx];
      vNeewB = new boolean[vOldB.length + 1];
      System.arraycopy(vOldB, 0, vNeewB, 0, vOldB.length);
      fDocSegmentsLinksToUpdate[pRaw.fTableIdx] = vNeewB;
      // The segment list is saved at once so the newly created files are listed on disk before any
      // later save.
      xSaveSegments();
      pRaw.fSegment = vFilesRaws.length - 1;
    }
    fDocSegmentsRawsToUpdate[pRaw.fTableIdx][pRaw.fSegment] = true;
  }

  @Override
  protected void xStckAddTable(HTable pTable) throws Exception {
    // Appends an empty slot at the end for the new table; its segments are created later by
    // xStckAddRaw.
    File[][] vNewFiles = new File[fDocSegmentsRaws.length+1][];
    System.arraycopy(fDocSegmentsRaws, 0, vNewFiles, 0, fDocSegmentsRaws.length);
    vNewFiles[fDocSegmentsRaws.length] = new File[0];
    fDocSegmentsRaws = vNewFiles;
    vNewFiles = new File[fDocSegmentsLinks.length+1][];
    System.arraycopy(fDocSegmentsLinks, 0, vNewFiles, 0, fDocSegmentsLinks.length);
    vNewFiles[fDocSegmentsLinks.length] = new File[0];
    fDocSegmentsLinks = vNewFiles;
    boolean[][] vNewB = new boolean[fDocSegmentsRawsToUpdate.length+1][];
    System.arraycopy(fDocSegmentsRawsToUpdate, 0, vNewB, 0, fDocSegmentsRawsToUpdate.length);
    vNewB[fDocSegmentsRawsToUpdate.length] = new boolean[0];
    fDocSegmentsRawsToUpdate = vNewB;
    vNewB = new boolean[fDocSegmentsLinksToUpdate.length+1][];
    System.arraycopy(fDocSegmentsLinksToUpdate, 0, vNewB, 0, fDocSegmentsLinksToUpdate.length);
    vNewB[fDocSegmentsLinksToUpdate.length] = new boolean[0];
    fDocSegmentsLinksToUpdate = vNewB;
  }


  // -------------------------------------------------------
  // Initialisation & Raz
  // -------------------------------------------------------

  @Override
  protected void xStckInit() throws Exception {
    InputStream vInput = null;
    // lecture du fichier de modèle
    try {
      vInput = new FileInputStream(fDocModele);
      if (vInput != null) {
        try {
          ObjectInputStream vObjInput = new ObjectInputStream(vInput);
          // Read in the same order xStckSaveModele writes tables, from-roles and to-roles.
          fTableIdx = (HTable[]) vObjInput.readObject();
          fRoleFromIdx = (HRole[][]) vObjInput.readObject();
          fRoleToIdx = (HRole[][]) vObjInput.readObject();
        } finally {
          vInput.close();
        }
      } else {
        xRaz();
      }
      // lecture du fichier des segments
      vInput = new FileInputStream(fDocSegments);
      try {
        ObjectInputStream vObjInput = new ObjectInputStream(vInput);
        fDocSegmentsRaws = (File[][]) vObjInput.readObject();
        fDocSegmentsLinks = (File[][]) vObjInput.readObject();
        // After a load every flag starts false, sized to match the segment files just read.
        fDocSegmentsRawsToUpdate = new boolean[fDocSegmentsRaws.length][0];
        for(int i=0; i<fDocSegmentsRawsToUpdate.length; i++){
          fDocSegmentsRawsToUpdate[i] = new boolean[fDocSegmentsRaws[i].length];
        }
        fDocSegmentsLinksToUpdate = new boolean[fDocSegmentsLinks.length][0];
        for(int i=0; i<fDocSegmentsLinks.length; i++){
          fDocSegmentsLinksToUpdate[i] = new boolean[fDocSegmentsLinks[i].length];
        }
        // One empty list per table is set up before the raws below are re-added.
        fRawsById = new List[fTableIdx.length];
        for (int i = fRawsById.length - 1; i >= 0; i--) {
          fRawsById[i] = new ArrayList<XRaw>();
        }
      } finally {
        vInput.close();
      }
    } catch (FileNotFoundException e) {
      xRaz();
    } catch (Exception e) {
      xRaz();
      HLogMgr.hPublishException("Impossible de relire le modele. L'indexeur a été réinitilaisé.");
    }

    // Lecture des raw
    for (int i = 0; i < fDocSegmentsRaws.length; i++) {
      for (int ii = 0; ii < fDocSegmentsRaws[i].length; ii++) {
        vInput = new FileInputStream(fDocSegmentsRaws[i][ii]);
        try {
          ObjectInputStream vObjInput = new ObjectInputStream(vInput);
          // A raw file is a sequence of id and Object[] values pairs, ended by the string "\n".
          for (String vID = vObjInput.readUTF(); !vID.equals("\n"); vID = vObjInput.readUTF()) {
            XRaw vRaw = new XRaw(i, vID);
            // The segment comes from the file's position, so a later save rewrites the same file.
            vRaw.fSegment = ii;
            vRaw.fValeurs = (Object[]) vObjInput.readObject();
            xAddRaw(vRaw);
          }
        } finally {
          vInput.close();
        }
      }
    }

    // Lecture des liens
    for (int i = 0; i < fDocSegmentsLinks.length; i++) {
      for (int ii = 0; ii < fDocSegmentsLinks[i].length; ii++) {
        vInput = new FileInputStream(fDocSegmentsLinks[i][ii]);
        try {
          DataInputStream vDataInput = new DataInputStream(vInput);
          // Format: source id, then per role its index followed by target ids ended by "\t"; "\n"
          // ends that raw's roles, and a second "\n" ends the file.
          for (String vIdFrom = vDataInput.readUTF(); !vIdFrom.equals("\n"); vIdFrom = vDataInput.readUTF()) {
            for (String vIdxRole = vDataInput.readUTF(); !vIdxRole.equals("\n"); vIdxRole = vDataInput.readUTF()) {
              // The role number is an index into fRoleFromIdx for source table i.
              HRole vRole = fRoleFromIdx[i][Integer.parseInt(vIdxRole)];
              for (String vIdTo = vDataInput.readUTF(); !vIdTo.equals("\t"); vIdTo = vDataInput.readUTF()) {
                xAddLink(vIdFrom, vRole, vIdTo);
              }
            }
          }
        } finally {
          vInput.close();
        }
      }
    }

  }

  @Override
  protected void xStckRaz() throws Exception {
    fDocSegmentsRaws = new File[0][0];
    fDocSegmentsLinks = new File[0][0];
    fDocSegmentsRawsToUpdate = new boolean[0][0];
    fDocSegmentsLinksToUpdate = new boolean[0][0];
  }

  @Override
  protected void xStckRemoveLink(XRaw pRawFrom, int pRoleFromIdx, int pRoleToIdx, XRaw pRawTo) throws Exception {
    fDocSegmentsLinksToUpdate[pRawFrom.fTableIdx][pRawFrom.fSegment] = true;
  }

  @Override
  protected void xStckRemoveRaw(XRaw pRaw, int pRawIdx) throws Exception {
    // Marking the segment is enough, because the rewrite builds the file from the in-memory list.
    fDocSegmentsRawsToUpdate[pRaw.fTableIdx][pRaw.fSegment] = true;
  }


  @Override
  protected void xStckSave() throws Exception {
    // Sauvegarde des raws
    for (int i = 0; i < fDocSegmentsRawsToUpdate.length; i++) {
      // Each dirty segment file is rebuilt whole by scanning the table's full raw list and keeping
      // only the raws whose fSegment matches.
      List vListRaw = fRawsById[i];
      for (int ii = 0; ii < fDocSegmentsRawsToUpdate[i].length; ii++) {
        if(fDocSegmentsRawsToUpdate[i][ii]){
          ObjectOutputStream vOutput = new ObjectOutputStream(new FileOutputStream(fDocSegmentsRaws[i][ii]));
          try {
            for (int iRaws = 0; iRaws < vListRaw.size(); iRaws++) {
              XRaw vRaw = (XRaw) vListRaw.get(iRaws);
              if (vRaw.fSegment == ii) {
                vOutput.writeUTF(vRaw.fId);
                vOutput.writeObject(vRaw.fValeurs);
              }
            }
            vOutput.writeUTF("\n");
          } finally {
            vOutput.close();
          }
        }
      }
    }
    // Sauvegarde des liens
    for (int i = 0; i < fDocSegmentsLinksToUpdate.length; i++) {
      List vListRaw = fRawsById[i];
      for (int ii = 0; ii < fDocSegmentsLinksToUpdate[i].length; ii++) {
        if(fDocSegmentsLinksToUpdate[i][ii]){
          DataOutputStream vOutput = new DataOutputStream(new FileOutputStream(fDocSegmentsLinks[i][ii]));
          try {
            for (int iRaws = 0; iRaws < vListRaw.size(); iRaws++) {
              XRaw vRaw = (XRaw) vListRaw.get(iRaws);
              if (vRaw.fSegment == ii) {
                // A raw with no non-empty role list writes nothing, not even its id.
                boolean vInitLigne = false;
                for(int iRoles = 0; iRoles < vRaw.fToLies.length; iRoles++){
                  List vListLies = vRaw.fToLies[iRoles];
                  if(vListLies != null && vListLies.size() > 0){
                    if(!vInitLigne){
                      vOutput.writeUTF(vRaw.fId);
                      vInitLigne = true;
                    }
                    vOutput.writeUTF(Integer.toString(iRoles));
                    for(int iLink = 0; iLink < vListLies.size(); iLink++){
                      vOutput.writeUTF(((XRaw) vListLies.get(iLink)).fId);
                    }
                    // "\t" closes this role's target list.
                    vOutput.writeUTF("\t");
                  }
                }
                if(vInitLigne){
                  vOutput.writeUTF("\n");
                }
              }
            }
            // File terminator, also written when no raw in the segment has links.
            vOutput.writeUTF("\n");
          } finally {
            vOutput.close();
          }
        }
      }
    }
  }


  /**
   * Writes tables, from-roles and to-roles in the order xStckInit reads them.
   */
  protected void xStckSaveModele() throws Exception {
    ObjectOutputStream vOutput = new ObjectOutputStream(new FileOutputStream(fDocModele));
    try {
      vOutput.writeObject(fTableIdx);
      vOutput.writeObject(fRoleFromIdx);
      vOutput.writeObject(fRoleToIdx);
    } finally {
      vOutput.close();
    }
  }

  
}
