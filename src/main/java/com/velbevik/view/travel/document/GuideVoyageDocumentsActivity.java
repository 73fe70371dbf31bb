/*
 * Shows a trip's documents in a swipeable pager and lets the user share the page on screen. On
 * create, the activity starts loader 0, which reads the documents JSON from storage in the
 * background and turns each entry that has a url into a DocumentData. onLoadFinished hands that
 * list to DocumentsPagerAdapter, which builds each page through DocumentDialog.createViewer. The
 * nested fragments each render one document: plain text read from a file, a zoomable picture, a
 * front and back pair decoded from base64 inside a JSON argument, or a title with a button that
 * opens the file in another app. Sharing copies the current file to a temp path on a background
 * task and sends the copy with an ACTION_SEND intent.
 */
package com.velbevik.view.travel.document;

import android.common.view.SlidingTabLayout;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Priority;
import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.download.DocumentData;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.document.DocumentDialog;
import com.velbevik.view.fragment.dialog.document.model.DocumentItem;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GuideVoyageDocumentsActivity extends BaseMtripActivity implements
    androidx.loader.app.LoaderManager.LoaderCallbacks<ArrayList<DocumentData>> {
	/**
	 * Shows a text document: the file at path/imageFileName is read off the main thread once the
	 * activity exists, and the text goes into descriptionView, which onCreateView must have set
	 * first.
	 */
	public static final class TextDocumentFragment extends BaseMtripFragment {
		String filePath;
		String imageFileName;
		String imageUrl;
		private TextView descriptionView;

		final class LoadTextTask extends AsyncTask<Void, Void, String> {

			@Override
			protected String doInBackground(final Void... params) {
				return loadText();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// The task can finish after the host activity is gone, so the view is left alone
				// then.
				if (isActivityGone()) {
					return;
				}

				if (descriptionView != null) {
					// A null result is shown as empty text.
					descriptionView.setText(StringUtils.nullToEmpty(result));
				}
			}

			/**
			 * The path is filePath + "/" + imageFileName, e.g. "/docs" and "doc_7" give
			 * "/docs/doc_7"; any read error is swallowed and yields an empty string.
			 */
			private String loadText() {
				String result = "";
				try {
					result = StringUtils.readFile(new StringBuilder(filePath).append(
							"/").append(imageFileName).toString());
				} catch (Exception e) {
				}
				return result;
			}
		}

		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Started here so that the arguments read in onAttach and the view found in
			// onCreateView are both ready; each call reads the file again.
			final LoadTextTask async = new LoadTextTask();
			async.execute();
		}

		@Override
		public void onAttach(final Context context) {
			super.onAttach(context);

			Bundle bundle = getArguments();
			// Each field falls back to "" only when there are no arguments at all; a key absent
			// from existing arguments still gives null.
			filePath = bundle != null ? bundle.getString("path") : "";
			imageFileName = bundle != null ? bundle
					.getString("imageFileName") : "";
			imageUrl = bundle != null ? bundle
					.getString("url") : "";

		}

		@Override
		public View onCreateView(final LayoutInflater inflater,
				final ViewGroup container, final Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.guide_documents_txt_layout,
					container, false);
			descriptionView = (TextView) view.findViewById(R.id.descriptionTV);
			return view;
		}

	}

	/**
	 * Shows one picture in a pinch-zoom view, loaded by PictureLoader from the local folder or the
	 * url at immediate priority.
	 */
	public static final class PhotoFragment extends BaseMtripFragment {
		String filePath;
		String imageFileName;
		String imageUrl;

		@Override
		public void onAttach(final Context context) {
			super.onAttach(context);

			Bundle bundle = getArguments();
			filePath = bundle != null ? bundle.getString("path") : "";
			imageFileName = bundle != null ? bundle
					.getString("imageFileName") : "";
			imageUrl = bundle != null ? bundle
					.getString("url") : "";

		}

		@Override
		public View onCreateView(final LayoutInflater inflater,
				final ViewGroup container, final Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.guide_voyage_documents_photos,
					container, false);
			return view;
		}

		@Override
		public void onViewCreated(final View view,
				final Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			ImageViewTouch imageViewTouc = (ImageViewTouch) view
					.findViewById(R.id.picturePIV);
			imageViewTouc.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
			// With no file name there is nothing to load, so any earlier bitmap is cleared
			// instead.
			if (!StringUtils.isEmpty(imageFileName)) {
				PictureLoader.load(imageFileName, imageUrl, imageViewTouc, filePath, Priority.IMMEDIATE);
			} else {
				imageViewTouc.setImageBitmap(null);
			}

		}

	}

	/**
	 * Shown for documents the app cannot render: it displays the title and hands clicks to
	 * OpenWithSystemAppClickListener, which reads filePath, imageFileName and imageUrl straight
	 * from this fragment, so onAttach must have set them before any click.
	 */
	public static final class UnsupportedDocumentFragment extends BaseMtripFragment {
		String filePath;
		String imageFileName;
		String imageUrl;
		String title;

		@Override
		public void onAttach(final Context context) {
			super.onAttach(context);

			Bundle bundle = getArguments();
			filePath = bundle != null ? bundle
			    .getString("path") : "";
			imageFileName = bundle != null ? bundle
					.getString("imageFileName") : "";
			imageUrl = bundle != null ? bundle
					.getString("url") : "";
			title = bundle != null ? bundle.getString("title") : "";

		}

		@Override
		public View onCreateView(final LayoutInflater inflater,
				final ViewGroup container, final Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.guide_documents_no_internal_renderer_layout, container, false);
			((TextView)view.findViewById(R.id.titleTv)).setText(title);
			view.findViewById(R.id.openWithSystemAppBtn).setOnClickListener(new OpenWithSystemAppClickListener(this));
			return view;
		}

	}

	/**
	 * Shows a front and a back picture, both carried as base64 strings inside the JSON text of the
	 * blobData argument; tapping either picture opens AlbumDialog through the two click listeners.
	 */
	public static final class DoublePhotosFragment extends BaseMtripFragment {

		private ImageView frontImageView;
		private ImageView backImageView;

		@Override
		public View onCreateView(final LayoutInflater inflater,
				final ViewGroup container, final Bundle savedInstanceState) {
			View view = inflater.inflate(
					R.layout.guide_voyage_documents_double_photos, container,
					false);
			return view;
		}

		@Override
		public void onViewCreated(final View view, final Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			frontImageView = (ImageView) view.findViewById(R.id.pictureFrontIV);
			backImageView = (ImageView) view.findViewById(R.id.pictureBackIV);

            frontImageView.setOnClickListener(new FrontPictureClickListener(this));
            backImageView.setOnClickListener(new BackPictureClickListener(this));
		}

		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Only the JSON parsing runs in the background; the base64 decoding in setBase64Image
			// runs on the main thread in onPostExecute.
			AsyncTask<Void, Void, org.json.JSONObject> task = new AsyncTask<Void, Void, org.json.JSONObject>() {

				@Override
				protected org.json.JSONObject doInBackground(Void... arg0) {
					return parseBlobData();
				}

				private org.json.JSONObject parseBlobData() {
					org.json.JSONObject result = null;
					try {
						Bundle bundle = DoublePhotosFragment.this.getArguments();
						result = new org.json.JSONObject(
								bundle.getString("blobData"));
					} catch (Exception e) {
						// Absent arguments or malformed JSON are logged and give null, which
						// leaves both pictures untouched.
						AppUtils.logError(e, false);
					}
					return result;
				}

				@Override
				protected void onPostExecute(org.json.JSONObject result) {
					super.onPostExecute(result);

					// Skips the update once the activity has gone, since onDestroy may already
					// have cleared both image views.
					if (isActivityGone()) {
						return;
					}

					if (result != null) {
						// optString gives "" for an absent key, and setBase64Image then just hides
						// that view.
						setBase64Image(frontImageView,
								result.optString("front_image"));
						setBase64Image(backImageView,
								result.optString("back_image"));
					}
				}
			};

			task.execute();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			frontImageView = null;
			backImageView = null;
		}

	}

    /**
     * Hides the view first so it stays hidden on an empty string or a decode error, and shows it
     * only after a bitmap is set. If the bytes are not an image, BitmapFactory returns null and
     * the view becomes visible but empty.
     */
    public static void setBase64Image(final ImageView imageView, final String base64Image) {
        try {
        	imageView.setVisibility(View.GONE);
        	if (StringUtils.isEmpty(base64Image)) {
        		return;
        	}
            byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
                    decodedString.length);
            imageView.setImageBitmap(decodedByte);
            imageView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

	ViewPager viewPager;
	SlidingTabLayout tabLayout;
	/**
	 * Page to open once the tabs are laid out, taken from the "facebook-session" intent extra (0
	 * when absent); set to -1 after first use so a later load does not jump again.
	 */
	int initialPage;
	private TextView pageNumberText;

	/**
	 * Pager adapter over the loaded list; a null list counts as zero pages, and titles past the
	 * end are empty.
	 */
	public static final class DocumentsPagerAdapter extends
			androidx.fragment.app.FragmentStatePagerAdapter {

		final ArrayList<DocumentData> documents;

		public DocumentsPagerAdapter(final FragmentManager fragmentManager,
				final ArrayList<DocumentData> _documents) {
			super(fragmentManager);
			this.documents = _documents;
		}

		@Override
		public androidx.fragment.app.Fragment getItem(final int position) {
            // Each page is a new viewer fragment chosen by DocumentDialog for that document.
            return DocumentDialog.createViewer(documents.get(position));
		}

		@Override
		public int getCount() {
			return documents != null ? documents.size() : 0;
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			if (documents != null && position < documents.size()) {
				return StringUtils.nullToEmpty(documents.get(position).title);
			} else {
				return "";
			}
		}

		@Override
		public int getItemPosition(final Object object) {
			// POSITION_NONE makes the pager drop and recreate every page whenever the data set
			// changes, instead of keeping its current fragments.
			return PagerAdapter.POSITION_NONE;
		}

	}

	@Override
	public void onBackNavigate() {
		AppNavigator.openVoyage(this, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Id 0 matches the one passed to initLoader in onCreate.
		getSupportLoaderManager().destroyLoader(0);

		if (viewPager != null) {
			viewPager = null;
		}

		pageNumberText = null;
		tabLayout = null;
		GuideUtils.runGc();
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.guide_voyage_documents_activity);
		setLocale(AppPreferences.getLocale(getApplicationContext()));

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// Pages are separated by a 10-pixel gap filled with the row background drawable.
		viewPager.setPageMargin(10);
		viewPager.setPageMarginDrawable(R.drawable.bkg_row_items);
		tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setDistributeEvenly(true);

		findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                shareCurrentDocument();
            }
        });

		pageNumberText = (TextView) findViewById(R.id.titleNumberOfPage);
		pageNumberText.setText("");

		initialPage = getIntent().getIntExtra("facebook-session", 0);

		// The pager and tab views are looked up before the loader starts, because onLoadFinished
		// uses both.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public androidx.loader.content.Loader<ArrayList<DocumentData>> onCreateLoader(final int code, final Bundle arg) {
		// Loader that rebuilds the document list from the saved JSON every time it starts.
		return new androidx.loader.content.AsyncTaskLoader<ArrayList<DocumentData>>(this) {

			@Override
			public ArrayList<DocumentData> loadInBackground() {
				return loadDocuments();
			}

			private ArrayList<DocumentData> loadDocuments() {
				ArrayList<DocumentData> documents = new ArrayList<>();
				try {
				    StoragePaths storagePaths = StoragePaths.getInstance(getApplicationContext());
                    SharePostDao.getInstance(getApplicationContext());
                    AppSettings.getInstance();
                    String folderDirPath = storagePaths.getDocumentsJsonPath(-1);
                    File folderDirFile = new File(folderDirPath);

                    // With no JSON on disk, the pager simply gets an empty list.
                    if (!folderDirFile.exists()) {
                        return documents;
                    }
                    org.json.JSONArray jsonDataSession = StringUtils.readSession(folderDirFile);
                    final int length = jsonDataSession.length();
                    org.json.JSONObject jsonObject = null;

                    for (int index = 0; index < length; index++) {
                        jsonObject = jsonDataSession.getJSONObject(index);
                        // check that the url entry has been defined
                        if (jsonObject.has("url")) {
                            int id = jsonObject.optInt("id");
                            // The local file name comes from the id, e.g. id 12 gives "doc_12".
                            String imageFileName = "doc_" + String.valueOf(id);
                            String url = jsonObject.optString("url");
                            DocumentData documentData = new DocumentData();
                            documentData.title = jsonObject.optString("name");
                            documentData.type = DocumentItem.typeOf(url);
                            documentData.imageFileName = imageFileName;
                            documentData.url = url;
                            // Negative ids are kept in a "/tmp" subfolder. For example, id -3 maps
                            // to downloadDir + "/tmp/doc_-3".
                            documentData.path = StoragePaths.getInstance(getApplicationContext()).getDownloadDir() + (id < 0 ? "/tmp" : "");
                            documents.add(documentData);
                        }
                    }
                } catch (Exception e) {
					// Any error while reading or parsing is logged, and the entries collected so
					// far are still returned.
					AppUtils.logError(e, false);
				}

				return documents;
			}

			@Override
			public void onStartLoading() {
				super.onStartLoading();
				// AsyncTaskLoader does not load by itself when started, so forceLoad runs
				// loadInBackground on each start without reusing an earlier result.
				forceLoad();
			}
		};
	}

	/**
	 * Shares the page on screen. The three task arguments are, in order, the stored file, the MIME
	 * type derived from the url, and a temp copy named after the url's last segment: path "/d", id
	 * 12 and url ".../guide/map.pdf" give source "/d/doc_12" and copy "/d/temp/map.pdf".
	 */
	private void shareCurrentDocument() {
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter != null && adapter.getCount() > 0) {
			// The cast holds because onLoadFinished only ever installs a DocumentsPagerAdapter.
			ArrayList<DocumentData> documents = ((DocumentsPagerAdapter) adapter).documents;
			if (!documents.isEmpty() && viewPager.getCurrentItem() < documents.size()) {
				DocumentData documentData = documents.get(viewPager.getCurrentItem());
				String documentPath = documentData.path + "/" + documentData.imageFileName;
				new ShareDocumentTask(this).execute(documentPath,
						AppUtils.getMimeType(documentData.url),
						documentData.path + "/temp"
								+ documentData.url.substring(documentData.url.lastIndexOf("/")));
			}
		}
	}

	public boolean isRootActivity() {
		return false;
	}

	@Override
	public void onLoadFinished(final androidx.loader.content.Loader<ArrayList<DocumentData>> loader, final ArrayList<DocumentData> documents) {
		// A load can end after the activity began finishing or after onDestroy cleared viewPager;
		// nothing is shown then.
		if (viewPager != null && !isFinishing()) {
			viewPager.setAdapter(new DocumentsPagerAdapter(getSupportFragmentManager(), documents));
			// Tabs and the initial page jump are set up only for more than one document; a single
			// document is shown without tabs.
			if (documents != null && documents.size() > 1) {
				tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								// The listener removes itself on its first call, so the jump
								// happens once per load, after the tabs have a layout.
								tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(
										this);
								if (initialPage > 0) {
									// Smooth scrolling is off, so the pager lands on the page
									// directly.
									viewPager.setCurrentItem(initialPage, false);
								}
								initialPage = -1;
							}
						});

				tabLayout.setViewPager(viewPager, null);
			}
		}
	}

	@Override
	public void onLoaderReset(final androidx.loader.content.Loader<ArrayList<DocumentData>> loader) {
		if (viewPager != null && !isFinishing()) {

			// Clearing the adapter drops the pages built from the list the loader is releasing.
			viewPager.setAdapter(null);
		}
	}

	/**
	 * Copies a document to a temp file and shares the copy; the activity is held weakly so the
	 * running task does not keep a finished activity alive.
	 */
	public static final class ShareDocumentTask extends AsyncTask<Object, Void, Intent> {

		private final WeakReference<BaseMtripActivity> activityRef;

		public ShareDocumentTask(final BaseMtripActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			BaseMtripActivity activity = activityRef.get();
			// Returning early here only skips posting message 143; it does not cancel the task,
			// and doInBackground still runs.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			if (!activity.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
				return;
			} else {

				// Id 143 must match the one passed to postArg in onPostExecute.
				activity.postEmptyMessage(143);
				super.onPreExecute();
			}
		}

		@Override
		protected Intent doInBackground(final Object... filesData) {
			return buildShareIntent(filesData);
		}

		@Override
		protected void onPostExecute(final Intent shareIntent) {

			BaseMtripActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			if (shareIntent != null) {
				try {
					activity.startActivity(shareIntent);
				} catch (Exception e) {
					// startActivity throws when no installed app accepts the intent, and that is
					// reported as a toast.
					GuideUtils.showShortToast(
							activity,
							activity.getString(R.string.no_application_found_to_handle));
				}
			}

			// Runs even when no intent was built or when onPreExecute posted no message 143.
			activity.postArg(143);

			super.onPostExecute(shareIntent);
		}

		private Intent buildShareIntent(final Object... filesData) {
			Intent shareIntent = null;

			try {
				BaseMtripActivity activity = activityRef.get();
				// Returns null without building anything if the activity is gone or no arguments
				// were passed.
				if (activity == null || activity.isFinishing() || filesData == null
						|| filesData.length <= 0) {
					return shareIntent;
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				// text/html is the fallback when the MIME type argument is empty.
				shareIntent.setType("text/html");
				if (!StringUtils.isEmpty(filesData[1].toString())) {
					shareIntent.setType(filesData[1].toString());
				}
				// The file is copied first, and the copy rather than the stored file is attached
				// as the stream.
				StringUtils.copyToFile(new FileInputStream(new File(filesData[0].toString())), filesData[2].toString());

				shareIntent.putExtra(
						Intent.EXTRA_STREAM,
						AppUtils.getFileUri(activity.getApplicationContext(),	new File(filesData[2].toString())));

                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Lets the receiving app read the content URI of the copy.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (Exception e) {
				// Any failure, such as an absent source file, is logged and gives null, so
				// onPostExecute starts nothing.
				AppUtils.logError(e, false);
				shareIntent = null;
			}

			return shareIntent;
		}
	}

}
