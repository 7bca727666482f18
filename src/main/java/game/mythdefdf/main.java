/*
 * Hosts the game as an Android activity. onCreate sets up the engine helpers, the crash handler, a
 * battery listener and the receipt client, then startGame runs the one-time data load and system
 * start unless the start is deferred. Lifecycle callbacks pass pause, resume, stop and destroy on
 * to rendering, sound, the game loop and the receipt client. Storage access goes through request
 * code 200, whose result handler either reloads save data or shows dialogs, once per marker file,
 * that ask again or open the app settings. messageHandler takes messages on the main thread to
 * show a progress dialog or pass key codes to the game.
 */
package game.mythdefdf;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import app.i18n.LanguageTable;
import app.core.DialogHelper;
import app.core.FileHandles;
import app.core.InputHandler;
import game.engine.BillingUtils;
import game.engine.Engine;
import game.engine.GameSurfaceView;
import game.engine.LevelManager;
import game.engine.SoundManager;
import game.engine.MediaPlayerSoundManager;
import game.engine.VideoCache;

public class main extends AppCompatActivity {

    /* Battery state */
    public int batteryPercent = -1;
    /**
     * Both battery fields stay -1 until the first broadcast with a valid level and scale; charging
     * is then 1 or 0.
     */
    public int charging = -1;

