/*
 * Abstract Activity base that starts the app. onCreate publishes the context and resources
 * statically, creates a Handler, makes the window fullscreen and kept on, loads the "properties"
 * resource, then calls the subclass's initialize. initialize is expected to call initApp, which
 * creates the MainScreen and its canvas, chooses single- or multi-touch input and fills the static
 * feature flags that the static has* getters return. Lifecycle callbacks forward to the screen, so
 * it must exist before the first pause or resume.
 */
package com.lannolor.agave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lannolor.agave.utils.Accelerometer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public abstract class Main extends Activity {

	private final static String RES_DRAWABLE = "drawable";
	
	private final static String RES_RAW = "raw";
	
	/**
	 * Values sent under the "dialog" key of a Handler message; handleMessage ignores any other
	 * value.
	 */
	private final static int SHOW = 0x01;
	
	private final static int HIDE = 0x02;
	
	/**
	 * Canvas types accepted by initApp; both build the same view and differ only in whether
	 * multi-touch may be enabled.
	 */
	public final static int SURFACE_VIEW = 0x01;
	
	public final static int MULTITOUCH_VIEW = 0x02;
	
	public final static int IMAGE_ANDROID = 0x01;
	
	/**
	 * Set in onCreate and read by the static getResId and getRawResId, which fail with
	 * NullPointerException if called before that.
	 */
	public static android.content.res.Resources resources;
	
	public static Context context;

	/**
	 * The feature flags are static, so they are shared by every Main instance and readable without
	 * a reference to one.
	 */
	private static boolean _supportsServiceRepaints;
	
	private static boolean _supportsLandscapeMode;
	
	private static boolean _supportsCommands;
	
	private static boolean _supportsTouchScreen;
	
	private static boolean _supportsExtendedKeyboard;
	
	private static boolean _supportsManualInterrupts;
	
	private static boolean _supportsBackBuffer;
	
	private static boolean _supportsAccelerometer;
	
	private static int _imageType;
	
	protected View mainCanvas;

	public MainScreen screen;

	private MainLogic mainLogic;

	private static Main main;
	
	private boolean mainMidletCreated = false;
	
	private Hashtable properties;

	private SensorManager sm;
	
	private Accelerometer accel;

	private Handler mHandler;

	private MyView myView;

	private boolean _isMultiTouch;
	
	/**
	 * The view goes into a field, not into the message, and handleMessage reads that field when it
	 * runs, so it acts on whichever view was passed last.
	 */
	public void showDialog(MyView myView) {
		this.myView = myView;
		
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("dialog", SHOW);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
	
	public void hideDialog(MyView myView) {
		this.myView = myView;
		
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("dialog", HIDE);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	public static Main getInstance() {
		return main;
	}
	
	public Main() {
		main = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Main.context = this;
		Main.resources = this.getResources();

		// A Handler created with no arguments is bound to the thread running onCreate, so showMe
		// and hideMe run there even when showDialog or hideDialog is called from another thread.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("dialog")) {
					int nextView = msg.getData().getInt("dialog");
					switch ( nextView ) {
						case SHOW:  {
							myView.showMe();
							break;
						}
						case HIDE:  {
							myView.hideMe();
							break;
						}
					}
				}
			}
		};

		// Fullscreen without title bar, keeping the screen on
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		// Each line is split at its first ':' and only the value is trimmed. A line with no ':'
		// is passed over.
		properties = readPropertyFile("properties");

		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		// The subclass must call initApp here; otherwise screen stays null, so onPause, onResume
		// and onStop fail, and no content view is set.
		this.initialize();
		
		if ( mainCanvas != null ) {
			setContentView(mainCanvas);
		}
	}
	
	@Override
	protected void onPause() {
		// screen.pause also notifies the logic of an interruption, so each pause and each resume
		// is reported.
		screen.pause(true);
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// suspend sets wantQuit without wantExit.
		screen.pause(true);
		screen.suspend();
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		screen.pause(false);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape is tested first, so a portrait device with a hardware keyboard open still
		// counts as landscape; a configuration matching neither test makes no call.
		if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
			screen.showLandscape( true );
		} else if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES ) {
			screen.showLandscape( false );
		}
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Example: "a:b:c" gives key "a" and value "b:c", since the split stops at two parts, and "k
	 * :v" gives key "k ". The id is resolved outside the try, so a missing resource throws
	 * IllegalArgumentException, while a read error prints the trace and returns the entries read
	 * so far.
	 */
	public Hashtable readPropertyFile(String fileName) {
		Hashtable ht = new Hashtable();
		int resid = getResId(fileName);
		try (InputStreamReader isr = new InputStreamReader(resources.openRawResource(resid));
				BufferedReader buff = new BufferedReader(isr)) {
			String line;
			while ((line = buff.readLine()) != null) {
				String[] entry = line.split(":", 2);
				if (entry.length == 2)
					ht.put(entry[0], entry[1].trim());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ht;
	}

	public void exitMidlet() {
		// MainScreen.exit calls this only after wantQuit is set.
		mainLogic.pause(true);
		finish();
	}

	/**
	 * Returns true whenever startActivity returns; the URL is only parsed before the VIEW intent
	 * is sent.
	 */
	public boolean platformRequest(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri u = Uri.parse(url);
		i.setData(u);
		startActivity(i);
		return true;
	}

	public String getAppProperty(String property) {
		return (String) properties.get(property);
	}
	
	/**
	 * getIdentifier returns 0 when no resource of that name and type exists, which becomes
	 * IllegalArgumentException here.
	 */
	public static int getResId(String filePath) throws IllegalArgumentException {
		int resid = resources.getIdentifier(filePath, RES_DRAWABLE, context.getPackageName());
		if (resid == 0) {
			throw new IllegalArgumentException("file " + filePath + " not found");
		}
		return resid;
	}
	
	public static int getRawResId(String filePath) throws IllegalArgumentException {
		int resid = resources.getIdentifier(filePath, RES_RAW, context.getPackageName());
		if (resid == 0) {
			throw new IllegalArgumentException("file " + filePath + " not found");
		}
		return resid;
	}

	public boolean isMultiTouch() {
		return _isMultiTouch;
	}
	
	protected abstract void initialize();

	/**
	 * Order matters: screen must exist before setMultiTouch, useManualInterrupts, setMaxFps,
	 * setKeyBack and setKeyClear, which all call it. Multi-touch needs MULTITOUCH_VIEW, a display
	 * taller than 480 pixels and SDK level 7 or higher; for example, height 800 at level 8 gives
	 * true, and height 480 gives false.
	 */
	protected final void initApp(MainLogic mainLogic, int canvasType) throws ClassNotFoundException {
		this.mainLogic = mainLogic;

		this.screen = new MainScreen(mainLogic, this);
		this.mainCanvas = screen.createCanvas(canvasType, Main.context, this.screen);

		Display display = getWindowManager().getDefaultDisplay(); 
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if ((canvasType == Main.MULTITOUCH_VIEW) && (display.getHeight() > 480)) {
			if ( sdkVersion >= 7 ) {
				_isMultiTouch = true;
			} else {
				_isMultiTouch = false;
			}
		} else {
			_isMultiTouch = false;
		}
		
		screen.setMultiTouch(_isMultiTouch);
		useServiceRepaints(true);
		useLandscapeMode(true);
		useCommands(false);
		useBackBuffer(false);
		useTouchScreen(true);
		useExtendedKeyboard( false );
		// Interval 0 makes MainScreen.handleInterruption report any positive gap between frames.
		useManualInterrupts( false , 0 );
		
		setMaxFps(MainLogic.FPS);
		setKeyBack(true);
		setKeyClear(false);
		
		_supportsAccelerometer = false;
	}
	
	/**
	 * _supportsAccelerometer becomes true only after init returns; if init throws, it stays false.
	 */
	public void initSensor() throws ClassNotFoundException, NoSuchElementException, IOException {
		accel = new Accelerometer(mainLogic, sm);
		accel.init();
		_supportsAccelerometer = true;
	}
	
	/**
	 * Needs an earlier initSensor, or accel is null; MainScreen.finish checks hasAccelerometer
	 * before calling this.
	 */
	public void deinitSensor() {
		accel.deinit();
	}
	
	protected final void setImageType( int imageType ) {
		_imageType = imageType;
	}

	/**
	 * This is the limit FPS of the app. By default, the app uses 16 frames per second. Change it if
	 * you need another limit.
	 * 
	 * @param fps desired fps
	 */
	protected final void setMaxFps(int fps) {
		screen.setMaxFps(fps);
	}

	protected final void useServiceRepaints(boolean support) {
		_supportsServiceRepaints = support;
	}

	protected final void useLandscapeMode(boolean support) {
		_supportsLandscapeMode = support;
	}
	
	protected final void useCommands( boolean support ) {
		_supportsCommands = support;
	}
	
	protected final void useBackBuffer(boolean support) {
		_supportsBackBuffer = support;
	}
	
	protected final void useTouchScreen(boolean support) {
		_supportsTouchScreen = support;
	}

	protected final void useExtendedKeyboard(boolean support) {
		_supportsExtendedKeyboard = support;
	}
	
	protected final void useManualInterrupts(boolean support, long interval) {
		_supportsManualInterrupts = support;
		screen.setInterruptInterval(interval);
	}
	
	protected final void setKeyBack(boolean use) {
		screen.useKeyBack(use);
	}
	
	protected final void setKeyClear(boolean use) {
		screen.useKeyClear(use);
	}

	public final static boolean hasServiceRepaintsSupport() {
		return _supportsServiceRepaints;
	}
	
	public final static boolean hasLandscapeSupport() {
		return _supportsLandscapeMode;
	}
	
	public final static boolean hasCommandsSupport() {
		return _supportsCommands;
	}
	
	public final static boolean hasTouchScreenSupport() {
		return _supportsTouchScreen;
	}
	
	public final static boolean hasExtendedKeyboardSupport() {
		return _supportsExtendedKeyboard;
	}
	
	public final static boolean hasManualInterruptionSupport() {
		return _supportsManualInterrupts;
	}
	
	public final static boolean hasBackBufferSupport() {
		return _supportsBackBuffer;
	}
	
	public final static boolean hasAccelerometer() {
		return _supportsAccelerometer;
	}
	
	public final static int getImageType() {
		return _imageType;
	}
}
