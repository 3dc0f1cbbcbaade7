/*
 * Stopwatch that records elapsed milliseconds between hBegin and hEnd into a growing int array,
 * then computes minimum, maximum, mean and population standard deviation. Unmatched calls count as
 * errors. The variants that take a string code delegate to child HChrono instances held in a
 * lazily created Hashtable, so one instance can time several named sections separately.
 */
package com.velvevo.s.fw.chrono;

import java.util.Hashtable;

public class HChrono {
	int[] fChronos = new int[100];
	int fNbPassage = 0;
	long fBeginTime = 0;
	int fNbErrors = 0;
	Hashtable fChronoTable = null;
	
	public class XChronoResult {
		public int fMin = 0;
		public int fMax = 0;
		public double fAverage = 0.0;
		public double fStdDeviation = 0.0;
	}
	
	public final void hAvort() {
		// Clears the start time, so the current measurement is discarded and a following hEnd
		// counts as an error.
		fBeginTime = 0;
	}
	
	public final void hAvort(String pCode) {
		if (fChronoTable != null) {
			HChrono vChrono = (HChrono) fChronoTable.get(pCode);
			if (vChrono != null) {
				vChrono.hAvort();
			}
		}
	}
	
	public final void hBegin() {
		// A start time of 0 means not timing. A non-zero value means the previous hBegin had no
		// hEnd, which counts as one error before restarting.
		if (fBeginTime != 0) {
			fNbErrors++;
		}
		fBeginTime = System.currentTimeMillis();
	}

	public final void hBegin(String pCode) {
		if (fChronoTable == null) {
			fChronoTable = new Hashtable();
		}
		HChrono vChrono = (HChrono) fChronoTable.get(pCode);
		if (vChrono == null) {
			vChrono = new HChrono();
			fChronoTable.put(pCode, vChrono);
		}
		vChrono.hBegin();
	}

	public final void hEnd() {
		if (fBeginTime != 0) {
			// The array grows when full, to the count plus 99: at 100 entries it becomes 199, then
			// 298.
			if (fNbPassage >= fChronos.length) {
				int vChronos[] = new int[fNbPassage + 99];
				System.arraycopy(fChronos, 0, vChronos, 0, fChronos.length);
				fChronos = vChronos;
			}
			fChronos[fNbPassage++] = (int) (System.currentTimeMillis() - fBeginTime);
		} else {
			fNbErrors++;
		}
		fBeginTime = 0;
	}
	
	public final void hEnd(String pCode) {
		if (fChronoTable != null) {
			HChrono vChrono = (HChrono) fChronoTable.get(pCode);
			if (vChrono != null) {
				vChrono.hEnd();
			}
		}
	}

	public final int[] hGetChronos() {
		return fChronos;
	}
	
	public final int hGetNbChronoWithCodes() {
		if (fChronoTable == null)
			return 0;
		else
			return fChronoTable.size();
	}

	public final int hGetNbErrors() {
		return fNbErrors;
	}

	public final int hGetNbPassages() {
		return fNbPassage;
	}
	
	/**
	 * For durations 10, 20 and 30, the minimum is 10, the maximum 30 and the mean 20. The
	 * deviation is sqrt((100+0+100)/3), about 8.16. With no passages, every field stays 0.
	 */
	public XChronoResult hGetResults() {
		XChronoResult vResult = new XChronoResult();
		if (fNbPassage > 0) {
			vResult.fMin = Integer.MAX_VALUE;
			for (int i = 0; i < fNbPassage; i++) {
				if (fChronos[i] < vResult.fMin) {
					vResult.fMin = fChronos[i];
				}
				if (fChronos[i] > vResult.fMax) {
					vResult.fMax = fChronos[i];
				}
				vResult.fAverage += fChronos[i];
			}
			vResult.fAverage /= fNbPassage;
			for (int i = 0; i < fNbPassage; i++) {
				vResult.fStdDeviation += (fChronos[i] - vResult.fAverage) * (fChronos[i] - vResult.fAverage);
			}
			vResult.fStdDeviation = Math.sqrt(vResult.fStdDeviation / fNbPassage);
		} 
		return vResult;
	}

	public Hashtable hGetTableChrono() {
		if(fChronoTable != null){
			return fChronoTable;
		}
		else {
			return new Hashtable();
		}
	}

	
	/**
	 * Resets only the count; errors and child chronos are kept, and later hEnd calls overwrite the
	 * old entries.
	 */
	public final void hReset() {
		fNbPassage = 0;
	}
}
