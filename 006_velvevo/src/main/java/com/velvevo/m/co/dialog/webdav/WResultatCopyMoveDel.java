/*
 * Collects HResponseCopyMoveDel entries and writes them as response elements inside the
 * multistatus document that WResultatMultiStatus frames. Entries are appended with hAddResponse.
 * For each entry, xWriteResponses emits its hrefs, a status text from HWebdavCodes and an optional
 * description.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.ArrayList;
import java.util.List;

public class WResultatCopyMoveDel extends WResultatMultiStatus
{
   protected ArrayList fResponses = null;
   protected String fUrlPrefix = null;

   public WResultatCopyMoveDel()
   {
   }

   public WResultatCopyMoveDel(int pNbResponses)
   {
      // Presizes the list; when the no-argument constructor is used, hAddResponse creates the list
      // on the first add instead.
      fResponses = new ArrayList(pNbResponses);
   }

   public int hCountResponses()
   {
      // Gives 0 both before any response is added and when the list is empty.
      return fResponses == null ? 0 : fResponses.size();
   }

   public List hGetResponses()
   {
      return fResponses;
   }

   public String hGetUrlPrefix()
   {
      return fUrlPrefix;
   }

   public void hSetUrlPrefix(String pUrlPrefix)
   {
      fUrlPrefix = pUrlPrefix;
   }

   public void hAddResponse(HResponseCopyMoveDel pResp)
   {
      if (fResponses == null)
         fResponses = new ArrayList();
      fResponses.add(pResp);
   }

   public void xWriteResponses(IHXmlWriter pWriter) throws Exception
   {
      for (int i = 0; i < fResponses.size(); i++)
      {
         HResponseCopyMoveDel vResponse = (HResponseCopyMoveDel) fResponses.get(i);
         pWriter.hWriteOpenTag("response");
         // When a prefix is set, it is prepended to every href.
         if (vResponse.hCountHRef() == 1)
            pWriter.hWriteTag("href", fUrlPrefix == null ? vResponse.hGetFirstHRef() : fUrlPrefix + vResponse.hGetFirstHRef());
         else
         {
            // With several hrefs each gets its own element; with a prefix set, the element is
            // built from two text writes so the prefix and the href form one value.
            List vList = vResponse.hGetListHRef();
            for (int j = 0; j < vList.size(); j++)
            {
               if (fUrlPrefix == null)
                  pWriter.hWriteTag("href", (String) vList.get(j));
               else
               {
                  pWriter.hWriteOpenTag("href");
                  pWriter.hWriteText(fUrlPrefix);
                  pWriter.hWriteText((String)vList.get(j));
                  pWriter.hWriteCloseTag("href");
               }
            }
         }
         // HWebdavCodes turns the numeric status into the text written in the status element.
         pWriter.hWriteTag("status", HWebdavCodes.hGetStatusText(vResponse.hGetStatus()));
         // The description element is written only when a description was set.
         String vDesc = vResponse.hGetDescription();
         if (vDesc != null)
            pWriter.hWriteTag("responsedescription", vDesc);
         pWriter.hWriteCloseTag("response");
      }
   }
}
