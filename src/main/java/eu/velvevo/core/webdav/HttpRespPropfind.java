package eu.velvevo.core.webdav;

import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.serializer.simple.IXmlWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Classe encapsulant le résultat d'un dialog WEBDAV PropFind
 */
public class HttpRespPropfind extends HttpRespMultiStatus {
	/** Le format de date de modif */
	protected static final SimpleDateFormat sModifDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	/**
	 * Initialisation du formateur
	 */
	static {
		// Sets GMT once at class load, so the zone is never the server's local time. The formatter
		// is a single static SimpleDateFormat shared by all instances; SimpleDateFormat is not
		// thread-safe, so formatting is done while holding its lock.
		sModifDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	private static String xFormatDate(Date pDate) {
		synchronized (sModifDateFormat) {
			return sModifDateFormat.format(pDate);
		}
	}
	/**
	 * Les ressources à encapsuler
	 */
	protected ArrayList fResources = null;

	/**
	 * true si seuls les noms de propriétés sont demandés
	 */
	protected boolean fOnlyNames = false;

	/**
	 * Constructeur par défaut.
	 */
	public HttpRespPropfind() {
		super();
		// Starts with an empty list: with no resources added, xWriteResponses writes no response
		// element.
		fResources = new ArrayList();
	}

	/**
	 * Constructeur remplaçant l'implémentation par défaut de la liste de ressources.
	 * @param pNbResources : la dimension initiale prévue de la liste encapsulée.
	 */
	public HttpRespPropfind(int pNbResources) {
		super();
		fResources = new ArrayList(pNbResources);
	}

	/**
	 * @return Retourne la liste des ressources encapsulées (ne pas modifier directement sans savoir ce que l'on fait)
	 */
	public List getResources() {
		return fResources;
	}

	/**
	 * @param pOnlyNames * si seuls les noms de propriétés sont demandés
	 */
	public void setOnlyNames(boolean pOnlyNames) {
		this.fOnlyNames = pOnlyNames;
	}

	/**
	 * Ajoute une ressource au résultat.
	 * @param pRes
	 */
	public void addResource(WebdavResource pRes) {
		fResources.add(pRes);
	}

	/**
	 * Teste la présence de ressources dans la liste.
	 * @return la taille de la liste
	 */
	public int getSize() {
		return fResources.size();
	}

	/**
	 * On produit le xml brut spécifique au réponses du propfind
	 */
	@Override
	public void xWriteResponses(IXmlWriter pWriter) throws Exception {
		// Writes one response element per resource, in insertion order, each with a single
		// propstat whose status is always 200 OK.
		for (int i = 0; i < fResources.size(); i++) {
			WebdavResource vResource = (WebdavResource) fResources.get(i);

			pWriter.writeOpenTag("response");
			// The path is encoded with fEncoding before it is written, so href holds the encoded
			// form and not the raw path.
			String vUrl = HUrl.hEncode(vResource.getPath(), fEncoding);
			pWriter.writeTag("href", vUrl);
			pWriter.writeOpenTag("propstat");
			pWriter.writeOpenTag("prop");

			String vVal = null;
			Date vDate = null;

			vVal = vResource.getResourceType();
			if (vVal != null) {
				// Only the type TYPE_RESOURCE_COLLECTION gives the nested collection element; other
				// values get an empty resourcetype.
				if (fOnlyNames || !WebdavResource.TYPE_RESOURCE_COLLECTION.equals(vVal)) {
					pWriter.writeEmptyTag("resourcetype");
				} else {
					pWriter.writeOpenTag("resourcetype");
					pWriter.writeEmptyTag("collection");
					pWriter.writeCloseTag("resourcetype");

				}
			}

			vVal = vResource.getDisplayName();
			if (vVal != null) {
				if (fOnlyNames) {
					pWriter.writeEmptyTag("displayname");
				} else {
					pWriter.writeTag("displayname", vVal);
				}
			}

			// The creation date uses the same HTTP date format as the last-modified date below.
			vDate = vResource.getCreationDate();
			if (vDate != null) {
				if (fOnlyNames) {
					pWriter.writeEmptyTag("creationdate");
				} else {
					pWriter.writeTag("creationdate", xFormatDate(vDate));
				}
			}

			vDate = vResource.getModifDate();
			if (vDate != null) {
				if (fOnlyNames) {
					pWriter.writeEmptyTag("getlastmodified");
				} else {
					pWriter.writeTag("getlastmodified", xFormatDate(vDate));
				}
			}

			long vLength = vResource.getContentLength();
			// A negative length means unknown, so getcontentlength is left out; zero is still
			// written.
			if (vLength >= 0) {
				if (fOnlyNames) {
					pWriter.writeEmptyTag("getcontentlength");
				} else {
					pWriter.writeTag("getcontentlength", Long.toString(vLength));
				}
			}
			pWriter.writeCloseTag("prop");
			pWriter.writeTag("status", "HTTP/1.1 200 OK");
			pWriter.writeCloseTag("propstat");
			pWriter.writeCloseTag("response");
		}

	}

}
