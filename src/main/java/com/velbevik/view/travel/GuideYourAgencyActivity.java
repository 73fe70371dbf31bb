/*
 * Shows the current group's agency card. initBilling inflates the layout, wires the info button
 * and loads GroupInfo.loadCurrent on an AsyncTask. onPostExecute fills the title, a comma-joined
 * address and the logo, hides each contact row with an empty field and gives the rest click
 * listeners built from the activity and the group. When there is an HTML description it is
 * rendered in a WebView created at runtime. The static handle methods receive the activity and
 * group as arguments, run the dial, mail, web dialog and browser actions, and log any exception
 * instead of throwing.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Description;
import com.velbevik.poi.GroupInfo;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.web.HtmlUtils;
import com.velbevik.view.web.WebViewDialog;

import java.io.File;

/**
 * Show about agency information activity
 */
public class GuideYourAgencyActivity extends BaseMtripActivity {
	
	/**
	 * Created only when the group has a description, so it may still be null in onDestroy.
	 */
	protected WebView webView;
	private LinearLayout webContainer;
	
	@Override
	public final void onBackNavigate() {
		finish();
	}

	@Override
	public void onDestroy() {
		// The runtime WebView is destroyed and removed from its container once the screen goes
		// away, so its resources are released.
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		if (webContainer != null) {
			webContainer.removeAllViews();
			webContainer = null;
		}
	}
	
	/**
	 * Appends part to onto, adding ", " only when both are non-empty; for example, "Main St 1",
	 * then an empty second line, then "1234" and "Springfield" give "Main St 1, 1234,
	 * Springfield".
	 */
	private static String joinAddressPart(String part, String onto) {
		if (!StringUtils.isEmpty(part)) {
		if (!StringUtils.isEmpty(onto)) {
				onto += ", ";	
			}
			onto += part;
		}
		return onto;
	}

	@Override
	public final void initBilling(Bundle savedInstanceState) {
		super.initBilling(savedInstanceState);
    	setContentView(R.layout.guide_your_agency_activity);
    	Analytics.trackScreen("Message-agency");
    	View infoIB = findViewById(R.id.infoIB);
    	infoIB.setOnClickListener(new GuideYourAgencyClickListener(this));
		// A null group, whether missing or from a logged exception, leaves the layout as inflated.
		new AsyncTask<Void, Void, GroupInfo>() {

			@Override
			protected void onPostExecute(final GroupInfo group) {
				super.onPostExecute(group);
				if (group == null || isFinishing()) {
					return;
				}
				Context context = getApplicationContext();
				((TextView) findViewById(R.id.titleTV)).setText(group.name);
				String address = "";
				// Parts are joined in a fixed order, and empty ones are skipped, so no stray
				// commas appear.
				address = joinAddressPart(group.address1, address);
				address = joinAddressPart(group.address2, address);
				address = joinAddressPart(group.zip, address);
				address = joinAddressPart(group.city, address);
				address = joinAddressPart(group.country, address);
				
				ImageView logoView = (ImageView) findViewById(R.id.hearderLogoIV);
		    	logoView.getLayoutParams().width = AppPreferences.getInstance(context).screenWidth / 2;
				
				((TextView) findViewById(R.id.addressTV)).setText(address);
				String path = StoragePaths.get(context).getImagesDir()+"/"+StringUtils.cacheKey(group.pictureUrl);
				// The logo is hidden only when there is neither a cached file nor a URL; with a
				// cached file but an empty URL, the load still starts and the view is then hidden.
				if (!new File(path).exists() && StringUtils.isEmpty(group.pictureUrl)) {
					logoView.setVisibility(View.GONE);
				} else {
					PictureLoader.load(StringUtils.cacheKey(group.pictureUrl), group.pictureUrl, logoView, StoragePaths.get(context).getImagesDir());
					if (StringUtils.isEmpty(group.pictureUrl)) {
						logoView.setVisibility(View.GONE);
					}
				}
				// Each contact row is hidden when its field is empty; otherwise it gets a listener
				// holding this activity and the loaded group.
				if (StringUtils.isEmpty(group.phone)) {
					findViewById(R.id.phoneITV).setVisibility(View.GONE);
				} else {
					findViewById(R.id.phoneITV).setOnClickListener(new GuideYourAgencyAgencyClickListener(GuideYourAgencyActivity.this, group));
				}
				if (StringUtils.isEmpty(group.email)) {
					findViewById(R.id.mailITV).setVisibility(View.GONE);
				} else {
					findViewById(R.id.mailITV).setOnClickListener(new GuideYourAgencySecondClickListener(GuideYourAgencyActivity.this, group));
				}
				if (StringUtils.isEmpty(group.website)) {
					findViewById(R.id.websiteITV).setVisibility(View.GONE);
				} else {
					findViewById(R.id.websiteITV).setOnClickListener(new GuideYourAgencyThirdClickListener(GuideYourAgencyActivity.this, group));
				}
				if (StringUtils.isEmpty(group.twitterPage)) {
					findViewById(R.id.twitterITV).setVisibility(View.GONE);
				} else {
					findViewById(R.id.twitterITV).setOnClickListener(new GuideYourAgencyFourthClickListener(GuideYourAgencyActivity.this, group));
				}
				if (StringUtils.isEmpty(group.facebookPage)) {
					findViewById(R.id.facebookITV).setVisibility(View.GONE);
				} else {
					findViewById(R.id.facebookITV).setOnClickListener(new GuideYourAgencyFifthClickListener(GuideYourAgencyActivity.this, group));
				}
				// With no description the whole groupInfoLL section is hidden; otherwise the
				// WebView is built in code and added to webviewLL.
				if (StringUtils.isEmpty(group.description)) {
					findViewById(R.id.groupInfoLL).setVisibility(View.GONE);
				} else {
					webContainer = (LinearLayout) findViewById(R.id.webviewLL);
					webView = new WebView(GuideYourAgencyActivity.this);
					HtmlUtils.configure(webView);
					// PDF links are downloaded and opened, and true stops the WebView loading
					// them. Other links show the open-in-browser prompt and also return true, so the
					// WebView keeps showing the description.
					webView.setWebViewClient(new WebViewClient() {
				    	@Override
				        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				    		// Any exception is logged and false is returned, which lets the
				    		// WebView load the URL itself.
				    		try {
					    		if (url != null && url.endsWith(".pdf")) {
					        		GuideLauncher.downloadAndOpenPdf(GuideYourAgencyActivity.this, url);
					        		return true;
					    		} else if (url != null && Uri.parse(url) != null) {
					    			AppNavigator.showProgressDialog(getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.OK), 
					    					getString(R.string.Link_will_be_opened_in_STRING__, "Browser"), R.string.Link_will_be_opened_in_STRING__, url);
					    			return true;
					    		}
				    		} catch (Exception e) {
				    			AppUtils.logError(e, false);
				    		}
				    		return false;
				        }
					});
					// replaceAll is case-sensitive, so only an exact "<BR>" is lowercased before
					// HtmlUtils builds the page.
					String footerText = HtmlUtils.buildHtml(context, group.description.replaceAll("<BR>", "<br>"), "", GuideYourAgencyActivity.this, false, false);
					webView.loadDataWithBaseURL(null, footerText, "text/html", "UTF-8", "about:blank");
					webContainer.addView(webView);
				}
			}

