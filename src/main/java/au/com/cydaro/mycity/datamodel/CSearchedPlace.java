package au.com.cydaro.mycity.datamodel;

/**
 * A place found by a location search: postcode, locality, state and its coordinate.
 */
public class CSearchedPlace {
	private String		postCode;
	private String		locality;
	private String		administrativeArea;
	private double		locLat;
	private double		locLng;

	public void setPostCode(String postCode) { this.postCode = postCode; }

	public void setLocality(String locality) { this.locality = locality; }

	public void setAdministrativeArea(String administrativeArea) { this.administrativeArea = administrativeArea; }

	public void setLocLat(double locLat) { this.locLat = locLat; }

	public void setLocLng(double locLng) { this.locLng = locLng; }
}
