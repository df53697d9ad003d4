/*
 * Decides at launch whether to show a consent screen by matching the phone network's country code
 * against a fixed list of two-letter codes. If the code matches nothing, it opens MainActivity and
 * closes at once. If it matches, or is null or empty, it shows the consent layout, binds the three
 * text views and builds the linked text. Both buttons open MainActivity and finish, but only
 * declining sets the static PolicyUser to 1, which stays readable process-wide after this activity
 * closes.
 */
package jsoup.triminecraft.tripack;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

public class GDPRActivity extends AppCompatActivity {

    /**
     * Entries are lowercase, and onCreate lowercases the network code before comparing, so "DE"
     * still matches "de".
     */
    public static final String[] EEA_list = new String[]{
            "at", "be", "bg", "ch", "cy",
            "cz", "de", "dk", "ee", "es",
            "gr", "fi", "fr", "hu", "ie",
            "is", "it", "li", "lt", "lu",
            "lv", "mt", "nl", "no", "pl",
            "pt", "ro", "se", "si", "sk",
            "gb", "hr"
    };
    private static final String RESULT_GDPR = "result_gdpr";
    private TextView tvText, tvYes, tvNo;
    /**
     * Set to 1 on the first list match; as a static it outlives this activity.
     */
    public static Integer Country_EEA = 0;
    public static Integer PolicyUser = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Network country code in ISO 3166-1 alpha-2 form, e.g. "us"
        String countryIso = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();

        // Null and empty codes both skip the lookup and go to the else branch, which shows the
        // consent screen.
        if (countryIso != null && !countryIso.equals("")) {
            for (int i = 0; i < EEA_list.length; i++) {
                if (EEA_list[i].equals(countryIso.toLowerCase())) {
                    Country_EEA = 1;
                    break;
                }
            }

            if (Country_EEA == 0) {
                // User outside the EEA: no consent screen needed
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                // User inside the EEA
                setContentView(R.layout.activity_gdpr);
                // initViews must run before prepareGDPR, which uses the bound views.
                initViews();
                prepareGDPR();
            }
        } else {
            // Country unknown: treat the user as inside the EEA
            setContentView(R.layout.activity_gdpr);
            initViews();
            prepareGDPR();
        }
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the manifest label is a literal string rather than a resource, so
        // the label text is read directly.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    private void initViews() {
        tvText = findViewById(R.id.tv_text);
        tvYes = findViewById(R.id.tv_yes);
        tvNo = findViewById(R.id.tv_no);
    }

    private void prepareGDPR() {

        // The application name fills the format argument in gdpr_main_text.
        String text = getString(R.string.gdpr_main_text, getApplicationName(this));

        // The link covers exactly the phrase "Learn more.": if it starts at index 40, the span
        // runs from 40 to 51, end exclusive.
        int textlength = "Learn more.".length();
        int indexOfSite = text.indexOf("Learn more.");
        int finishsubstring = indexOfSite + textlength;

        SpannableString str = new SpannableString(text);
        // The link address is assembled from two string resources around fixed text.
        str.setSpan(new URLSpan("http://" + getString(R.string.xml_serv) + "/" + getString(R.string.id_xml) + "_policy_quadro.html"), indexOfSite, finishsubstring, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod, taps on the URLSpan would not open the link.
        tvText.setMovementMethod(LinkMovementMethod.getInstance());
        tvText.setText(str);


        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GDPRActivity.this, MainActivity.class);

                startActivity(intent);
                finish();
            }
        });

        // tvNo

        String strno = getString(R.string.gdpr_disagree).toUpperCase();
        SpannableString underlinedNo = new SpannableString(strno);
        // Underlines the whole uppercased label, from 0 to its length.
        underlinedNo.setSpan(new UnderlineSpan(), 0, underlinedNo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvNo.setText(underlinedNo, TextView.BufferType.SPANNABLE);

        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only declining sets PolicyUser to 1, for non-personalised ads.
                PolicyUser = 1;

                Intent intent = new Intent(GDPRActivity.this, MainActivity.class);

                startActivity(intent);
                finish();
            }
        });


        String strclose = getString(R.string.gdpr_close).toUpperCase();
        SpannableString underlinedClose = new SpannableString(strclose);
        underlinedClose.setSpan(new UnderlineSpan(), 0, underlinedClose.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    }


}
