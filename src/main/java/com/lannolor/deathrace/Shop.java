/*
 * Holds the player's tokens and the unlocked tracks, and runs the garage list that buys cars,
 * upgrades parts and starts token purchases. State is read in the constructor, completed by `init`
 * once the race controller exists, and written by `save` to record 9 and the car records. `enter`
 * builds the list and `leave` drops it. Key and pointer events call `select`, which pays through
 * `pay`, updates the owned cars or parts, saves, and rebuilds the rows. Tokens are static, so the
 * static credit methods work without holding the instance.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.IData;
import com.lannolor.agave.Main;
import com.lannolor.agave.menu.Cell;
import com.lannolor.agave.menu.Container;
import com.lannolor.agave.menu.Row;
import com.lannolor.agave.menu.TextLabel;
import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The tokens, the SMS tariffs, the tracks' locks and the garage at home on the world map: the
 * cars, their parts, tokens by SMS or from offers, and the way to the rankings.
 */
public class Shop implements TapJoyListener {

	/** The one SMS price point and the tokens it gives. */
	private static final int[] TARIFFS = { 1 };
	/**
	 * This is parallel to `TARIFFS`: entry i is the token count for tariff i.
	 */
	private static final int[] TOKENS_FOR_TARIFF = { 100 };

	private static final int START_CREDITS = 100;

	/**
	 * These are indexed by track number; track 0 costs nothing.
	 */
	private static final int[] TRACK_PRICES = { 0, 50, 50, 100, 100, 100, 150, 150, 150, 200, 200, 200, 250, 250, 250 };

	private static final int[] CAR_PRICES = { 0, 300, 600 };

	/** Price of a part's next level, indexed by the level installed now. */
	private static final int[] PART_PRICES = { 50, 100, 150, 200, 300 };

	private static final int MAX_LEVEL = 5;

	private static final int RECORD_SHOP = 9;

	/** Texts: the title, the three cars, the four parts, then the other rows and messages. */
	private static final int TEXTS = 40;

	/**
	 * The rows run in this order: cars 0 to 2, parts 3 to 6, then SMS, offers and rankings, for 10
	 * rows in all.
	 */
	private static final int ROW_PARTS = 3;
	private static final int ROW_SMS = 7;
	private static final int ROW_OFFERS = 8;
	private static final int ROW_RANKINGS = 9;

	/**
	 * Tokens are static so `GameLogic` can add them after a purchase without a reference to the
	 * shop.
	 */
	private static int _credits;

	/**
	 * The last shop built, used by `setCredits` to persist.
	 */
	private static Shop _instance;

	private IData _data;

	private boolean[] _unlockedTracks = new boolean[WorldMap.NUMBER_OF_TRACKS];

	/**
	 * Bit i set means car i is owned; the starting value, 1, owns car 0 only.
	 */
	private int _ownedCars = 1;

	private int _chosenCar;

	private GameTemplate _gameTemplate;

	private Font _font;

	private Container _list;

	private Sprite _imgSettingsBar;

	private TapJoy _tapJoy;

	private String _message;

	private boolean _isRankingsSelected;

	/** Reads the tokens, owned cars, chosen car and unlocked tracks. */
	public Shop(IData data) {
		_data = data;
		_instance = this;
		_unlockedTracks[0] = true;
		_credits = START_CREDITS;
		Vector v = GameLogic.parseBy(data.loadAsString(RECORD_SHOP), ",");
		// Only a record of exactly four fields is used; otherwise the player starts with 100
		// tokens, car 0 and track 0.
		if (v.size() == 4) {
			_credits = Integer.parseInt((String) v.elementAt(0));
			_ownedCars = Integer.parseInt((String) v.elementAt(1));
			_chosenCar = Integer.parseInt((String) v.elementAt(2));
			int tracks = Integer.parseInt((String) v.elementAt(3));
			for (int i = 0; i < _unlockedTracks.length; i++) {
				// Bit i of the saved number unlocks track i; for example, 5 unlocks tracks 0 and
				// 2.
				_unlockedTracks[i] = (tracks >> i & 1) != 0;
			}
		}
	}