			@Override
			protected GroupInfo doInBackground(Void... params) {
				try {
					return GroupInfo.loadCurrent(SharePostDao.getInstance(getApplicationContext()));
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}
				return null;
			}
		}.execute();
	}

	static void handleClick(GuideYourAgencyActivity activity) {
		Context context = activity.getApplicationContext();
		AppNavigator.showWebPage(activity.getSupportFragmentManager(),
				Description.loadCategoryText(SharePostDao.getInstance(activity.getApplicationContext()), 6),
				activity.getString(R.string.About), "file://" + StoragePaths.get(context).getRootDir() + "/files", -1, true, false);
	}

	/**
	 * Removes the span from the first "(" to the last ")" and every space before dialing; for
	 * example, "+47 (0) 22 33" becomes "tel:+472233". A ")" that comes before "(" makes
	 * subSequence throw, so the error is logged and nothing is dialed.
	 */
	static void handleAgencyClick(GuideYourAgencyActivity activity, GroupInfo group) {
		try {
			String phone = group.phone;
			if (phone == null) {
				return;
			}
			int indexOf = phone.indexOf("(");
			int lastIndexOf = phone.lastIndexOf(")");
			if (indexOf != -1 && lastIndexOf != -1) {
				lastIndexOf++;
				// drop the part in brackets before dialing
				phone = phone.replace(phone.subSequence(indexOf, lastIndexOf), "");
			}
			AppUtils.dialPhone(activity, "tel:" + phone.replace(" ", ""));
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * There is no empty check here; the mail row is already hidden when the email is empty.
	 */
	static void handleSecondClick(GuideYourAgencyActivity activity, GroupInfo group) {
		AppUtils.sendEmail(group.email, activity);
	}

	/**
	 * The website opens inside a WebViewDialog, while the Twitter and Facebook pages go to the
	 * external browser.
	 */
	static void handleThirdClick(GuideYourAgencyActivity activity, GroupInfo group) {
		try {
			if (group.website != null && group.website.length() > 0 && Uri.parse(group.website) != null) {
				WebViewDialog.showDialog(activity.getSupportFragmentManager(), -1, group.website, false, true, false);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	static void handleFourthClick(GuideYourAgencyActivity activity, GroupInfo group) {
		try {
			// Empty pages are skipped, and parse errors are logged.
			if (StringUtils.isEmpty(group.twitterPage)) {
				return;
			}
			if (Uri.parse(group.twitterPage) != null) {
				AppNavigator.openUrlInBrowser(group.twitterPage, activity);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	static void handleFifthClick(GuideYourAgencyActivity activity, GroupInfo group) {
		try {
			// Null and empty values are checked here directly, not through StringUtils.
			if (group.facebookPage != null && group.facebookPage.length() > 0 && Uri.parse(group.facebookPage) != null) {
				AppNavigator.openUrlInBrowser(group.facebookPage, activity);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}
}
