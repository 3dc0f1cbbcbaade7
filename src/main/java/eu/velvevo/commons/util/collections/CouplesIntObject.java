package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.TunneledException;

import java.util.Arrays;

/**
 * Un buffer de couples sous forme de deux tableau, 1 pour les clefs int, et 1 pour les objets valeurs.<br/>
 * Cette classe ne fournit que des fonctions ponctuelles (ajout, retrait ...) : si vous avez besoins de plusieurs opérations
 * successives, il vous est préférable d'utiliser directement les tableaux protected de cette classe (fKeys ...).<br/>
 * Compatible avec les tris et recherches d'Arrays. 
 */
public class CouplesIntObject<V> implements Cloneable {
	/**
	 * Clefs des couples
	 */
	protected int[] fKeys = null;
	/**
	 * Valeurs des couples
	 */
	protected V[] fValues = null;
	/**
	 * Nombre de couples
	 */
	protected int fCount = 0;
	
	public CouplesIntObject() {
		this(32);
	}

	@SuppressWarnings("unchecked")
	public CouplesIntObject(int pCapacity) {
		fKeys = new int[pCapacity];
		fValues = (V[])new Object[pCapacity];
	}

	/**
	 * Keys stay in ascending order and duplicate keys are allowed; the new couple goes wherever
	 * the binary search lands.
	 */
	public void addCouple(int pKey, V pValue) {
		// Trouve la position du nouveau couple en fonction de l'ordre croissant de la clef :
		int vPos = xFindIndexInsert(pKey);
		// Place le couple clef-valeur à la position trouvée :
		xAdd(vPos, pKey, pValue);
	}
	
	/**
	 * The insert index can fall in the middle of a run of equal keys, so the run is scanned
	 * forward from vIdx and backward from vIdx-1. Values match by identity or equals, so a null
	 * value matches an existing null. Returns false without adding when a match is found.
	 */
	public boolean addCoupleIfNotExist(int pKey, V pValue) {
		int vIdx = xFindIndexInsert(pKey);
		
		int vNext, vPrev;
		Object vVal;
		
		for (vNext=vIdx; vNext >= 0 && vNext < fCount && fKeys[vNext] == pKey; vNext++) {
			vVal = fValues[vNext];
			if (vVal == pValue || vVal != null && vVal.equals(pValue)) return false;
		}
		
		for (vPrev=vIdx-1; vPrev >= 0 && vPrev < fCount && fKeys[vPrev] == pKey; vPrev--) {
			vVal = fValues[vPrev];
			if (vVal == pValue || vVal != null && vVal.equals(pValue)) return false;
		}
		
		xAdd(vIdx, pKey, pValue);
		return true;
	}
	
	/**
	 * Precondition: 0 <= pIndex <= fCount. When full, capacity doubles and the old content is
	 * copied in two pieces around the gap. For example, capacity 4 full with pIndex 1 gives new
	 * arrays of 8: slot 0 is copied, the couple goes to 1, and old slots 1..3 move to 2..4.
	 */
	protected void xAdd(int pIndex, int pKey, V pValue) {
		if (fCount == fKeys.length) {
			int vNewSize = Math.max(fKeys.length * 2, 1);
			int[] vNewKeys = new int[vNewSize];
			@SuppressWarnings("unchecked")
			V[] vNewValues = (V[])new Object[vNewSize];
			if (pIndex > 0) {
				System.arraycopy(fKeys, 0, vNewKeys, 0, pIndex);
				System.arraycopy(fValues, 0, vNewValues, 0, pIndex);
			}
			vNewKeys[pIndex] = pKey;
			vNewValues[pIndex] = pValue;
			int vLen = fCount - pIndex;
			if (vLen > 0) {
				System.arraycopy(fKeys, pIndex, vNewKeys, pIndex+1, vLen);
				System.arraycopy(fValues, pIndex, vNewValues, pIndex+1, vLen);
			}
			fKeys = vNewKeys;
			fValues = vNewValues;
		} else {
			// Shifts the tail one slot right to open pIndex. System.arraycopy handles the
			// overlapping ranges.
			int vLen = fCount - pIndex;
			if (vLen > 0) {
				System.arraycopy(fKeys, pIndex, fKeys, pIndex+1, vLen);
				System.arraycopy(fValues, pIndex, fValues, pIndex+1, vLen);
			}
			fKeys[pIndex] = pKey;
			fValues[pIndex] = pValue;
		}
		fCount++;
	}
	
	/**
	 * Returns false for an index outside 0..fCount-1 and changes nothing.
	 */
	public boolean removeByIndex(int pIndex) {
		if (pIndex >= 0 && pIndex < fCount) {
			int vLen = fCount - pIndex - 1;
			if (vLen > 0) {
				System.arraycopy(fKeys, pIndex+1, fKeys, pIndex, vLen);
				System.arraycopy(fValues, pIndex+1, fValues, pIndex, vLen);
			}
			fCount--;
			// The freed last slot is reset so the array holds no stale value reference.
			fKeys[fCount] = 0;
			fValues[fCount] = null;
			return true;
		}
		return false;
	}

