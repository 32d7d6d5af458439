/*
 * Runs the game's screens as a state machine. `think` advances the current state once per frame,
 * and `draw` paints it. Key and pointer events are routed by `_state`, and in a race also by the
 * workshop and quick-menu flags. Loading happens one step per frame. It builds the shop, rankings,
 * race controller, workshop and world map, then opens the portal. From the portal, play leads to
 * the world map, then race loading, then the race, and back to the map, with the shop and rankings
 * reached from the map. Progress lives in comma-separated records of `_data` and is rewritten by
 * `saveProgress` after each change that matters.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.ISound;
import com.lannolor.agave.MainLogic;
import com.lannolor.agave.system.AndroidData;
import com.lannolor.agave.system.sound.SFXModule;
import com.lannolor.agave.system.sound.SoundModule;
import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.menu.IconContainer;
import com.lannolor.deathrace.menu.IconLabel;
import com.lannolor.deathrace.menu.InputScreen;
import com.lannolor.deathrace.stage.Stage;
import com.lannolor.wrapper.WrapperController;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's hub: loads the game, builds the screens, joins them and moves between them.
 */
public class GameLogic extends MainLogic implements WrapperController.Listener, WrapperController.PurchaseListener {

	/**
	 * The state values are only compared with each other, except `STATE_LOADING`, `STATE_SHOP` and
	 * `STATE_RACE`, which are also passed to `_memory.load` and `unload` as keys for the image
	 * sets of the loading screens, the map and the race.
	 */
	public static final int STATE_SPLASH = 0;
	public static final int STATE_LOADING = 15;
	public static final int STATE_PORTAL = 16;
	public static final int STATE_SHOP = 17;
	public static final int STATE_RACE = 18;
	public static final int STATE_RACE_LOADING = 20;
	public static final int STATE_MAP = 27;
	public static final int STATE_RANKINGS = 28;

	/** Bottom icon frames of the icons image. */
	private static final int ICON_OK = 0;
	private static final int ICON_BACK = 1;

	/** Quick menu entries, each drawn with the same frame of the medium and the big icon set. */
	private static final int QM_BACK = 12;
	private static final int QM_WORKSHOP = 0;
	private static final int QM_MUSIC_ON = 1;
	private static final int QM_MUSIC_OFF = 2;
	private static final int QM_SFX_ON = 3;
	private static final int QM_SFX_OFF = 4;
	private static final int QM_AUTOFIRE_ON = 5;
	private static final int QM_AUTOFIRE_OFF = 6;
	private static final int QM_WHEEL_LEFT = 7;
	private static final int QM_WHEEL_RIGHT = 8;
	private static final int QM_LEAVE = 9;

	/** Lane files read for the road tiles of every region. */
	private static final byte[] ROAD_IDS = { 1, 2, 3, 5, 6, 7, 8 };

	/**
	 * `playMusic` passes 0 for the menus and the region number in a race.
	 */
	private static final String[] MUSIC = { "menu", "normal", "cactoo", "winter" };

	/**
	 * Entry 0 is null.
	 */
	private static final String[] SFX = { null, "sfx_achievement", "sfx_barrel", "sfx_checkpoint", "sfx_collision",
			"sfx_explode", "sfx_gun_big", "sfx_gun_small", "sfx_laser", "sfx_machinegun", "sfx_race_lost",
			"sfx_race_won", "sfx_skid" };

	/** Records of the game's data; 2 to 5 are the rankings', 6 to 8 the cars' parts. */
	private static final int RECORD_PROGRESS = 0;
	/**
	 * Cars' parts are stored in record 6 plus the car's index; `Shop` reads and writes them
	 * through this constant.
	 */
	static final int RECORD_CARS = 6;

	/**
	 * These sprites are set in loading step 1 and stay null before it, so drawing code that uses
	 * them runs only from the loading screen on.
	 */
	public static Sprite imgTitleBar, imgTokenBig, imgTokenSmall, menuArrow, menuArrowBright, qMenuShade, icons;

	/**
	 * Set in loading step 1: the top bar is a fixed 44 pixels, the title bar starts right below
	 * it, and the map window starts below the title bar image.
	 */
	public static int topBarHeight, titleBarY, mapBackgroundY;

	private static Sprite imgBackground, imgMapBackground;

	private static SFXModule sfxPlayer;

	static {
		// These are copied into the inherited image tables before any sprite is loaded.
		imgNames = Resources.imgNames;
		imgData = Resources.imgData;
	}

	public WrapperController wc;

	private SoundModule musicPlayer;

	private int _state = STATE_SPLASH;

	/**
	 * The per-state frame counter used by the splash, the loading steps and race loading; each of
	 * those resets it to 0 when it is entered.
	 */
	private int _step;

	private Font _font;

	private AndroidData _data;

	private MemoryManager _memory = new MemoryManager();

	GameTemplate _gt;

	private Workshop _workshop;

	private WorldMap _worldMap;

	private Shop _shop;

	private Rankings _rankings;

	private IconContainer _quickMenu;

