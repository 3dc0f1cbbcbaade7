/*
 * Reads and writes HStringListProperties as text files in which each line after the header is a
 * key, a tab and a value, all for one level. Loading adds each pair through hAddProperty at the
 * given level and then records this loader on the properties for that level. Saving writes the
 * value that each key holds at that level.
 */
package com.velvevo.s.fw.properties.stringlist;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.properties.HPropertiesLoaderTextFileAbstract;
import com.velvevo.s.fw.properties.HTextFileReader;
import com.velvevo.s.fw.properties.HTextFileWriter;
import com.velvevo.s.fw.properties.IHProperties;
import com.velvevo.s.fw.property.HStringProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

import java.util.Enumeration;

public final class HStringListLoaderFromTextFile extends HPropertiesLoaderTextFileAbstract{
	public static HTrace sTrace=HTraceMgr.hRegister(HStringListLoaderFromTextFile.class.getName(), "");
	
	public final void hLoad(IHProperties pProperties,int pLevel) throws Exception{
		HTextFileReader vReader = hOpenAndReadHeader(pProperties);
		HStringListProperties vProp=(HStringListProperties)pProperties;
		String vLine=null;
		int vIndex=-1;
		StringBuffer vTrace=null;
		if(sTrace.hIsActive()){
			vTrace=new StringBuffer();
			vTrace.append("Read proerties : ");
			vTrace.append(vProp.hGetCode());
			vTrace.append("\n");
		}
			
		while((vLine=vReader.hReadLine())!=null){
			// The split is at the first tab, so a value may itself contain tabs: "a\tb\tc" gives
			// key "a" and value "b\tc". A line with no tab is reported through HLogMgr and is not
			// added.
			vIndex = vLine.indexOf('\t');
			if (vIndex >= 0){
				vProp.hAddProperty(vLine.substring(0,vIndex), vLine.substring(vIndex+1), pLevel);
				if(sTrace.hIsActive()){
					vTrace.append(vLine.substring(0,vIndex));
					vTrace.append("=");
					vTrace.append(vLine.substring(vIndex+1));
					vTrace.append("\n");
				}
			}else
				HLogMgr.hPublishException("In properties '" + vProp.hGetCode() +"' with "+pLevel+" level , the line "+vLine+" has not been loaded");
		}
		if(sTrace.hIsActive())
			HLogMgr.hPublishTrace(vTrace.toString());

		vReader.hClose();
		// Done only after the whole file is read and the reader is closed, so an exception thrown
		// while reading leaves no loader recorded for this level.
		pProperties.hSetLoader(this, pLevel);
	}
	
	public final void hSave(IHProperties pProperties, int pLevel) throws Exception{
		HTextFileWriter vWriter = hOpenAndWriteHeader(pProperties,"1");
		HStringListProperties vProp=(HStringListProperties)pProperties;
		StringBuffer vStringBuffer =new StringBuffer(); 
		Enumeration vEnumKey = vProp.hScanPropertyList().keys();
		Enumeration vEnumValue = vProp.hScanPropertyList().elements();
		while(vEnumKey.hasMoreElements()){
			vStringBuffer.setLength(0);
			try{
				vStringBuffer.append((String) vEnumKey.nextElement());
				vStringBuffer.append('\t');
				vStringBuffer.append(HStringProperty.hGetValue((HStringProperty) vEnumValue.nextElement(),pLevel));
				vWriter.hWriteLine(vStringBuffer);
			}
			catch (XPropertyNotFoundException e){ }
		}
		vWriter.hClose();
	}
}
