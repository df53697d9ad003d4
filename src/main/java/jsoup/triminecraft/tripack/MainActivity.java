/*
 * Fetches a remote text document, uses its ADS0 and ADS1 elements as ad unit ids, and walks the
 * user through four pages that alternate with interstitial ads, one page of which installs a
 * bundled Minecraft map. Startup runs onCreate, then preRun, then LoadData (after the storage
 * permission), then MyTask, then tricoderun_MainCode. tricoderun_Index is shared by ShowLay and
 * the ad listener to decide which page comes next. Being offline, being denied the permission or
 * failing the fetch all lead to relaunching at GDPRActivity.
 */
package jsoup.triminecraft.tripack;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import ir.mahdi.mzip.zip.ZipArchive;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainActivity extends AppCompatActivity {
	/**
	 * Created only in tricoderun_MainCode, and the NextBtn handlers read it.
	 */
	private InterstitialAd mInterstitialAd;
	/**
	 * Application context kept statically, used to build the restart PendingIntent and to reach
	 * AlarmManager.
	 */
	public static Context contextS;
	/**
	 * LB is the container that ShowLay makes visible; L0 to L3 are the pages, with at most one
	 * visible at a time.
	 */
	public LinearLayout tricoderun_LB, tricoderun_L0, tricoderun_L1, tricoderun_L2, tricoderun_L3;
	private String tricoderun_Text;
	/**
	 * Index of the page ShowLay shows next, wrapping to 0 after 3.
	 */
	private int tricoderun_Index=0;

	/**
	 * Elements of the fetched document whose text is the banner (ADS0) and interstitial (ADS1) ad
	 * unit id, set in onPostExecute.
	 */
	private Element ADS0, ADS1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contextS = getApplicationContext();
		setContentView(R.layout.activity_main);

		tricoderun_LB = findViewById(R.id.LayB);
		tricoderun_L0 = findViewById(R.id.Lay0);
		tricoderun_L1 = findViewById(R.id.Lay1);
		tricoderun_L2 = findViewById(R.id.Lay2);
		tricoderun_L3 = findViewById(R.id.Lay3);
		// All pages stay hidden until the first interstitial load result shows page 0.
		tricoderun_HideLays();

		// The returned preferences object is discarded.
		getSharedPreferences("localPreferences", MODE_PRIVATE);

		preRun();

		View.OnClickListener tri_rate = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tricoderun_Rate();
			}
		};
		findViewById(R.id.button4).setOnClickListener(tri_rate);
	}

	private void preRun() {
		// When offline, only a dialog is shown; no permission request or fetch happens.
		if (tricoderun_Online(this)) {
			LoadData();
		} else {
			tricoderun_RestartApplication();
		}
	}

	// Copies the bundled map archive into the Minecraft worlds folder and unpacks it there
	private void copyFile(String filename) {
		AssetManager assetManager = getAssets();

		InputStream in = null;
		OutputStream out = null;
		String newFileName = null;
		try {
			in = assetManager.open(filename);
			// The destination name is fixed as map.zip whatever asset name is passed in.
			newFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/games/com.mojang/minecraftWorlds/" + "map.zip";
			out = new FileOutputStream(newFileName);
			byte[] buffer = new byte[1024];
			int read;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
			ZipArchive zipArchive = new ZipArchive();
			zipArchive.unzip(Environment.getExternalStorageDirectory().getAbsolutePath()+"/games/com.mojang/minecraftWorlds/map.zip", Environment.getExternalStorageDirectory().getAbsolutePath() + "/games/com.mojang/minecraftWorlds/", "");
		} catch (Exception e) {
			// Any failure in the copy or the unzip only shows a toast.
			Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e2) {
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Code 1 matches the request made in LoadData.
			case 1: {

				// grantResults can be empty if the request was interrupted, which is treated as a
				// denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					new MyTask().execute();
				} else {
					Intent mStartActivity = new Intent(contextS, GDPRActivity.class);
					int mPendingIntentId = 123456;
					PendingIntent mPendingIntent = PendingIntent.getActivity(contextS, mPendingIntentId, mStartActivity,
							PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager mgr = (AlarmManager) contextS.getSystemService(Context.ALARM_SERVICE);
					// Schedules GDPRActivity about 110 ms ahead and then kills the process, so the
					// app reopens on that screen; FLAG_CANCEL_CURRENT replaces any pending intent
					// with the same id.
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 110, mPendingIntent);
					System.exit(0);
				}
				return;
			}
		}
	}

	void LoadData() {
		// The second branch is the complement of the first, so exactly one of request or fetch
		// happens.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					1);
		} else if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			new MyTask().execute();
		}
	}

	void tricoderun_MainCode() {

		final AdRequest adRequest;
		// When PolicyUser is 1, the "npa" extra is attached; the same request object is reused for
		// the banner, the interstitial and every reload.
		if (GDPRActivity.PolicyUser == 1) {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
		} else {
			adRequest = new AdRequest.Builder().build();
		}

		Toast.makeText(getApplicationContext(), "Loading...", Toast.LENGTH_SHORT).show();

		LinearLayout layout = findViewById(R.id.LayB);
		AdView mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.LARGE_BANNER);
		// ADS0 and ADS1 must be non-null here; getElementById returns null when the id is absent.
		mAdView.setAdUnitId(ADS0.text());
		mAdView.loadAd(adRequest);
		layout.addView(mAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(ADS1.text());

		mInterstitialAd.loadAd(adRequest);
		// The first load result, success or failure, shows page 0 only while the index is still 0,
		// so later reloads do not skip pages; closing an ad advances a page and preloads the next
		// interstitial.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (tricoderun_Index == 0) {
					ShowLay();
				}

			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();

				if (tricoderun_Index == 0) {
					ShowLay();
				}
			}

			@Override
			public void onAdOpened() {

			}

			@Override
			public void onAdLeftApplication() {

			}

			@Override
			public void onAdClosed() {
				ShowLay();
				mInterstitialAd.loadAd(adRequest);

			}
		});

		// Each listed language code loads the asset of the same name, and any other code falls
		// back to "en" (for example "pt" loads "en").
		String Lang_Name = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
		switch (Lang_Name) {
			case "de":
				ReadFromfile(Lang_Name, MainActivity.this);
				break;
			case "en":
				ReadFromfile(Lang_Name, MainActivity.this);
				break;
			case "fr":
				ReadFromfile(Lang_Name, MainActivity.this);
				break;
			case "id":
				ReadFromfile(Lang_Name, MainActivity.this);
				break;
			case "it":
				ReadFromfile(Lang_Name, MainActivity.this);
				break;
			case "ja":
				ReadFromfile(Lang_Name, MainActivity.this);
				break;
			case "ko":
				ReadFromfile(Lang_Name, MainActivity.this);
				break;
			case "nl":
				ReadFromfile(Lang_Name, MainActivity.this);
				break;
			case "ru":
				ReadFromfile(Lang_Name, MainActivity.this);
				break;
			case "es":
				ReadFromfile(Lang_Name, MainActivity.this);
				break;
			case "tr":
				ReadFromfile(Lang_Name, MainActivity.this);
				break;
			default:
				ReadFromfile("en", MainActivity.this);
				break;
		}
	}

	public void ReadFromfile(String fileName, Context context) {
		StringBuilder returnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			// The asset name is the bare language code.
			fIn = context.getResources().getAssets().open(fileName);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			// readLine drops line endings and the lines are concatenated directly, so the asset's
			// own newlines vanish.
			while ((line = input.readLine()) != null) {
				returnString.append(line);
			}
		} catch (Exception e) {
			// On failure the text read so far, possibly empty, is still displayed.
			e.getMessage();
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (fIn != null)
					fIn.close();
				if (input != null)
					input.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}
		tricoderun_Text = returnString.toString();
		// "#####" in the asset text marks a line break
		tricoderun_Text = tricoderun_Text.replace("#####", "<br />");
		TextView textView1 = findViewById(R.id.textView1);
		TextView textView3 = findViewById(R.id.textView3);
		// Both text views receive the same HTML.
		textView1.setText(Html.fromHtml(tricoderun_Text));
		textView3.setText(Html.fromHtml(tricoderun_Text));

	}

	public static boolean tricoderun_Online(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public void tricoderun_RestartApplication() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Dismissing the dialog without the button leaves the activity open with its pages hidden.
		builder.setTitle(getString(R.string.tricoderun_msg_title))
				.setMessage(getString(R.string.tricoderun_msg_text))
				.setCancelable(true)
				.setNegativeButton(getString(R.string.tricoderun_msg_btn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Finishes, schedules GDPRActivity 100 ms ahead, then exits the
								// process.
								finish();
								Intent mStartActivity = new Intent(contextS, GDPRActivity.class);
								int mPendingIntentId = 123456;
								PendingIntent mPendingIntent = PendingIntent.getActivity(contextS, mPendingIntentId, mStartActivity,
										PendingIntent.FLAG_CANCEL_CURRENT);
								AlarmManager mgr = (AlarmManager) contextS.getSystemService(Context.ALARM_SERVICE);
								mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
								System.exit(0);
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void tricoderun_NextBtn1(View view) {

		tricoderun_HideLays();

		// When an ad is shown, the page advance happens in onAdClosed; otherwise it happens
		// immediately.
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			ShowLay();
		}
	}

	public void tricoderun_NextBtn2(View view) {

		tricoderun_HideLays();

		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			ShowLay();
		}
	}

	public void tricoderun_NextBtn3(View view) {

		tricoderun_HideLays();
		// The copy and unzip run on the calling thread before any ad appears.
		copyFile("map.zip");
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			ShowLay();
		}
	}

	public void tricoderun_Rate() {
		// Tries the market scheme first and falls back to the web store page if no app handles it.
		Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
		}
	}

	public void tricoderun_NextBtn4(View view) {
		// The policy page URL is built from the same string resources as the data URL in MyTask.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.xml_serv) + "/" + getString(R.string.id_xml) + "_tripolicy.html")));
	}

	public void tricoderun_HideLays() {
		tricoderun_L0.setVisibility(View.GONE);
		tricoderun_L1.setVisibility(View.GONE);
		tricoderun_L2.setVisibility(View.GONE);
		tricoderun_L3.setVisibility(View.GONE);
	}

	public void ShowLay() {
		tricoderun_LB.setVisibility(View.VISIBLE);
		tricoderun_HideLays();
		// After L3 is shown the index is 4, so the next call resets it to 0, shows L0 and leaves
		// it at 1.
		if (tricoderun_Index >= 4) {
			tricoderun_Index = 0;
		}
		switch (tricoderun_Index) {
			case 0:
				tricoderun_L0.setVisibility(View.VISIBLE);
				break;
			case 1:
				tricoderun_L1.setVisibility(View.VISIBLE);
				break;
			case 2:
				tricoderun_L2.setVisibility(View.VISIBLE);
				break;
			case 3:
				tricoderun_L3.setVisibility(View.VISIBLE);
				break;
		}
		tricoderun_Index++;
	}

	/**
	 * Runs the network fetch in the background, and onPostExecute then runs on the UI thread.
	 */
	class MyTask extends AsyncTask<Void, Void, Void> {

		Document doc;

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// An IOException leaves doc null, which onPostExecute handles.
				doc = Jsoup.connect("http://" + getString(R.string.xml_serv) + "/" + getString(R.string.id_xml) + "/tricoderun_.txt").get();

			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (doc == null) {
				// A failed fetch shows the same restart dialog as being offline.
				tricoderun_RestartApplication();
				return;
			}

			ADS0   = doc.getElementById("ADS0");
			ADS1   = doc.getElementById("ADS1");

			tricoderun_MainCode();
		}
	}
}