	/** Loads the parts of the player's cars, once the race controller has built them. */
	public void init(GameTemplate gameTemplate, Font font) {
		_gameTemplate = gameTemplate;
		_font = font;
		Car[] cars = gameTemplate.getUserCars();
		for (int i = 0; i < cars.length; i++) {
			// An empty car record leaves that car's parts as the controller built them.
			if (_data.loadAsString(GameLogic.RECORD_CARS + i).length() > 0) {
				cars[i].load(_data, GameLogic.RECORD_CARS + i);
			}
			// For example, with `_ownedCars` 5, cars 0 and 2 are installed.
			if ((_ownedCars >> i & 1) != 0) {
				gameTemplate.installCar(i);
			}
		}
		_tapJoy = new TapJoy();
		_tapJoy.addListener(this);
		_tapJoy.init(Main.context, "", "");
	}

	public void save() {
		// This packs the flags back into bits; for example, tracks 0 and 1 unlocked give 3.
		int tracks = 0;
		for (int i = 0; i < _unlockedTracks.length; i++) {
			tracks |= (_unlockedTracks[i] ? 1 : 0) << i;
		}
		_data.save(_credits + "," + _ownedCars + "," + _chosenCar + "," + tracks + ",", RECORD_SHOP);
		Car[] cars = _gameTemplate.getUserCars();
		for (int i = 0; i < cars.length; i++) {
			cars[i].save(_data, GameLogic.RECORD_CARS + i);
		}
	}

	public static int getCredits() {
		return _credits;
	}

	/** Tokens never go below zero; persist saves them at once. */
	public static void setCredits(int credits, boolean persist) {
		// Negative totals become 0.
		_credits = Math.max(0, credits);
		// Saving waits for `init`, because `save` needs the controller's cars.
		if (persist && _instance != null && _instance._gameTemplate != null) {
			_instance.save();
		}
	}

	/** After a paid SMS: the tokens of that tariff. */
	public static void addCredits(int tariff) {
		setCredits(_credits + getTokensForTariff(tariff), true);
	}

	public static int getTariff(int index) {
		return TARIFFS[index];
	}

	public static int getTokensForTariff(int tariff) {
		// An unknown tariff gives 0 tokens.
		for (int i = 0; i < TARIFFS.length; i++) {
			if (TARIFFS[i] == tariff) {
				return TOKENS_FOR_TARIFF[i];
			}
		}
		return 0;
	}

	/** The smallest tariff that covers the missing tokens, else the largest. */
	public static int getTariffForTokens(int missing) {
		// With the one tariff of 100 tokens, 80 missing tokens gives tariff 1, and so does 150,
		// through the fallback.
		for (int i = 0; i < TARIFFS.length; i++) {
			if (TOKENS_FOR_TARIFF[i] >= missing) {
				return TARIFFS[i];
			}
		}
		return TARIFFS[TARIFFS.length - 1];
	}

	public static boolean isMultiTariff() {
		return TARIFFS.length > 1;
	}

	public boolean[] getUnlockedTracks() {
		return _unlockedTracks;
	}

	public int getTrackPrice(int track) {
		return TRACK_PRICES[track];
	}

	public void unlockTrack(int track) {
		_unlockedTracks[track] = true;
		save();
	}

	public int getChosenCar() {
		return _chosenCar;
	}

	// ---------------------------------------------------------------------------------------
	// The garage

	public void enter() {
		_imgSettingsBar = GameLogic.loadSprite(Resources.SETTINGSBAR);
		// The list is 18 px narrower than the screen and fills the height between the map window's
		// top and the bottom icons, less 10.
		_list = new Container(GameLogic.width - 18, GameLogic.height - GameLogic.icons.getHeight() - GameLogic.mapBackgroundY - 10, Resources.STRZ);
		_isRankingsSelected = false;
		_message = null;
		prepareRows(0);
	}