	/**
	 * These are the entries shown in the quick menu, one per row in the same order;
	 * `selectQuickMenu` maps the selected row back through this array.
	 */
	private int[] _quickMenuIcons;

	private boolean _isQuickMenuShown;

	private boolean _isInWorkshop;

	/**
	 * This is true from the workshop's buy request until `think` handles its answer, so a second
	 * confirm cannot start another purchase.
	 */
	private boolean _isBuying;

	/**
	 * `play()` sets this and `think` clears it. It is volatile because `play()` is not called from
	 * the frame loop.
	 */
	private volatile boolean _playPressed;

	/**
	 * The value is -1 when no answer is pending, 1 when paid and 0 when not. `purchaseDone` writes
	 * it and `think` reads and resets it.
	 */
	private volatile int _purchaseResult = -1;

	/**
	 * This may hold a tutorial mode (7, 1 or 8); `getRaceType` turns it into the race type used
	 * for memory keys.
	 */
	private int _raceMode;

	private int _region;

	private int _gamesPlayed;

	private int _facebookPostType;

	/**
	 * This stays false only when the progress record is missing or short, so the map's tutorial
	 * window appears on the first visit only.
	 */
	private boolean _mapVisited;

	private String _nickname = "";

	private InputScreen _nickInput;

	/**
	 * When non-null, this is drawn centred over any screen, and the next key press or tap clears
	 * it instead of reaching the screen.
	 */
	String _message;

	public GameLogic() {
	}

	public static SFXModule getSFXPlayer() {
		return sfxPlayer;
	}

	public ISound getSoundPlayer() {
		return musicPlayer;
	}

	public WrapperController getWrapperController() {
		return wc;
	}

	public int getGameState() {
		return _state;
	}

	public void incGamesPlayed() {
		_gamesPlayed++;
	}

	public boolean findCommand(int id) {
		return wc.hasCommand(id);
	}

	/**
	 * For example, tariff 1 gives the id "tokens1".
	 */
	public String getVirtualGoodId(int tariff) {
		return "tokens" + tariff;
	}

	public int getFacebookPostType() {
		return _facebookPostType;
	}

	public void notifyFacebookSent(boolean sent) {
		// `strings[1]` reports a sent post and `strings[2]` a failed one.
		_message = strings[sent ? 1 : 2];
	}

	public void notifyFacebookAchievementSent(boolean sent) {
		notifyFacebookSent(sent);
	}

	/** The portal's PLAY button: the menu hides and the world map starts on the game thread. */
	public void play() {
		_playPressed = true;
	}

	// ---------------------------------------------------------------------------------------
	// Frame

	public void think() {
		// The purchase answer is handled here, on the frame loop, before the state's own work.
		// This keeps the workshop and shop from being touched from the purchase callback.
		if (_purchaseResult >= 0) {
			// A token purchase from the workshop or the shop; an unpaid one says so.
			boolean paid = _purchaseResult == 1;
			_purchaseResult = -1;
			_isBuying = false;
			if (_isInWorkshop) {
				_workshop.notifySMS(paid);
			} else if (paid) {
				Shop.addCredits(Shop.getTariff(0));
			}
			_message = paid ? null : strings[3];
		}
		switch (_state) {
		case STATE_SPLASH:
			// The splash moves to loading on the frame where `_step` first exceeds `FPS`.
			if (++_step > FPS) {
				_state = STATE_LOADING;
				_step = 0;
			}
			break;
		case STATE_LOADING:
			// Each frame runs the next loading step. From step 5 on, `load` opens the portal,
			// which leaves this state.
			load(_step++);
			break;
		case STATE_PORTAL:
			if (_playPressed) {
				_playPressed = false;
				// Play starts the map on the track after the last active one, because map
				// locations are track numbers plus 1.
				enterMap(_worldMap.getLastActiveTrack() + 1);
			}
			break;
		case STATE_MAP:
			thinkMap();
			break;
		case STATE_RACE_LOADING:
			loadRace(_step++);
			break;
		case STATE_RACE:
			thinkRace();
			break;
		case STATE_SHOP:
			_shop.think();
			break;
		case STATE_RANKINGS:
			// This polls the nickname dialog opened by `openRankings`. Once it is confirmed, the
			// name goes into the rankings and is saved with the progress, and the dialog is
			// dropped so this runs once.
			if (_nickInput != null && _nickInput.getState() == InputScreen.STATE_OK) {
				_nickname = _nickInput.getNickname();
				_rankings.setPlayerNickname(_nickname, true);
				_rankings.changeRanking(Rankings.RANKING_TOTAL);
				_nickInput = null;
				saveProgress();
			}
			_rankings.think();
			break;
		}
	}

