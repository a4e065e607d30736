/*
 * Reads the countries XML resource into ContactItem records, one for each start tag with more than
 * two attributes, and sorts them with KeyComparator. loadCountries must run before getCountries,
 * which returns null until then and the same list instance afterwards.
 */
package com.ralnerex.android.xms.helpers;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.ralnerex.android.xms.R;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Load country codes from XML.
 */
public class CountryCodeLoader {

    private static final String TAG = CountryCodeLoader.class.getSimpleName();
    private List<ContactItem> countries;

    public final void loadCountries(Context context) {
        // Each call replaces the list; 300 is only an initial capacity.
        countries = new ArrayList<ContactItem>(300);
        XmlResourceParser xml = context.getResources().getXml(R.xml.countries);
        try {
            int eventType = xml.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xml.getAttributeCount() > 2) {
                    String code = xml.getAttributeValue(null, "code");
                    String name = xml.getAttributeValue(null, "name");
                    String prefix = xml.getAttributeValue(null, "prefix");
                    String placeholder = "";
                    boolean showAreaCodeLabel = false;
                    // placeholder and showAreaCodeLabel are read only when a fourth attribute
                    // exists; otherwise they stay an empty string and false. Boolean.valueOf is
                    // true only for "true" in any letter case, so any other text means false.
                    if (xml.getAttributeCount() > 3) {
                        String placeholderParam = xml.getAttributeValue(null, "placeholder");
                        if (placeholderParam != null) {
                            placeholder = placeholderParam;
                        }
                        String showAreaCodeLabelParam = xml.getAttributeValue(null, "showAreaCodeLabel");
                        if (showAreaCodeLabelParam != null) {
                            showAreaCodeLabel = Boolean.valueOf(showAreaCodeLabelParam);
                        }
                    }
                    countries.add(new ContactItem(code, name, prefix, placeholder, showAreaCodeLabel));
                }
                eventType = xml.next();
            }
        } catch (XmlPullParserException ex) {
            Log2.error(TAG, "Error on parsing countries XML", ex);
        } catch (IOException ex) {
            Log2.error(TAG, "Error on parsing countries XML", ex);
        } finally {
            // The parser is closed on every path, including errors.
            xml.close();
        }

        Collections.sort(countries, new KeyComparator(this));
    }

    public final List<ContactItem> getCountries() {
        return countries;
    }
}