    private boolean initialized = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    private void requestStoragePermission(boolean silentCheck) {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!hasStoragePermissions() || silentCheck) {
            requestPermissions(permissions, 200);
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    private boolean hasStoragePermissions() {
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void registerBatteryReceiver() {
        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The percent is level times 100 divided by scale in integer maths, so level 45
                // with scale 50 gives 90. Any nonzero plug value counts as charging, and the
                // temperature is read but not kept.
                int rawLevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int chargePlug = intent.getIntExtra("plugged", -1);
                intent.getIntExtra("temperature", 0);
                if (rawLevel >= 0 && scale > 0) {
                    batteryPercent = (rawLevel * 100) / scale;
                    charging = chargePlug != 0 ? 1 : 0; // charging
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the fields can fill as soon as the
        // receiver is registered.
        registerReceiver(batteryReceiver, intentFilter);
    }

    /**
     * On API 23 and later this feeds a denied result for both permissions into
     * onRequestPermissionsResult, so the denial path runs without asking the user.
     */
    public void checkStoragePermissions() {
        if (needsRuntimePermissions()) {
            onRequestPermissionsResult(200,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        }
    }

    protected void openAppSettings() {
        openAppDetailsSettings(getPackageName());
    }

    /**
     * Game.setupTools runs on every call, but the data load and system start run only once. The
     * flag is set before they run, so a failure is not retried on a later call. Exceptions are
     * logged and passed to the handler that was in place before installUncaughtHandler, or shown
     * as a message when there is none.
     */
    public void startGame() {
        Game.setupTools();
        try {
            if (!initialized) {
                initialized = true;
                loadGameData();
                initGameSystems();
            }
        } catch (Exception e) {
            String exc = BillingUtils.formatException(e);
            BillingUtils.logError("Main thread exception:\n" + exc);
            if (Game.defaultHandler != null) {
                Game.defaultHandler.uncaughtException(Thread.currentThread(), e);
            } else {
                BillingUtils.showMessage("Main thread exception:\n" + exc, false);
            }
        }
    }

    public void showGameView() {
        if (Game.gameView != null) {
            setContentView(Game.gameView);
            Game.gameView.requestFocus();
        }
    }

    public boolean hasStorageAccess() {
        // Below API 23 storage permissions are granted at install, so access is reported as
        // available.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return hasStoragePermissions();
        }
        return true;
    }

    /**
     * Dismisses any progress dialog, then builds and starts the bootstrap, scheduler, worker,
     * saved game, language and game view in this order before showing the view; the video cache is
     * set up last.
     */
    public void initGameSystems() {
        Game.dismissProgress();
        GameFacade.setBootstrap(GameFacade.newBootstrap());
        GameFacade.setScheduler(GameFacade.newScheduler());
        GameFacade.startWorker();
        GameFacade.loadGame();
        GameFacade.setLanguage(GameFacade.getLanguage());
        GameFacade.setGameView(GameFacade.newGameView());
        GameFacade.startRendering();
        GameFacade.activateRenderer();
        GameFacade.showGameView();
        VideoCache.init(this);
    }

    public void loadGameData() {
        // The stored start marker is read first. A value of 0, together with the legacy GL
        // setting, forces GL version 1 before Engine.init.
        int repval = GameSurfaceView.readStartRep();
        BillingUtils.debugLog("main.repval = " + repval);

        if (repval == 0 && BillingUtils.useLegacyGl()) {
            Engine.glVersion = 1;
        }
        Engine.init();
        Game.setWorkerThread(new ServerSyncThread());

        GameSurfaceView.checkDeviceBuild();

        int audioMode = BillingUtils.getAudioMode();
        // Audio modes 1 and 2 use the media player based sound manager; every other mode uses
        // SoundManager.
        if (audioMode == 1 || audioMode == 2) {
            Game.setSoundManager(new MediaPlayerSoundManager());
        } else {
            Game.setSoundManager(new SoundManager());
        }

        // Keeps a save manager that is already set, so profile data survives a repeated load.
        if (Game.saveManager == null) {
            Game.setSaveManager(new SaveManager());
        }

        // When no profile file loads, the profile's language field is seeded from the detected
        // language index, which is then passed to the worker thread below.
        if (!Game.saveManager.loadProfile()) {
            Game.saveManager.getProfile().language = LanguageTable.detectLanguageIndex();
        }

        BillingUtils.refreshState();

        // Writes start marker 1 unless the marker read at startup was 2; onPause halts the process
        // when it reads 1.
        if (repval != 2) {
            GameSurfaceView.saveStartRep((byte) 1);
        }

        Engine.mode = Game.saveManager.getProfile().speed;
        // A stored speed of 0 is replaced by 1 both in the profile and in Engine.mode before the
        // renderer is chosen.
        if (Engine.mode == 0) {
            Game.saveManager.getProfile().speed = 1;
            Engine.mode = 1;
        }

        Engine.selectRenderer(Engine.mode);

        // Both branches use text 321; only the control byte changes, 8 when the game is ready and
        // 108 otherwise.
        int songId = 321;
        byte ctrl = 8;
        if (!Game.isReady()) {
            songId = 321;
            ctrl = 108;
        }
        Game.workerThread.requestNews(BillingUtils.resolveText(StringTable.lookup(songId)),
                (byte) Game.saveManager.getProfile().language, ctrl);

        Game.setWorld(new LevelManager());
    }

    protected boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results go to the receipt manager only when it exists, but always to cloud profile sync.
        if (ReceiptManager.getInstance() != null) {
            ReceiptManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        CloudProfileSync.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The keep-screen-on flag is added before super.onCreate, and the volume keys are tied to
        // the music stream.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        BillingUtils.init(this);
        FileHandles.init();
        InputHandler.initialize();
        FileHandles.setContext(this);

        // Game.init receives this activity before anything reads Game.activity, such as the
        // session key built below.
        Game.init(this);

        CloudProfileSync.initialize();
        // Cloud profile sync is created and then put straight into its paused state.
        CloudProfileSync.getInstance().onPause();

        // The user name is fetched before the receipt manager is initialised, because initialize
        // and the session key both take it.
        Game.userName = BillingUtils.getUserName();
        Game.token = BillingUtils.getToken(this);

        // Passing true stores the previous default handler in Game.defaultHandler, which startGame
        // also falls back on.
        installUncaughtHandler(true);
        registerBatteryReceiver();
        DialogHelper.dismissProgress();

        ReceiptManager.initialize(1, getPackageName(),
                Game.userName, BillingUtils.getDeviceKey(this));
        ReceiptManager.getInstance().setSessionToken(BillingUtils.buildSessionKey(
                        BillingUtils.getInstallId(Game.activity), Game.userName, BillingUtils.getDeviceKey(Game.activity)),
                false);
        ReceiptManager.getInstance().setServerUrl(StringTable.lookup(318));

        ReceiptManager.initialize(1, getPackageName(), Game.userName, BillingUtils.getDeviceKey(this));
        ReceiptManager.getInstance().setSessionToken(
                BillingUtils.buildSessionKey(BillingUtils.getInstallId(Game.activity), Game.userName,
                        BillingUtils.getDeviceKey(Game.activity)),
                false);
        ReceiptManager.getInstance().setServerUrl(StringTable.lookup(318));

        // When the start is deferred, startGame must be called later from elsewhere.
        if (!BillingUtils.isStartDeferred()) {
            startGame();
        }
    }

    /**
     * Opens this app's details page in system settings with request code 125; any failure is only
     * logged.
     */
    protected void openAppDetailsSettings(String packageName) {
        try {
            Intent appSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appSettings.setData(Uri.fromParts("package", packageName, null));
            startActivityForResult(appSettings, 125);
        } catch (Exception e) {
            Game.printError(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sound is paused and rendering stopped before waiting for the worker, so the app exits
        // only after the worker has finished.
        VideoCache.getInstance().onCreate(this);
        if (ReceiptManager.getInstance() != null){
            ReceiptManager.getInstance().onPause();
        }
        if (Game.soundManager != null) {
            Game.soundManager.pauseAll();
        }
        if (Game.gameView != null) {
            Game.gameView.stopRendering();
        }
        Game.waitForWorker();
        Game.exitApp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VideoCache.getInstance().onStart(this);
        if (Game.gameView != null) {
            Game.gameView.pauseRendering();
        }
        if (Game.soundManager != null) {
            Game.soundManager.pauseAll();
        }
        // When the start marker reads 1, the process ends at once with status 0 after rendering
        // and sound are paused.
        Game.pause();

        int startRep = GameSurfaceView.readStartRep();
        if (startRep == 1) {
            Runtime.getRuntime().halt(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false, so menu items are never handled here.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A null menu is refused instead of being passed to the superclass.
        if (menu == null) {
            return false;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Game.logText("onRequestPermissionsResult " + requestCode);
        if (requestCode == 200) {
            // Any result for code 200 refreshes the view holder once the world, activity, save manager
            // and view all exist.
            if (Game.world != null && Game.activity != null && Game.saveManager != null) {
                if (Game.gameView != null) {
                    Game.gameView.getRenderer().refreshLayout();
                }
            }

            // Counts as granted when at least two results came back and either one is granted.
            if (grantResults.length >= 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                    grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

                // Above API 26 the user only sees a message; on lower levels the thread sleeps one
                // second and then, once all game parts exist, schedules a profile and game reload
                // 0.1 s later.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                    String msg = LanguageTable.getText(668);

                    BillingUtils.showMessage(msg, false);
                } else {
                    BillingUtils.sleep(1000);
                    if (Game.world != null && Game.activity != null && Game.saveManager != null && Game.gameView != null) {
                        Game.scheduler.schedule(Game.world, new Runnable() {
                            @Override
                            public void run() {
                                Game.saveManager.loadProfile();
                                Game.saveManager.loadGame(false);
                            }
                        }, 0.1f);
                    }
                }
            } else {
                // The marker file limits the re-ask dialog to one showing while it exists; writing
                // one byte creates it.
                if (!FileHandles.exists("reaskpermissions.mem", 16)) {
                    byte[] val = new byte[1];
                    val[0] = 1;
                    BillingUtils.writeFile("reaskpermissions.mem", val, 0, 1, 16);

                    if (Game.gameView != null && Game.scheduler != null) {

                        Game.scheduler.schedule(this, new Runnable() {
                            @Override
                            public void run() {
                                int result = DialogHelper.showDialog("Myth Defense DF",
                                        LanguageTable.getText(670),
                                        LanguageTable.getText(337),
                                        LanguageTable.getText(338),
                                        LanguageTable.getText(673), true);

                                // Choice 0 asks for the permissions again. Any choice but 2
                                // deletes the marker so a later denial can ask again, and a second
                                // dialog then offers to open the app settings, where choice 0
                                // opens them.
                                if (result == 0) {
                                    requestPermissionsIfNeeded();
                                } else {
                                    if (result != 2) {
                                        FileHandles.deleteFile("reaskpermissions.mem", 16);
                                    }

                                    result = DialogHelper.showDialog("Myth Defense DF",
                                            LanguageTable.getText(672),
                                            LanguageTable.getText(337),
                                            LanguageTable.getText(338),
                                            "", true);

                                    if (result == 0) {
                                        openAppSettings();
                                    }
                                }
                            }
                        }, 0.1f);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VideoCache.getInstance().onStop(this);

        // Clears the restarting flag before rendering, the game loop and sound are resumed in that
        // order.
        Game.restarting = false;
        if (Game.gameView != null) {
            Game.gameView.resumeRendering();
        }
        Game.resume();
        if (Game.soundManager != null) {
            Game.soundManager.resumeAll();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The game is paused before saving, so state does not change while it is written.
        Game.pause();
        // Saves only when a save manager exists and the game is not muted; the time reads around the
        // save discard their results.
        if (Game.saveManager != null && !Game.muted) {
            FileHandles.getTimeMillis();
            Game.saveManager.saveAll();
            FileHandles.getTimeMillis();
        }
        super.onSaveInstanceState(outState);

        // Shuts the game down after the state is saved when it is both resumed and active.
        if (Game.resumed && Game.active) {
            Game.shutdown();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        VideoCache.getInstance().onDestroy(this);
        if (ReceiptManager.getInstance() != null){
            // The receipt client is told it is ready only if it has been created.
            ReceiptManager.getInstance().onReady();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        VideoCache.getInstance().onResume(this);
        // Sound pauses on stop as well as on pause, and the receipt client is closed if it exists.
        if (Game.soundManager != null) {
            Game.soundManager.pauseAll();
        }
        if (ReceiptManager.getInstance() != null){
            ReceiptManager.getInstance().onClose();
        }
    }

    public void requestPermissionsIfNeeded() {
        if (needsRuntimePermissions()) {
            // request runtime permission
            requestStoragePermission(false);
        }
    }

    /**
     * genHandler chooses the field that keeps the handler being replaced, defaultHandler or
     * previousHandler. The new handler logs the stack trace and passes the crash on to that saved
     * handler, or exits the app when none was saved. Errors while logging are swallowed so the
     * crash is still passed on.
     */
    public void installUncaughtHandler(boolean genHandler) {
        try {
            if (genHandler) {
                Game.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            } else {
                Game.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            }

            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    try {
                        e.printStackTrace();
                        String exc = BillingUtils.formatException(e);
                        BillingUtils.logError("Uncaught exception:\n" + exc);
                        Game.logMessage("\n\nuncaughtException:\n-----------------\n" + exc);
                    } catch (Throwable th) {
                    }

                    if (genHandler) {
                        if (Game.defaultHandler != null) {
                            Game.defaultHandler.uncaughtException(thread, e);
                        } else {
                            Game.exitApp();
                        }
                    } else {
                        if (Game.previousHandler != null) {
                            Game.previousHandler.uncaughtException(thread, e);
                        } else {
                            Game.exitApp();
                        }
                    }
                }
            });
        } catch (Exception e) {
            String exc = BillingUtils.formatException(e);
            BillingUtils.logError("Handler not installed:\n" + exc);
        }
    }

    /* Called on main thread */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 11 replaces any open progress dialog with a new one that cannot be
            // cancelled. Messages 65, 66, 69 and 70 are passed to Game.onKeyCode, and all others
            // are ignored.
            switch (msg.what) {
                case 11: {
                    Game.dismissProgress();
                    Game.progressDialog = ProgressDialog.show(Game.activity, "",
                            StringTable.lookup(23), false, false);
                    break;
                }
                case 66:
                case 65:
                case 70:
                case 69: {
                    Game.onKeyCode(msg.what);
                    break;
                }
                default:
                    break;
            }
        }
    };

}
