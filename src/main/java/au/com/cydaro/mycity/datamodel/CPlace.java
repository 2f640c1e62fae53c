package au.com.cydaro.mycity.datamodel;

import au.com.cydaro.mycity.serverapi.CMcConstant;

import java.util.ArrayList;

/**
 * A place from the bundled place list: a country (type "country") with its cities as children,
 * or a city (type "city") with its coordinate. Place id -1 stands for the device's current
 * location.
 */
public class CPlace {
	private int					placeId;		//	-1: current location
	private String				type;			//	"country" or "city"
	private String				nameKo;
	private String				nameZhHans;
	private String				nameZhHant;
	private String				nameEn;
	private String				shortName;		//	country code of a country, e.g. "au"
	private double				latitude;
	private double				longitude;
	private ArrayList<CPlace>	children = new ArrayList<CPlace>();

	public int getPlaceId() { return placeId; }
	public void setPlaceId(int placeId) { this.placeId = placeId; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public void setNameKo(String nameKo) { this.nameKo = nameKo; }
	public void setNameZhHans(String nameZhHans) { this.nameZhHans = nameZhHans; }
	public void setNameZhHant(String nameZhHant) { this.nameZhHant = nameZhHant; }

	public String getNameEn() { return nameEn; }
	public void setNameEn(String nameEn) { this.nameEn = nameEn; }

	public String getShortName() { return shortName; }
	public void setShortName(String shortName) { this.shortName = shortName; }

	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }

	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }

	public ArrayList<CPlace> getChildren() { return children; }

	/**
	 * The name in the app language; when that one is empty, the English name, then the others.
	 * Returns "" when the place has no name at all.
	 */
	public String getName(String lang) {
		String name = null;
		if (CMcConstant.APP_LANG_KO.equals(lang))				name = nameKo;
		else if (CMcConstant.APP_LANG_ZH_HANS.equals(lang))		name = nameZhHans;
		else if (CMcConstant.APP_LANG_ZH_HANT.equals(lang))		name = nameZhHant;

		if ( name == null || name.length() == 0 )	name = nameEn;
		if ( name == null || name.length() == 0 )	name = nameKo;
		if ( name == null || name.length() == 0 )	name = nameZhHans;
		if ( name == null || name.length() == 0 )	name = nameZhHant;
		if ( name == null )	name = "";
		return name;
	}

	/**
	 * The name for a screen title: getName, or the upper-case short name when the place has no
	 * name.
	 */
	public String getNameForTitle(String lang) {
		String name = getName(lang);
		if ( name.length() == 0 && shortName != null )	name = shortName.toUpperCase();
		return name;
	}
}
