package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.TunneledException;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Un buffer de couples sous forme de deux tableau, 1 pour les clefs, et 1 pour les objets valeurs.<br/>
 * Cette classe ne fournit que des fonctions ponctuelles (ajout, retrait ...) : si vous avez besoins de plusieurs opérations
 * successives, il vous est préférable d'utiliser directement les tableaux protected de cette classe (fKeys ...).<br/>
 * Compatible avec les tris et recherches d'Arrays. 
 */
@SuppressWarnings("unchecked")
public class CouplesObjectObject<K, V> implements Cloneable {
	
	/**
	 * Clefs des couples
	 */
	protected K[] fKeys = null;
	/**
	 * Valeurs des couples
	 */
	protected V[] fValues = null;
	/**
	 * Comparator des clefs des couples
	 */
	protected Comparator<K> fComparator;
	/**
	 * Nombre de couples
	 */
	protected int fCount = 0;

	public CouplesObjectObject() {
		this(32, null);
	}

	public CouplesObjectObject(Comparator<K> pComparator) {
		this(32, pComparator);
	}

	public CouplesObjectObject(int pCapacity) {
		this(pCapacity, null);
	}

	/**
	 * The arrays are really Object[] cast to K[]/V[]. Assigning them to a variable of a concrete
	 * array type throws ClassCastException.
	 */
	public CouplesObjectObject(int pCapacity, Comparator<K> pComparator) {
		fComparator = pComparator;
		fKeys = (K[])new Object[pCapacity];
		fValues = (V[])new Object[pCapacity];
	}

	public void addCouple(K pKey, V pValue) {
		// Trouve la position du nouveau couple en fonction de l'ordre croissant de la clef :
		int vPos = xFindIndexInsert(pKey);
		// Place le couple clef-valeur à la position trouvée :
		xAdd(vPos, pKey, pValue);
	}
	
	/**
	 * Scans both directions from vIdx, because the search may land inside a run of equal keys.
	 * Values match by identity or equals.
	 */
	public boolean addCoupleIfNotExist(K pKey, V pValue) {
		int vIdx = xFindIndexInsert(pKey);
		
		int vNext, vPrev;
		Object vVal;
		
		for (vNext=vIdx; vNext >= 0 && vNext < fCount && xCompare(fKeys[vNext], pKey) == 0; vNext++) {
			vVal = fValues[vNext];
			if (vVal == pValue || vVal != null && vVal.equals(pValue)) return false;
		}
		
		for (vPrev=vIdx-1; vPrev >= 0 && vPrev < fCount && xCompare(fKeys[vPrev], pKey) == 0; vPrev--) {
			vVal = fValues[vPrev];
			if (vVal == pValue || vVal != null && vVal.equals(pValue)) return false;
		}
		
		xAdd(vIdx, pKey, pValue);
		return true;
	}
	
	/**
	 * Leaves exactly one couple for the key, holding pValue. The key object already stored is
	 * kept, not replaced by pKey. Example: keys [a,b,b,b,c] with set b gives vFirst 1 (then 2) and
	 * vLast 4. c moves to 2, slots 3..4 are cleared, and fCount drops from 5 to 3.
	 */
	public void setCouple(K pKey, V pValue) {
		int vPos = xFindIndexInsert(pKey);
		if (vPos < fCount && xCompare(fKeys[vPos], pKey) == 0) {
			// Avant vpos, le premier
			int vFirst = vPos;
			while (vFirst > 0 && xCompare(fKeys[vFirst-1], pKey) == 0) {
				vFirst--;
			}
			fValues[vFirst++] = pValue;
			// Après vpos, le dernier, et on efface
			int vLast = vPos+1;
			for (int vMax = fCount; vLast < vMax && xCompare(fKeys[vLast], pKey) == 0; vLast++) {}
			// vLast equals vFirst when only one couple had the key, so nothing is removed.
			if (vLast > vFirst) {
				int vLen = fCount-vLast;
				if (vLen > 0) {
					System.arraycopy(fKeys, vLast, fKeys, vFirst, vLen);
					System.arraycopy(fValues, vLast, fValues, vFirst, vLen);
				}
				// Clears the slots freed by the shift so no stale references remain.
				for (int i=vFirst+vLen; i < fCount; i++) {
					fKeys[i] = null;
					fValues[i] = null;
				}
				fCount -= (vLast - vFirst);
			}
		} else {
			xAdd(vPos, pKey, pValue);
		}
	}

