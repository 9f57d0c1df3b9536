/*
 * Lists third-party components with their licenses; in each row the license name is a tappable
 * link. onCreate loads the layout, sets up the action bar and calls initUI. initUI formats a
 * heading with the app name, then fills seven rows through setHyberLink, each pairing a component
 * name resource with a license name resource and one of the URL constants.
 */
package com.zendavel.qmusic.about;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;

public class LicenseActivity extends BaseActionBarActivity {

    /**
     * One field per license row. Each is set only in initUI and read nowhere else.
     */
    private TextView mTextLicense1 = null;
    private TextView mTextLicense2 = null;
    private TextView mTextLicense3 = null;
    private TextView mTextLicense4 = null;
    private TextView mTextLicense5 = null;
    private TextView mTextLicense6 = null;
    private TextView mTextLicense7 = null;

    /**
     * Target URLs for the link spans; several rows share the same constant.
     */
    public static final String APACHE20_LINK = "http://www.apache.org/licenses/LICENSE-2.0.html";
    public static final String MIT_LINK = "http://opensource.org/licenses/mit-license.php";
    public static final String BSD_LINK = "http://opensource.org/licenses/BSD-2-Clause";
    public static final String LGPL_LINK = "http://www.gnu.org/licenses/lgpl-2.1.txt";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_license);
        if(mActionBar!=null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.license);
        }
        initUI();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        if(item!=null) {
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void initUI(){

        // The app name is passed as a format argument into the license_content resource, so that
        // string must contain a matching placeholder.
        String contentTextTitle = String.format(getResources().getString(R.string.license_content), getResources().getString(R.string.app_name));
        TextView textTitle = (TextView) findViewById(R.id.contentText);
        textTitle.setText(contentTextTitle);

        // license 1
        mTextLicense1 = (TextView) findViewById(R.id.contentText1);
        // Row 1 pairs the component name with the Apache 2.0 text and link; rows 3 to 6 reuse the
        // same license.
        setHyberLink(R.string.oi_file_manager,R.string.apache2,APACHE20_LINK,mTextLicense1);

        // license 2
        mTextLicense2 = (TextView) findViewById(R.id.contentText2);
        setHyberLink(R.string.clink210,R.string.bsd,BSD_LINK,mTextLicense2);

        // license 3
        mTextLicense3 = (TextView) findViewById(R.id.contentText3);
        setHyberLink(R.string.commonscodec15,R.string.apache2,APACHE20_LINK,mTextLicense3);

        // license 4
        mTextLicense4 = (TextView) findViewById(R.id.contentText4);
        setHyberLink(R.string.commonsio14,R.string.apache2,APACHE20_LINK,mTextLicense4);

        // license 5
        mTextLicense5 = (TextView) findViewById(R.id.contentText5);
        setHyberLink(R.string.microlog4android,R.string.apache2,APACHE20_LINK,mTextLicense5);

        // license 6
        mTextLicense6 = (TextView) findViewById(R.id.contentText6);
        setHyberLink(R.string.universal_image_loader_library,R.string.apache2,APACHE20_LINK,mTextLicense6);

        mTextLicense7 = (TextView) findViewById(R.id.contentText7);
        // The last row uses the LGPL 2.1 text and link.
        setHyberLink(R.string.libvlc,R.string.lgpl21,LGPL_LINK,mTextLicense7);

    }

    /**
     * Joins the component name and the license name into one string and attaches a URLSpan
     * covering only the license part.
     */
    private void setHyberLink(int nameId, int linkId, String licenseLink,TextView textviewLicense){
        String textName = getResources().getString(nameId);
        String textLicense = getResources().getString(linkId);
        String allText = textName+textLicense;
        SpannableString sp = new SpannableString(allText);
        URLSpan urlSpan = new URLSpan(licenseLink);
        // The span runs from the end of the name to the end of the text. For a 5-character name
        // plus "Apache 2.0" that is [5, 15), so only the license words are linked.
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
        sp.setSpan(urlSpan, textName.length(), allText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textviewLicense.setText(sp);
        // Without LinkMovementMethod the URLSpan is drawn but taps do not open the link.
        textviewLicense.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