	public void draw(Graphics g) {
		g.setColor(0);
		// The screen is cleared to black each frame before the state draws.
		g.fillRect(0, 0, width, height);
		switch (_state) {
		case STATE_SPLASH:
			drawCentered(g, 0);
			break;
		case STATE_LOADING:
		case STATE_RACE_LOADING:
			drawCentered(g, 1);
			// The bar is three quarters of the screen wide and centred. For example, with width
			// 480 it is 360 px at x 60, and progress 60 fills 216 px; values over 100 are capped.
			int barW = width * 3 / 4;
			g.setColor(0xFFFFFF);
			g.drawRect((width - barW) / 2, height * 4 / 5, barW, 10);
			g.fillRect((width - barW) / 2, height * 4 / 5, barW * Math.min(progress, 100) / 100, 10);
			break;
		case STATE_PORTAL:
			drawBackgroundImg(g);
			break;
		case STATE_MAP:
			_worldMap.draw(g);
			drawIcons(g, ICON_OK, ICON_BACK);
			break;
		case STATE_SHOP:
			_shop.draw(g);
			drawIcons(g, ICON_OK, ICON_BACK);
			break;
		case STATE_RANKINGS:
			drawBackgroundImg(g);
			drawMapBackgroundImg(g);
			drawTitle(g, strings[50]);
			_rankings.draw(g);
			drawIcons(g, -1, ICON_BACK);
			break;
		case STATE_RACE:
			if (_isInWorkshop) {
				drawBackgroundImg(g);
				_workshop.draw(g);
				drawIcons(g, ICON_OK, ICON_BACK);
			} else {
				_gt.draw(g);
				if (_isQuickMenuShown) {
					drawQuickMenu(g);
				} else if (_gt.canDisplayBottomIcons() && !_gt.canDisplayQuickMenu()) {
					drawIcons(g, ICON_OK, -1);
				}
			}
			break;
		}
		// The message sits on a shade band two font lines tall, centred vertically on the screen.
		if (_message != null) {
			g.setFont(_font);
			drawShade(g, 0, halfHeight - _font.getHeight(), width, _font.getHeight() * 2);
			g.setColor(0xFFFFFF);
			g.drawString(_message, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private void drawCentered(Graphics g, int imageId) {
		Sprite s = loadSprite(imageId);
		s.setPosition((width - s.getWidth()) / 2, (height - s.getHeight()) / 2);
		s.paint(g);
	}

	private void drawTitle(Graphics g, String title) {
		g.setFont(_font);
		g.setColor(0xFFFFFF);
		g.drawString(title, halfWidth, (topBarHeight - _font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/** The soft-key icons at the bottom corners; -1 leaves a corner empty. */
	private void drawIcons(Graphics g, int left, int right) {
		if (left >= 0) {
			icons.setFrame(left);
			icons.setPosition(0, height - icons.getHeight());
			icons.paint(g);
		}
		if (right >= 0) {
			icons.setFrame(right);
			icons.setPosition(width - icons.getWidth(), height - icons.getHeight());
			icons.paint(g);
		}
	}

	/** The key a tap on a bottom corner stands for: the left icon confirms, the right one goes back. */
	private int getIconKey(int x, int y) {
		// Only the bottom strip as tall as the icons counts. For example, with width 480 and 64 px
		// icons, x 10 gives 91, x 430 gives 95, and x 200 gives -1.
		if (y < height - icons.getHeight()) {
			return -1;
		}
		if (x < icons.getWidth()) {
			return 91;
		}
		return x >= width - icons.getWidth() ? 95 : -1;
	}

	public static void drawBackgroundImg(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// The tiles start at the top-left corner, so the last row and column may run past the
		// screen edge.
		for (int y = 0; y < height; y += imgBackground.getHeight()) {
			for (int x = 0; x < width; x += imgBackground.getWidth()) {
				imgBackground.setPosition(x, y);
				imgBackground.paint(g);
			}
		}
	}

	public static void drawMapBackgroundImg(Graphics g) {
		imgMapBackground.setPosition((width - imgMapBackground.getWidth()) / 2, mapBackgroundY);
		imgMapBackground.paint(g);
	}

	/** Tiles the shade's current frame over the rectangle. */
	public static void drawShade(Graphics g, int x, int y, int w, int h) {
		// The clip is saved so it can be restored after tiling; `clipRect` narrows it so the tiles
		// stop at the rectangle's edges.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += qMenuShade.getHeight()) {
			for (int tx = x; tx < x + w; tx += qMenuShade.getWidth()) {
				qMenuShade.setPosition(tx, ty);
				qMenuShade.paint(g);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	// ---------------------------------------------------------------------------------------
	// Loading

	private void load(int step) {
		try {
			switch (step) {
			case 0:
				// Step 0 resets progress, loads the texts and loads the loading screen's image
				// set.
				progress = 0;
				loadStrings();
				_memory.load(STATE_LOADING, 0, 0);
				break;
			case 1:
				_font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				imgTitleBar = loadSprite(Resources.TITLEBAR);
				imgTokenBig = loadSprite(Resources.TOKENBIG);
				imgTokenSmall = loadSprite(Resources.TOKENSMALL);
				menuArrow = loadSprite(Resources.ARROWS);
				menuArrowBright = loadSprite(Resources.ARROWS);
				qMenuShade = loadSprite(Resources.SHADE);
				icons = loadSprite(Resources.IKONY);
				imgBackground = loadSprite(Resources.TLO);
				imgMapBackground = loadSprite(Resources.OKNO);
				// `mapBackgroundY` needs the title bar sprite loaded just above.
				topBarHeight = 44;
				titleBarY = topBarHeight;
				mapBackgroundY = titleBarY + imgTitleBar.getHeight();
				incProgress(20);
				break;
			case 2:
				_data = new AndroidData(Main.context, "deathrace");
				_shop = new Shop(_data);
				_rankings = Rankings.getInstance();
				// Saved rankings are loaded when record 2 holds anything; otherwise fresh rankings
				// are made.
				if (_data.loadAsString(2).length() > 0) {
					_rankings.loadRankings(_data);
				} else {
					_rankings.resetRankings();
				}
				_rankings.setFont(_font);
				incProgress(20);
				break;
			case 3:
				// The order matters. `GameTemplate` comes first, because the workshop, map and
				// shop take it. `loadProgress` needs `_gt` and `_rankings`, and `_shop.init` needs
				// the user cars that `GameTemplate` holds.
				_gt = new GameTemplate(_data, this);
				_workshop = new Workshop(_font, null, _gt);
				_workshop.updateTexts();
				_worldMap = new WorldMap(_shop, _gt, _font, null);
				_gt.setWorkshop(_workshop);
				_gt.setWorldMap(_worldMap);
				_gt.setFont(_font);
				Stage.getInstance().readRoads(ROAD_IDS);
				loadProgress();
				_shop.init(_gt, _font);
				incProgress(20);
				break;
			case 4:
				musicPlayer = new SoundModule(MUSIC, 0);
				musicPlayer.setVolume(defaultVolume);
				// Record 1 holds "m" when music is off and "s" when sound effects are off, as
				// `saveProgress` writes it, so an empty record leaves both on.
				musicPlayer.enable(_data.loadAsString(1).indexOf("m") < 0);
				sfxPlayer = new SFXModule(SFX);
				sfxPlayer.setVolume(defaultVolume);
				sfxPlayer.enable(_data.loadAsString(1).indexOf("s") < 0);
				break;
			default:
				// Steps 5 and up open the portal, which also moves `_state` on.
				openPortal();
				break;
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** Builds the portal's tabs once and shows its home page over the canvas. */
	private void openPortal() {
		// The controller is built once and reused each time the player comes back to the portal.
		if (wc == null) {
			wc = new WrapperController(this);
		}
		_state = STATE_PORTAL;
		playMusic(0);
		wc.switchTab(-1);
	}

	private void playMusic(int track) {
		musicPlayer.change(musicPlayer.isEnabled() ? track : ISound.NO_AUDIO, ISound.LOOP_INDEFINITELY, true);
	}

	/**
	 * Progress record: tutorials, races finished, types completed, finishing places, completed
	 * tracks, auto-fire, wheel side and nickname, comma separated.
	 */
	private void loadProgress() {
		// A record with fewer than 67 fields is ignored, and all flags and places keep their zero
		// defaults.
		Vector v = parseBy(_data.loadAsString(RECORD_PROGRESS), ",");
		boolean[] tutorials = new boolean[3];
		int[] types = new int[15];
		int[] places = new int[45];
		boolean[] completed = new boolean[15];
		// The 67 fields are 3 tutorials, 1 race count, 15 types, 45 places, auto-fire, wheel side
		// and games played. The nickname is an optional 68th.
		if (v.size() >= 67) {
			int n = 0;
			for (int i = 0; i < 3; i++) {
				tutorials[i] = Integer.parseInt((String) v.elementAt(n++)) != 0;
			}
			_gt.setRacesFinished(Integer.parseInt((String) v.elementAt(n++)));
			for (int i = 0; i < 15; i++) {
				types[i] = Integer.parseInt((String) v.elementAt(n++));
				// A type value with the 8 bit set marks its track completed; for example, 9 and 12
				// count as completed, but 4 does not.
				completed[i] = (types[i] & 8) != 0;
			}
			for (int i = 0; i < 45; i++) {
				places[i] = Integer.parseInt((String) v.elementAt(n++));
			}
			_gt.setAutoFire(Integer.parseInt((String) v.elementAt(n++)) != 0);
			_gt.setWheelOnRightSide(Integer.parseInt((String) v.elementAt(n++)) != 0);
			_gamesPlayed = Integer.parseInt((String) v.elementAt(n++));
			// A complete record means the player has played before, so the map's first-visit
			// tutorial is skipped.
			_mapVisited = true;
			if (v.size() > n) {
				_nickname = (String) v.elementAt(n);
			}
		}
		// The setters run even for a short record, so the controller always gets arrays of the
		// right lengths.
		_gt.setTutorialsFinished(tutorials);
		_gt.setTypesCompleted(types);
		_gt.setTracksFinishingPlace(places);
		_gt.setTracksCompleted(completed);
		_rankings.setPlayerNickname(_nickname, true);
	}

	private void saveProgress() {
		// Fields are written in the order `loadProgress` reads them, with the nickname last and
		// without a trailing comma.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 3; i++) {
			sb.append(_gt.getTutorialsFinished()[i] ? 1 : 0).append(',');
		}
		sb.append(_gt.getRacesFinished()).append(',');
		for (int i = 0; i < 15; i++) {
			sb.append(_gt.getTypesCompleted()[i]).append(',');
		}
		for (int i = 0; i < 45; i++) {
			sb.append(_gt.getTracksFinishingPlaces()[i]).append(',');
		}
		sb.append(_gt.isAutoFire() ? 1 : 0).append(',').append(_gt.isWheelOnRightSide() ? 1 : 0).append(',');
		sb.append(_gamesPlayed).append(',').append(_nickname);
		_data.save(sb.toString(), RECORD_PROGRESS);
		// Record 1 receives "", "m", "s" or "ms" as the sound flags, then the rankings and the
		// shop save their own records.
		_data.save((musicPlayer.isEnabled() ? "" : "m") + (sfxPlayer.isEnabled() ? "" : "s"), 1);
		_rankings.saveRankings(_data);
		_shop.save();
	}

	// ---------------------------------------------------------------------------------------
	// World map

	/** Shows the world map on a location: 0 is home, a track n is n + 1. */
	private void enterMap(int location) {
		// The map's image set is loaded under the shop state key, and `leaveMap` unloads it under
		// the same key.
		_memory.load(STATE_SHOP, 0, 0);
		_worldMap.loadGraphics();
		_worldMap.init();
		_worldMap.setSelectedTrack(location);
		if (!_mapVisited) {
			_mapVisited = true;
			_worldMap.showTutorialWindow();
		}
		_state = STATE_MAP;
	}

	private void thinkMap() {
		_worldMap.think();
		if (_worldMap.isRaceSelected()) {
			_raceMode = _worldMap.getRaceType();
			_region = _worldMap.getRegion();
			// A race type whose tutorial is not finished is swapped for the tutorial mode: index 0
			// gives 7, 1 gives 1 and 2 gives 8.
			int tutorial = getTutorialIndex(_raceMode);
			if (!_gt.getTutorialsFinished()[tutorial]) {
				_raceMode = new int[] { 7, 1, 8 }[tutorial];
			}
			progress = 0;
			// The map's graphics are released before race loading starts with `_step` at 0.
			leaveMap();
			_state = STATE_RACE_LOADING;
			_step = 0;
		} else if (_worldMap.getSelState() == WorldMap.ENTER_SHOP_READY || _worldMap.isShopBannerClicked()) {
			_worldMap.setShopBannerClicked(false);
			_worldMap.setPlayerEnteredShop(true);
			_worldMap.init();
			_shop.enter();
			_state = STATE_SHOP;
		}
	}

	/** Index of a race type in the tutorials' flags: time attack, race, deathmatch. */
	private static int getTutorialIndex(int mode) {
		// Examples: 5 and 7 give 0, 6 and 1 give 1, and any other mode gives 2.
		return mode == 5 || mode == 7 ? 0 : mode == 6 || mode == 1 ? 1 : 2;
	}

	/** The real race type that a mode stands for. */
	private static int getRaceType(int mode) {
		// The tutorial modes map to the race they precede: 7 gives 5, 1 gives 6 and 8 gives 4. The
		// mode must be between 0 and 8.
		return new int[] { 0, 6, 2, 3, 4, 5, 6, 5, 4 }[mode];
	}

	private void leaveMap() {
		_worldMap.disposeGraphics();
		_memory.unload(STATE_SHOP, 0, 0);
		_memory.clear();
	}

	// ---------------------------------------------------------------------------------------
	// Race

	private void loadRace(int step) {
		switch (step) {
		case 0:
			// Race loading spans three frames: memory, then roads and shared graphics, then the
			// car and the race itself, after which the state becomes `STATE_RACE`.
			_memory.load(STATE_RACE, _region, getRaceType(_raceMode));
			break;
		case 1:
			Stage.getInstance().readRoads(ROAD_IDS);
			_gt.loadGraphics();
			_workshop.loadGraphics();
			break;
		default:
			// The stage places the player's car as it reads it, so its sprite must be there first.
			Car car = _gt.getUserCars()[_shop.getChosenCar()];
			car.loadGraphics(STATE_RACE);
			_gt.init(_raceMode, _worldMap.getTrackFilename(), _region, car, _worldMap.getAIParams(),
					_worldMap.getAvailablePowerups());
			_gt.setNumberOfLaps(_worldMap.getNumberOfLaps());
			_workshop.init();
			_isQuickMenuShown = false;
			_isInWorkshop = false;
			_state = STATE_RACE;
			playMusic(_region);
			break;
		}
	}

	private void thinkRace() {
		if (_isInWorkshop) {
			_workshop.think();
			return;
		}
		if (_isQuickMenuShown) {
			_quickMenu.think();
			return;
		}
		_gt.think();
		// After a finished tutorial, its flag is set and saved, and the same region reloads with
		// the real race. For example, mode 7 sets flag 0 and becomes race type 5.
		if (_gt.isLevelFinished() && _gt.isTutorialActive()) {
			_gt.getTutorialsFinished()[getTutorialIndex(_raceMode)] = true;
			_raceMode = getRaceType(_raceMode);
			saveProgress();
			progress = 0;
			_gt.disposeGraphics();
			_state = STATE_RACE_LOADING;
			_step = 0;
		}
	}

	/** After the summary: progress is kept and the map comes back on the raced track. */
	private void finishRace(boolean retry) {
		_gt.setRacesFinished(_gt.getRacesFinished() + 1);
		int track = _worldMap.getTrackNumber();
		// Completing a track unlocks the next one, unless it is the last.
		if (_gt.getTracksCompleted()[track] && track + 1 < WorldMap.NUMBER_OF_TRACKS) {
			_shop.unlockTrack(track + 1);
		}
		saveProgress();
		progress = 0;
		_gt.disposeGraphics();
		// A retry goes straight back to race loading with the same mode and region, without
		// passing through the map.
		if (retry) {
			_state = STATE_RACE_LOADING;
			_step = 0;
			return;
		}
		leaveRace();
	}

	/** The race's images go and the world map comes back on the raced track. */
	private void leaveRace() {
		// The unload uses the same region and race type the load used, so `_raceMode` must not
		// change between `loadRace` and this call.
		_memory.unload(STATE_RACE, _region, getRaceType(_raceMode));
		_memory.clear();
		enterMap(_worldMap.getTrackNumber() + 1);
		playMusic(0);
	}

	private void showQuickMenu() {
		_gt.pauseGame(true);
		if (_quickMenu == null) {
			// The menu is built once, on first use; its entries are rebuilt each time from the
			// current settings.
			_quickMenu = new IconContainer(width - 7 - 10, 320, Resources.STRZ);
			_quickMenu.loadGraphics(STATE_RACE);
		}
		_quickMenuIcons = getQuickMenuIcons();
		String[] names = new String[_quickMenuIcons.length];
		IconLabel[] labels = new IconLabel[names.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = new IconLabel(1, _quickMenuIcons[i], 2, _quickMenuIcons[i], 100);
			// Each entry's text is `strings[26 + its icon frame]`; for example, the back entry,
			// frame 12, uses `strings[38]`.
			names[i] = strings[QUICK_MENU_TEXTS + _quickMenuIcons[i]];
		}
		_quickMenu.setIconMenu(labels, height / 7, names, null, 1, _font, null, 65);
		_quickMenu.setCenterPosition(halfWidth, halfHeight);
		_isQuickMenuShown = true;
	}

	/** Texts of the quick menu entries, one per icon frame. */
	private static final int QUICK_MENU_TEXTS = 26;

	private void drawQuickMenu(Graphics g) {
		// Frame 2 of the shade darkens the whole race behind the menu.
		qMenuShade.setFrame(2);
		drawShade(g, 0, 0, width, height);
		g.setFont(_font);
		g.setColor(0xFFFFFF);
		drawTitle(g, _quickMenu.getSelectedItemName());
		_quickMenu.draw(g);
		drawIcons(g, ICON_OK, ICON_BACK);
	}

	private void hideQuickMenu() {
		_isQuickMenuShown = false;
		_gt.pauseGame(false);
	}

	private void selectQuickMenu() {
		int index = _quickMenu.getSelectedIndex();
		// Back, workshop and leave return early. The toggles fall through to refresh the icons and
		// save the new setting.
		switch (_quickMenuIcons[index]) {
		case QM_BACK:
			hideQuickMenu();
			return;
		case QM_WORKSHOP:
			_isQuickMenuShown = false;
			_isInWorkshop = true;
			return;
		case QM_MUSIC_ON:
		case QM_MUSIC_OFF:
			musicPlayer.enable(!musicPlayer.isEnabled());
			playMusic(_region);
			break;
		case QM_SFX_ON:
		case QM_SFX_OFF:
			sfxPlayer.enable(!sfxPlayer.isEnabled());
			break;
		case QM_AUTOFIRE_ON:
		case QM_AUTOFIRE_OFF:
			_gt.setAutoFire(!_gt.isAutoFire());
			break;
		case QM_WHEEL_LEFT:
		case QM_WHEEL_RIGHT:
			_gt.setWheelOnRightSide(!_gt.isWheelOnRightSide());
			break;
		case QM_LEAVE:
			hideQuickMenu();
			saveProgress();
			_gt.disposeGraphics();
			leaveRace();
			return;
		}
		updateSoundIcons();
		saveProgress();
	}

	/** The quick menu's icons follow the sound, auto-fire and wheel settings. */
	public void updateSoundIcons() {
		if (!musicPlayer.isEnabled()) {
			// With music off, `playMusic` changes to no audio whatever track it is given.
			playMusic(0);
		}
		// Only a menu that has been built is updated; its row i gets icon frame i of the new list
		// and that frame's text.
		if (_quickMenu != null && _quickMenu.getRows() != null) {
			_quickMenuIcons = getQuickMenuIcons();
			for (int i = 0; i < _quickMenuIcons.length; i++) {
				_quickMenu.changeIcon(new int[] { _quickMenuIcons[i], _quickMenuIcons[i] }, i);
				((IconLabel) _quickMenu.getRowAt(i).getCellAt(0)).setText(strings[QUICK_MENU_TEXTS + _quickMenuIcons[i]]);
			}
		}
	}

	/** The quick menu's entries as the settings stand now. */
	private int[] getQuickMenuIcons() {
		// This always returns seven entries, in the row order used by `selectQuickMenu`.
		return new int[] { QM_BACK, QM_WORKSHOP, musicPlayer.isEnabled() ? QM_MUSIC_ON : QM_MUSIC_OFF,
				sfxPlayer.isEnabled() ? QM_SFX_ON : QM_SFX_OFF, _gt.isAutoFire() ? QM_AUTOFIRE_ON : QM_AUTOFIRE_OFF,
				_gt.isWheelOnRightSide() ? QM_WHEEL_RIGHT : QM_WHEEL_LEFT, QM_LEAVE };
	}

	private void leaveWorkshop() {
		_workshop.exitWorkshop();
		// Time counts at once; the rest is applied when the race starts, or now if it runs already.
		_workshop.applyTimeBonuses();
		// Power-ups are applied now only if the race has started; otherwise they wait for the
		// start.
		if (_gt.isRaceStarted()) {
			_workshop.applyPowerups();
		}
		_isInWorkshop = false;
		hideQuickMenu();
	}

	/** Sends the summary's result to Facebook. */
	private void postResult() {
		_facebookPostType = 0;
		// Post type 0 is recorded before publishing, so `getFacebookPostType` can report it in the
		// callbacks.
		Main.publishStream("", strings[140], _worldMap.getTrackLocation(), String.valueOf(_gt.getScoreForLastEvent()), "");
	}

	// ---------------------------------------------------------------------------------------
	// Input

	public void keyPressed(int key) {
		onKey(key, 0);
	}

	public void keyReleased(int key) {
		onKey(key, 1);
	}

	private void onKey(int key, int event) {
		// While a message is shown, a press only dismisses it and a release is dropped, so the
		// dismissing key does nothing else.
		if (_message != null) {
			if (event == 0) {
				_message = null;
			}
			return;
		}
		switch (_state) {
		case STATE_MAP:
			// Back leaves for the portal only while a track or the shop is selected; in other map
			// steps it goes to the map.
			if (key == 95 && event == 0 && (_worldMap.getSelState() == WorldMap.SELECT_TRACK
					|| _worldMap.getSelState() == WorldMap.SHOP_SELECTED)) {
				leaveMap();
				openPortal();
			} else if (event == 0 && key == 91 && _worldMap.getSelState() == WorldMap.SHOP_SELECTED) {
				_worldMap.showShopEnter();
			} else if (event == 0) {
				// The map acts on presses; its handler would repeat a confirm or a turn on release.
				_worldMap.onKeyEvent(key, event);
			}
			break;
		case STATE_SHOP:
			// The garage returns false for keys it does not handle. Of those, a back press leaves
			// to the map's home location, 0.
			if (!_shop.onKeyEvent(key, event)) {
				if (key == 95 && event == 0) {
					_shop.leave();
					enterMap(0);
				}
			} else if (_shop.isRankingsSelected()) {
				openRankings();
			}
			break;
		case STATE_RANKINGS:
			// Back from the rankings releases their graphics and reopens the garage.
			if (key == 95 && event == 0) {
				_rankings.disposeGraphics();
				_shop.enter();
				_state = STATE_SHOP;
			} else {
				_rankings.onKeyEvent(key, event);
			}
			break;
		case STATE_RACE:
			onRaceKey(key, event);
			break;
		}
	}

	private void onRaceKey(int key, int event) {
		if (_isInWorkshop) {
			if (key == 95 && event == 0 && !_workshop.isQuestionShown() && !_workshop.isMessageShown()) {
				leaveWorkshop();
				return;
			}
			// The question flag is read before the workshop handles the key, because handling the
			// key may close the question.
			boolean asking = _workshop.isQuestionShown();
			_workshop.onKeyEvent(key, event);
			// A purchase starts only when a confirm key answers an open question that leads to
			// sending an SMS, and none is already pending.
			if (asking && event == 0 && (key == 91 || key == 89 || key == 12) && _workshop.isSendingSMS() && !_isBuying) {
				_isBuying = true;
				wc.buyVirtualGood(getVirtualGoodId(Shop.getTariff(0)), this);
			}
		} else if (_isQuickMenuShown) {
			// Keys 95 and 93 close the menu and resume the race.
			if (event == 0 && (key == 95 || key == 93)) {
				hideQuickMenu();
			} else if (event == 0 && (key == 91 || key == 89 || key == 12)) {
				selectQuickMenu();
			} else if (event == 0) {
				_quickMenu.keyPressed(key);
			}
		} else if ((key == 93 || key == 95) && event == 0 && _gt.canDisplayQuickMenu()) {
			showQuickMenu();
		} else if (_gt.isLevelFinished()) {
			if (_gt.isTutorialActive()) {
				// the tutorial's last step: the next frame goes on to the race
			} else if (event == 0 && (key == 91 || key == 89 || key == 12)) {
				finishRace(false);
			} else if (event == 0 && key == 90 && !_gt.isFirstWin()) {
				finishRace(true);
			}
		} else {
			_gt.handleKey(key, event);
		}
	}

	/** The portal's answer to a purchase, on the UI thread. */
	public void purchaseDone(boolean paid) {
		// Only the value is stored; `think` applies it on the next frame.
		_purchaseResult = paid ? 1 : 0;
	}

	public void pointerPressed(int x, int y) {
		// `icons` is null until loading step 1, and `getIconKey` needs it, so a tap before that
		// gives -1.
		int iconKey = icons == null ? -1 : getIconKey(x, y);
		if (_message != null) {
			_message = null;
			return;
		}
		switch (_state) {
		case STATE_MAP:
			if (iconKey >= 0) {
				onKey(iconKey, 0);
			} else {
				_worldMap.pointerPressed(x, y);
			}
			break;
		case STATE_SHOP:
			if (iconKey >= 0) {
				onKey(iconKey, 0);
			} else {
				_shop.pointerPressed(x, y);
			}
			break;
		case STATE_RANKINGS:
			if (iconKey == 95) {
				onKey(95, 0);
			} else {
				_rankings.pointerPressed(x, y);
			}
			break;
		case STATE_RACE:
			if (_isInWorkshop || _isQuickMenuShown) {
				if (iconKey >= 0) {
					onRaceKey(iconKey, 0);
				} else if (_isInWorkshop) {
					_workshop.pointerPressed(x, y);
				} else if (_quickMenu.isSelIconUnderPointer(x, y)) {
					selectQuickMenu();
				} else {
					_quickMenu.pointerPressed(x, y);
				}
			} else if (_gt.canDisplayQuickMenu() && x >= width - imgData[Resources.PITSTOP][0] && y >= height - imgData[Resources.PITSTOP][1] - 80
					&& y < height - 70) {
				showQuickMenu();
			} else if (_gt.isLevelFinished() && y >= height - imgData[Resources.SOFTKEYSENS][1]) {
				if (_gt.isTutorialActive()) {
					// the tutorial's last step: the next frame goes on to the race
				} else if (x < width / 3) {
					finishRace(false);
				} else if (x > width * 2 / 3 && !_gt.isFirstWin()) {
					finishRace(true);
				} else if (_gt.canDisplaySmsIcon()) {
					postResult();
				}
			} else if (_gt.isInFireContinueArea(x, y) || (_gt.canDisplayBottomIcons() && iconKey == 91)) {
				_gt.handleKey(91, 0);
			} else {
				_gt.pointerPressed(x, y);
			}
			break;
		}
	}

	public void pointerReleased(int x, int y) {
		switch (_state) {
		case STATE_MAP:
			// Releasing on the map's selected icon acts as a confirm press, and then the map gets
			// the release itself.
			if (_worldMap.isSelIconUnderPointer(x, y)) {
				_worldMap.onKeyEvent(91, 0);
			}
			_worldMap.pointerReleased(x, y);
			break;
		case STATE_SHOP:
			_shop.pointerReleased(x, y);
			if (_shop.isRankingsSelected()) {
				openRankings();
			}
			break;
		case STATE_RANKINGS:
			_rankings.pointerReleased(x, y);
			break;
		case STATE_RACE:
			if (_isInWorkshop) {
				_workshop.pointerReleased(x, y);
			} else if (_isQuickMenuShown) {
				_quickMenu.pointerReleased(x, y);
			} else {
				_gt.pointerReleased(x, y);
			}
			break;
		}
	}

	public void pointerDragged(int x, int y) {
		switch (_state) {
		case STATE_MAP:
			_worldMap.pointerDragged(x, y);
			break;
		case STATE_SHOP:
			_shop.pointerDragged(x, y);
			break;
		case STATE_RANKINGS:
			_rankings.pointerDragged(x, y);
			break;
		case STATE_RACE:
			if (_isInWorkshop) {
				_workshop.pointerDragged(x, y);
			} else if (_isQuickMenuShown) {
				_quickMenu.pointerDragged(x, y);
			} else {
				_gt.pointerDragged(x, y);
			}
			break;
		}
	}

	/** A pause of the app pauses the race behind the quick menu; the player resumes from there. */
	public void notifyInterruption() {
		// Nothing happens if an overlay is already up or the race does not allow the quick menu.
		if (_state == STATE_RACE && !_isInWorkshop && !_isQuickMenuShown && _gt.canDisplayQuickMenu()) {
			showQuickMenu();
		}
	}

	private void openRankings() {
		_rankings.loadGraphics();
		_rankings.changeRanking(Rankings.RANKING_TOTAL);
		_state = STATE_RANKINGS;
		// The nickname dialog appears only while no nickname is set; `think` picks up its answer.
		if (_nickname.length() == 0) {
			_nickInput = new InputScreen(Main.context, strings[96], strings[96], strings[4], strings[25]);
			_nickInput.setNickname(_nickname);
			_nickInput.show();
		}
	}
}
