/*
 * Shows a static about screen. onCreate binds the toolbar, four section headers, four body texts
 * and a version label, and applies fonts obtained from FontCache. It also turns email addresses in
 * the EULA text into links. The toolbar's up arrow goes through the normal back behaviour, and the
 * two link handlers open fixed web pages through an ACTION_VIEW intent.
 */
package com.cydelia.smartconnect.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.util.FontCache;

public class AboutActivity extends AppCompatActivity {

    /**
     * Public view references that are filled once in onCreate; nothing else in this class reads
     * them after setup.
     */
    public TextView aboutAppHeader, eulaHeader, privacyPolicyHeader, termsAndConditionsHeader, aboutAppText, eulaText, privacyPolicyText, textTermsAndConditions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.appBarTitle);
        toolbarTitle.setTypeface(FontCache.get("fonts/Montserrat-Bold.ttf", this));
        setSupportActionBar(toolbar);
        // The toolbar's built-in title is blanked because the visible title is the appBarTitle
        // TextView inside the toolbar.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        aboutAppHeader = (TextView) findViewById(R.id.aboutAppHeader);
        aboutAppHeader.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));
        eulaHeader = (TextView) findViewById(R.id.eulaHeader);
        eulaHeader.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));
        privacyPolicyHeader = (TextView) findViewById(R.id.privacyPolicyHeader);
        privacyPolicyHeader.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));
        termsAndConditionsHeader = (TextView) findViewById(R.id.termsAndConditionsHeader);
        termsAndConditionsHeader.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));

        // setLetterSpacing exists only from API 21 (Lollipop), so older devices keep the default
        // spacing instead of hitting a missing method.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            aboutAppHeader.setLetterSpacing(0.1f);
            eulaHeader.setLetterSpacing(0.1f);
            privacyPolicyHeader.setLetterSpacing(0.1f);
            termsAndConditionsHeader.setLetterSpacing(0.1f);
        }

        aboutAppText = (TextView) findViewById(R.id.aboutAppText);
        aboutAppText.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", this));
        eulaText = (TextView) findViewById(R.id.eulaText);
        eulaText.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", this));
        privacyPolicyText = (TextView) findViewById(R.id.privacyPolicyText);
        privacyPolicyText.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", this));
        textTermsAndConditions = (TextView) findViewById(R.id.textTermsAndConditions);
        textTermsAndConditions.setTypeface(FontCache.get("fonts/OpenSans-Italic.ttf", this));

        TextView versionTextView = (TextView) findViewById(R.id.version_name_text_view);
        versionTextView.setTypeface(FontCache.get("fonts/Montserrat-Regular.ttf", this));
        versionTextView.setText("Version: 1.4_release");

        // Looks up the same eulaText view again. Linkify scans its current text and wraps any
        // email addresses in clickable spans, so this must run after the layout text is in place.
        TextView eula = (TextView) findViewById(R.id.eulaText);
        Linkify.addLinks(eula, Linkify.EMAIL_ADDRESSES);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // android.R.id.home is the up arrow enabled above. Returning true marks the item as
            // handled, and false leaves unknown items to other handlers.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Public and takes a View so it can be named as an onClick handler in the layout XML.
     */
    public void onPrivacyPolicyClicked(View view) {
        loadUrl("https://www.vendor.example/app-privacy-policy/");
    }

    public void onTermsAndConditionsClicked(View view) {
        loadUrl("https://www.vendor.example/app-terms-of-use/");
    }

    /**
     * Builds an implicit ACTION_VIEW intent from the parsed URI, so the system picks the app that
     * opens the page.
     */
    private void loadUrl(String URL) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(URL));
        startActivity(intent);
    }
}
