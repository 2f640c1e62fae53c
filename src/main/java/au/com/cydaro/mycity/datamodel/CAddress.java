/*
 * Holds a street address split into parts, fills them from an Android Address, travels between
 * components as a Parcelable, and formats itself into one-line text. A privacy flag limits the
 * parts that are copied in, or blanks the fine-grained parts already held. The locale value picks
 * the line layout. "kr" and "jp" run from coarse to fine, joined by spaces. Every other locale
 * runs from fine to coarse, with ", " before the coarser parts. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package au.com.cydaro.mycity.datamodel;

import android.annotation.SuppressLint;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public class CAddress implements Parcelable 
{
	private String shop_no;
	private String street_no;
	private String street;
	private String suburb;
	private String state;
	private String post;
	private String country;
	private String countryCode;
	private String subLocality;
	
	/**
	 * Compared with "kr" and "jp" in both line builders. It must be non-null before getAddressLine
	 * or getShortAddressLine is called, because locale.equals is called on it.
	 */
	private String locale;
	
	public CAddress(String locale)
	{
		super();
		this.locale = locale;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. subLocality sits between
	 * street and suburb, so any reorder must be made in both places.
	 */
	public CAddress(Parcel in) 
	{
		super();
		shop_no 	= in.readString();
		street_no 	= in.readString();
		street 		= in.readString();
		subLocality	= in.readString();
		suburb 		= in.readString();
		state 		= in.readString();
		post 		= in.readString();
		country		= in.readString();
		countryCode = in.readString();
		
		locale 		= in.readString();
	}

	public String getShop_no() {
		return shop_no;
	}
	public void setShop_no(String shop_no) {
		this.shop_no = shop_no;
	}
	public String getStreet_no() {
		return street_no;
	}
	public void setStreet_no(String street_no) {
		this.street_no = street_no;
	}
	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public String getSuburb() {
		return suburb;
	}
	
	/**
	 * Falls back from suburb to subLocality to country. Null and empty strings both count as
	 * absent, so suburb "" with subLocality "Mapo" gives "Mapo". Country may itself be null.
	 */
	public String getLocationString() {
		if ( suburb != null && suburb.length() > 0 )
			return suburb;
		else if ( subLocality != null && subLocality.length() > 0 )
			return subLocality;
		else 
			return country;
	}
	
	public void setSuburb(String suburb) {
		this.suburb = suburb;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getPost() {
		return post;
	}
	public void setPost(String post) {
		this.post = post;
	}
	
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	

	public String getSubLocality() {
		return subLocality;
	}

	public void setSubLocality(String subLocality) {
		this.subLocality = subLocality;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeString(shop_no);
		out.writeString(street_no);
		out.writeString(street);
		out.writeString(subLocality);
		out.writeString(suburb);
		out.writeString(state);
		out.writeString(post);
		out.writeString(country);
		out.writeString(countryCode);
		out.writeString(locale);
	}
	
	public static final Parcelable.Creator<CAddress> CREATOR = new Parcelable.Creator<CAddress>() 
	{
		@Override
		public CAddress createFromParcel(Parcel in) 
		{
			return new CAddress(in);
		}

		@Override
		public CAddress[] newArray(int size) {
			return new CAddress[size];
		}
	};
	
	/**
	 * Returns nothing. With bPrivacy true it sets shop_no, street_no, street and subLocality to
	 * empty strings, and the line builders then skip those parts. With false the object is left as
	 * it is.
	 */
	public void getAddress(boolean bPrivacy)
	{
		if ( bPrivacy ) {
			// keep only the coarse part of the address
			shop_no = "";
			street_no = "";
			street = "";
			subLocality = "";
		}
		else {
			return;
		}
	}
	
	/**
	 * Each field is overwritten only when the Address supplies a non-null value, so values already
	 * held survive missing parts. The country code is lowercased. In privacy mode only state,
	 * country, countryCode, post and suburb are copied; street, street_no and subLocality are not
	 * touched.
	 */
	public void setAddress(Address addr, boolean bPrivacy)
	{
		if ( bPrivacy )
		{
			String	addrString = new String();
			addrString = addr.getAdminArea();
			if ( addrString != null )			
				state = addrString;
			
			addrString = addr.getCountryName();
			if ( addrString != null ) 			
				country = addrString;
			
			addrString = addr.getCountryCode();
			if ( addrString != null )			
				countryCode = addrString.toLowerCase();
			
			addrString = addr.getPostalCode();
			if ( addrString != null )			
				post = addrString;
			
			addrString = addr.getLocality();
			if ( addrString != null )			
				suburb = addrString;
		}
		else {
			// ---------------------------
			// separate the address...    
			// ---------------------------
			
			String	sString = new String();
			sString = addr.getAdminArea();
		    if ( sString != null )			
		    	state = sString;
		    
			sString = addr.getCountryName();
			if ( sString != null ) 			
				country = sString;
			
			sString = addr.getCountryCode();
			if ( sString != null )			
				countryCode = sString.toLowerCase();
			
			sString = addr.getPostalCode();
			if ( sString != null )			
				post = sString;
			
			sString = addr.getLocality();
			if ( sString != null )			
				suburb = sString;
			
			sString = addr.getSubLocality();
			if ( sString != null )			
				subLocality = sString;
			
			String street2 = addr.getThoroughfare();
			if ( street2 != null )	
				street = street2;
			
			// The feature name becomes street_no only when it differs from the thoroughfare.
			// Feature "George St" with thoroughfare "George St" is dropped, so the street is not
			// printed twice.
			sString = addr.getFeatureName();
			if ( sString == null )				{}
			else if ( sString.equals(street2) )	{}
			else 								
				street_no = sString;					
		}
	}

	@SuppressLint("DefaultLocale")
	public String getShortAddressLine()
	{
		StringBuilder sb = new StringBuilder();
		// kr/jp layout is state, suburb, subLocality joined by spaces. Every other locale gives
		// "suburb, state".
		if ( locale.equals("kr") || locale.equals("jp") )
		{
			if ( state != null && state.length() > 0 )
			{
				sb.append(state);
			}
			if ( suburb != null && suburb.length() > 0 )
			{
				if ( state != null && state.length() > 0 )
				{
					sb.append(" ");
				}
				// A space is added only when the builder does not already end in one. After the
				// space appended just above, i equals length-1, so no second space is added.
				// Example: state "Seoul" gives "Seoul ", the check is skipped, and the result is
				// "Seoul Gangnam". With no state the builder is empty, so no leading space is
				// added.
				int i = sb.lastIndexOf(" ");
				if ( sb.length() > 0 && ( i == -1 || i < sb.length()-1 ) )
				{
					sb.append(" ");
				}
				sb.append(suburb);
			}
			if ( subLocality != null && subLocality.length() > 0 )
			{
				if ( suburb != null && suburb.length() > 0 )
				{
					sb.append(" ");
				}
				int y = sb.lastIndexOf(" ");
				if ( sb.length() > 0 && ( y == -1 || y < sb.length() - 1 ) )
				{
					sb.append(" ");
				}
				sb.append(subLocality);
			}
		}
		else
		{
			if ( this.suburb != null && this.suburb.length() > 0 )   { sb.append(this.suburb);   }
			if ( this.state != null && this.state.length() > 0 ) {
				if ( this.suburb != null && this.suburb.length() > 0 ) { sb.append(", "); }
				int i = sb.lastIndexOf(" ");
				// The same rule applies with commas. After ", " the last character is a space, so
				// the second ", " is skipped. Example: "Parramatta" plus ", " plus "NSW" gives
				// "Parramatta, NSW".
				if ( sb.length() > 0 && ( i == -1 || i < sb.length()-1 ) ) { sb.append(", "); }
				sb.append(this.state);
			}
		}
		
		// trim removes any separator left at either end.
		return sb.toString().trim();
	}
	
	@SuppressLint("DefaultLocale")
	public String getAddressLine()
	{
		StringBuilder sb = new StringBuilder();
		// kr/jp order is state, suburb, subLocality, street, street_no, shop_no, each joined by
		// one space.
		if ( locale.equals("kr") || locale.equals("jp") )
		{
			if ( state != null && state.length() > 0 )
			{
				sb.append(state);
			}
			if ( suburb != null && suburb.length() > 0 )
			{
				if ( state != null && state.length() > 0 )
				{
					sb.append(" ");
				}
				int i = sb.lastIndexOf(" ");
				if ( sb.length() > 0 && ( i == -1 || i < sb.length()-1 ) )
				{
					sb.append(" ");
				}
				sb.append(suburb);
			}
			if ( subLocality != null && subLocality.length() > 0 )
			{
				if ( suburb != null && suburb.length() > 0 )
				{
					sb.append(" ");
				}
				int y = sb.lastIndexOf(" ");
				if ( sb.length() > 0 && ( y == -1 || y < sb.length() - 1 ) )
				{
					sb.append(" ");
				}
				sb.append(subLocality);
			}
			if ( street != null && street.length() > 0 )
			{
				if ( subLocality != null && subLocality.length() > 0 )
				{
					sb.append(" ");
				}
				int i = sb.lastIndexOf(" ");
				if ( sb.length() > 0 && ( i == -1 || i < sb.length()-1 ) )
				{
					sb.append(" ");
				}
				sb.append(street);
			}
			if ( street_no != null && street_no.length() > 0 )
			{
				if ( street != null && street.length() > 0 )
				{
					sb.append(" ");
				}
				int i = sb.lastIndexOf(" ");
				if ( sb.length() > 0 && ( i == -1 || i < sb.length()-1 ) )
				{
					sb.append(" ");
				}
				sb.append(street_no);
			}
			if ( shop_no != null && shop_no.length() > 0 )
			{
				if ( street_no != null && street_no.length() > 0 )
				{
					sb.append(" ");
				}
				int i = sb.lastIndexOf(" ");
				// Unlike the earlier steps there is no length guard here. On an empty builder i is
				// -1, so a leading space is added; the final trim removes it.
				if ( i == -1 || i < sb.length()-1 )
				{
					sb.append(" ");
				}
				sb.append(shop_no);
			}
		}
		else
		{
			// Non-kr/jp order is shop_no, street_no, street, then ", " before subLocality, suburb
			// and state. Example: "2", "10", "George St", suburb "Sydney", state "NSW" gives "2 10
			// George St, Sydney, NSW".
			if ( this.shop_no != null && this.shop_no.length() > 0 ) sb.append(this.shop_no);
			if ( this.street_no != null && this.street_no.length() > 0 ) {
				if ( this.shop_no != null && this.shop_no.length() > 0 ) sb.append(" ");
				sb.append(this.street_no);
			}
			if ( this.street != null && this.street.length() > 0 ) {
				if ( this.street_no != null && this.street_no.length() > 0 ) { sb.append(" "); }
				int i = sb.lastIndexOf(" ");
				if ( sb.length() > 0 && ( i == -1 || i < sb.length()-1 ) ) { sb.append(" "); }
				sb.append(this.street);
			}
			if ( this.subLocality != null && this.subLocality.length() > 0 ) {
				if ( this.street != null && this.street.length() > 0 ) { sb.append(", "); }
				int i = sb.lastIndexOf(" ");
				if ( sb.length() > 0 && ( i == -1 || i < sb.length()-1 ) ) { sb.append(", "); }
				sb.append(this.subLocality);
			}
			if ( this.suburb != null && this.suburb.length() > 0 ) {
				if ( this.subLocality != null && this.subLocality.length() > 0 ) { sb.append(", "); }
				// When subLocality is absent, the builder does not end in a space (for example "2
				// 10 George St"). The lastIndexOf check then adds ", " itself, so the separator
				// still bridges the gap.
				int i = sb.lastIndexOf(" ");
				if ( sb.length() > 0 && ( i == -1 || i < sb.length()-1 ) ) { sb.append(", "); }
				sb.append(this.suburb);
			}
			if ( this.state != null && this.state.length() > 0 ) {
				if ( this.suburb != null && this.suburb.length() > 0 ) { sb.append(", "); }
				int i = sb.lastIndexOf(" ");
				if ( sb.length() > 0 && ( i == -1 || i < sb.length()-1 ) ) { sb.append(", "); }
				sb.append(this.state);
			}
		}
		
		return sb.toString().trim();
	}
}
