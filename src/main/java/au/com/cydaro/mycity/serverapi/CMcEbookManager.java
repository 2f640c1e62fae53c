/*
 * Fetches publisher and ebook listings from the server and turns the returned XML into data
 * objects. Both list methods send the same parameter set (the ebook call adds ns_no) and check
 * r_code. They then read the total from the first inss element and parse each ins element with
 * parsePublisher or parseEbook. Each call overwrites ebookPath and adImagePath from the response
 * and stamps ebookPath onto every parsed item; for ebooks, CMcDownloadThread later joins it with
 * the item's file name to form the download URL.
 */
package au.com.cydaro.mycity.serverapi;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CEbook;
import au.com.cydaro.mycity.datamodel.CEbookListRet;
import au.com.cydaro.mycity.datamodel.CPublisher;
import au.com.cydaro.mycity.datamodel.CPublisherListRet;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CMcEbookManager {

	private Context context;
	private String currentLang;
	private String adImagePath = null;
	private String ebookPath = null;
	
	public CMcEbookManager(Context context, String currentLang) {
		this.context = context;
		this.currentLang = currentLang;
	}

    public class McEbookManagerException extends Exception {
		private static final long serialVersionUID = -982526738163481296L;

		public McEbookManagerException(String e) {
            super(e);
        }

        public McEbookManagerException() {
        	this("McEbookManagerException Error.");
        }
    }
	private volatile static CMcEbookManager instance = null;
	
	
	/**
	 * cate and loc must be non-null because they are dereferenced while building parameters. When
	 * the response has no r_code node, the result object is returned without a list or count set.
	 */
	public CPublisherListRet getPublisherList(CCategory cate, String userid,
			Location loc, int tab_no, int start_no, int limit, String countryCode) throws Exception {
		int cate_no = cate.getCategoryId();
		McHttpApi httpApi = new McHttpApi(currentLang);
		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();

		params.add(new McHttpParam("d_type", "android"));
		// userid is omitted when null or empty; every other parameter is always added, with
		// countryCode passed as given.
		if (userid != null && userid.length() > 0)
			params.add(new McHttpParam("userid", userid));

		params.add(new McHttpParam("my_lat", String.valueOf(loc.getLatitude())));
		params.add(new McHttpParam("my_lng", String.valueOf(loc.getLongitude())));
		params.add(new McHttpParam("cate_no", String.valueOf(cate_no)));
		params.add(new McHttpParam("tab_no", String.valueOf(tab_no)));
		params.add(new McHttpParam("start_no", String.valueOf(start_no)));
		params.add(new McHttpParam("limit", String.valueOf(limit)));
		params.add(new McHttpParam("cc", countryCode));

		CPublisherListRet retClass = new CPublisherListRet();
		ArrayList<CPublisher> arrayList = new ArrayList<CPublisher>();

		try {
			Document doc = httpApi.getPublisherList(params);

			Node nodeReturnValue = CMcXMLHelper.getSingleNode(doc, "r_code");

			if (nodeReturnValue != null) {
				String ret_code = nodeReturnValue.getNodeValue();
				// Any code other than "0" (compared case-insensitively) becomes a
				// McEbookManagerException carrying the server's message in the current language;
				// the catch below logs it and rethrows it.
				if (!ret_code.equalsIgnoreCase("0")) {
					Log.d("requestGet", "r_code =" + ret_code);
					{
						String errMsg = CMcXMLHelper.getResultMessage(doc, this.currentLang);
						throw new McEbookManagerException(errMsg);
					}
				}
				Log.d("requestGet", "r_code = 0");

				Node node = null;
				NodeList nodeList = null;

				// Expects an inss element with a total_count attribute; if either is missing, the
				// dereference or parseInt throws and the catch rethrows.
				nodeList = doc.getElementsByTagName("inss");
				node = nodeList.item(0);

				int nTotalCount = Integer.parseInt(node.getAttributes()
						.getNamedItem("total_count").getNodeValue());

				// These fields are overwritten by every successful list call, so they always
				// reflect the latest response.
				ebookPath = CMcXMLHelper.getSingleNodeValue(doc, "eb_path");
				adImagePath = CMcXMLHelper.getSingleNodeValue(doc, "ad_image_path");
				nodeList = doc.getElementsByTagName("ins");

				// Items keep server order, and one malformed item aborts the whole call.
				for (int i = 0; i < nodeList.getLength(); i++) {
					node = nodeList.item(i);
					CPublisher result;
					result = parsePublisher(node);
					result.setEbookPathServer(ebookPath);
					arrayList.add(result);
				}

				Log.d("getPublisherList", "end of parsing");

				retClass.setPublisherList(arrayList);

				retClass.setCount(nTotalCount);
			}

			return retClass;

		} catch (Exception e) {
			Log.e("getPublisherList", e.getMessage(), e);

			throw e;
		}
	}

	/**
	 * Same flow as getPublisherList, with seqno sent as ns_no and items parsed as CEbook.
	 */
	public CEbookListRet getEbookList(int cate_no, int seqno, String userid,
			Location loc, int tab_no, int start_no, int limit, String countryCode) throws Exception {
		McHttpApi httpApi = new McHttpApi(currentLang);
		ArrayList<McHttpParam> params = new ArrayList<McHttpParam>();

		params.add(new McHttpParam("d_type", "android"));
		if (userid != null && userid.length() > 0)
			params.add(new McHttpParam("userid", userid));

		params.add(new McHttpParam("my_lat", String.valueOf(loc.getLatitude())));
		params.add(new McHttpParam("my_lng", String.valueOf(loc.getLongitude())));
		params.add(new McHttpParam("cate_no", String.valueOf(cate_no)));
		params.add(new McHttpParam("ns_no", String.valueOf(seqno)));
		params.add(new McHttpParam("tab_no", String.valueOf(tab_no)));
		params.add(new McHttpParam("start_no", String.valueOf(start_no)));
		params.add(new McHttpParam("limit", String.valueOf(limit)));
		params.add(new McHttpParam("cc", countryCode));

		CEbookListRet retClass = new CEbookListRet();
		ArrayList<CEbook> arrayList = new ArrayList<CEbook>();

		try {
			Document doc = httpApi.getEbookList(params);

			Node nodeReturnValue = CMcXMLHelper.getSingleNode(doc, "r_code");

			if (nodeReturnValue != null) {
				String ret_code = nodeReturnValue.getNodeValue();
				if (!ret_code.equalsIgnoreCase("0")) {
					Log.d("requestGet", "r_code =" + ret_code);
					{
						String errMsg = CMcXMLHelper.getResultMessage(doc, this.currentLang);
						throw new McEbookManagerException(errMsg);
					}
				}
				Log.d("requestGet", "r_code = 0");

				Node node = null;
				NodeList nodeList = null;

				nodeList = doc.getElementsByTagName("inss");
				node = nodeList.item(0);

				int nTotalCount = Integer.parseInt(node.getAttributes()
						.getNamedItem("total_count").getNodeValue());

				ebookPath = CMcXMLHelper.getSingleNodeValue(doc, "eb_path");
				adImagePath = CMcXMLHelper.getSingleNodeValue(doc, "ad_image_path");
				nodeList = doc.getElementsByTagName("ins");

				for (int i = 0; i < nodeList.getLength(); i++) {
					node = nodeList.item(i);
					CEbook result;
					result = parseEbook(node);
					result.setEbookPathServer(ebookPath);
					arrayList.add(result);
				}

				Log.d("getEbookList", "end of parsing");

				retClass.setEbookList(arrayList);

				retClass.setCount(nTotalCount);
			}

			return retClass;

		} catch (Exception e) {
			Log.e("getShopList", e.getMessage(), e);
			throw e;
		}
	}
	/**
	 * s_no and a_tp are required, because Integer.parseInt throws NumberFormatException on a
	 * missing or non-numeric value. m_cnt and t_cnt are optional, and their setters are not called
	 * when a value is absent or empty.
	 */
	private CPublisher parsePublisher(Node node) {

		CPublisher result = new CPublisher();

		result.setSeqno(Integer.parseInt(CMcXMLHelper.getSingleNodeValue(
				(Element) node, "s_no")));
		result.setUserID(CMcXMLHelper.getSingleNodeValue((Element) node, "u_id"));
		
		result.setTitle(CMcXMLHelper.getSingleNodeValue((Element) node, "title"));

		result.setCoverImageFile(CMcXMLHelper.getSingleNodeValue((Element) node,
				"c_i"));

		result.setWebLink(CMcXMLHelper.getSingleNodeValue((Element) node, "w_lk"));

		String temp = null;
		temp = CMcXMLHelper.getSingleNodeValue((Element) node, "m_cnt");
		if (temp != null && temp.length() > 0)
			result.setMaxCount(Integer.parseInt(temp));
		
		temp = CMcXMLHelper.getSingleNodeValue((Element) node, "t_cnt");
		if (temp != null && temp.length() > 0)
			result.setTotalCount(Integer.parseInt(temp));

		result.setAdType(Integer.parseInt(CMcXMLHelper.getSingleNodeValue(
				(Element) node, "a_tp")));

		return result;
	}

	/**
	 * s_no becomes the seqno by which the download manager keys its threads and progress wheels,
	 * and ct_lk becomes the file name used for both the cache file and the URL.
	 */
	private CEbook parseEbook(Node node) {
		CEbook result = new CEbook();

		result.setEbookSeqno(Integer.parseInt(CMcXMLHelper.getSingleNodeValue((Element) node, "s_no")));

		result.setTitle(CMcXMLHelper.getSingleNodeValue((Element) node, "title"));
		
		result.setCoverImageFile(CMcXMLHelper.getSingleNodeValue((Element) node, "c_i"));

		String temp = CMcXMLHelper.getSingleNodeValue((Element) node, "ct_lk");
		result.setEbookFile(temp);
		
		// d_u is stored as the raw string, without parsing.
		result.setEbookDate(CMcXMLHelper.getSingleNodeValue((Element) node, "d_u"));

		return result;
	}
}
