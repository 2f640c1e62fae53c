/*
 * Collects text from a fixed set of address elements in a reverse-geocode XML response while a SAX
 * parse runs. Text chunks go into one shared builder. Each element end stores the builder into the
 * field named by that element, then empties it. The end of the first PostalCodeNumber freezes all
 * fields, and later text and elements are ignored. After parsing, getAddress packs the fields,
 * with the constructor's locale, into a CAddress.
 */
package au.com.cydaro.mycityko;

import au.com.cydaro.mycity.datamodel.CAddress;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles Google Reverse Geocode XML call. It obtains locality name from Xml.<br>
 * <br>
 * Use {@link #getLocalityName()} to get the locality name.
 *
 */
public class GoogleReverseGeocodeXmlHandler extends DefaultHandler {
	// ===========================================================
	// Fields
	// ===========================================================
	private boolean inLocalityName = false;
	private boolean inCountryNameCode = false;
	private boolean inCountryName = false;
	private boolean inDependentLocalityName = false;
	private boolean inAdministrativeAreaName = false;
	private boolean inThoroughfareName = false;
	private boolean inPostalCodeNumber = false;
	/**
	 * Becomes true at the end of the first PostalCodeNumber element. From then on, characters and
	 * endElement return at once.
	 */
	private boolean finished = false;
	/**
	 * Created in startDocument, so characters must not run before the document starts. All
	 * elements share it.
	 */
	private StringBuilder builder;
    /**
     * Each value field stays empty when its element never appears.
     */
    private String localityName = "";
	private String countryNameCode = "";
	private String countryName = "";
	private String dependentLocalityName = "";
	private String administrativeAreaName = "";
	private String thoroughfareName = "";
	private String postalCodeNumber = "";
	private String locale;
	
	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public String getLocalityName() {
		return localityName;
	}
	
	public CAddress getAddress() {
		CAddress address = new CAddress(locale);
		address.setCountryCode(countryNameCode);
		address.setCountry(countryName);
		address.setPost(postalCodeNumber);
		address.setState(administrativeAreaName);
		address.setStreet(thoroughfareName);
		address.setSubLocality(dependentLocalityName);
		address.setSuburb(localityName);
		return address;
	}
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public GoogleReverseGeocodeXmlHandler(String locale) {
		this.locale = locale;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		if(finished)
		    return;
		
		// Drops a chunk that starts with a newline or space while nothing has been collected yet,
		// which removes indentation whitespace. Later chunks of a value are always kept.
		if (builder.length() == 0 && (ch[start] == '\n' || ch[start] == ' ')) //skip all first element spaces
			return;
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if(finished)
            return;
		
		// Names match the local name case-insensitively. An element seen twice before the postal
		// code keeps its last value.
		if (localName.equalsIgnoreCase("LocalityName")) {
			this.localityName = builder.toString();
		} else if (localName.equalsIgnoreCase("CountryNameCode")) {
			String code = builder.toString();
			// Stored in lower case, for example "AU" becomes "au".
			countryNameCode = code.toLowerCase();
		} else if (localName.equalsIgnoreCase("CountryName")) {
			this.countryName = builder.toString();
		} else if (localName.equalsIgnoreCase("DependentLocalityName")) {
			this.dependentLocalityName = builder.toString();
		} else if (localName.equalsIgnoreCase("AdministrativeAreaName")) {
			this.administrativeAreaName = builder.toString();
		} else if (localName.equalsIgnoreCase("ThoroughfareName")) {
			this.thoroughfareName = builder.toString();
		} else if (localName.equalsIgnoreCase("PostalCodeNumber")) {
			this.postalCodeNumber = builder.toString();
			finished = true;
		}
		
		// Cleared at every element end, matched or not, so each stored value holds only the text
		// seen since the previous element end.
		if(builder != null) {
		    builder.setLength(0);
		}
	}
	
	/**
	 * Keeps only the digit characters: "AB 12-3" gives "123". null returns null, and an empty
	 * string gives an empty result.
	 */
	private String getOnlyNumberString(String str) {
	    if(str == null) {
	        return str;
	    }
	    
	    StringBuffer stringBuffer = new StringBuffer();
	    int textlen = str.length();
        
        for(int index = 0; index < textlen; index++) {
            char itemCH = str.charAt(index);
            if(Character.isDigit(itemCH)) {
                stringBuffer.append(itemCH);
            }
        }
	    return stringBuffer.toString();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Each parse starts with a fresh, empty builder.
		builder = new StringBuilder();

	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equalsIgnoreCase("LocalityName")) {
			inLocalityName = true;
		} else if (localName.equalsIgnoreCase("CountryNameCode")) {
			inCountryNameCode = true;
		} else if (localName.equalsIgnoreCase("CountryName")) {
			inCountryName = true;
		} else if (localName.equalsIgnoreCase("DependentLocalityName")) {
			inDependentLocalityName = true;
		} else if (localName.equalsIgnoreCase("AdministrativeAreaName")) {
			inAdministrativeAreaName = true;
		} else if (localName.equalsIgnoreCase("ThoroughfareName")) {
			inThoroughfareName = true;
		} else if (localName.equalsIgnoreCase("PostalCodeNumber")) {
			inPostalCodeNumber = true;
		} 
	}
}