	protected void xAdd(int pIndex, K pKey, V pValue) {
		if (fCount == fKeys.length) {
			int vNewSize = Math.max(fKeys.length * 2, 1);
			K[] vNewKeys = (K[])new Object[vNewSize];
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

	public boolean removeByIndex(int pIndex) {
		if (pIndex >= 0 && pIndex < fCount) {
			int vLen = fCount - pIndex - 1;
			if (vLen > 0) {
				System.arraycopy(fKeys, pIndex+1, fKeys, pIndex, vLen);
				System.arraycopy(fValues, pIndex+1, fValues, pIndex, vLen);
			}
			fCount--;
			fKeys[fCount] = null;
			fValues[fCount] = null;
			return true;
		}
		return false;
	}

	/**
	 * Removes every couple with an equal key and equal value. vIndex does not advance after a
	 * removal, because the tail has shifted into it.
	 */
	public int removeByKeyAndValue(K pKey, V pValue) {
		int vIndex = getFirstIndexOfKey(pKey);
		int vNbRemove = 0;
		while (vIndex >= 0) {
			Object vObj = fValues[vIndex];
			if (vObj == pValue || (vObj != null && vObj.equals(pValue))) {
				int vLen = fCount - vIndex - 1;
				if (vLen > 0) {
					System.arraycopy(fKeys, vIndex+1, fKeys, vIndex, vLen);
					System.arraycopy(fValues, vIndex+1, fValues, vIndex, vLen);
				}
				fCount--;
				fKeys[fCount] = null;
				fValues[fCount] = null;
				vNbRemove++;
			} else {
				vIndex++;
			}
			if (vIndex < fCount && xCompare(fKeys[vIndex], pKey) == 0) {
				continue;
			}
			break;
		}
		return vNbRemove;
	}

	public int size() {
		return fCount;
	}
	/**
	 * Retourne la première valeur rencontrée correspondant à la clef demandée.
	 * @param pKey
	 * @return null si la clef n'est pas trouvée
	 */
	public V getValueByKey(K pKey) {
		// Any couple of the run may be returned, not necessarily the first one.
		int vMin = 0;
		int vMax = fCount - 1;
		while (vMin <= vMax) {
			final int vMid = (vMin + vMax) >> 1;
			final K vMidVal = fKeys[vMid];
			final int vCmp = xCompare(vMidVal, pKey);
			if (vCmp < 0) {
				vMin = vMid + 1;
			} else if (vCmp <= 0) {
				return fValues[vMid];
			} else {
				vMax = vMid - 1;
			}
		}
		return null;
	}

	public Object[] getValuesByKey(K pKey) {
		return getValuesByKey(pKey, Object.class);
	}

	@SuppressWarnings("unchecked")
	public <T> T[] getValuesByKey(K pKey, Class<T> pValueClass) {
		int vMin = 0;
		int vMax = fCount - 1;
		int vIndexFirst = 0, vIndexLast = 0;
		while (vMin <= vMax) {
			final int vMid = (vMin + vMax) >> 1;
			final K vMidVal = fKeys[vMid];
			final int vCmp = xCompare(vMidVal, pKey);
			if (vCmp < 0) {
				vMin = vMid + 1;
			} else if (vCmp > 0) {
				vMax = vMid - 1;
			} else {
				for (vIndexFirst = vMid; vIndexFirst > 0 && xCompare(fKeys[vIndexFirst - 1], pKey) == 0; --vIndexFirst);
				for (vIndexLast = vMid, vMax = fCount - 1; vIndexLast < vMax && xCompare(fKeys[vIndexLast + 1], pKey) == 0; ++vIndexLast);
				vMax = vIndexLast - vIndexFirst + 1;
				// A typed array is only built through reflection when needed. arraycopy throws
				// ArrayStoreException if a value is not an instance of pValueClass.
				Object vResult = (pValueClass == Object.class) ? new Object[vMax] : Array.newInstance(pValueClass, vMax);
				System.arraycopy(fValues, vIndexFirst, vResult, 0, vMax);
				return (T[])vResult;
			}
		}
		return null;
	}
	
	/**
	 * Retourne l'index de la première clef identique.
	 * @param pKey
	 * @return l'index, -1 si la clef n'est pas trouvée
	 */
	public int getFirstIndexOfKey(K pKey) {
		int vMin = 0;
		int vMax = fCount - 1;
		while (vMin <= vMax) {
			final int vMid = (vMin + vMax) >> 1;
			final K vMidVal = fKeys[vMid];
			final int vCmp = xCompare(vMidVal, pKey);
			if (vCmp < 0) {
				vMin = vMid + 1;
			} else if (vCmp > 0) {
				vMax = vMid - 1;
			} else {
				int vMidFirst = vMid;
				while (vMidFirst > 0 && xCompare(fKeys[vMidFirst - 1], pKey) == 0) --vMidFirst;
				return vMidFirst;
			}
		}
		return -1;
	}

	/**
	 * Retourne l'objet valeur correspondant au couple se trouvant à l'index donné.
	 * @param pIndex
	 * @return null si l'index est incorrect.
	 */
	public V getValueByIndex(int pIndex) {
		if (pIndex < 0 || pIndex >= fCount) {
			return null;
		}
		return fValues[pIndex];
	}
	/**
	 * Retourne l'objet clé correspondant au couple se trouvant à l'index donné.
	 * @param pIndex
	 * @return null si l'index est incorrect.
	 */
	public K getKeyByIndex(int pIndex) {
		if (pIndex < 0 || pIndex >= fCount) {
			return null;
		}
		return fKeys[pIndex];
	}

	/**
	 * Attention : l'index peut changer pour une clef si l'ensemble des couples vient à être modifié.
	 * @param pIndex
	 * @param pKey
	 * @return null si l'index n'existe pas ou si la clef ne correspond pas à l'index
	 */
	public V getValueByIndexIfKeyMatch(int pIndex, K pKey) {
		if (pIndex < 0 || pIndex >= fCount) {
			return null;
		}
		return xCompare(fKeys[pIndex], pKey) == 0 ? fValues[pIndex] : null;
	}

	/**
	 * The keys array is copied as Object[] to match the constructor. The comparator, keys and
	 * values are shared with the original.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public CouplesObjectObject<K, V> clone() {
		try {
			CouplesObjectObject vClone = (CouplesObjectObject)super.clone();
			vClone.fKeys = Arrays.copyOf(fKeys, fCount+10, Object[].class);
			vClone.fValues = Arrays.copyOf(fValues, fCount+10, Object[].class);
			return vClone;
		} catch(Exception e) {
			throw TunneledException.wrap(e);
		}
	}
	
	protected int xFindIndexInsert(K pKey) {
		int vMin = 0;
		int vMax = fCount - 1;
		while (vMin <= vMax) {
			final int vMid = (vMin + vMax) >> 1;
			final K vMidVal = fKeys[vMid];
			final int vCmp = xCompare(vMidVal, pKey);
			if (vCmp < 0) {
				vMin = vMid + 1;
			} else if (vCmp <= 0) {
				return vMid;
			} else {
				vMax = vMid - 1;
			}

		}
		return vMin;
	}
	
	/**
	 * Calls the comparator with the stored key first. Without a comparator, keys must be
	 * Comparable; otherwise ClassCastException is thrown, and a null stored key throws
	 * NullPointerException.
	 */
	protected int xCompare(K pKey1, K pKey2) {
		if (fComparator != null) return fComparator.compare(pKey1, pKey2);
		return ((Comparable<K>)pKey1).compareTo(pKey2);
	}
}
