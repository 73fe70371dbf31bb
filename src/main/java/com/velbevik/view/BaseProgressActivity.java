/*
 * Shows download progress on a splash-style screen and reacts to download outcomes that arrive
 * from two sources: the expansion downloader client callbacks and local broadcasts carrying an
 * integer "fbMode" extra. initBilling inflates the layout and looks up the progress bar and the
 * two text views that every progress update writes to. onResume registers the receiver and onPause
 * unregisters it, so broadcasts are handled only between those two calls. handleBroadcast
 * dispatches each broadcast by mode and then calls the onIntentHandled hook, and subclasses can
 * override that hook and openMainScreen. onDestroy clears the view fields, and the null checks in
 * onDownloadProgress then turn late callbacks into no-ops.
 */
package com.velbevik.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.velbevik.ActivityRunnable;
import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.guides.R;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.KeyboardUtils;

public abstract class BaseProgressActivity extends BaseMtripActivity implements IDownloaderClient
{
    /**
     * Matches only this one action, and the receiver is registered through LocalBroadcastManager,
     * so only broadcasts sent inside this process reach it.
     */
    private IntentFilter downloadFilter = new IntentFilter("ba1.com.mtrip.guides");
    private BroadcastReceiver progressReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            try
            {
                // Any exception thrown while handling a broadcast is caught and logged, so an
                // intent missing an expected extra does not escape onReceive.
                handleBroadcast(intent);
            }
            catch(Exception e)
            {
                AppUtils.logError(e, false);
            }
        }
    };
    private ProgressBar progressBar;
    private TextView infoTextView;
    private IStub downloadStub;
    private IDownloaderService downloadHelper;
    private TextView speedTextView;
    
    @Override
    public void onBackNavigate()
    {
        // Back navigation ends the screen with RESULT_CANCELED, the same result that broadcast
        // mode 125 produces.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    
    public void onDestroy()
    {
        super.onDestroy();
        
        // These fields are nulled after super.onDestroy; onDownloadProgress checks progressBar and
        // infoTextView for null, so a progress callback that arrives late does nothing.
        progressReceiver = null;
        progressBar = null;
        infoTextView = null;
        downloadFilter = null;
        downloadStub = null;
        downloadHelper = null;
        speedTextView = null;
    }
    
    public void onResume()
    {
        super.onResume();
        // Paired with the unregister call in onPause, so registrations do not pile up across
        // resume cycles.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, downloadFilter);
    }
    
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
    }
    
    @Override
    public final void clearCache()
    {
        DownloadLauncher.startSyncService(getApplicationContext(), true);
    }
    
    public void onStart()
    {
        super.onStart();
    }
    
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onDownloadStateChanged(int state)
    {
        // Only state 5, the error group and state 15 do anything; any other state is ignored.
        switch(state)
        {
            case 5:
                Context appContext = this.getApplicationContext();
                // init runs first so that AppConfig.guideId is populated before it is copied into
                // the service intent.
                AppConfig.load(appContext);
                // Read only after AppConfig.load above, so it holds the value just loaded.
                String appCode = AppConfig.guideId;
                boolean NCP_isEnable = hasConnection(appContext);
                int MICRO_SIZE_BYTE = AppConfig.getSpeedHackValue(appContext);
                // The service gets action 5 plus three extras: the guide id, the current
                // connectivity flag and the value from getSpeedHackValue.
                Intent downloadIntent = new Intent(this, DownloadManadgerCTIntentService.class);
                downloadIntent.putExtra("action", 5);
                downloadIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", appCode);
                downloadIntent.putExtra("BCD_DL_NCP", NCP_isEnable);
                downloadIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", MICRO_SIZE_BYTE);
                startService(downloadIntent);
                break;

            case 6:
            case 8:
            case 9:
            case 16:
            case 18:
            case 19:
                // Passes null because a downloader callback has no broadcast intent to hand over,
                // unlike modes 121 and 131.
                showDownloadError(null);
                break;

            case 15:
                // runOnUiThread makes the ActivityRunnable run on the UI thread even if this
                // callback is delivered on another thread.
                runOnUiThread(new ActivityRunnable(this));
                break;

            default:
                break;
        }
    }
    
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        try
        {
            if(isFinishing() == false && progressBar != null && progress != null && infoTextView != null)
            {
                // Both values are shifted right by 8 (divided by 256) so long byte counts fit the
                // int range of ProgressBar while keeping their ratio; for example 3,000,000,000
                // bytes becomes 11,718,750.
                progressBar.setMax((int) (progress.mOverallTotal >> 8));
                progressBar.setProgress((int) (progress.mOverallProgress >> 8));
                // The percentage uses the unshifted values, for example 512 of 2048 gives 25. A
                // total of 0 throws ArithmeticException, which the catch below logs.
                long nb = (progress.mOverallProgress * 100) / progress.mOverallTotal;
                infoTextView.setText(String.format("%s%%", Long.toString(nb)));
                
                // At 0% the bar and the label are both hidden, and any higher value shows them
                // again.
                if(nb == 0)
                {
                    progressBar.setVisibility(View.GONE);
                    infoTextView.setVisibility(View.GONE);
                }
                else
                {
                    progressBar.setVisibility(View.VISIBLE);
                    infoTextView.setVisibility(View.VISIBLE);
                }
            }
        }
        catch(Exception e)
        {
            AppUtils.logError(e, false);
        }
    }
    
    protected final void handleBroadcast(Intent intent)
    {
        if(isFinishing() == false && intent != null)
        {
            // A missing extra yields -1, which falls to the default branch, but onIntentHandled is
            // still called.
            int fbMode = intent.getIntExtra("fbMode", -1);
            
            switch(fbMode)
            {
                case 121:
                    showDownloadError(intent);
                    break;
                
                case 122:
                case 128:
                    openMainScreen();
                    break;
                
                case 125:
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
                
                case 126:
                    openMainScreen();
                    break;
                
                case 124:
                    // The array holds the total at index 0, the amount done at index 1 and,
                    // optionally, a byte count at index 2. If done exceeds the total, the pair is
                    // replaced by 2 and 1, so the bar shows half and the label reads 50%.
                    double[] bits = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
                    
                    if (bits[0] < bits[1]){
                        bits[0] = 2.0;
                        bits[1] = 1.0;
                    }
                    progressBar.setMax((int) Math.round(bits[0]));
                    progressBar.setProgress((int) Math.round(bits[1]));
                    // The int cast truncates the percentage; for example {400, 100} gives 25, and
                    // {3, 1} gives 33.
                    int prog = (int) ((bits[1] / bits[0]) * 100);
                    
                    infoTextView.setText(String.format("%d%% %s", prog, ""));
                    if(prog == 0)
                    {
                        infoTextView.setVisibility(View.GONE);
                    }
                    else
                    {
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                    if (speedTextView != null){
                        // Index 2 is cast to int, which drops any fraction, and is then formatted
                        // by AppUtils.formatBytes. Without that element the speed label is
                        // cleared.
                        if (bits.length>2){
                            int size = (int)bits[2];
                            speedTextView.setText(AppUtils.formatBytes(size, getApplicationContext()));
                        } else {
                            speedTextView.setText("");
                        }
                    }

                    break;
                case 121121:
                    showDialog(KeyboardUtils.getDialogTitle(getApplicationContext()), getString(R.string.try_again), getString(R.string.We_need_to_download_guide_s_data)+"\n"+getString(R.string.Do_you_want_to_proceed_now__), 14778);
                    break;
                case 130:
                    showSettingsDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
                    break;
                case 133:
                
                	AppNavigator.showMessageDialog(this.getSupportFragmentManager(), getString(R.string.OK),
                			getString(R.string.You_have_reached_the_maximum_number_of_destination_data_downloads) + "\n" +
                			getString(R.string.Please_contact_your_agency),
        				R.string.You_have_reached_the_maximum_number_of_destination_data_downloads);
                break;

                case 131:
                    showDownloadError(intent);
                    break;

                default:
                    break;
            }
            // Runs for every non-null intent while the activity is not finishing, including
            // unrecognised modes.
            onIntentHandled(intent);
        }
    }

    protected void onIntentHandled(Intent intent) {
        // Hook for subclasses, called after every handled broadcast.
    }

    protected void openMainScreen() {
        // By default this only refreshes the language preference from the shared SharePostDao.
        // Subclasses may override it, since it is protected and not final.
        AppPreferences.updateLanguageAfterLogin(getApplicationContext(), SharePostDao.getInstance(getApplicationContext()));
    }

    @Override
    protected void initBilling(Bundle savedInstanceState)
    {
        super.initBilling(savedInstanceState);

        // The layout must be set before the findViewById calls below. Until this runs the view
        // fields stay null, and onDownloadProgress skips its update.
        setContentView(R.layout.guide_container_guide_splash_screen_activity);
        setVisible(false);
        
        infoTextView = (TextView) this.findViewById(R.id.infoDlTV);
        infoTextView.setText("");

        speedTextView = (TextView) this.findViewById(R.id.speedTV);
        speedTextView.setText("");

        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
    }

    @Override
    public void setVisible(boolean b)
    {
        // The argument is ignored and true is always passed up, so the setVisible(false) call in
        // initBilling still leaves the activity visible.
        super.setVisible(true);
    }

}
