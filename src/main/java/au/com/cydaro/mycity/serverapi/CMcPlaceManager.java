/*
 * Reads every place_result element of the raw place resource and keeps only places whose short
 * name at least one given server reports as its country. getServerList must succeed before the
 * lookups run: it stores one filtered list in both serverList and placeList, and getServer,
 * getPlaceList and getPlace read that list by position. The current language is only stored and
 * returned here.
 */
package au.com.cydaro.mycity.serverapi;

import android.content.Context;

import au.com.cydaro.mycity.datamodel.CPlace;
import au.com.cydaro.mycity.datamodel.CSearchedPlace;
import au.com.cydaro.mycity.datamodel.CServer;
import au.com.cydaro.mycityko.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses the bundled place XML into CPlace trees, one per country with its cities as children. The
 * list built by getServerList is kept for getServer, getPlaceList and getPlace.
 */
public class CMcPlaceManager {
    private String placeVersion;
    private String currentLang;
    private ArrayList<CPlace> placeList;
    private ArrayList<CPlace> serverList;

    public CMcPlaceManager(String language)
    {
        this.currentLang = language;
    }

    /**
     * Each field comes from the first descendant element with that tag, so a missing tag gives an
     * empty string. Every addr_cp descendant becomes a child of type city with four names and
     * coordinates.
     */
    private CPlace parsePlace(Node placeNode) {
        Element element = (Element) placeNode;

        CPlace member = new CPlace();
        member.setType(CMcXMLHelper.getSingleNodeValue(element, "type"));
        member.setNameKo(CMcXMLHelper.getSingleNodeValue(element, "long_name_ko"));
        member.setNameZhHans(CMcXMLHelper.getSingleNodeValue(element, "long_name_zhs"));
        member.setNameZhHant(CMcXMLHelper.getSingleNodeValue(element, "long_name_zht"));
        member.setNameEn(CMcXMLHelper.getSingleNodeValue(element, "long_name_en"));
        member.setShortName(CMcXMLHelper.getSingleNodeValue(element, "short_name"));

        NodeList addr_cp_list = element.getElementsByTagName("addr_cp");
        if (addr_cp_list.getLength() > 0) {
            for (int i = 0; i < addr_cp_list.getLength(); i++) {
                Node cityNode = addr_cp_list.item(i);
                CPlace city = new CPlace();

                Element cityEle = (Element) cityNode;
                city.setType("city");
                city.setNameKo(CMcXMLHelper.getSingleNodeValue(cityEle, "name_ko"));
                city.setNameZhHans(CMcXMLHelper.getSingleNodeValue(cityEle, "name_zhs"));
                city.setNameZhHant(CMcXMLHelper.getSingleNodeValue(cityEle, "name_zht"));
                city.setNameEn(CMcXMLHelper.getSingleNodeValue(cityEle, "name_en"));

                // An absent loc_lat or loc_lng gives an empty string, so parseDouble throws
                // NumberFormatException. The exception leaves this method and reaches
                // getServerList's general catch.
                String lat = CMcXMLHelper.getSingleNodeValue(cityEle, "loc_lat");
                String lng = CMcXMLHelper.getSingleNodeValue(cityEle, "loc_lng");
                city.setLatitude(Double.parseDouble(lat));
                city.setLongitude(Double.parseDouble(lng));

                member.getChildren().add(city);
            }
        }

        return member;
    }
    /**
     * Builds a flat CSearchedPlace with no children; as with the city coordinates, a missing or
     * empty loc_lat or loc_lng makes parseDouble throw to the caller.
     */
    private CSearchedPlace parseSearchedPlace(Node placeNode)
    {
        Element element = (Element) placeNode;

        CSearchedPlace member = new CSearchedPlace();
        member.setPostCode(CMcXMLHelper.getSingleNodeValue(element, "postcode"));
        member.setLocality(CMcXMLHelper.getSingleNodeValue(element, "locality"));
        member.setAdministrativeArea(CMcXMLHelper.getSingleNodeValue(element, "administrative_area"));
        member.setLocLat(Double.parseDouble(CMcXMLHelper.getSingleNodeValue(element, "loc_lat")));
        member.setLocLng(Double.parseDouble(CMcXMLHelper.getSingleNodeValue(element, "loc_lng")));
        return member;
    }

    /**
     * The resource is parsed again on every call, and srvList must not be null. If any step
     * throws, the trace is printed and the places added before the failure are returned, while the
     * stored fields keep their previous values.
     */
    public ArrayList<CPlace> getServerList(Context context,ArrayList<CServer>srvList) {
        ArrayList<CPlace> placeList = null;
        InputStream is = null;
        try {
            placeList = new ArrayList<CPlace>();

            is = context.getResources().openRawResource(R.raw.place);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);

            NodeList thingList = doc.getElementsByTagName("place_result");
            for (int i = 0; i < thingList.getLength(); i++) {
                CPlace place = parsePlace(thingList.item(i));
                // keep only places whose country has a server
                boolean ret = false;
                // A place is kept once any server returns true from isSameCountry for its short
                // name; with an empty srvList no place is kept.
                for (CServer srv :srvList){
                    if (srv.isSameCountry(place.getShortName()))
                    {
                        ret = true;
                        break;
                    }
                }
                if (ret)placeList.add(place);
            }

            // Both fields hold the same list object, so a change made through getPlaceList also
            // shows through getServer.
            this.serverList = placeList;
            this.placeList = placeList;
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the resource stream whether parsing succeeded or failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return placeList;
    }

    /**
     * Returns null for an empty list. Before a successful getServerList the field is null and this
     * throws, and a position outside the list throws IndexOutOfBoundsException.
     */
    public CPlace getServer(int position)
    {
        if (serverList.size()>0) {
            return serverList.get(position);
        }
        return null;
    }

    public ArrayList<CPlace> getPlaceList()
    {
        return this.placeList;
    }
    /**
     * Unlike getServer there is no empty check, so on an empty list any position throws.
     */
    public CPlace getPlace(int position)
    {
        return this.placeList.get(position);
    }

    public String getCurrentLang() {
        return currentLang;
    }

    public void setCurrentLang(String currentLang) {
        this.currentLang = currentLang;
    }


    /**
     * As an inner class, each instance needs an enclosing CMcPlaceManager; the no-argument
     * constructor supplies a fixed default message.
     */
    public class McPlaceManagerException extends Exception{
        private static final long serialVersionUID = -9191852058641481113L;
        public McPlaceManagerException(String msg) {
            super(msg);
        }
        public McPlaceManagerException() {
            this("McPlaceManagerException Error.");
        }
    }
}
