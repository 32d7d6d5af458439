/*
 * Runs the game on top of the base framework activity and lays a native Android menu overlay over
 * the game canvas. The static show and set methods can be called from any thread: each packs its
 * arguments into a Bundle, usually with a marker key, and posts it to mHandler, whose
 * handleMessage, built in onCreate, runs on the main thread and rebuilds the overlay for that
 * marker. User choices travel back to the game through gm.getWrapperController(), as switchTab
 * calls or as menuAction calls with numeric ids. Facebook posts take the same route: the
 * publish_stream message starts authorization, then the feed dialog, and every outcome is reported
 * to gm. onCreate must finish before any static method is called, and create_tabs must be handled
 * before a main_menu message, because the menu button fields are assigned while create_tabs is
 * handled.
 */
package com.lannolor.deathrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.lannolor.wrapper.ButtonControl;
import com.lannolor.wrapper.TabControl;
import com.lannolor.wrapper.WCommand;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.lcdui.Image;

public class Main extends com.lannolor.agave.Main
 {
	/**
	 * Frame-rate cap handed to setMaxFps during initialize.
	 */
	static private final int MAX_FPS = 16;
	/**
	 * Game logic created in initialize; every menu click, dialog button and Facebook result in
	 * this class is routed back through it, mostly via gm.getWrapperController().
	 */
	GameLogic gm;
	/**
	 * Set in initPhoneInput from the context's layout inflater service; wrapWithScrollView and
	 * every handler branch that builds views depend on it, so it stays null until onCreate has
	 * run.
	 */
	public static LayoutInflater inflater; 
	private FrameLayout mainLayout;
	/**
	 * Menu overlay inflated from main_layout and added last to mainLayout, so it draws over the
	 * game canvas; it starts invisible, each menu branch of the handler makes it visible again,
	 * and hide_menu hides it.
	 */
	public static FrameLayout mainMenuLayout;
	public static LinearLayout playButton;
	public static ProgressDialog progressDialog;
	public static ImageButton navButtonHome;
	public static ImageButton navButtonNext; 
	public static ImageButton navButtonPrev;
	public static LinearLayout navBar;
	public static Button menuButton1;
	public static Button menuButton2;
	public static Button menuButton3;
	public static Button menuButton4;
	public static Button menuButton5;
	/**
	 * Created in onCreate on the main thread; every static show or set method posts to it, so
	 * calling any of them before onCreate throws a NullPointerException.
	 */
	private static Handler mHandler;
	public static EditText phoneNumberField;
	public static LinearLayout phoneNumberLayout;
	public static final int HIDE_PHONE_INPUT = 0;
	public final static int SHOW_PHONE_INPUT = 1;
	/**
	 * Created in onCreate and used by the publish_stream branch and by onActivityResult.
	 */
	public static Facebook facebook = null;
	public static Image titleImg = null;
	/**
	 * Tabs set by createTabs: entry 0 backs the play button, entries 1 to 5 back the five menu
	 * buttons, and entries 2 and 3 are also the targets of the main menu's more buttons, so at
	 * least six entries are needed.
	 */
	public static TabControl[] menuTabs;
	/**
	 * Rebuilt with one false flag per label each time a list or operators menu opens; a click sets
	 * its flag and the whole array is sent with action 101, so flags from earlier clicks in the
	 * same menu stay set.
	 */
	public static boolean[] selectedTab; 
	/**
	 * Counts popups answered without showing a dialog; reset to 0 in onCreate, and the show_popup
	 * branch stops answering automatically once it reaches 2.
	 */
	private static int questionHides;
	
	/**
	 * Reads the app properties into GameLogic defaults before creating the game, then hands gm to
	 * the base framework and configures it.
	 */
	protected void initialize()
	{
		String ver = this.getAppProperty("MIDlet-Version");
		if (ver != null) GameLogic.version = ver;

		String stringVolume = this.getAppProperty("Sound-Volume-Percentage");

		if (stringVolume != null) {
			try {
				// Parsed values are clamped to 0..100: "150" gives 100 and "-5" gives 0; text that
				// does not parse, such as "abc", throws and falls back to 90 in the catch below.
				int volume = Integer.parseInt(stringVolume
						.toLowerCase());
				if (volume <= 0) {
					volume = 0;
				} else if (volume >= 100) {
					volume = 100;
				}
				GameLogic.defaultVolume = volume;
			} catch (Exception e) {
				GameLogic.defaultVolume = 90;
				e.printStackTrace();
			}
		} else {
			GameLogic.defaultVolume = 90;
		}

		String stringVibra = this.getAppProperty("Vibration");

		if (stringVibra != null) {
			boolean vibra = false;
			// Only "on" in any letter case, or exactly "1", turns vibration on; any other value
			// turns it off, while a missing property leaves it on.
			if (stringVibra.toLowerCase().compareTo("on") == 0 || stringVibra.equals("1")) {
				vibra = true;
			}
			GameLogic.defaultVibraSupport = vibra;
		} else {
			GameLogic.defaultVibraSupport = true;
		}

		setImageType( IMAGE_ANDROID );
		gm = new GameLogic();
		// If initApp throws ClassNotFoundException, none of the settings after it are applied;
		// only the stack trace is printed, and gm stays created.
		try {
			initApp( gm, MULTITOUCH_VIEW );
			setKeyBack( true );
			setKeyClear( false );

			setMaxFps( MAX_FPS );	
			useLandscapeMode( false );
			useTouchScreen( true );
			useExtendedKeyboard( false );
			useCommands( false );
			useServiceRepaints( true );
			useManualInterrupts( false, 0 );
			useBackBuffer( false );        

			setDefaultKeyCodes();
		} 
		catch ( ClassNotFoundException e )
		{
			e.printStackTrace();
		}    	
	}
	
	/**
	 * Clears content_view, puts a fresh scroll view inside it and returns the scroll view's inner
	 * layout, to which callers add their content; whatever was shown before is discarded. It uses
	 * inflater, so it only works after initPhoneInput.
	 */
	private LinearLayout wrapWithScrollView() {
		LinearLayout contentView = (LinearLayout)findViewById(R.id.content_view);
		contentView.removeAllViews();
		ScrollView sv = (ScrollView)Main.inflater.inflate(R.layout.scroll_view, null);
		LinearLayout contentBoxes = (LinearLayout)sv.findViewById(R.id.scroll_content);
		contentView.addView(sv);
		
		return contentBoxes;
	}
	
	/**
	 * Stores the tabs at once on the calling thread but lets the handler apply them, so button
	 * labels and click handlers appear only when the main thread processes the message.
	 */
	public static void createTabs(TabControl[] tabs){
		menuTabs = tabs;
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putString("create_tabs", "");
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Maps a menu id to its icon drawable; ids without an entry, for example 3 or 4, give -1.
	 */
	private static int getResID(int menuId) {
		
		int resId;
		switch (menuId) {
		
		case 1:
			resId = R.drawable.m_news_64x47;
			break;
		case 2:
			resId = R.drawable.m_leaderboard_64x47;
			break;
		case 5:
			resId = R.drawable.m_control_64x47;
			break;
		case 6: 
			resId = R.drawable.m_moregames_64x47;
			break;
		case 7:
			resId = R.drawable.m_social_64x47;
			break;
		default:
			resId = -1;
			break;
		
		}
		
		return resId;
		
	}
	
	/**
	 * Posts the profile form; the handler reads four labels, four initial values and four params,
	 * and uses wcs[0] for both the send button text and the action id, so each array needs that
	 * many entries.
	 */
	public static void showProfileMenu(String title, String[] labels, String[] initialValues, int[] fieldTypes, WCommand[] wcommands, String[] params) {
		
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putString("profile_menu", "");
		b.putString("title", title);
		b.putStringArray("labels", labels);
		b.putStringArray("initialValues", initialValues);
		b.putStringArray("params", params);
		b.putIntArray("fieldTypes", fieldTypes);
		b.putSerializable("wcs", wcommands);
		msg.setData(b);
		
		mHandler.sendMessage(msg);

		
	}
	
	/**
	 * titles and posts are parallel: the handler builds one content box per title and reads posts
	 * at the same index, so posts must be at least as long as titles.
	 */
	public static void showMainMenu(String[] titles, ButtonControl[] posts, WCommand[] wcs) {
		
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putString("main_menu", "");
		b.putStringArray("titles", titles);
		b.putSerializable("posts", posts);
		b.putSerializable("wcs", wcs);
		msg.setData(b);
		mHandler.sendMessage(msg);
		
	}
	
	/**
	 * Only hides the menu overlay; the game canvas underneath keeps running.
	 */
	public static void hideWrapperMenu() {
		
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putString("hide_menu", "");
		msg.setData(b);
		mHandler.sendMessage(msg);
		
		
	}
	
	/**
	 * forceView picks the form: operators_menu shows the labels as an AlertDialog list, list_menu
	 * builds an inline ListView with the bitmaps as icons. Both report the chosen index through
	 * action 101.
	 */
	public static void showListMenu(String title, Bitmap[] bitmaps, String[] labels, boolean forceView, WCommand[] wcs) {
		
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		if (forceView)
			b.putString("operators_menu", "");
		else
			b.putString("list_menu", "");
		
		b.putString("title", title);
		b.putStringArray("labels", labels);
		b.putSerializable("bitmaps", bitmaps);
		b.putSerializable("wcs", wcs);
		msg.setData(b);
		mHandler.sendMessage(msg);
		
	}
	
	/**
	 * The spinner cannot be cancelled by the user; it is dismissed by the next message of any
	 * kind, because handleMessage dismisses a showing progress dialog before looking at the
	 * message.
	 */
	public static void showProgressBar(String title) {
		
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putString("progress_bar", "");
		b.putString("title", title);
		msg.setData(b);
		mHandler.sendMessage(msg);
		
		
	}
	
	/**
	 * smsText becomes the body text, wcs[0] only names the send button, and param is the key under
	 * which the typed number is sent with action 107.
	 */
	public static void showRecommendMenu(String title, String numberFieldLabel, String smsText, WCommand[] wcs, String param) {
		
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putString("recommend_menu", "");
		b.putString("title", title);
		b.putString("numberFieldLabel", numberFieldLabel);
		b.putString("smsText", smsText);
		b.putString("param", param);
		b.putSerializable("wcs", wcs);
		msg.setData(b);
		mHandler.sendMessage(msg);
		
		
	}
	
	/**
	 * The single control is wrapped in a one-element array so the Bundle stores it as a
	 * serializable array; the handler reads it back as bc[0].
	 */
	public static void showTextMenu(String title, ButtonControl bc, WCommand[] wcs) {
		
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putString("text_menu", "");
		b.putString("title", title);
		ButtonControl[] bcs = {bc};
		b.putSerializable("bc", bcs);
		b.putSerializable("wcs", wcs);
		msg.setData(b);
		mHandler.sendMessage(msg);
		
		
	}
	
	/**
	 * ranks, nicknames and scores are parallel; the handler makes one row per rank entry, so the
	 * other two arrays must be at least as long as ranks.
	 */
	public static void showLeaderboards(String title, int size, String[] ranks, String[] nicknames, String[] scores, WCommand[] wcs) {
		
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putString("leaderboard_menu", "");
		b.putString("title", title);
		b.putInt("size", size);
		b.putStringArray("ranks", ranks);
		b.putStringArray("nicknames", nicknames);
		b.putStringArray("scores", scores);
		b.putSerializable("wcs", wcs);
		msg.setData(b);
		mHandler.sendMessage(msg);
		
		
	}
	
	/**
	 * The first two popups after onCreate are answered without a dialog; see the show_popup branch
	 * of the handler.
	 */
	public static void showPopup(String title, String text, WCommand[] wcs) {
		
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putString("show_popup", "");
		b.putString("title", title);
		b.putString("text", text);
		b.putSerializable("wcs", wcs);
		msg.setData(b);
		
		
		mHandler.sendMessage(msg);
		
		
	}
	
	/**
	 * Shows a dialog whose single button only closes it; no action reaches the game.
	 */
	public static void showSmsSentPopup(String text, String buttonLabel) {
		
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putString("sms_popup", "");
		b.putString("buttonlabel", buttonLabel);
		b.putString("text", text);
		msg.setData(b);
		
		
		mHandler.sendMessage(msg);
		
		
	}
	
	/**
	 * Must run after assignButtonHandlers, which assigns these fields; each click handler calls it
	 * before marking its own button active, so only one button stays highlighted.
	 */
	private void resetButtons() {
		menuButton1.setBackgroundResource(R.drawable.menubutton_states_normal);
		menuButton2.setBackgroundResource(R.drawable.menubutton_states_normal);
		menuButton3.setBackgroundResource(R.drawable.menubutton_states_normal);
		menuButton4.setBackgroundResource(R.drawable.menubutton_states_normal);
		menuButton5.setBackgroundResource(R.drawable.menubutton_states_normal);
	}

	/**
	 * Home switches to tab -1, the previous and next arrows send actions 105 and 104, the play
	 * button opens menuTabs[0], and menu button N opens menuTabs[N]. Called from the create_tabs
	 * branch, so it runs on the main thread after menuTabs is set.
	 */
	public void assignButtonHandlers() {
		
		Main.navButtonHome.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				Log.d("HOME_BUTTON", "HOME_BUTTON");
				gm.getWrapperController().switchTab(-1);
			}
		});
		
		Main.navButtonPrev.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				Log.d("PREV_BUTTON", "PREV_BUTTON");
				gm.getWrapperController().menuAction(105);
			}
		});
		
		Main.navButtonNext.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				Log.d("NEXT_BUTTON", "NEXT_BUTTON");
				gm.getWrapperController().menuAction(104);
			}
		});
		
		Main.playButton.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				Log.d("PLAY_BUTTON", "PLAY_BUTTON");
				gm.getWrapperController().switchTab(menuTabs[0].getID());
				
			}
		});
		
		// The menu buttons are looked up through the activity's view tree, which contains
		// mainMenuLayout once initPhoneInput has added it.
		menuButton1 =  (Button)findViewById(R.id.main_menu_button_1);

		if (menuButton1 == null) {
			
			
		}

		menuButton1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("BUTTON1", "BUTTON1");
				resetButtons();
				menuButton1.setBackgroundResource(R.drawable.menubutton_states_active);
				gm.getWrapperController().switchTab(menuTabs[1].getID());
				
			}
		});

		menuButton2 =  (Button)findViewById(R.id.main_menu_button_2);

		menuButton2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("BUTTON2", "BUTTON2");
				resetButtons();
				menuButton2.setBackgroundResource(R.drawable.menubutton_states_active);
				gm.getWrapperController().switchTab(menuTabs[2].getID());
			}
		});

		menuButton3 =  (Button)findViewById(R.id.main_menu_button_3);
		menuButton3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("BUTTON3", "BUTTON3");
				resetButtons();
				menuButton3.setBackgroundResource(R.drawable.menubutton_states_active);
				gm.getWrapperController().switchTab(menuTabs[3].getID());
			}
		});

		menuButton4 =  (Button)findViewById(R.id.main_menu_button_4);
		menuButton4.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("BUTTON4", "BUTTON4");
				resetButtons();
				menuButton4.setBackgroundResource(R.drawable.menubutton_states_active);
				gm.getWrapperController().switchTab(menuTabs[4].getID());
				
			}
		});

		menuButton5 =  (Button)findViewById(R.id.main_menu_button_5);
		menuButton5.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("BUTTON5", "BUTTON5");
				resetButtons();
				menuButton5.setBackgroundResource(R.drawable.menubutton_states_active);
				gm.getWrapperController().switchTab(menuTabs[5].getID());
				
			}
		});
		
	}
	
	/**
	 * Opens the feed dialog with the prepared post fields; each of the four outcomes reports to
	 * gm, success as true and error, Facebook error or cancel as false, through the achievement
	 * notifier when the post type is 1 and the general notifier otherwise.
	 */
	private void publishStream(Bundle b, final Activity activity) {

		facebook.dialog(activity, "feed", b, new Facebook.DialogListener() {

			public void onComplete(Bundle values) {

				if (gm.getFacebookPostType() == 1)
					gm.notifyFacebookAchievementSent(true);
				else
					gm.notifyFacebookSent(true);
			}

			public void onFacebookError(FacebookError e) {

				if (gm.getFacebookPostType() == 1)
					gm.notifyFacebookAchievementSent(false);
				else
					gm.notifyFacebookSent(false);
			}

			public void onError(DialogError e) {

				if (gm.getFacebookPostType() == 1)
					gm.notifyFacebookAchievementSent(false);
				else
					gm.notifyFacebookSent(false);
			}

			public void onCancel() {

				if (gm.getFacebookPostType() == 1)
					gm.notifyFacebookAchievementSent(false);
				else
					gm.notifyFacebookSent(false);
			}
		});
	}
	
	/**
	 * Only non-empty values are added, and name, caption and description only together with a
	 * non-empty link; for example an empty appUrl with the name "Race" yields a post that carries
	 * at most a picture.
	 */
	public static void publishStream(String appUrl, String urlName, String urlCaption, String urlDescription, String pictureUrl) {
		
	
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		// Marker key for the handler, which removes it again before the bundle is used as the post
		// parameters.
		b.putString("publish_stream", "");
		if (pictureUrl != null && pictureUrl.length() > 0)
			b.putString("picture", pictureUrl);
		
		if (appUrl != null && appUrl.length() > 0) {
			b.putString("link", appUrl);
			
			if (urlName != null && urlName.length() > 0)
				b.putString("name", urlName);
			if (urlCaption != null && urlCaption.length() > 0)
				b.putString("caption", urlCaption);
			if (urlDescription != null && urlDescription.length() > 0)
				b.putString("description", urlDescription);
	
			
		}
		
		msg.setData(b);
		
		mHandler.sendMessage(msg);
		
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            facebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    /**
     * Posts nextView to the handler; like every message, it first dismisses a showing progress
     * dialog there.
     */
    public static void changeView(int nextView) {
    
    	Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putInt("nextView", nextView);
		msg.setData(b);
		mHandler.sendMessage(msg);
    	
    }
    
    /**
     * labels must have at least one entry, since the log line after posting reads labels[0].
     */
    public static void setTexts(String[] labels, String[] initialValues,  int[] fieldTypes) {
    	
    	Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putStringArray("labels", labels);
		b.putStringArray("initialValues", initialValues);
		b.putIntArray("fieldTypes", fieldTypes);
		msg.setData(b);
		mHandler.sendMessage(msg);
		
		Log.d("setTexts", "labels" + labels[0]);
    	
    }
    
   /**
    * Handled by the last branch of the handler, which sets the phone field's hint; a
    * recommend_menu message also carries this key but is caught by its own earlier branch.
    */
   public static void numberFieldLabel(String numberFieldLabel) {
    	
    	Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putString("numberFieldLabel", numberFieldLabel);
		msg.setData(b);
		mHandler.sendMessage(msg);
		
    	
    }
    
    public static void setTitle(String title) {
    	
    	Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle(); 
		b.putString("title", title);
		msg.setData(b);
		mHandler.sendMessage(msg);
		
    	
    }
    
    /**
     * Builds the view stack in mainLayout: game canvas at the bottom, then an empty layout, the
     * phone field layout and finally the menu overlay on top, since a FrameLayout draws later
     * children over earlier ones.
     */
    private void initPhoneInput()
    {
    	LinearLayout logonLayout = new LinearLayout(this);

    	setContentView(mainLayout);
    	phoneNumberField = new EditText(this);
    	phoneNumberLayout = new LinearLayout(this);
    	phoneNumberField.setText("");
    	phoneNumberField.setWidth(320);
		phoneNumberField.setInputType(InputType.TYPE_CLASS_PHONE);
		// Starts invisible; hidePhoneInput below sets the same state and also empties the field.
		phoneNumberField.setVisibility(View.INVISIBLE);
		phoneNumberLayout.setPadding(0, 86, 0, 0);
    	phoneNumberLayout.addView(phoneNumberField);
    	hidePhoneInput();
		
		mainLayout.addView(mainCanvas);
		mainLayout.addView(logonLayout);
		mainLayout.addView(phoneNumberLayout);
		
		// The inflater and all overlay views are obtained here, so code that uses them must run
		// after onCreate.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        mainMenuLayout=(FrameLayout)inflater.inflate(R.layout.main_layout, null);
                
        
        playButton = (LinearLayout)mainMenuLayout.findViewById(R.id.play_button);
        
        navButtonHome = (ImageButton)mainMenuLayout.findViewById(R.id.navigation_home);
        navButtonNext = (ImageButton)mainMenuLayout.findViewById(R.id.navigation_right);
        navButtonPrev = (ImageButton)mainMenuLayout.findViewById(R.id.navigation_left);
        
        navBar = (LinearLayout)mainMenuLayout.findViewById(R.id.navigation_bar);

        mainMenuLayout.setVisibility(View.INVISIBLE);
        progressDialog = new ProgressDialog(context); 
      
        
        
        mainLayout.addView(mainMenuLayout);
        setContentView(mainLayout);
    }
    
    /**
     * Order matters: initPhoneInput needs mainLayout, and the handler is created last on the main
     * thread, so its messages are handled there whichever thread posts them.
     */
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
      mainLayout = new FrameLayout(this); 
      facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
      
      initPhoneInput();
      questionHides = 0;
      mHandler = new Handler() {
    	  
    	    @Override
    	    public void handleMessage(Message msg) {
    	      
    	      if (progressDialog != null && progressDialog.isShowing()) {
    	        progressDialog.dismiss();
    	      }
    	      // Branches are tested in this order, so a message is handled by the first marker key
    	      // it carries.
    	      if (msg.getData().containsKey("hide_menu")) {
    	    	  
    	    	  mainMenuLayout.setVisibility(View.INVISIBLE);
    	    	  
    	      } else if (msg.getData().containsKey("create_tabs")) {
    	    	  
    	    	 
    	    	  // Button N gets the label of menuTabs[N], for N from 1 to 5.
    	    	  Button tabButton1 = (Button)mainMenuLayout.findViewById(R.id.main_menu_button_1);
    	    	  tabButton1.setText(menuTabs[1].getLabel());
    	    	  
    	    	  Button tabButton2 = (Button)mainMenuLayout.findViewById(R.id.main_menu_button_2);
    	    	  tabButton2.setText(menuTabs[2].getLabel());
    	    	  
    	    	  Button tabButton3 = (Button)mainMenuLayout.findViewById(R.id.main_menu_button_3);
    	    	  tabButton3.setText(menuTabs[3].getLabel());
    	    	  
    	    	  Button tabButton4 = (Button)mainMenuLayout.findViewById(R.id.main_menu_button_4);
    	    	  tabButton4.setText(menuTabs[4].getLabel());
    	    	  
    	    	  Button tabButton5 = (Button)mainMenuLayout.findViewById(R.id.main_menu_button_5);
    	    	  tabButton5.setText(menuTabs[5].getLabel());
    	    	  
    	    	  
    	    	  assignButtonHandlers();
    	    	 
    	      } else if (msg.getData().containsKey("main_menu")) {
    	    	  
    	    	  resetButtons();
    	    	  

    	    	  // The image string from getImgBase64 is turned into a bitmap by
    	    	  // GameLogic.getImageFromString.
    	    	  String[] titles = msg.getData().getStringArray("titles");
    	    	  ButtonControl[] bcs = (ButtonControl[])msg.getData().getSerializable("posts");
    	    	  
    	    	  LinearLayout contentBoxes = wrapWithScrollView();
    	    	  
    	    	  
    	    	  
    	    	  if (titles != null) {
    	    	  for (int i = 0; i < titles.length; i++) {
    	    	  LinearLayout content = (LinearLayout)inflater.inflate(R.layout.main_content_box, null);
    	    	  TextView titleView = (TextView)content.findViewById(R.id.content_box_title);
    	    	  titleView.setText(titles[i]);
    	    	  TextView textView = (TextView)content.findViewById(R.id.content_box_text);
    	    	  textView.setText(bcs[i].getText());
    	    	  
                  ImageView iv = (ImageView)content.findViewById(R.id.content_box_image);
                  if (bcs[i].getImgBase64() != null) {
                	  iv.setImageBitmap(GameLogic.getImageFromString(bcs[i].getImgBase64()).getBitmap());
                	  iv.setVisibility(View.VISIBLE);
                	 
                  } else {
                	 
                	  // Without an image, the image view's margins are zeroed and the view is
                	  // hidden.
                	  LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)iv.getLayoutParams();
                	 
                	  lp.setMargins(0, 0, 0, 0);
                	  iv.setVisibility(View.INVISIBLE);
                	  
                  }
    	    	  ImageButton ib = (ImageButton)content.findViewById(R.id.content_box_more);
    	    	  
    	    	  // The more button of the first box opens menuTabs[2]; every later box opens
    	    	  // menuTabs[3].
    	    	  if (i == 0)
    	    	  ib.setOnClickListener(new View.OnClickListener() {
    	    		 
  					public void onClick(View view) {
  						gm.getWrapperController().switchTab(menuTabs[2].getID());
  					}
  				});
    	    	  
    	    	  else 
    	    		  ib.setOnClickListener(new View.OnClickListener() {
    	    			 
    					public void onClick(View view) {
    						gm.getWrapperController().switchTab(menuTabs[3].getID());
    					}
    				});
    	    	  
    	    	  contentBoxes.addView(content);
    	    	  }
    	    	  
    	    	  }
    	    	  
    	    	  // The home screen is the only layout that shows the play button at full size;
    	    	  // all navigation buttons are hidden here.
    	    	  playButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	    	  playButton.setVisibility(View.VISIBLE);
    	    	  navButtonHome.setVisibility(View.INVISIBLE);
    	    	  navButtonNext.setVisibility(View.INVISIBLE);
    	    	  navButtonPrev.setVisibility(View.INVISIBLE);
    	    	  mainMenuLayout.setVisibility(View.VISIBLE);
    	    	  
    	      } else if (msg.getData().containsKey("list_menu")) {
    	    	  
    	    	  String title = msg.getData().getString("title");
    	    	  
    	    	  
    	          String[] labels = msg.getData().getStringArray("labels");
    	          
    	          // bitmaps may be null, and then no row gets an icon; when present, it must be as
    	          // long as labels.
    	          Bitmap[] bitmaps = (Bitmap[])msg.getData().getSerializable("bitmaps");
    	    	  
    	    	  selectedTab = new boolean[labels.length];
    	      
    	    	  List<ListMenuButton> lb = new ArrayList<ListMenuButton>();
    	    	  
    	    	  for (int i = 0; i < labels.length; i++)
    	    		  lb.add(new ListMenuButton(labels != null ? labels[i] : null, bitmaps != null ? bitmaps[i] : null));
    	    	  LinearLayout listLayout = (LinearLayout) inflater.inflate(R.layout.menu_list, null);
    	    	  TextView tv = (TextView)listLayout.findViewById(R.id.list_menu_title);
    	    	  tv.setText(title);
    	    	  ListView lv = (ListView)listLayout.findViewById(R.id.list_menu_content);
    	    	  lv.setAdapter(new ArrayAdapter<ListMenuButton>(com.lannolor.agave.Main.context, R.layout.menu_list_button, lb) {
    	    	
    				@Override
    				public View getView(final int position, View convertView, ViewGroup parent) {
    					// A new button is inflated for every row, without reusing convertView.
    					Button button = (Button) inflater.inflate(R.layout.menu_list_button, null);
    					ListMenuButton lmb = getItem(position);
    					button.setText(lmb.label);
    					if (lmb.image != null) {
    						button.setCompoundDrawablesWithIntrinsicBounds( new BitmapDrawable(lmb.image),null, null,null);
    						button.setPadding(10, 10, 0, 10);
    						// The negative padding pulls the label toward the left icon.
    						button.setCompoundDrawablePadding(-50);
    					}
    					
    					button.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View view) {
								// The captured row position sets its flag, and the whole array is
								// sent with action 101.
								selectedTab[position] = true;
								gm.getWrapperController().menuAction(101, selectedTab);
							}
						});
    					return button;
    				}
    	    	 });
    	    	  LinearLayout contentBoxes = (LinearLayout) findViewById(R.id.content_view);
    	    	 contentBoxes.removeAllViews();
    	    	 contentBoxes.addView(listLayout);
    	    	 // Sub-menus collapse the play button to height 0 and hide it, showing only the
    	    	 // home button.
    	    	 playButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0));
    	    	 playButton.setVisibility(View.INVISIBLE);
    	    	 navButtonHome.setVisibility(View.VISIBLE);
    	    	 navButtonNext.setVisibility(View.INVISIBLE);
    	    	 navButtonPrev.setVisibility(View.INVISIBLE);
    	    	  mainMenuLayout.setVisibility(View.VISIBLE);
    	    	 
    	      } else if (msg.getData().containsKey("progress_bar")) {
    	    	  
    	    	  String title = msg.getData().getString("title");
    	    	  	// The same dialog created in initPhoneInput is reconfigured on each progress
    	    	  	// message.
    	    	  	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	    	  	progressDialog.setMessage(title);
    	    	  	progressDialog.setCancelable(false);
    	    	  	progressDialog.show(); 
    	    	  
    	      } else if (msg.getData().containsKey("leaderboard_menu")) {
    	    	  
    	    	  String title = msg.getData().getString("title");
    	    	  msg.getData().getInt("size");
    	          String[] ranks = msg.getData().getStringArray("ranks");
    	          String[] scores = msg.getData().getStringArray("scores");
    	          String[] nicknames = msg.getData().getStringArray("nicknames");
    	    	  
    	    	 
    	    	  
    	    	  List<LeaderboardRow> lb = new ArrayList<LeaderboardRow>();
    	    	  // One row per rank entry; scores and nicknames are read at the same index.
    	    	  for (int i = 0; i < ranks.length; i++)
    	    		  lb.add(new LeaderboardRow(ranks[i], scores[i], nicknames[i]));
    	    		    	  
    	    	  LinearLayout listLayout = (LinearLayout)inflater.inflate(R.layout.menu_list, null);
    	    	  TextView titleView = (TextView)listLayout.findViewById(R.id.list_menu_title);
    	    	  titleView.setText(title);
    	    	  
    	    	  ListView lv = (ListView)listLayout.findViewById(R.id.list_menu_content);
    	    	  lv.setAdapter(new ArrayAdapter<LeaderboardRow>(com.lannolor.agave.Main.context, R.layout.menu_leaderboard_row, lb) {
    	    	
    				@Override
    				public View getView(final int position, View convertView, ViewGroup parent) {
    					LinearLayout row = (LinearLayout)inflater.inflate(R.layout.menu_leaderboard_row, null);
    					LeaderboardRow lr = getItem(position);
    					TextView rankView = (TextView)row.findViewById(R.id.leaderboard_position);
    					rankView.setText(lr.rank);
    					TextView nameView = (TextView)row.findViewById(R.id.leaderboard_name);
    					nameView.setText(lr.nickname);
    					TextView scoreView = (TextView)row.findViewById(R.id.leaderboard_score);
    					scoreView.setText(lr.score);
    	
    					return row;
    				}
    				
    	     });
    	      
    	     LinearLayout contentBoxes = (LinearLayout) findViewById(R.id.content_view);
    	     contentBoxes.removeAllViews();
    	   	 contentBoxes.addView(listLayout);
    	    	 
    	   	 playButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0));
	    	 playButton.setVisibility(View.INVISIBLE);
	    	 navButtonHome.setVisibility(View.VISIBLE);
	    	 // The next and previous arrows appear only when gm reports commands 104 and 105, the
	    	 // same ids the arrow clicks send.
	    	 if (gm.findCommand(104))
	    		 navButtonNext.setVisibility(View.VISIBLE);
	    		 else navButtonNext.setVisibility(View.INVISIBLE);
	    	 if (gm.findCommand(105))
	    		 navButtonPrev.setVisibility(View.VISIBLE);
			 else navButtonPrev.setVisibility(View.INVISIBLE);
	    	 mainMenuLayout.setVisibility(View.VISIBLE);
	    
    	      } else if (msg.getData().containsKey("profile_menu")) {
    	    	  
    	    	  String title = msg.getData().getString("title");
    	    	  String[] labels = msg.getData().getStringArray("labels");
    	    	  String[] initialValues = msg.getData().getStringArray("initialValues");
    	    	  final String[] params = msg.getData().getStringArray("params");
    	    	  final WCommand[] wcs = (WCommand[])msg.getData().getSerializable("wcs");
    	    	  
    	    	  LinearLayout profileLayout= (LinearLayout)Main.inflater.inflate(R.layout.menu_profile, null);
    	        
    	    	  TextView titleView = (TextView)profileLayout.findViewById(R.id.profile_title);
    	    	  titleView.setText(title);
    	    	  
    	    	  TextView mailTitle = (TextView)profileLayout.findViewById(R.id.profile_input_mail_title);
    	    	  mailTitle.setText(labels[0]);
    	    	  TextView passTitle = (TextView)profileLayout.findViewById(R.id.profile_input_pass_title);
    	    	  passTitle.setText(labels[1]);
    	    	  TextView nickTitle = (TextView)profileLayout.findViewById(R.id.profile_input_nick_title);
    	    	  nickTitle.setText(labels[2]);
    	    	  
    	    	  final EditText mailInput = (EditText)profileLayout.findViewById(R.id.profile_input_mail);
    	    	  final EditText passInput =(EditText) profileLayout.findViewById(R.id.profile_input_pass);
    	    	  final EditText nickInput = (EditText)profileLayout.findViewById(R.id.profile_input_nick);
    	    	  final CheckBox checkbox = (CheckBox)profileLayout.findViewById(R.id.profile_checkbox_newsletter);
    	    	  
    	    	  mailInput.setText(initialValues[0]);
    	    	  passInput.setText(initialValues[1]);
    	    	  nickInput.setText(initialValues[2]);
    	    	  checkbox.setText(labels[3]);
    	    	  // The checkbox is checked only when its own entry, the fourth, is exactly "true".
    	    	  checkbox.setChecked(String.valueOf(true).equals(initialValues[3]));
    	    	    	  
    	    	  
    	    	  
    	    	  Button button= (Button) profileLayout.findViewById(R.id.profile_send);
				  // wcs[0] supplies both the button text and the action id sent on click.
				  button.setText(wcs[0].name);
				  
				  button.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View view) {
							// only send when mail, password and nick are all filled in
							if (mailInput != null && mailInput.getText() != null && mailInput.getText().length() > 0
								&&  passInput != null && passInput.getText() != null && passInput.getText().length() > 0
								&&  nickInput != null && nickInput.getText() != null && nickInput.getText().length() > 0 ) {
								
								// Keys come from params in the order mail, password, nick,
								// newsletter; the first three values are the fields' Editable
								// text, and the fourth is "true" or "false".
								Hashtable h = new Hashtable();
								h.put(params[0], mailInput.getText());
								h.put(params[1] , passInput.getText());
								h.put(params[2], nickInput.getText());
								h.put(params[3], String.valueOf(checkbox.isChecked()));
							
								gm.getWrapperController().menuAction(wcs[0].id,h);
							}
						}
					});
				  
				  LinearLayout contentBoxes = wrapWithScrollView();
				  contentBoxes.addView(profileLayout);
				  playButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0));
		    	  playButton.setVisibility(View.INVISIBLE);
		    	  navButtonHome.setVisibility(View.VISIBLE);
		    	  navButtonNext.setVisibility(View.INVISIBLE);
		    	  navButtonPrev.setVisibility(View.INVISIBLE);
		    	  
				  
				  mainMenuLayout.setVisibility(View.VISIBLE);
    	      } else if (msg.getData().containsKey("recommend_menu")) {
    	    	  
    	    	  String title = msg.getData().getString("title");
    	    	  String numberFieldLabel = msg.getData().getString("numberFieldLabel");
    	    	  String smsText = msg.getData().getString("smsText");
    	    	  WCommand[] wcs = (WCommand[])msg.getData().getSerializable("wcs");
    	    	  // param is captured so the click handler can key the typed number with it.
    	    	  final String param = msg.getData().getString("param");
    	    	  
    	    	  LinearLayout recommendLayout = (LinearLayout)inflater.inflate(R.layout.menu_recommend, null);
    	    	  
    	    	  TextView titleView = (TextView)recommendLayout.findViewById(R.id.recommend_title);
    	    	  titleView.setText(title);
    	    	  
    	    	  TextView textView = (TextView)recommendLayout.findViewById(R.id.recommend_text);
    	    	  textView.setText(smsText);
    	    	  
    	    	  TextView inputTitle = (TextView)recommendLayout.findViewById(R.id.recommend_input_title);
    	    	  inputTitle.setText(numberFieldLabel);
    	    	  
    	    	  final EditText editText = (EditText)recommendLayout.findViewById(R.id.recommend_sms_number);  
    	      
    	    	  Button button = (Button) recommendLayout.findViewById(R.id.recommend_send);
    	    	  button.setText(wcs[0].name);
    	    	  button.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View view) {
							Hashtable h = new Hashtable();
							// The number is sent as the field's Editable, with the fixed action
							// 107 and not wcs[0].id.
							h.put(param, editText.getText());
							gm.getWrapperController().menuAction(107, h);
						}
					});
    	    	  
    	    	  LinearLayout contentBoxes = wrapWithScrollView();
    	    	  contentBoxes.addView(recommendLayout);
    	    	  
	    	 	  playButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0));
	    	 	  playButton.setVisibility(View.INVISIBLE);
	    	 	  navButtonHome.setVisibility(View.VISIBLE);
	    	 	  navButtonNext.setVisibility(View.INVISIBLE);
	    	 	  navButtonPrev.setVisibility(View.INVISIBLE);
	    	 	  mainMenuLayout.setVisibility(View.VISIBLE);
    	      } else if (msg.getData().containsKey("text_menu")) {
    	    	  
    	    	  String title = msg.getData().getString("title");
    	    	  
    	    	  ButtonControl[] bc = (ButtonControl[])msg.getData().getSerializable("bc");
    	    	  LinearLayout contentBoxes = wrapWithScrollView();
    	    	  
    	    	  
    	    	  
    	    	  // With a null title, no content box is added and the scroll view stays empty.
    	    	  if (title != null) {
    	    		  LinearLayout content = (LinearLayout)inflater.inflate(R.layout.main_content_box, null);
    	    		  TextView titleView = (TextView)content.findViewById(R.id.content_box_title);
        	    	  titleView.setText(title);
        	    	  TextView textView = (TextView)content.findViewById(R.id.content_box_text);
        	    	  textView.setText(bc[0].getText());
        	    	  
                      ImageView iv = (ImageView)content.findViewById(R.id.content_box_image);
                      if (bc[0].getImgBase64() != null) {
                    	  iv.setImageBitmap(GameLogic.getImageFromString(bc[0].getImgBase64()).getBitmap());
                    	  iv.setVisibility(View.VISIBLE);
                      } else 
                    	  iv.setVisibility(View.INVISIBLE);
    	    	  
    	    	  ImageButton ib = (ImageButton)content.findViewById(R.id.content_box_more);
    	    	  // The more button shows only for a URL that is not blank after trimming; its
    	    	  // click sends action 106.
    	    	  if (bc[0].getUrl() != null && bc[0].getUrl().trim().length() > 0) {
    	    		  ib.setVisibility(View.VISIBLE);
    	    		  ib.setOnClickListener(new View.OnClickListener() {
    	    		 
  					public void onClick(View view) {
  						gm.getWrapperController().menuAction(106);
  					}
  					});
    	    	  } else ib.setVisibility(View.INVISIBLE);
    	    	  contentBoxes.addView(content);
    	    	  }
    	    	  playButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0));
    	    	  playButton.setVisibility(View.INVISIBLE);
    	    	  navButtonHome.setVisibility(View.VISIBLE);
    	    	  
    	    	  if (gm.findCommand(104))
    	    		 navButtonNext.setVisibility(View.VISIBLE);
    	    	  else navButtonNext.setVisibility(View.INVISIBLE);
    	    	  if (gm.findCommand(105))
    	    		 navButtonPrev.setVisibility(View.VISIBLE);
    	    	  else navButtonPrev.setVisibility(View.INVISIBLE);
    	    	  
    	    	  mainMenuLayout.setVisibility(View.VISIBLE);
    	    	  
    	      } else if (msg.getData().containsKey("show_popup")) {
    	    	  
    	    	   String text = msg.getData().getString("text");
    	    	   final WCommand[] wcs = (WCommand[])msg.getData().getSerializable("wcs");
    	    	   
    	    	   // the first two questions are answered automatically without a dialog
    	    	   if (questionHides < 2) { 
   
    	    		   // When answering automatically, the second command is chosen if there is
    	    		   // one, otherwise the first; the counter goes up either way, so from the
    	    		   // third popup on a dialog is shown.
    	    		   if (wcs.length > 1) {
    	    			   
    	    			   gm.getWrapperController().menuAction(wcs[1].id);
    	    			   questionHides++;
    	    		   } else {
    	    			   gm.getWrapperController().menuAction(wcs[0].id);
    	    			   questionHides++;
    	    		   }
    	    		   
    	    	   } else {
    	    	   
    	    		   
    	    		   AlertDialog.Builder builder = new AlertDialog.Builder(com.lannolor.agave.Main.context);
    	    		   // The dialog cannot be dismissed with back, so the user must pick a
    	    		   // command. The positive button always runs wcs[0], and a negative button
    	    		   // for wcs[1] exists only when wcs has a second entry.
    	    		   builder.setMessage(text)
    	    		          .setCancelable(false)
    	    		          .setPositiveButton(wcs[0].name, new DialogInterface.OnClickListener() {
    	    		              public void onClick(DialogInterface dialog, int id) {
    	    		            	  gm.getWrapperController().menuAction(wcs[0].id);
    	    		              }
    	    		          });
    	    	   
    	    		   if (wcs.length > 1) {
    	    			   builder.setNegativeButton(wcs[1].name, new DialogInterface.OnClickListener() {
    	    			           public void onClick(DialogInterface dialog, int id) {
    	    			        	   gm.getWrapperController().menuAction(wcs[1].id);
    	    			                dialog.cancel();
    	    			           }
    	    			       }); 
    	    		   }
    	    		   AlertDialog alert = builder.create();
    	    		   alert.show();
    	    	   }
    	    	   
    	    	   
    	    	   
    	      } else if (msg.getData().containsKey("sms_popup")) {
    	    	  
    	    	   String text = msg.getData().getString("text");
    	    	   String buttonLabel = msg.getData().getString("buttonlabel");
    	    	   
    	    	   // A one-button dialog whose button only closes it; nothing is sent to the game.
    	    	   AlertDialog.Builder builder = new AlertDialog.Builder(com.lannolor.agave.Main.context);
    		   		builder.setMessage(text)
    		          .setCancelable(false)
    		          .setNegativeButton(buttonLabel, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       }); 
    		   
    	    	   AlertDialog alert = builder.create();
    	    	   alert.show();
    	    	   
    	    	  
    	      } else if (msg.getData().containsKey("operators_menu")) {
    	    	  
    	    	  String title = msg.getData().getString("title");
    	    	  String[] labels = msg.getData().getStringArray("labels");
    	    	  // Same flags as list_menu: the tapped item's flag is set and the array is sent
    	    	  // with action 101.
    	    	  selectedTab = new boolean[labels.length];
    	    	  final WCommand[] wcs = (WCommand[])msg.getData().getSerializable("wcs");
    	    	  AlertDialog.Builder builder = new AlertDialog.Builder(com.lannolor.agave.Main.context);
    	    	  builder.setTitle(title)
    	    	  .setItems(labels, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int item) {
    		        	   selectedTab[item] = true;
    		        	   gm.getWrapperController().menuAction(101, selectedTab);
    		           }
    	    	  }).setCancelable(false);
            	  
    	    	  // The cancel button exists only when gm reports command 103; it is labeled from
    	    	  // wcs[1], so wcs then needs two entries, and its click sends 103.
    	    	  if (gm.findCommand(103))
    	    	   builder.setNegativeButton(wcs[1].name, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   gm.getWrapperController().menuAction(103);
    		                dialog.cancel();
    		           }
    		       }); 
    	    	   
    	    	   AlertDialog alert = builder.create();
    	    	   alert.show();
    	    	   
    	    	  
    	      } else if (msg.getData().containsKey("publish_stream")) {
    	    
    	    	  // The marker key is removed so the bundle carries only the post fields when it
    	    	  // is passed to the feed dialog.
    	    	  final Bundle b = msg.getData();
    	    	  b.remove("publish_stream");
    	    	  // Authorization asks for the publish_stream permission; the feed dialog opens
    	    	  // only on success, and each failure path reports false to gm in the same way the
    	    	  // feed dialog does.
    	    	  facebook.authorize(Main.this, new String[] { "publish_stream" },
    					new Facebook.DialogListener() {
    						public void onComplete(Bundle values) {
    							publishStream(b, Main.this);
    						}

    						public void onFacebookError(FacebookError e) {

    							if (gm.getFacebookPostType() == 1)
    								gm.notifyFacebookAchievementSent(false);
    							else
    								gm.notifyFacebookSent(false);

    						}

    						public void onError(DialogError e) {

    							if (gm.getFacebookPostType() == 1)
    								gm.notifyFacebookAchievementSent(false);
    							else
    								gm.notifyFacebookSent(false);
    						}

    						public void onCancel() {

    							if (gm.getFacebookPostType() == 1)
    								gm.notifyFacebookAchievementSent(false);
    							else
    								gm.notifyFacebookSent(false);
    						}
    					});
    	    	  
    	      } else if (msg.getData().containsKey("numberFieldLabel")) {
    	    	
    	    	  // Sets the hint of the phone field created in initPhoneInput.
    	    	  phoneNumberField.setHint(msg.getData().getString("numberFieldLabel"));
    	    	  
    	      }
    	    }
    	};
    }
        

    public void showPhoneInput() {
    	phoneNumberField.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding also empties the field, so a later show starts blank.
     */
    public void hidePhoneInput() {
    	phoneNumberField.setVisibility(View.INVISIBLE);
    	phoneNumberField.setText("");
    }

	/**
	 * When sound is on and the ringer is silent or in vibrate mode, each resume asks whether to
	 * turn sound off.
	 */
	protected void onResume() {
		super.onResume();

		if (gm.getSoundPlayer() != null && gm.getSoundPlayer().isEnabled() == true) {

			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			switch (am.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
				case AudioManager.RINGER_MODE_VIBRATE:
					showSilentAudioDialog();
					break;
				default:
					break;
			}

		}
	}

	/**
	 * Yes disables both the music player and the SFX player and refreshes the sound icons; No
	 * leaves both as they are.
	 */
	public void showSilentAudioDialog() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						gm.getSoundPlayer().enable(false);
						GameLogic.getSFXPlayer().enable(false);
						gm.updateSoundIcons();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		int currLang = GameLogic.getCurrLang();
		
		String message;
		// Language 7 uses string 354 for the message and all others use string 23; the buttons use
		// strings 24 and 25.
		if (currLang == 7)
			message = GameLogic.strings[354];
		else 		 
			message = GameLogic.strings[23];
		
	  	builder.setMessage(message)
	  		   .setPositiveButton(GameLogic.strings[24], dialogClickListener)
	  		   .setNegativeButton(GameLogic.strings[25], dialogClickListener)
	  		   .show();
	}	
	
    protected void deinitialize()
    {
    }
    
    private void setDefaultKeyCodes()
    {
    }
    
}
