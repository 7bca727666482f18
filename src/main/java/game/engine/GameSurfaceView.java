/*
 * Hosts the game's GameThread renderer and routes key, touch, focus, surface and size events into
 * it and into the static Engine and Game state. The constructor builds the renderer inactive and
 * creates a Handler. Messages posted to that Handler are dispatched by handleGameMessage, which
 * shows the exit, update and video-mode dialogs. Game.dialogWaiting, Game.restarting and the
 * renderer's paused flag are shared gates: while any of them is set, touches are dropped and most
 * keys are ignored. Two static helpers store and read a one-byte value under the "_startrep" key.
 */
package game.engine;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import app.core.FileHandles;
import app.core.InputHandler;
import app.i18n.LanguageTable;
import game.mythdefdf.Game;
import game.mythdefdf.R;
import game.mythdefdf.StringTable;

public class GameSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Created in the constructor with active set to false; the input paths check it for null and
	 * for isPaused before forwarding anything.
	 */
	private GameThread renderer = null; 
	private SurfaceHolder holder = null;

	/**
	 * Created by initHandler in the constructor, so messages sent through postMessageCode are
	 * delivered to handleGameMessage on the thread that built this view.
	 */
	public Handler handler = null;
	/**
	 * Index picked in the video-mode spinner; -1 stands for no explicit mode, and the OK button
	 * then saves -1.
	 */
	private int modeSelection = -1;
	/**
	 * Position in the GL spinner, where 0 means version 1 and 1 means any other version; it is
	 * compared with glSelectionOriginal to tell whether the user changed it.
	 */
	private int glSelection = -1;
	private int glSelectionOriginal = -1;
	/**
	 * Mirrors the auto checkbox; the OK handler reads chb.isChecked() directly rather than this
	 * field.
	 */
	private boolean auto;
	private boolean multiTouchEnabled = true;

	// Reads a Build field by reflection and compares it with a specific device and version; the result is not used.
	public static void checkDeviceBuild()
	{
		Build build = new Build();
		String buildValue = StringTable.lookup(264);
		String version = ByteUtils.getVersionString();
		try {
			buildValue = (String) Build.class.getField(StringTable.lookup(265)).get(build);
		} catch (Exception e) {
		}
		if (buildValue.equals("MB200") && version.lastIndexOf("091111") == -1) {
			version.lastIndexOf("1.3.18");
		}
	}

	/**
	 * Loads one byte stored under "_startrep" plus the key suffix. Any nonzero result from load
	 * counts as failure and returns 0. The byte is widened to int with its sign, so a stored 200
	 * comes back as -56. Pairs with saveStartRep.
	 */
	public static int readStartRep()
	{
		byte[] data = new byte[1];
		data[0] = 0;
		if (ByteUtils.load(new StringBuilder().append("_startrep").append(ByteUtils.getKeySuffix()).toString(), data) != 0)
			return 0;
		return data[0];
	}

	/**
	 * The handler is set up before the renderer exists, the renderer stays inactive until
	 * activateRenderer, and the math tables are initialised last.
	 */
	public GameSurfaceView(Context context)
	{
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.holder = getHolder();
		this.renderer = null;
    	initHandler();

		this.renderer = new GameThread(this.holder, Game.activity);
		this.renderer.active = false;
    	MathUtil.initTables();
	}

	@Override
	public void startRendering()
	{
		super.startRendering();
		
		// Hands the renderer to queueEvent only after the base class has started rendering.
		queueEvent(renderer);
		
	}

	public GameThread getRenderer() {
		return this.renderer;
	}
	
	public void activateRenderer()
	{
		if (this.renderer != null) {
			this.renderer.active = true;
		}
	}

	public void stopRendering()
	{
		// Returns quietly when no render thread exists; otherwise asks it to exit through
		// requestExitAndWait.
		if(getThread() == null){
			return;
		}
		getThread().requestExitAndWait();
	}

	public void markActive() {
		if (this.renderer != null) {
			this.renderer.running = true;
		}
	}

	/**
	 * Every path returns false, so generic motion events are never consumed here.
	 */
	@Override
	@TargetApi(12)
	public boolean onGenericMotionEvent(MotionEvent event) {
		if(this.renderer != null)
		{
			if( (Game.restarting) || (Game.dialogWaiting)) {
				return false;
			}
			if ((renderer != null) && (renderer.isPaused())) {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Call and volume keys go unconsumed so the system handles them. Menu is forwarded before
		// the null check, so it relies on the renderer existing. Back is consumed on key down
		// because its action runs in onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.renderer.onKeyDown(keyCode, event);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		if (this.renderer == null) {
			return false;
		}
		if ((this.renderer != null) && (this.renderer.isPaused())) {
			return false;
		}
		return this.renderer.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu opens the activity's options menu on release, even while paused or while a dialog
		// is up.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Game.activity.openOptionsMenu();
	  		return true;
		}
		if (keyCode == KeyEvent.KEYCODE_CALL) {
	  		return false;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	  		return false;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	  		return false;
		}
		if (this.renderer == null) {
			return false;
		}
		// Back is always consumed. It does something only when no dialog is pending and no restart
		// is running: a paused game resumes, otherwise the key goes to the renderer.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((!Game.dialogWaiting) && (!Game.restarting) && (this.renderer != null)){
		  		if (this.renderer.isPaused())
		  		{
		  			this.renderer.resumeGame();
		  		}
		  		else
		  		{
		  			this.renderer.onKeyUp(keyCode, event);
		  		}
			}
	  		return true;
		}
		return this.renderer.onKeyUp(keyCode, event);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if(!Game.metricsFixed)
		{
			Game.metricsFixed = true;
			Engine.surfaceWidth = w;
			Engine.surfaceHeight = h;
			// With centerSmallScreen set, a 480x320 area is centred: on an 800x480 screen the offsets are
			// (800-480)/2 = 160 and (480-320)/2 = 80.
			if (Game.centerSmallScreen) {
				Engine.screenWidth = 480;
				Engine.screenHeight = 320;
				Engine.offsetX = ((Engine.surfaceWidth - Engine.screenWidth) / 2);
				Engine.offsetY = ((Engine.surfaceHeight - Engine.screenHeight) / 2);
			} else {
				Engine.offsetY = 0;
				Engine.offsetX = 0;
				Engine.screenWidth = Engine.surfaceWidth;
				Engine.screenHeight = Engine.surfaceHeight;
				// RenderState.copyState runs only when the game fills the whole surface, not in
				// the centred 480x320 case.
				RenderState.copyState();
			}

		}
		GameState.applyLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are dropped while restarting, waiting for a dialog or paused; the event then goes
		// unconsumed.
		if(this.renderer != null)
		{
			if( (Game.restarting) || (Game.dialogWaiting)) {
				return false;
			}
			if ((renderer != null) && (renderer.isPaused()))
			{
				return false;
			}
			try {
				// Each touch event blocks the UI thread for touchDelayMs milliseconds, which
				// throttles how fast touches reach the game.
				Thread.sleep(Game.touchDelayMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return handleTouch(event);
		}
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		// Losing window focus clears the renderer's running flag and regaining focus sets it
		// again, so the game only runs while the window is focused.
		super.onWindowFocusChanged(hasWindowFocus);
		if (this.renderer != null) {
			if (!hasWindowFocus) {
				this.renderer.running = false;
			} else {
				this.renderer.running = true;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clears running so the renderer stops once the surface is gone.
		super.surfaceDestroyed(holder);
		if (this.renderer != null)
			this.renderer.running = false;
	}
	
  	private void initHandler() {
  		this.handler = new Handler()
  		{
  			@Override
  			public void handleMessage(Message m)
	  		{
  				handleGameMessage(m);
	  		}
	  	};
	}
	
	/**
	 * Sends an empty message, so arg1 is 0 and obj is null. Only handleResult runs for it; none of
	 * the arg1 branches apply.
	 */
	public void postMessageCode(int code){
		if(this.handler != null)
			this.handler.sendEmptyMessage(code);
	}
	
	/**
	 * Every message first goes to the worker's handleResult with its what code. Then arg1 chooses
	 * the action: 5000 dismisses the progress display and opens the video-mode dialog, 2000 shuts
	 * the game down, and 1000 shows the dialog described by a DialogInfo in obj.
	 */
	public void handleGameMessage(Message msg)
  	{
  		Game.workerThread.handleResult(msg.what);
  		
  		if(msg.arg1 == 5000)
  		{
  			Game.dismissProgress();
  		}
	  	
	  	// Shutdown order: pause the game, stop the save manager, then clear dialogWaiting before shutdown.
	  	if(msg.arg1 == 2000) {
	  		Game.pause();

	  		Game.saveManager.stop();

	  		Game.dialogWaiting = false;

	  		Game.shutdown();
		}
	  	
	  	if(msg.arg1 == 1000) {
		  	Object o = msg.obj;
		  	if ((o != null) && ((o instanceof GameSurfaceView.DialogInfo))) {
		  		GameSurfaceView.DialogInfo s = (GameSurfaceView.DialogInfo)o;
				
		  		// The game is paused before any dialog unless the type is 6 with option 10; that
		  		// pair only clears dialogWaiting and returns.
		  		if ((Game.gameView != null) && (Game.gameView.getRenderer() != null) &&
		  				((s.dialogType != 6) || (s.option != 10))) {
		  			Game.gameView.getRenderer().pauseGame();
		  		}
		  	
	  	 		android.app.AlertDialog.Builder alertDialog = null;
	  		  	if (s.dialogType == 6) {
					if (s.option == 10) {
						Game.dialogWaiting = false;
						msg.obj = null;
	  				  	return;
					}

					alertDialog = new android.app.AlertDialog.Builder(Game.activity);
	  				alertDialog.setIcon(R.drawable.alert_dialog_icon);
	  				alertDialog.setTitle("Myth Defense DF");
	  				alertDialog.setCancelable(false);
  					String str = s.message;
				
			 		// Options 0 and 2 shut down before the dialog is shown. The save data is
			 		// deactivated, the save manager and rendering are stopped and the worker is
			 		// awaited. The single button then opens the store search for this package and
			 		// finishes the activity.
			 		if ((s.option == 0) || (s.option == 2)) {
				  		if(s.option == 0){
				  			alertDialog.setMessage(LanguageTable.getText(327));
				  		}
				  		else{
				  			alertDialog.setMessage(LanguageTable.getText(332));
				  		}
				 
				 		if (Game.bootstrap != null) {
				 			Game.saveManager.currentData().active = false;
				 		}
	
				 		Game.saveManager.stop();

				 		if (Game.gameView != null) {
				 			Game.gameView.stopRendering();
				 		}

		 				Game.waitForWorker();
	
						alertDialog.setNeutralButton(LanguageTable.getText(328), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Game.dialogWaiting = false;

			        			ByteUtils.openUrl("market://search?q=pname:" + StringTable.lookup(1));
			        			if(Game.activity != null) {
									Game.activity.finish();
								}
								

							}
						});
	
			 		}
			 		
			 		// In options 1 and 3, the positive button runs the same shutdown sequence and
			 		// finishes the activity. The negative button resumes the game, sets Game.stage
			 		// to 0 and moves the world time offset to -4.5.
			 		if ((s.option == 1) || (s.option == 3)) {
						if (s.option == 1)
							alertDialog.setMessage(LanguageTable.getText(329));
						else {
			        		alertDialog.setMessage(LanguageTable.getText(333));
						}
						
						alertDialog.setPositiveButton(LanguageTable.getText(330), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (Game.bootstrap != null) {
									Game.saveManager.currentData().active = false;
								}
								
								Game.saveManager.stop();
								if (Game.gameView != null) {
									Game.gameView.stopRendering();
								}
					
								Game.waitForWorker();

							    if(Game.activity != null) {
									Game.activity.finish();
								}
							    
							    Game.dialogWaiting = false;

							}
						});
						
						alertDialog.setNegativeButton(LanguageTable.getText(331), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
					 			if ((Game.gameView != null) && (Game.gameView.getRenderer() != null)) {
									Game.gameView.getRenderer().resumeGame();
					 			}
					 			Game.stage = 0;
					 			if(Game.world != null){
					 				Game.world.setTimeOffset(-4.5F);
					 			}
					 			
					 			Game.dialogWaiting = false;
							}
						});
	
					}
	
			  	}
	
				// Game.dialogWaiting stays true while a dialog is up; every button handler clears it,
				// so input through onKeyUp and onTouchEvent is ignored until the player answers.
				if (alertDialog != null) {
					Game.dialogWaiting = true;
					alertDialog.show();
				}
				
		  		msg.obj = null;
		  	}
	  	}
	  	// A 5000 message whose obj is not a DialogInfo only dismisses the progress display above;
	  	// with a DialogInfo it also builds the video-mode dialog from the modes layout.
	  	if(msg.arg1 == 5000){
	  		Object o = msg.obj;
	  		if ((o == null) || (!(o instanceof GameSurfaceView.DialogInfo))) {
	  			return;
	  		}
	  		
	  		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(FileHandles.context);
	  		LayoutInflater inflater = LayoutInflater.from(FileHandles.context);
	  		View modesLayout = null;
	  		try {
	  			modesLayout = inflater.inflate(R.layout.modes, null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			final CheckBox chb = (CheckBox) modesLayout.findViewById(R.id.check_auto);
			final Spinner modes = (Spinner) modesLayout.findViewById(R.id.modes);
			final Spinner glModes = (Spinner) modesLayout.findViewById(R.id.gl_type);
			
			List<String> list = new ArrayList<String>();
			// The mode spinner lists GlRendererBase.configNames in order, so a spinner position is
			// used directly as a config index.
			for(int i = 0; i < GlRendererBase.configNames.length; i++){
				list.add(GlRendererBase.configNames[i]);
			}
        	
        	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Game.activity,android.R.layout.simple_list_item_1, list);
        	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	modes.setAdapter(dataAdapter);

			List<String> list2 = new ArrayList<String>();
        	list2.add("Open GL 1.1");
        	list2.add("Open GL 2.0");
        	
        	ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(Game.activity,android.R.layout.simple_list_item_1, list2);
        	dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	glModes.setAdapter(dataAdapter2);

	  		// The stored config is preselected only if it is a valid index. With five names,
	  		// glConfig 2 selects item 2, while glConfig 7 or -1 leaves res at -1, meaning auto.
	  		int res = GlRendererBase.glConfig;
	  		if(res != -1 && res < list.size()){
	  			modes.setSelection(res);
	  		}
	  		else{
	  			res = -1;
	  		}


        	modes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        		@Override
        		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	                String itemValue = modes.getSelectedItem().toString();
	                
	                modeSelection = position;

        		}
        		@Override
        		public void onNothingSelected(AdapterView<?> arg0) {
        		}
        	});

        	glModes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        		@Override
        		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	                String itemValue = glModes.getSelectedItem().toString();
	                
	                glSelection = position;
	                
	                // Picking a GL version different from the current one hides and disables the
	                // mode spinner and forces auto on, since mode indices belong to the current
	                // version.
	                modes.setEnabled(glSelection == glSelectionOriginal);
	                if(glSelection != glSelectionOriginal) {
	                	chb.setChecked(true);
	                }
	                chb.setEnabled((glSelection == glSelectionOriginal));
	                modes.setVisibility(glSelection != glSelectionOriginal ? View.INVISIBLE : View.VISIBLE);
        		}
        		@Override
        		public void onNothingSelected(AdapterView<?> arg0) {
        		}
        	});
        	
        	chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					auto = isChecked;
					modes.setEnabled(!isChecked);
				}
			});
        	
        	chb.setText("auto");
        	modes.setEnabled(res != -1);
			chb.setChecked(res == -1);
			
			modeSelection = res;
			// Maps Engine.glVersion onto the GL list order: version 1 gives position 0 and any
			// other version gives 1.
			glSelection = Engine.glVersion == 1 ? 0 : 1;
			glSelectionOriginal = Engine.glVersion == 1 ? 0 : 1;

			// These lines override the states set just above: the spinner ends visible and enabled
			// and the checkbox ends unchecked and enabled, whatever res was.
			modes.setVisibility(View.VISIBLE);
			modes.setEnabled(true);
			chb.setChecked(false);
			chb.setEnabled(true);
			glModes.setSelection(glSelection);
	  		
	  		builder.setView(modesLayout);
			builder.setIcon(R.drawable.alert_dialog_icon);
			builder.setTitle(Engine.glVersion == 1 ? LanguageTable.getText(4) : LanguageTable.getText(3));
			builder.setCancelable(false);

			// The GL spinner is hidden, so the user sees only the mode spinner and the auto
			// checkbox.
			glModes.setVisibility(View.INVISIBLE);
			
			builder.setPositiveButton(LanguageTable.getText(335), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A mode is saved only if auto is off, a mode was picked and the GL version is
					// unchanged. With auto off, modeSelection 2 and the same version, it saves 2.
					// With auto on, it saves -1.
					int res = (!chb.isChecked() && modeSelection != -1 && glSelection == glSelectionOriginal) ? modeSelection : -1;
					ByteUtils.saveVideoMode(res, glSelection);
					// After saving, a second dialog is shown whose only button stops rendering,
					// waits for the worker and finishes the activity.
					AlertDialog.Builder brr = new AlertDialog.Builder(Game.activity);
					brr.setIcon(R.drawable.alert_dialog_icon);
					brr.setTitle(LanguageTable.getText(3));
					brr.setMessage(LanguageTable.getText(15));
					brr.setCancelable(false);

					brr.setNeutralButton(LanguageTable.getText(335), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
				 			if(Game.gameView != null) {
				 				Game.gameView.stopRendering();
				 			}

			 				Game.waitForWorker();
							
							if(Game.activity != null) {
								Game.activity.finish();
							}

				 			Game.dialogWaiting = false;
						}
					});
						
					Game.dialogWaiting = true;
					brr.show();
				}
			});
			
			builder.setNegativeButton(LanguageTable.getText(336), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
		 			// Cancel resumes the game and clears the dialog gate without saving anything.
		 			if ((Game.gameView != null) && (Game.gameView.getRenderer() != null)) {
		 				Game.gameView.getRenderer().resumeGame();
		 			}
		 			Game.dialogWaiting = false;
				}
			});

			// The gate is set before show so that touch and back input stay blocked until a button
			// clears it.
			Game.dialogWaiting = true;
			builder.show();
	  	}
  	}
	  	
	/**
	 * With one pointer, the masked action is mapped to type 1 for down, 3 for move and 2 for up;
	 * the whole event is then passed to the input handler. With two pointers, both pointers are
	 * read but nothing is forwarded, so the result stays false; three or more pointers also return
	 * false.
	 */
	private boolean handleTouch(MotionEvent event) {
		boolean result = false;
		int pointerCount = event.getPointerCount();
		final int pointerIndex = event.getActionIndex();
		final int pointerId = event.getPointerId(pointerIndex);
		final float x = event.getX(pointerIndex);
		final float y = event.getY(pointerIndex);
		switch (pointerCount) {
		case 1: {
			final int action = event.getActionMasked();
			final int type;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				type = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				type = 3;
				break;
			case MotionEvent.ACTION_UP:
				type = 2;
				break;
			default:
				type = 0;
				break;
			}
			// Only down, move and up are forwarded to the input handler.
			if(type != 0) {
				InputHandler.instance.handleTouch(event);
				result = true;
			}
		}
			break;
		case 2: {

			if (multiTouchEnabled) {
					final int action = event.getActionMasked();

					final int id0 = event.getPointerId(0);
					final float x0 = event.getX(0), y0 = event.getY(0);
					final int id1 = event.getPointerId(1);
					final float x1 = event.getX(1), y1 = event.getY(1);
			}
		}
			break;
		default:
			break;
		}
		return result;
	}
	  	  	
	  	/**
	  	 * Carried in Message.obj for arg1 1000 and 5000. A default instance has dialogType -1 and
	  	 * option 0, so sending it with arg1 1000 pauses the game but builds no dialog.
	  	 */
	  	public static class DialogInfo {public String message = "";
	  	  public int option;
	  	  public int dialogType;
	  	  
	  	  public DialogInfo() {this.dialogType = -1;
			this.option = 0;
		}
	  	}

	  	/**
	  	 * Writes one byte under the same key that readStartRep reads, so values saved here come
	  	 * back from it.
	  	 */
	  	public static void saveStartRep(byte data) {
			byte[] bb = new byte[1];
			bb[0] = 0;
			bb[0] = data;
			ByteUtils.save(new StringBuilder().append("_startrep").append(ByteUtils.getKeySuffix()).toString(), bb, 0, 1);
		}
	  }
