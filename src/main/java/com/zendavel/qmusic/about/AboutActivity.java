/*
 * Builds the About screen, which shows the installed version and five text rows that each open
 * their own detail activity when tapped. The screen also offers an options menu whose feedback
 * item starts an email with device details. onCreate fills the views through ininLayout, then
 * builds the version line from PackageManager data and string resources, and then configures the
 * action bar. The shared click listener picks the target activity by view id. sendFeedbackMail is
 * static, so other screens can start the same feedback flow with only a Context.
 */
package com.zendavel.qmusic.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.tutkcontroller.VlinkController;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is the activity for showing information about QMusic.
 *
 */

public class AboutActivity extends BaseActionBarActivity {

    /**
     * Prefix for every DebugLog line written by this class, including the ones from the static
     * sendFeedbackMail.
     */
    private static final String TAG = "AboutActivity - ";

    /**
     * Action set on the Intent that opens the tutorial from this screen, so that activity can tell
     * the About page launched it.
     */
    public static final String ACTION_ABOUT_PAGE = "aboutpage";

    /**
     * This is safe as a field initializer because the instance exists before onCreate. The
     * listener below uses it to build explicit Intents.
     */
    private Context mContext = this;

    /**
     * Kept as fields only so ininLayout can attach the shared click listener; nothing else reads
     * them after setup.
     */
    private TextView mTextViewIntroduction;
    private TextView mTextViewRequirements;
    private TextView mTextViewDisclaimer;
    private TextView mTextViewAboutQnap;
    private TextView mTextViewLicense;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The listener field is set during construction, so it is already non-null when ininLayout
        // attaches it here.
        ininLayout();
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            // Gives, for example, the version label, then the colon string, then "1.2.0" when
            // packageInfo.versionName is "1.2.0".
            String versionName = getResources().getString(R.string.version)
                            + getResources().getString(R.string.colon) + packageInfo.versionName;
            TextView versionInfo = (TextView) findViewById(R.id.versionText);

            // Adds a dot, the build_date resource and ".alpha" only when
            // VlinkController.useAlphaSite() is true, so the line ends "1.2.0.<build_date>.alpha"
            // on the alpha site.
            String versionfinally = new StringBuilder()
            .append(versionName)
            .append(".")
            .append(getResources().getString(R.string.build_date))
            .append(VlinkController.useAlphaSite() ? ".alpha" : "")
            .toString();

            versionInfo.setText(versionfinally);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the versionText view keeps its layout text; the catch does not return, so
            // action bar setup below still runs.
            DebugLog.log(e);
        }

        // mActionBar comes from BaseActionBarActivity and may be null, so up navigation and the
        // title are set only when it exists.
        if(mActionBar!=null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.about);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true when the feedback item is handled here. Every other item goes to the base
        // class, whose result is returned as is.
        boolean isReturn = true;
        switch (item.getItemId()) {
            case R.id.action_feedback:
                sendFeedbackMail(this);
                break;
            default:
                isReturn = super.onOptionsItemSelected(item);
                break;
        }

        return isReturn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the media route item if the inflated menus contain it. findItem returns null
        // otherwise, hence the check.
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        if(item!=null) {
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Looks up the five text rows and gives each the same listener. A missing id in activity_about
     * would throw here.
     */
    private void ininLayout() {
        mTextViewIntroduction = (TextView) findViewById(R.id.introductionText);
        mTextViewIntroduction.setOnClickListener(infoClickEvent);

        mTextViewRequirements = (TextView) findViewById(R.id.requirementText);
        mTextViewRequirements.setOnClickListener(infoClickEvent);

        mTextViewDisclaimer = (TextView) findViewById(R.id.disclaimerText);
        mTextViewDisclaimer.setOnClickListener(infoClickEvent);

        mTextViewAboutQnap = (TextView) findViewById(R.id.aboutqnapText);
        mTextViewAboutQnap.setOnClickListener(infoClickEvent);

        mTextViewLicense = (TextView) findViewById(R.id.licenseText);
        mTextViewLicense.setOnClickListener(infoClickEvent);

    }

    private View.OnClickListener infoClickEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            DebugLog.log(TAG + "infoClickEvent, v.getId(): " + v.getId());
            // Each case starts one detail activity by explicit class. An unknown id falls to
            // default and does nothing.
            switch(v.getId()){
            case R.id.introductionText:
                Intent intentTutorial = new Intent();
                // Only the tutorial Intent carries an action, marking that it was opened from this
                // page.
                intentTutorial.setAction(ACTION_ABOUT_PAGE);
                intentTutorial.setClass(mContext, TutorialWithCommActivity.class);
                startActivity(intentTutorial);
                break;
            case R.id.requirementText:
                Intent intentRequirement = new Intent();
                intentRequirement.setClass(mContext, RequirementsActivity.class);
                startActivity(intentRequirement);
                break;
            case R.id.disclaimerText:
                Intent intentDisclaimer = new Intent();
                intentDisclaimer.setClass(mContext, DisclaimerActivity.class);
                startActivity(intentDisclaimer);
                break;
            case R.id.aboutqnapText:
                Intent intentAboutQNAP = new Intent();
                intentAboutQNAP.setClass(mContext, AboutQNAPActivity.class);
                startActivity(intentAboutQNAP);
                break;
            case R.id.licenseText:
                Intent intentLicense = new Intent();
                intentLicense.setClass(mContext, LicenseActivity.class);
                startActivity(intentLicense);
                break;
            default:
                break;
            }
        }
    };

    public static void sendFeedbackMail(Context context) {
        try {
            // Reads versionName for the report body. If the package lookup fails, nothing is sent
            // and the exception is only logged.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            DebugLog.log(TAG + "sendFeedbackMail");
            Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
            // The timestamp uses the default locale and time zone, in square brackets, and is
            // appended to the subject line.
            SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");
            String stringDateFormat = dateFormat.format(new Date());
            String appName = context.getResources().getString(R.string.app_name);
            String subject = new StringBuilder()
                            .append(appName)
                            .append(" issue report ")
                            .append(stringDateFormat)
                            .toString();

            // The body starts with a blank line, the prompt asking for details and an empty line,
            // leaving room to type above the three bracketed lines for version, manufacturer and
            // model, and Android release.
            String contents = "\n" + context.getString(R.string.str_please_provide_detail_information) + "\n\n";
            contents = new StringBuilder()
            .append(contents)
            .append("[").append(appName).append(" Version: ").append(packageInfo.versionName).append("]").append("\n")
            .toString();
            contents = new StringBuilder()
            .append(contents)
            .append("[").append("Device Information").append(": ").append(Build.MANUFACTURER)
            .append(" ").append(Build.MODEL).append("]").append("\n")
            .toString();
            contents = new StringBuilder()
            .append(contents)
            .append("[").append("Android version").append(": ").append(Build.VERSION.RELEASE).append("]").append("\n")
            .toString();

            sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendEmailIntent.putExtra(Intent.EXTRA_TEXT, contents);

            // There is a single fixed recipient. EXTRA_EMAIL expects a String array, not a single
            // String.
            String[] emailTo = {"feedback@support.example"};

            sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
            // With the rfc822 MIME type the chooser lists apps that handle email messages. A null
            // title lets the system use its default chooser title.
            sendEmailIntent.setType("message/rfc822");
            context.startActivity(Intent.createChooser(sendEmailIntent, null));
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.log(e);
        }
    }
}