	public void leave() {
		_list = null;
		_imgSettingsBar = null;
	}

	public boolean isRankingsSelected() {
		// The flag is cleared on reading, so one selection opens the rankings once.
		boolean selected = _isRankingsSelected;
		_isRankingsSelected = false;
		return selected;
	}

	private void prepareRows(int selected) {
		String[] s = GameLogic.strings;
		Car car = _gameTemplate.getUserCars()[_chosenCar];
		Row[] rows = new Row[ROW_RANKINGS + 1];
		for (int i = 0; i < 3; i++) {
			// A car row shows `text 52` when chosen, `text 53` when owned, and otherwise its
			// price.
			String state = i == _chosenCar ? s[TEXTS + 12] : (_ownedCars >> i & 1) != 0 ? s[TEXTS + 13] : String.valueOf(CAR_PRICES[i]);
			rows[i] = createRow(s[TEXTS + 1 + i], state);
		}
		for (int part = 0; part < 4; part++) {
			int level = car.getParts()[part];
			// For example, a part at level 2 shows "2/5" and a price of 150; at level 5 it shows
			// `text 58` instead of a price.
			String price = level < MAX_LEVEL ? String.valueOf(PART_PRICES[level]) : s[TEXTS + 18];
			rows[ROW_PARTS + part] = createRow(s[TEXTS + 4 + part] + " " + level + "/" + MAX_LEVEL, price);
		}
		rows[ROW_SMS] = createRow(s[TEXTS + 8], "");
		rows[ROW_OFFERS] = createRow(s[TEXTS + 9], "");
		rows[ROW_RANKINGS] = createRow(s[TEXTS + 10], "");
		_list.setRows(rows, 2);
		_list.setHeader(null);
		_list.setTextColors(0xffffffff, 0xffffffff);
		_list.setPosition(9, GameLogic.mapBackgroundY + 5);
		_list.setSelected(selected);
	}

	private Row createRow(String name, String value) {
		TextLabel label = new TextLabel(name, 1, _font, null, 70);
		label.setAnchor(Graphics.LEFT | Graphics.VCENTER);
		TextLabel price = new TextLabel(value, 1, _font, null, 30);
		price.setAnchor(Graphics.RIGHT | Graphics.VCENTER);
		Row row = new Row(GameLogic.width - 18, new Cell[] { label, price });
		// Each row gets 8 extra pixels of height.
		row.setSize(row.getWidth(), row.getHeight() + 8);
		return row;
	}

	/** Acts on the selected row; a purchase without enough tokens says so. */
	private void select() {
		int row = _list.getSelectedIndex();
		Car car = _gameTemplate.getUserCars()[_chosenCar];
		// Choosing an unowned car buys it first; if it cannot be paid for, the method returns
		// before saving and nothing changes.
		if (row < ROW_PARTS) {
			if ((_ownedCars >> row & 1) == 0) {
				if (!pay(CAR_PRICES[row])) {
					return;
				}
				_ownedCars |= 1 << row;
				_gameTemplate.installCar(row);
			}
			_chosenCar = row;
		} else if (row < ROW_SMS) {
			int part = row - ROW_PARTS;
			int level = car.getParts()[part];
			// An upgrade stops at level 5 or when tokens are short.
			if (level >= MAX_LEVEL || !pay(PART_PRICES[level])) {
				return;
			}
			car.install(part, level + 1);
			_message = GameLogic.strings[TEXTS + 17];
		} else if (row == ROW_SMS) {
			// `GameLogic` is the listener here, so the answer comes back through `purchaseDone`.
			// Because the workshop is not open, `think` adds the tokens.
			_gameTemplate.gameLogic.wc.buyVirtualGood(_gameTemplate.gameLogic.getVirtualGoodId(getTariff(0)),
					_gameTemplate.gameLogic);
		} else if (row == ROW_OFFERS) {
			// Points found here arrive in `notifyPointsChecked`, are spent, and return as tokens
			// in `notifyPointsSpent`.
			_tapJoy.show();
			_tapJoy.checkPoints();
		} else {
			_isRankingsSelected = true;
		}
		// The rows are rebuilt on the same index so prices and states change in place.
		save();
		prepareRows(row);
	}

