/*
 * Runs the expansion-file download screen. On creation it searches the library's save directory
 * for a valid expansion file. If one is found it is checked through VerifyTask; otherwise
 * XAPKDownloaderService is started with a PendingIntent that reopens this activity. The IStub
 * built in initViews is connected in onStart and disconnected in onStop, and once the service
 * connects, the client's messenger is registered so that state and progress callbacks reach the
 * views. exitWithStatus records a status and may prune old files, and finish passes that status to
 * the running game's handler or launches the main activity instead.
 */
package alrorio.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;

import app.i18n.LanguageTable;
import alrorio.engine.ExpansionUtils;
import game.mythdefdf.R;
import game.mythdefdf.Game;
import game.mythdefdf.main;

public  class XAPKDownloaderActivity extends Activity implements IDownloaderClient {
    ProgressBar progressBar;
    TextView statusText;
    TextView fractionText;
    TextView percentText;
    TextView averageSpeedText;
    TextView timeRemainingText;
    View dashboardView;
    View approveCellularView;
    Button pauseButton;
    private Button wifiSettingsButton;
    boolean paused;
    /**
     * Last state shown by showState; it starts at 0 and is used only to skip redundant text
     * updates.
     */
    private int state;
    IDownloaderService remoteService;
    private IStub downloaderClient;
    boolean destroyed;
    /**
     * Reported as arg2 in finish. onCreate resets it to 4 and only exitWithStatus changes it.
     */
    private int lastStatus = 4;

    /**
     * If the same state is reported twice in a row, nothing is redone, so the text reflects the
     * first call for that state.
     */
    private void showState(int newState) {
        if (state != newState) {
            state = newState;
            int stringResourceId = Helpers.getDownloaderStringResourceIDFromState(newState);
            switch (stringResourceId) {
                // The downloading state takes its text from LanguageTable, while every other state
                // uses the library's string resource.
                case R.string.state_downloading:
                    statusText.setText(LanguageTable.getText(437));
                    break;
                case R.string.state_failed_fetching_url:
                    statusText.setText(stringResourceId);
                    break;
                default:
                    statusText.setText(stringResourceId);
                    break;
            }
        }
    }
 
    public static boolean hasExpansionFile(Context context)
    {
    	// True only when findExpansionFile finds a file of the expected size in the save
    	// directory, not merely any file there.
    	return findExpansionFile(context) != null;
    }

    // Deletes every expansion file except the one currently in use.
    public static void deleteOtherExpansions(Context context)
    {
        // The kept name comes from the best-version file, so after a newer download the older
        // accepted files are removed and only that one stays.
        OldExpansionFilter filter = new OldExpansionFilter(context);
        String keepName = ExpansionUtils.getFileName(findExpansionFile(context));
        File dir = new File(Helpers.getSaveFilePath(context));

        if (dir.exists() && dir.isDirectory()) {
            // Files are compared by name only, so a file with the kept name is spared whatever its
            // size.
            File[] fs = dir.listFiles(filter);
            for (File f : fs) {
                if (!f.getName().equals(keepName))
                    f.delete();
 			}
        }
        
    }

    void exitWithStatus(int status) {
    	// Status 0 is the only value that prunes other expansion files before the activity closes.
    	if (status == 0)
            deleteOtherExpansions(this);
        lastStatus = status;
        finish();
    }

