/*
 * Lets the user enter or edit an address together with a country, and returns it to the caller as
 * the "address" extra with RESULT_OK. onCreate picks the layout from the data manager's locale
 * code. It then fills the country spinner with a sorted list of English country names built from
 * the available locales, with duplicates and blank names removed. When the launching intent
 * already carries an address, onCreate copies it into the fields and spinner. The chosen country
 * lives in selectedCountry and selectedCountryCode, which both the spinner listener and
 * selectCountryOf write, and which the register handler copies into a new CAddress.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.datamodel.CAddress;
import au.com.cydaro.mycity.serverapi.CMcDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

public class MyCityAddressActivity extends BaseFragmentActivity {
	/**
	 * The address received from the intent, or null when a new one is being entered. Reset
	 * restores the form from it.
	 */
	private CAddress currentAddress;
	private EditText edit_post, edit_state, edit_suburb, edit_street, edit_street_no, edit_shop_no;
	
    /**
     * On confirmation, clears the fields and refills them from currentAddress, which leaves them
     * empty when there is none. The spinner is moved back to the original country only when an
     * address exists.
     */
    View.OnClickListener onBtnReset = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MyCityAddressActivity.this);
            builder.setMessage(getString(R.string.confirm_reset))
                   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           displayAddress(currentAddress);
                           if (currentAddress != null) {
                               selectCountryOf(currentAddress);
                           }
                           dialog.dismiss();
                       }
                   })
                   .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                       }
                   });
            AlertDialog dialog = builder.create();
            dialog.show();
            
            Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(b!=null) b.setTextColor(getResources().getColor(R.color.positive_button_color)); 
        }
    };
    
	View.OnClickListener onBtnRegister = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The new address is built with the data manager's current locale code and the
			// spinner's current country, not the one from the original address.
			String langCode = CMcDataManager.getInstance(getApplicationContext()).getCurrentLocale();
			CAddress address = new CAddress(langCode);
			address.setPost(edit_post.getText().toString());
			address.setState(edit_state.getText().toString());
			address.setSuburb(edit_suburb.getText().toString());
			address.setStreet(edit_street.getText().toString());
			address.setStreet_no(edit_street_no.getText().toString());
			address.setShop_no(edit_shop_no.getText().toString());
			address.setCountry(selectedCountry);
			address.setCountryCode(selectedCountryCode);
			
			// The launching intent is reused as the result, so its other extras go back as well.
			// putExtra replaces any "address" that came in with the edited one.
			Intent intent = getIntent();
			intent.putExtra("address", address);
			setResult(RESULT_OK, intent);
			
			finish();
		}
		
	};
	
    /**
     * Sorts with String.compareTo, which is case-sensitive and compares character codes.
     */
    class CountryNameComparator implements Comparator<CountryInfo>
    {
        public int compare(CountryInfo left, CountryInfo right)
        {
            return left.countryName.compareTo(right.countryName);
        }
    }
    /**
     * One spinner entry. ArrayAdapter shows toString(), which is the country name.
     */
    class CountryInfo
    {
        String countryCode;
        String countryName;

        public String toString()
        {
            return countryName;
        }
    }

    /**
     * Shares its order with the spinner's adapter, so a spinner position indexes this list
     * directly.
     */
    private ArrayList<CountryInfo> m_Countries;
    private String selectedCountry;
    private String selectedCountryCode;
    
    private class CountryOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	CountryInfo countryInfo = m_Countries.get(pos);
        	if (countryInfo != null) {
        		selectedCountry = countryInfo.countryName;
        		selectedCountryCode = countryInfo.countryCode;
        	}
        }

        public void onNothingSelected(AdapterView<?> parent) {
          // Do nothing.
        }
    }
	
	/**
	 * Takes the address's country as the selected one and highlights it in the country spinner.
	 */
	private void selectCountryOf(CAddress address) {
		selectedCountryCode = address.getCountryCode();
		selectedCountry = address.getCountry();
		
		// highlight the location
		int locationIndex = 0;
		for (int i = 0; i < m_Countries.size(); i++) {
			CountryInfo country = m_Countries.get(i);
			if (country != null && country.countryCode != null &&
					country.countryCode.equalsIgnoreCase(selectedCountryCode)) {
				locationIndex = i;
				break;
			}			
		}
		((Spinner)findViewById(R.id.spinner_country)).setSelection(locationIndex);
	}

	/**
	 * First clears all six fields, then fills each one whose value is non-null. A null address
	 * leaves every field empty.
	 */
	private void displayAddress(CAddress address) {
		edit_post.setText("");
		edit_state.setText("");
		edit_suburb.setText("");
		edit_street.setText("");
		edit_street_no.setText("");
		edit_shop_no.setText("");
		
		String val = null;
		
		if (address != null)
			val = address.getPost();
		if (val != null)
			edit_post.setText(val);
		else
			edit_post.setText("");
		
		
		if (address != null)
			val = address.getState();
		if (val != null)
			edit_state.setText(val);
		else
			edit_state.setText("");
		
		if (address != null)
			val = address.getSuburb();
		if (val != null)
			edit_suburb.setText(val);
		else
			edit_suburb.setText("");
		
		if (address != null)
			val = address.getStreet();
		if (val != null)
			edit_street.setText(val);
		else
			edit_street.setText("");
		
		if (address != null)
			val = address.getStreet_no();
		if (val != null)
			edit_street_no.setText(val);
		else
			edit_street_no.setText("");
		
		if (address != null)
			val = address.getShop_no();
		if (val != null)
			edit_shop_no.setText(val);
		else
			edit_shop_no.setText("");
		
		// Places the cursor in the postcode field after a fill or a reset.
		edit_post.requestFocus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String langCode = CMcDataManager.getInstance(this).getCurrentLocale();
		// "kr" and "jp" get one layout and every other code gets the _en layout. Both layouts must
		// define the same view ids, because the lookups below are shared.
		if(langCode.equals("kr") || langCode.equals("jp"))
			setContentView(R.layout.shop_add_address);
		else
			setContentView(R.layout.shop_add_address_en);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
		setCustomTitle(R.string.address_title);
		ImageButton btnBack  = setCustomImageButton(R.drawable.btnback, false);
		if(btnBack!=null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
		
		Button btnReset = (Button)findViewById(R.id.btn_reset);
		Button btnRegister = (Button)findViewById(R.id.btn_register);
		
		edit_post = (EditText)findViewById(R.id.edit_post);
		edit_state = (EditText)findViewById(R.id.edit_state);
		edit_suburb = (EditText)findViewById(R.id.edit_suburb);
		edit_street = (EditText)findViewById(R.id.edit_street);
		edit_street_no = (EditText)findViewById(R.id.edit_street_no);
		edit_shop_no = (EditText)findViewById(R.id.edit_shop_no);
		
		btnReset.setOnClickListener(onBtnReset);
		btnRegister.setOnClickListener(onBtnRegister);
		
		// Many locales share a country and some have none. Names come from Locale.US so they are
		// always in English, and codes are lowercased. Blank names are skipped, and when several
		// locales give the same name regardless of case, only the first one's code is kept.
		Locale[] locales = Locale.getAvailableLocales();
        m_Countries = new ArrayList<CountryInfo>();
        for (int i=0; i<locales.length; i++) {
            Locale locale = locales[i];
            CountryInfo country = new CountryInfo();
            country.countryName = locale.getDisplayCountry(Locale.US);
            country.countryCode = locale.getCountry().toLowerCase();
            if (country.countryName == null || country.countryName.trim().length() <= 0)
                continue;

            boolean bFound = false;
            Iterator<CountryInfo> itor = m_Countries.iterator();
            while(itor.hasNext())
            {
                CountryInfo old = itor.next();
                if (country.countryName.equalsIgnoreCase(old.countryName))
                {
                    bFound = true;
                    break;
                }
            }
            
            if (bFound == false)
                m_Countries.add(country);
        }
        // Sorted before the adapter is created, so spinner positions follow the alphabetical
        // order.
        Collections.sort(m_Countries, new CountryNameComparator());
        // Creating adapter for spinner
        ArrayAdapter<CountryInfo> dataAdapter = new ArrayAdapter<CountryInfo>(this, android.R.layout.simple_spinner_item, m_Countries);
        Spinner spinner = (Spinner)findViewById(R.id.spinner_country);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new CountryOnItemSelectedListener());
        
		Intent intent = getIntent();
		// Reads the same "address" key that this screen returns, so a previous result can be
		// passed back in for editing.
		CAddress addressToEdit = intent.getParcelableExtra("address");
		if (addressToEdit != null) {
			currentAddress = addressToEdit;
			displayAddress(currentAddress);
			selectCountryOf(currentAddress);
		}
        // Keeps the soft keyboard hidden when the screen opens, even though a field has focus.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                );
	}
}