	private boolean pay(int price) {
		if (_credits < price) {
			_message = GameLogic.strings[TEXTS + 11];
			return false;
		}
		// Paying saves at once, before `select` saves again.
		setCredits(_credits - price, true);
		return true;
	}

	public void notifyPointsChecked(int points) {
		if (points > 0) {
			_tapJoy.spendPoints(points);
		} else {
			_message = GameLogic.strings[TEXTS + 16];
		}
	}

	public void notifyPointsSpent(int points) {
		setCredits(_credits + points, true);
	}

	public void think() {
		_list.think();
	}

	public void draw(Graphics g) {
		GameLogic.drawBackgroundImg(g);
		GameLogic.drawMapBackgroundImg(g);
		g.setFont(_font);
		g.setColor(0xffffff);
		g.drawString(GameLogic.strings[TEXTS], GameLogic.halfWidth, (GameLogic.topBarHeight - _font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		GameLogic.imgTokenBig.setPosition(GameLogic.width - GameLogic.imgTokenBig.getWidth() - 2, (GameLogic.topBarHeight - GameLogic.imgTokenBig.getHeight()) / 2);
		GameLogic.imgTokenBig.paint(g);
		g.drawString(String.valueOf(_credits), GameLogic.imgTokenBig.getX() - 2, (GameLogic.topBarHeight - _font.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
		// The chosen car's parameters, one bar of settings-bar tiles per parameter
		byte[] params = _gameTemplate.getUserCars()[_chosenCar].getParameters();
		int y = GameLogic.titleBarY + 2;
		for (int i = 0; i < params.length; i++) {
			// Each parameter draws one tile per 10 points, in two columns with two parameters per
			// line. For example, `params[3]` = 45 draws four tiles in the right column of the
			// second line.
			for (int n = 0; n < params[i] / 10; n++) {
				_imgSettingsBar.setPosition(10 + (i % 2) * GameLogic.halfWidth + n * (_imgSettingsBar.getWidth() / 2 + 1), y + (i / 2) * (_imgSettingsBar.getHeight() + 2));
				_imgSettingsBar.paint(g);
			}
		}
		_list.draw(g);
		if (_message != null) {
			g.setColor(0xffff00);
			g.drawString(_message, GameLogic.halfWidth, GameLogic.height - GameLogic.icons.getHeight() - _font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Returns false for a key the garage leaves to the caller (BACK). */
	public boolean onKeyEvent(int key, int event) {
		// Keys 95 and 90 are left to the caller for both press and release.
		if (key == 95 || key == 90) {
			return false;
		}
		if (event == 0) {
			_message = null;
			// A press clears the message first. The confirm keys 91, 89 and 12 act on the row, and
			// other keys move through the list.
			if (key == 91 || key == 89 || key == 12) {
				select();
			} else {
				_list.keyPressed(key);
			}
		} else {
			_list.keyReleased(key);
		}
		return true;
	}

	public void pointerPressed(int x, int y) {
		_message = null;
		_list.pointerPressed(x, y);
	}

	/** A tap that ends on the row it began on selects it. */
	public void pointerReleased(int x, int y) {
		int before = _list.getSelectedIndex();
		_list.pointerReleased(x, y);
		// The row under the release is compared with the index read before the list handled it.
		if (_list.getRowIndex(y) == before) {
			select();
		}
	}

	public void pointerDragged(int x, int y) {
		_list.pointerDragged(x, y);
	}
}