	/**
	 * Removes every couple with this key whose value equals pValue, and returns how many were
	 * removed. After a removal vIndex stays put, because the next couple has shifted into it.
	 */
	public int removeByKeyAndValue(int pKey, V pValue) {
		int vIndex = getFirstIndexOfKey(pKey);
		int vNbRemove = 0;
		while (vIndex >= 0) {
			V vObj = fValues[vIndex];
			if (vObj == pValue || (vObj != null && vObj.equals(pValue))) {
				int vLen = fCount - vIndex - 1;
				if (vLen > 0) {
					System.arraycopy(fKeys, vIndex+1, fKeys, vIndex, vLen);
					System.arraycopy(fValues, vIndex+1, fValues, vIndex, vLen);
				}
				fCount--;
				fKeys[fCount] = 0;
				fValues[fCount] = null;
				vNbRemove++;
			} else {
				vIndex++;
			}
			// Stops as soon as the couple at vIndex has another key, or the end is reached.
			if (vIndex < fCount && fKeys[vIndex] == pKey) {
				continue;
			}
			break;
		}
		return vNbRemove;
	}
	/**
	 * Get the first value associated with this key 
	 * @param pKey
	 * @return null if the key does not exist
	 */
	public V getValueByKey(int pKey) {
		// Returns the value of whichever equal key the binary search hits first, which is not
		// necessarily the lowest index of the run. A stored null value looks the same as a missing
		// key.
		int vMin = 0;
		int vMax = fCount - 1;
		while (vMin <= vMax) {
			final int vMid = (vMin + vMax) >> 1;
			final int vMidVal = fKeys[vMid];
			if (vMidVal < pKey) {
				vMin = vMid + 1;
			} else if (vMidVal <= pKey) {
				return fValues[vMid];
			} else {
				vMax = vMid - 1;
			}
		}
		return null;
	}
	/**
	 * Get all values for this key 
	 * @param pKey
	 * @return null if the key does not exist
	 */
	public Object[] getValuesByKey(int pKey) {
		// Expands from the hit to both ends of the run of equal keys. For keys [2,5,5,5,7] and key
		// 5, the hit is 2, first is 1, last is 3, and 3 values are copied. vMax is reused first as
		// the bound and then as the length.
		int vMin = 0;
		int vMax = fCount - 1;
		int vIndexFirst = 0, vIndexLast = 0;
		while (vMin <= vMax) {
			final int vMid = (vMin + vMax) >> 1;
			final int vMidVal = fKeys[vMid];
			if (vMidVal < pKey) {
				vMin = vMid + 1;
			} else if (vMidVal > pKey) {
				vMax = vMid - 1;
			} else {
				for (vIndexFirst = vMid; vIndexFirst > 0 && fKeys[vIndexFirst - 1] == pKey; --vIndexFirst);
				for (vIndexLast = vMid, vMax = fCount - 1; vIndexLast < vMax && fKeys[vIndexLast + 1] == pKey; ++vIndexLast);
				vMax = vIndexLast - vIndexFirst + 1;
				Object[] vResult = new Object[vMax];
				System.arraycopy(fValues, vIndexFirst, vResult, 0, vMax);
				return vResult;
			}
		}
		return null;
	}
	/**
	 * Get the first index for this key
	 * @param pKey
	 * @return -1 if the key does not exist
	 */
	public int getFirstIndexOfKey(int pKey) {
		// Walks back linearly from the hit to the start of the run.
		int vMin = 0;
		int vMax = fCount - 1;
		while (vMin <= vMax) {
			final int vMid = (vMin + vMax) >> 1;
			final int vMidVal = fKeys[vMid];
			if (vMidVal < pKey) {
				vMin = vMid + 1;
			} else if (vMidVal > pKey) {
				vMax = vMid - 1;
			} else {
				int vMidFirst = vMid;
				while (vMidFirst > 0 && fKeys[vMidFirst - 1] == pKey) --vMidFirst;
				return vMidFirst;
			}
		}
		return -1;
	}

	/**
	 * Returns the value at the specified index.
	 * @param pIndex
	 * @return null if the index is unknown
	 */
	public V getValueByIndex(int pIndex) {
		// A stored null value is indistinguishable from an out-of-range index.
		if (pIndex < 0 || pIndex >= fCount) {
			return null;
		}
		return fValues[pIndex];
	}
	/**
	 * Returns the key at the specified index.
	 * @param pIndex
	 * @return -1 if the index is unknown
	 */
	public int getKeyByIndex(int pIndex) {
		// -1 can also be a stored key, so only an index checked against fCount gives an
		// unambiguous result.
		if (pIndex < 0 || pIndex >= fCount) {
			return -1;
		}
		return fKeys[pIndex];
	}
	/**
	 * Warning : The index is not always the same for a key when any removal occurred.
	 * @param pIndex
	 * @param pKey
	 * @return null if the index is unknown or the key missmatch
	 */
	public V getValueByIndexIfKeyMatch(int pIndex, int pKey) {
		if (pIndex < 0 || pIndex >= fCount) {
			return null;
		}
		return fKeys[pIndex] == pKey ? fValues[pIndex] : null;
	}

	/**
	 * The clone gets its own arrays sized fCount+10, so it takes 10 additions before growing. The
	 * values themselves are shared with the original.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public CouplesIntObject<V> clone() {
		try {
			CouplesIntObject vClone = (CouplesIntObject)super.clone();
			vClone.fKeys = Arrays.copyOf(fKeys, fCount+10);
			vClone.fValues = Arrays.copyOf(fValues, fCount+10, Object[].class);
			return vClone;
		} catch(Exception e) {
			throw TunneledException.wrap(e);
		}
	}

	/**
	 * Returns some index holding an equal key, or the insertion point that keeps order. For keys
	 * [1,3,5], key 4 gives 2 and key 3 gives 1.
	 */
	protected int xFindIndexInsert(int pKey) {
		int vMin = 0;
		int vMax = fCount - 1;
		while (vMin <= vMax) {
			final int vMid = (vMin + vMax) >> 1;
			final int vMidVal = fKeys[vMid];
			if (vMidVal < pKey) {
				vMin = vMid + 1;
			} else if (vMidVal <= pKey) {
				return vMid;
			} else {
				vMax = vMid - 1;
			}
		}
		return vMin;
	}
}