	@Override
    public void finish() {
    	// Hand the result back to the running game, or start the game if it is not running.
    	if (Game.activity == null || Game.activity.messageHandler == null)
    	{
    		// With no running game activity or handler there is no one to receive the status, so
    		// the main activity is started fresh instead.
    		Intent intent = new Intent(this, main.class);
    		intent.setAction(Intent.ACTION_MAIN);
    		startActivity(intent);
    	}
    	else
    	{
	        // what 1001 with arg1 1 tags the message for the game's handler, and arg2 carries
	        // lastStatus, which is 4 unless exitWithStatus ran.
	        Message msg = new Message();
	        msg.what = 1001;
	        msg.arg1 = 1;
	        msg.arg2 = lastStatus;
	        
	        Game.activity.messageHandler.sendMessage(msg);
    	}
    	
        // super.finish runs on both branches, so the activity always closes after reporting.
        super.finish();
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
        // Text index 428 is shown while paused and 427 otherwise, matching the initial 427 set in
        // initViews.
        int textIndex = paused ? 428 : 427;
        pauseButton.setText(LanguageTable.getText(textIndex));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Reset on every creation so a recreated activity does not report a status from an earlier
        // run.
        lastStatus = 4;
        Intent notifierIntent;
        PendingIntent pendingIntent;
        int startResult;
        
        initViews();
        if (!hasExpansionFile(this))
        {
    		try {
    			notifierIntent = getIntent();
    			// Copying the incoming action and categories, with NEW_TASK and CLEAR_TOP, lets
    			// the notification reopen this same activity rather than stack a new one.
    			Intent launchIntent = new Intent(this, getClass());
    			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
	                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			launchIntent.setAction(notifierIntent.getAction());
    			if (notifierIntent.getCategories() != null) {
    				for (String category : notifierIntent.getCategories()) {
    					launchIntent.addCategory(category);
    				}
    			}
	        	// FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take
	        	// this intent's extras instead of keeping stale ones.
	        	pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, XAPKDownloaderService.class);
				// A non-zero result means a download was started; 0 means nothing is required, so
				// the activity exits with status 5 without verifying.
				if (startResult != 0) {
					initViews();
				} else {
					exitWithStatus(5);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
    		    	
        } else {
        	// A present file still goes through verification before anything is reported.
        	checkExpansionFiles();
        }
    }

    @Override
	protected void onStart() {
        if (downloaderClient != null) {
            // downloaderClient is set in initViews during onCreate, so it is normally present
            // here; connecting only while started means callbacks arrive only while the activity
            // is visible.
            downloaderClient.connect(this);
        }
    	super.onStart();
	}

	@Override 
	protected void onStop() {
        if (downloaderClient != null) {
            downloaderClient.disconnect(this);
        }
    	super.onStop();
	}

    @Override
    public void onServiceConnected(Messenger m) {
        remoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Registering the stub's messenger is what makes the service send onDownloadStateChanged
        // and onDownloadProgress to this activity.
        remoteService.onClientUpdated(downloaderClient.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        showState(newState);
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING: {
                indeterminate = true;
                paused = false;
                break;
            }
            case IDownloaderClient.STATE_DOWNLOADING: {
                indeterminate = false;
                paused = false;
                break;
            }
            // Completion skips all view updates below and hands over to verification instead.
            case IDownloaderClient.STATE_COMPLETED: {
                checkExpansionFiles();
                return;
            }
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST: {
                indeterminate = false;
                paused = true;
                break;
            }
            // Both cellular-permission states hide the dashboard and show the approve-cellular
            // panel; every other state keeps that panel hidden.
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: {
                indeterminate = false;
                paused = true;
                showCellMessage = true;
                showDashboard = false;
                break;
            }
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: {
                indeterminate = false;
                paused = true;
                break;
            }
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED: {
                indeterminate = false;
                paused = true;
                showDashboard = false;
                break;
            }
            // Unknown states are treated as paused with an indeterminate bar.
            default: {
                indeterminate = true;
                paused = true;
                break;
            }
        }
        
        int dashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is only set when it differs, so repeated callbacks do not touch the views.
        if (dashboardView.getVisibility() != dashboardVisibility) {
            dashboardView.setVisibility(dashboardVisibility);
        }

        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (approveCellularView.getVisibility() != cellMessageVisibility) {
            approveCellularView.setVisibility(cellMessageVisibility);
        }

        progressBar.setIndeterminate(indeterminate);
        setPaused(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        averageSpeedText.setText(String.format(LanguageTable.getText(439),
        Helpers.getSpeedString(progress.mCurrentSpeed)));
        timeRemainingText.setText(new StringBuilder()
                .append(LanguageTable.getText(438)).append(": ")
                .append(Helpers.getTimeRemaining(progress.mTimeRemaining)).toString());
        // Byte counts are shifted right by 8 (divided by 256) so they fit ProgressBar's int range;
        // for example 32434507 bytes becomes a max of 126697.
        progressBar.setMax((int)(progress.mOverallTotal >> 8));
        progressBar.setProgress((int)(progress.mOverallProgress >> 8));
        // Integer division truncates; for example 16217253 of 32434507 bytes gives 1621725300 /
        // 32434507 = 49, shown as 49%.
        percentText.setText(new StringBuilder()
                .append(Long.toString((progress.mOverallProgress * 100) / progress.mOverallTotal))
                .append("%").toString());
        fractionText.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }

	@Override
	protected void onDestroy() {
        // Set before super.onDestroy; the field is package-visible.
        destroyed = true;
		super.onDestroy();
	}
	
	public static String findExpansionFile(Context context)
    {
    	int bestVersion;
        String path;
        
    	// Returns the absolute path of the chosen file, or null when the directory is missing or
    	// no file matches.
    	ExpansionFileFilter filter = new ExpansionFileFilter(context);
       
    	bestVersion = -1;
        path = null;

        File dir = new File(Helpers.getSaveFilePath(context));

        File[] files;
        
    	if (dir.exists() && dir.isDirectory()) {
    		files = dir.listFiles(filter);
    		
    	} else
            return null;
    	
    	for (File f : files) 
    	{
    		// check for the right file size 文件大小正确，同时一定要版本最高
            if (f.length() == 32434507L) {
                int v = parseExpansionVersion(f.getName());
                // The comparison is strict, so among files with equal versions the first one
                // listed wins. A matching file whose name has no version parses to 0, which still
                // beats the starting -1.
                if (v > bestVersion) { 
                	path = f.getAbsolutePath();
                	bestVersion = v;
                }
            }
		}

        return path;
    }
    
    public static int parseExpansionVersion(String fileName)
    { 
        // the version is the part between the first and the second dot
        int first = fileName.indexOf('.');
        int version = 0;
        if (first != -1) {
            int second = fileName.indexOf('.', first + 1);
            if (second != -1)
            {
            	version = ExpansionUtils.parseInt(fileName.substring(first + 1, second), -1);
            }
        }

        return version;
    }
    
    void checkExpansionFiles() {
        // Verification runs in VerifyTask with this activity passed in; the Object argument only
        // satisfies execute.
        new VerifyTask(this).execute(new Object());
        
    } 

    private void initViews() {
    	// Loads the string table before any LanguageTable.getText call below.
    	LanguageTable.setLanguage(LanguageTable.DETECT_LANGUAGE);
        // A fresh stub is created on each call, and onStart and onStop connect and disconnect
        // whichever stub is current.
        downloaderClient = DownloaderClientMarshaller.CreateStub(this, XAPKDownloaderService.class);
        setContentView(R.layout.main);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        statusText = (TextView)findViewById(R.id.statusText);
        fractionText = (TextView)findViewById(R.id.progressAsFraction);
        percentText = (TextView)findViewById(R.id.progressAsPercentage);
        averageSpeedText = (TextView)findViewById(R.id.progressAverageSpeed);
        timeRemainingText = (TextView)findViewById(R.id.progressTimeRemaining);
        dashboardView = findViewById(R.id.downloaderDashboard);
        approveCellularView = findViewById(R.id.approveCellular);
        pauseButton = (Button)findViewById(R.id.pauseButton);
        wifiSettingsButton =(Button)findViewById(R.id.wifiSettingsButton);
        TextView pausedParagraph1 = (TextView)findViewById(R.id.textPausedParagraph1);
        TextView pausedParagraph2 = (TextView)findViewById(R.id.textPausedParagraph2);
        Button resumeOverCellularButton = (Button)findViewById(R.id.resumeOverCellular);
        wifiSettingsButton.setText(LanguageTable.getText(423));
        pauseButton.setText(LanguageTable.getText(427));
        wifiSettingsButton.setText(LanguageTable.getText(423));
        pausedParagraph1.setText(LanguageTable.getText(420));
        pausedParagraph2.setText(LanguageTable.getText(421));
        resumeOverCellularButton.setText(LanguageTable.getText(422));
        // Each listener receives this activity, so the buttons act on its fields and methods.
        pauseButton.setOnClickListener(new PauseClickListener(this));
        wifiSettingsButton.setOnClickListener(new WifiSettingsClickListener(this));
        findViewById(R.id.resumeOverCellular).setOnClickListener(new ResumeClickListener(this));
    }
}
