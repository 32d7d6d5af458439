package com.lannolor.deathrace;

import com.lannolor.agave.menu.Cell;
import com.lannolor.agave.menu.Container;
import com.lannolor.agave.menu.ImageLabel;
import com.lannolor.agave.menu.Row;
import com.lannolor.agave.menu.TextLabel;
import com.lannolor.agave.ui.GraphicFont;
import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.stage.PowerUp;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The workshop where the player can buy power-ups, basically a power-up shop.
 */
public class Workshop {
	private final int[] POWER_UP_TYPES_RACE = { 0, 1, 4, 5, 2, 7 };
	private final int[] POWER_UP_TYPES_DEATHMATCH = { 0, 1, 4, 5, 6, 2, 7 };
	private final int[] POWER_UP_TYPES_TIMEATTACK = POWER_UP_TYPES_DEATHMATCH;
	/**
	 * Read through the index: type 2 uses frame 6 and type 4 uses frame 5.
	 */
	private final int[] POWER_UP_FRAMES = { 0, 1, 6, 2, 5, 3, 7, 4 }; // Index is power-up type, value is corresponding frame in image	
	/**
	 * Indexed by power-up type, just like the frames. No list offers type 3, and it costs 0.
	 */
	private final int[] POWER_UP_PRICES = { 30, 30, 60, 0, 50, 60, 50, 50 };

	private final int POWERUPS_PER_PAGE = 4;
	
	/** The spacing between the page numbers (in pixels). */
	private final int DISTANCE_PAGE_NUMS = 15;
	
	/** The horizontal margin used for the power up list and the question container */
	private final int xMarg = 9;
	
	/** The length (in pixels) a finger/pointer has to be dragged for that a page change occurs. */
	private final int DRAG_LENGTH = 15;
	
	/** The angular width (in degrees) of the cone around the horizontal within which a drag changes the page. */
	private final int DRAG_ANGLE = 30;
	
	/** Collection of names for the power-ups */
	private String[] POWER_UP_NAMES;
	/** Collection of descriptions for the power-ups */
	private String[] POWER_UP_DESCRIPTS;
	/** The minimum height of a row in the power-up list. */
	private final int POWERUP_ROW_HEIGHT = 96;
	
	/** The list of power-ups that the player has bought */
	private Vector _powerupsBought = new Vector();

	/** The small font used for texts */
	private Font _sFont;
	/** The graphic font used for texts */
	private GraphicFont _gFont;

	/** Container holding a question or message text */
	private Container _questionContainer;

	/** Container holding the list of power-ups */				
	private Container _powerUpsList;

	/** Part of the background bar that is repeatedly drawn. */
	private Sprite _imgBarBgnd;

	/** Arrow pointing to the right */
	private Sprite _imgArrow;

	/** The title bar that is repeatedly drawn at the top. */
	private Sprite _imgTitleTile;
	/** The height of the page bar. */
	private int pageBarHeight;			

	/** The height of the rows in the power-up list */
	private int _powupListRowHeight;

	private boolean _isComingBackFromSMS;
	
	/** The number of "pages" of power-ups on the workshop.
	 * The player can navigate between pages via the arrows and the numbers
	 */
	private int _numberOfPages;
	/** The list of power-up types to be shown on all pages for the current game type. */
	private int[] _powerupTypes;

	/** The current active page of power-ups. */
	private int _currentPage;

	private int _tariffUsed;

	private String _smsCost;

	private boolean _isQuestionVisible;
	private boolean _isMessageVisible;

	private boolean _isSendingSMS;

	private GameTemplate _gameTemplate;

	/** The time left plus the time bought (incremented with each power-up bought
	 * and compared with a limit depending on the game mode).
	 */
	private long _totalTimeBought;

	public Workshop(Font sFont, GraphicFont gFont, GameTemplate gameTemplate) {
		_sFont = sFont;
		_gFont = gFont;

		// Both containers start at room for four minimum-height rows plus 10 px; init() later sets
		// the real height from the screen.
		_questionContainer = new Container(GameLogic.width - 2 * xMarg, POWERUPS_PER_PAGE * POWERUP_ROW_HEIGHT + 10, Resources.STRZ);
		_powerUpsList = new Container(GameLogic.width - 2 * xMarg, POWERUPS_PER_PAGE * POWERUP_ROW_HEIGHT + 10, Resources.STRZ) {
			public void drawFocus(Graphics g) {
				int totalH = 0;
				for (int row = 0; row < getRows().length; row++) {
					totalH += getRows()[row].getHeight() + 5;
				}
				// The 5 px gap is added after every row, so one is taken back because nothing
				// follows the last row.
				totalH -= 5;

				boolean isScrollBarShown = false;
				if (totalH > getMenuHeight()) {
					isScrollBarShown = true;
				}
				int rectWidth;
				rectWidth = GameLogic.width - 1;
				if (isScrollBarShown == true) {
					rectWidth = rectWidth - 7;
				}

				g.translate(0,getTransY());

				g.setColor(0xffbdf9ff);

				if (getSelectedIndex() == 1) 
					g.drawRect(0, getRowAt(getSelectedIndex()).getY() - 5, rectWidth, getRowAt(getSelectedIndex()).getHeight() + 5);
				else
					g.drawRect(0, getRowAt(getSelectedIndex()).getY() - 5, rectWidth, getRowAt(getSelectedIndex()).getHeight() + 5);
				g.drawRect(1, getRowAt(getSelectedIndex()).getY() - 5 + 1, rectWidth - 2, getRowAt(getSelectedIndex()).getHeight() + 5 - 2);

				g.translate(0, - getTransY());
			}
			public void draw(Graphics g) {
				super.draw(g);

				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();

				g.setClip(0, getMenuY(), getMenuWidth() + 1, getMenuHeight() + 1);

				// The small token is centred on the small font's line and moved with the list's
				// scroll offset, so it stays beside the price text.
				int tokenOffsetY = (Workshop.this._sFont.getHeight() - GameLogic.imgTokenSmall.getHeight()) / 2 + 1 + getTransY(); 
				int x, y;
				int priceWidth;
				for(int row = 0; row < getRows().length; row++) {
					// Cell 2 is the price label. The token is drawn 1 px past the end of its text.
					priceWidth = Workshop.this._sFont.stringWidth(((TextLabel)getRowAt(row).getCellAt(2)).toString()) + 1;
					x = getRowAt(row).getCellAt(2).getX() + priceWidth;
					y = tokenOffsetY + getRowAt(row).getY();
					GameLogic.imgTokenSmall.setPosition(x, y);
					GameLogic.imgTokenSmall.paint(g);
				}

				g.setClip(clipX, clipY, clipW, clipH);
			}
		};

		_gameTemplate = gameTemplate;

		updateTexts();

		_startDrag = new Point2D();
		_endDrag = new Point2D();
		_dragVector = new Vector2D();
	}
	public void loadGraphics() {
		_imgBarBgnd = GameLogic.loadSprite(Resources.WORKSHOPBG); 
		_imgArrow = GameLogic.menuArrowBright;
		_imgTitleTile = GameLogic.loadSprite(Resources.SHOPICONBAR); 
		_powerUpsList.init();

		pageBarHeight = _imgTitleTile.getHeight();
	}

	public void disposeGraphics() {
		_imgBarBgnd = null;
		_imgTitleTile = null;

		_powerUpsList.deinitialize();
	}

	private void drawHeader(Graphics g) {
		g.setFont(_sFont);

		// Header bar gradient
		GameLogic.drawGradient(g, 0, 0, GameLogic.width, GameLogic.topBarHeight, 0xff1f282c, 0xff121a1d, GameLogic.topBarHeight, GameLogic.topBarHeight, true);

		g.setColor(0xffffff);
		
		int titleY = (GameLogic.topBarHeight - _sFont.getHeight()) / 2;
		int tokenY = (GameLogic.topBarHeight - GameLogic.imgTokenBig.getHeight()) / 2 - 1;
		
		g.drawString(GameLogic.strings[148], 9, titleY, Graphics.TOP | Graphics.LEFT);

		// Draw token image
		GameLogic.imgTokenBig.setPosition(GameLogic.width - GameLogic.imgTokenBig.getWidth() - 9, tokenY);
		GameLogic.imgTokenBig.paint(g);

		// Right-aligned 2 px left of the token, so the number grows leftward away from it.
		g.drawString("" + Shop.getCredits(), GameLogic.imgTokenBig.getX() - 2, titleY, Graphics.TOP | Graphics.RIGHT);

		// Draw the title bar
		for(int i = 0; i < GameLogic.width / _imgTitleTile.getWidth() + 1; i++) {
			_imgTitleTile.setPosition(_imgTitleTile.getWidth() * i, 
					GameLogic.topBarHeight);
			_imgTitleTile.paint(g);
		}
		// Characters of the page numbers
		String pageNums = "123";
		
		g.setColor(0xffb8f4ff);

		// Draw page bar's numbers
		int pageNumsWidth = (_numberOfPages - 1) * DISTANCE_PAGE_NUMS;
		int pageNumsPosX = GameLogic.halfWidth - pageNumsWidth / 2;
		int pageNumsPosY = GameLogic.topBarHeight + (pageBarHeight - _sFont.getHeight()) / 2;
		for(int j = 0; j < _numberOfPages; j++) {
			g.drawString(String.valueOf(pageNums.charAt(j)), pageNumsPosX + DISTANCE_PAGE_NUMS * j, pageNumsPosY, 
					Graphics.TOP | Graphics.HCENTER);
		}
		// Draw the line under the page bar's number that identifies the current page
		int undLineW;
		undLineW = _sFont.stringWidth(String.valueOf(pageNums.charAt(_currentPage)));
		int undLineX = pageNumsPosX + DISTANCE_PAGE_NUMS * _currentPage - (undLineW >> 1); 
		int undLineY = pageNumsPosY + _sFont.getHeight();
		g.drawLine(undLineX, undLineY, undLineX + undLineW, undLineY);

		// Draw the left arrow
		int arrowsPosY = GameLogic.topBarHeight + (pageBarHeight - _imgArrow.getHeight()) / 2;
		int arrowsPosX = pageNumsPosX - DISTANCE_PAGE_NUMS - _imgArrow.getWidth();
		// Transform 2 mirrors the shared arrow sprite. It is reset to 0 for the right arrow, so
		// the next frame starts unmirrored.
		_imgArrow.setTransform(2); // mirrored
		_imgArrow.setPosition(arrowsPosX, arrowsPosY);
		_imgArrow.paint(g);

		// Draw the right arrow
		_imgArrow.setTransform(0);
		arrowsPosX = pageNumsPosX + DISTANCE_PAGE_NUMS * (_numberOfPages - 1) + DISTANCE_PAGE_NUMS;
		_imgArrow.setPosition(arrowsPosX, arrowsPosY);
		_imgArrow.paint(g);
	}


	private void drawPowerups(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		g.setClip(0, GameLogic.topBarHeight + pageBarHeight, GameLogic.width, _powerUpsList.getHeight() + 10);

		// Draw all grey areas (or the stripes)
		int y1 = _powerUpsList.getY() + _powerUpsList.getTransY() - 5;
		int height = 0;
		for(int row = 0; row < POWERUPS_PER_PAGE; row++) { // Stripes also cover the space below the last row
			if (row < _powerUpsList.getRows().length) {
				height = _powupListRowHeight + 5;
			} else {
				// The slots below the last row take the height of row 0, which equals every other
				// row after preparePage evens them out.
				height = _powerUpsList.getRows()[0].getHeight() + 5;
			}

			// Draw the stripes
			for(int i = 0; i < GameLogic.width / _imgBarBgnd.getWidth() + 1; i++) {
				// Only whole tiles are drawn, so the striped height is rounded down to a multiple
				// of the tile height.
				for(int j = 0; j < height / _imgBarBgnd.getHeight(); j++) {
					if (row % 2 == 1) {
						_imgBarBgnd.setPosition(_imgBarBgnd.getWidth() * i, y1 + j * _imgBarBgnd.getHeight());
						_imgBarBgnd.paint(g);
					}
				}
			} // paint background
			y1 = y1 + height;
		} // for all rows

		_powerUpsList.draw(g);

		g.setClip(clipX, clipY, clipW, clipH);
	}

	private void applyPowerup(int powerup) {
		// Prepare parameters
		int icon = 2;
		int postX = 0, posY = 0;
		if (powerup == PowerUp.POWERUP_NUKE) {
			icon = 0;
		}
		if (powerup == PowerUp.POWERUP_REPAIR) {
			icon = 3;
		}
		// Create the apropriate powerup
		PowerUp powUp = new PowerUp(postX, posY, 0, powerup, icon, _imgArrow);
		_gameTemplate.handleBoughtPowerup(powUp);
	}
	
	/**
	 * Applies time power-ups of the buy-list to the current player.
	 */
	public void applyTimeBonuses() {
		int powType;
		for(int i = 0; i < _powerupsBought.size(); i++) {
			powType = ((Integer)_powerupsBought.elementAt(i)).intValue();
			if (powType == PowerUp.POWERUP_TIME) {
				applyPowerup(powType);
				// Stepping i back after the removal keeps the element that slid into this slot
				// from being skipped.
				_powerupsBought.removeElementAt(i--);
			}
		}
	}

	public void applyPowerups() {
		int powerup = 0;
		// The loop runs while anything is left rather than up to a fixed size, because each
		// applied element is removed and i is stepped back to 0, so it always takes the head of
		// the list.
		for(int i = 0; _powerupsBought.size() > 0; i++) {
			powerup = ((Integer)_powerupsBought.elementAt(i)).intValue();
			applyPowerup(powerup);
			_powerupsBought.removeElementAt(i--);
		}
	}
	

	public void draw (Graphics g) {
		drawHeader(g);
		if (_isQuestionVisible || _isMessageVisible) {
			_questionContainer.draw(g);
		} else {
			drawPowerups(g);
		}
	}

	/** Returns power-up type under the cursor.
	 */
	private int getSelectedPowerup() {
		return _powerupTypes[_currentPage * POWERUPS_PER_PAGE + _powerUpsList.getSelectedIndex()]; 
	}
	/** Returns the price of a power-up.
	 * @param powerup The power-up.
	 * @return The price.
	 */
	public int getPowerupPrice(int powerup) {
		return POWER_UP_PRICES[powerup];
	}

	public String getSMSCost() {
		return _smsCost;
	}

	/** Initializes the workshop.
	 */
	public void init() {
		if (!_isComingBackFromSMS) {
			// Starting at 1 and stepping back lands on page 0 through the same path that rebuilds
			// the rows. This needs setGameType to have run first, or _numberOfPages is 0 and the
			// modulo divides by zero.
			_currentPage = 1; // prevPage() decrements it to the first page
			prevPage();
		} else {
			_isComingBackFromSMS = false;
		}
		_powerupsBought.removeAllElements();
		// The running time total starts from the race time left on each entry, so the cap applies
		// per visit to the workshop.
		_totalTimeBought = _gameTemplate.getRaceTimeLeft();

		int containerY = GameLogic.topBarHeight + pageBarHeight + 5;
		int spaceForContainer = GameLogic.height - GameLogic.icons.getHeight() - containerY - 5;
		_powerUpsList.setSize(_powerUpsList.getWidth(), spaceForContainer);
		_questionContainer.setSize(_questionContainer.getWidth(),spaceForContainer);
	}

	public boolean isQuestionShown() {
		return _isQuestionVisible;
	}
	public boolean isMessageShown() {
		return _isMessageVisible;
	}
	// Indicates whether buying tokens via SMS is requested
	public boolean isSendingSMS() {
		return _isSendingSMS;
	}
	
	public boolean isComingBackFromSMS() {
		return _isComingBackFromSMS;
	}

	/** Tells the shop if sending the SMS succeeded or not.
	 * @param sentSMS A boolean specifying if the SMS was successfully sent.
	 */
	public void notifySMS(boolean sentSMS) {
		if (sentSMS) {
			Shop.addCredits(_tariffUsed);
		}
		// Test if you can buy the powerup ...
		int currPowUp = getSelectedPowerup(); // The power-up the cursor is currently on
		// The question stays open while credits are still short even after a good SMS, so another
		// purchase can be offered. _isComingBackFromSMS makes init() keep the current page.
		boolean canBuyPowerup = (Shop.getCredits() >= POWER_UP_PRICES[currPowUp]);
		if (canBuyPowerup) {
			_isSendingSMS = false;
			_isQuestionVisible = false;
		}
		_isComingBackFromSMS = true;
	}
	private void nextPage() {
		_currentPage = (_currentPage + 1) % _numberOfPages;
		preparePage();
	}
	
	// The touch areas extend beyond the arrow images so that the arrows are easier to hit
	private boolean isArrowLeftArea(int x, int y) {
		int pageNumsWidth = (_numberOfPages - 1) * DISTANCE_PAGE_NUMS;
		int pageNumsPosX = GameLogic.halfWidth - pageNumsWidth / 2;
		int arrowsPosX = pageNumsPosX - DISTANCE_PAGE_NUMS - _imgArrow.getWidth();
		
		return y >= GameLogic.topBarHeight && y <= GameLogic.topBarHeight + pageBarHeight &&
			   x > arrowsPosX - DISTANCE_PAGE_NUMS && x <= arrowsPosX + _imgArrow.getWidth() + DISTANCE_PAGE_NUMS / 2;
	} 
	
	private boolean isArrowRightArea(int x, int y) {
		int pageNumsWidth = (_numberOfPages - 1) * DISTANCE_PAGE_NUMS;
		int pageNumsPosX = GameLogic.halfWidth - pageNumsWidth / 2;
		// This sits one spacing past the last label, the same spot drawHeader uses for the right
		// arrow.
		int arrowsPosX = pageNumsPosX + DISTANCE_PAGE_NUMS * _numberOfPages;
		
		return y >= GameLogic.topBarHeight && y <= GameLogic.topBarHeight + pageBarHeight &&
			   x > arrowsPosX - DISTANCE_PAGE_NUMS / 2 && x <= arrowsPosX + DISTANCE_PAGE_NUMS;
	} 
	
	private int getPageNumberUnderPointer(int x, int y) {
		int pageNums = _numberOfPages;
		int pageNumsWidth = (_numberOfPages - 1) * DISTANCE_PAGE_NUMS;
		int pageNumsPosX = GameLogic.halfWidth - pageNumsWidth / 2 - DISTANCE_PAGE_NUMS / 2;
		// The origin is moved half a spacing to the left, so each label owns the band centred on
		// it. The right edge of the band is exclusive.
		int pageNum = (x - pageNumsPosX) / DISTANCE_PAGE_NUMS;
		if (pageNum < 0 || pageNum >= pageNums
				|| y < GameLogic.topBarHeight || y > GameLogic.topBarHeight + pageBarHeight) {
			pageNum = -1; // Not under pointer
		}
		return pageNum;
	}
	
	public void pointerReleased(int x, int y) {
		_powerUpsList.pointerReleased(x, y);
	}
	public void pointerPressed(int x, int y) {
		_startDrag.setPoint(x, y);
		_canDragHorizontal = true;
		// Check if user pressed one of the arrows ...
		if (isArrowLeftArea(x, y)) {
			prevPage();
		} else if (isArrowRightArea(x, y)) {
			nextPage();
		} else if (getPageNumberUnderPointer(x, y) != -1) {
			int pageNumberPressed = getPageNumberUnderPointer(x, y);
			_currentPage = pageNumberPressed;
			preparePage();
		} else {
			_powerUpsList.pointerPressed(x, y);
		}
	}
	
	private Point2D _startDrag;
	private Point2D _endDrag;
	private Vector2D _dragVector;
	
	private boolean _canDragHorizontal;
	public void pointerDragged(int x, int y) {
		_endDrag.setPoint(x, y);
		_dragVector.setVector(_startDrag, _endDrag);

		// A long enough, nearly horizontal drag changes the page
		if(_canDragHorizontal && _dragVector.len() >> 6 >= DRAG_LENGTH &&
			((_dragVector.getAngle() + DRAG_ANGLE / 2) % 360 < DRAG_ANGLE || 
					Engine.abs(_dragVector.getAngle() - 180) < DRAG_ANGLE / 2) &&
			y > (GameLogic.topBarHeight + GameLogic.topBarHeight)) {
			// Resetting the start point and clearing the flag gives at most one page change for
			// each press, however long the drag goes on.
			_startDrag.setPoint(x, y);
			if (_dragVector.x > 0) {
				nextPage();
			} else {
				prevPage();
			}
			_canDragHorizontal = false;
		} else {
			int transY = _powerUpsList.getTransY();
			_powerUpsList.pointerDragged(x, y);
			// If we scrolled the list, no page change should happen!
			if (transY != _powerUpsList.getTransY()) {
				_canDragHorizontal = false;
			}
		}
	}

	// Event 0 is a key press, 1 a key release
	public void onKeyEvent(int key, int event) {
	
		if (event == 1) {
			_powerUpsList.keyReleased(key);
		} else if (event == 0) {
			// These keys also move the list selection
			if (key == 9)
				_powerUpsList.keyPressed(85);
			if (key == 15)
				_powerUpsList.keyPressed(87);
			_powerUpsList.keyPressed(key);
		}
		
		// This runs after the list has already handled the key, so a select acts on the row the
		// key has just moved to.
		switch (key) {
		case 11:
		case 88:
			if (event == 0) {
				prevPage();
			}
			break;
		case 12:
		case 89:
		case 91:
			if (event == 0) {
				select();
			}
			break;
		case 13:
		case 86:
			if (event == 0) {
				nextPage();
			}
			break;
		case 90:
		case 95:
			if (event == 0) {
				if (_isQuestionVisible) {
					_isSendingSMS = false;
					_isQuestionVisible = false;
				}
				if (_isMessageVisible) {
					_isMessageVisible = false;
				}
			}
			break;
		default:
			break;
		} // switch

	}

	private void preparePage() {
		// Init list & create "container"
		int rowNum = POWERUPS_PER_PAGE;
		if (_currentPage == _numberOfPages - 1) {
			// The last page holds only the remainder, for example 7 types give 4 rows then 3, so
			// the index in getSelectedPowerup stays inside _powerupTypes.
			if (_powerupTypes.length % POWERUPS_PER_PAGE > 0) {
				rowNum = _powerupTypes.length % POWERUPS_PER_PAGE;
			} else {
				rowNum = POWERUPS_PER_PAGE;
			}
		} else 
			rowNum = POWERUPS_PER_PAGE;
		
		_powupListRowHeight = 0;
		Row[] rows = new Row[rowNum];

		for (int i = 0; i < rowNum; i++) {
			// Init Labels
			// Image
			ImageLabel img = new ImageLabel(Resources.POWERUP, 15);
			int powerupType = _powerupTypes[_currentPage * POWERUPS_PER_PAGE + i];
			img.setFrame(POWER_UP_FRAMES[powerupType]);
			// Text
			TextLabel label = new TextLabel(POWER_UP_NAMES[powerupType] + "\n" + POWER_UP_DESCRIPTS[powerupType], 1, _sFont, _gFont, 68);
			label.setAnchor(Graphics.LEFT);
			// Price
			TextLabel price = new TextLabel(String.valueOf("" + POWER_UP_PRICES[powerupType]), 1, _sFont, _gFont, 17);
			price.setAnchor(Graphics.LEFT);
			// Create row
			rows[i] = new Row(GameLogic.width - 2 * xMarg, new Cell[] { img, label, price });
			// Adjust height
			if (rows[i].getHeight() + 5 < POWERUP_ROW_HEIGHT) {
				rows[i].setSize(GameLogic.width - 2 * xMarg, POWERUP_ROW_HEIGHT);
			} else if ((rows[i].getHeight() + 5) % _imgBarBgnd.getHeight() > 2) {
				rows[i].setSize(GameLogic.width - 2 * xMarg, ((rows[i].getHeight() + 5) / _imgBarBgnd.getHeight() + 1) * _imgBarBgnd.getHeight() - 5 );
			}
			if (rows[i].getHeight() > _powupListRowHeight) {
				_powupListRowHeight = rows[i].getHeight();
			}
		} // for each row
		// Set all row heights to be equal
		for(int i = 0; i < rows.length; i++) {
			 rows[i].setSize(rows[i].getWidth(),_powupListRowHeight);
		}
		
		// Apply & config
		_powerUpsList.setRows(rows, 2);
		_powerUpsList.setVAnchor(16);

		Container.scrollbarColor = 0xff1f282c;
		_powerUpsList.setPosition(xMarg, GameLogic.topBarHeight + pageBarHeight + 5);
		_powerUpsList.setTextColors(0xffffffff,0xffffffff);
	} // preparePage
	
	private void prepareQuestion(String question) {
		
		// Init label (= container text) and position container
		_questionContainer.setText(question, "Shop", 1, 
				_sFont, _gFont, 1);
		_questionContainer.setHeader(null);
		_questionContainer.setTextColors(0xffffffff, 0xffffffff); 
		_questionContainer.setVAnchor(2);
		_questionContainer.setPosition(9,GameLogic.topBarHeight + pageBarHeight);

	}
	
	private void prevPage() {
		_currentPage = (_currentPage - 1 + _numberOfPages) % _numberOfPages;
		preparePage();
	}

	public void setGameType(int gameMode) {
		switch (gameMode) {
		case GameTemplate.MODE_DEATHMATCH:
			_powerupTypes = POWER_UP_TYPES_DEATHMATCH;
			break;
		case GameTemplate.MODE_TIMEATTACK:
			_powerupTypes = POWER_UP_TYPES_TIMEATTACK;
			break;
		case GameTemplate.MODE_RACE:
			_powerupTypes = POWER_UP_TYPES_RACE;
			break;
		default:
			_powerupTypes = POWER_UP_TYPES_RACE;
			break;
		}
		// This is a ceiling division: 6 types make 2 pages and 7 types also make 2. The header's
		// page labels come from the string "123", so more than 3 pages would index past its end.
		_numberOfPages = _powerupTypes.length / POWERUPS_PER_PAGE;
		if (_powerupTypes.length % POWERUPS_PER_PAGE != 0) {
			_numberOfPages = _powerupTypes.length / POWERUPS_PER_PAGE + 1;
		}
	}
	
	/**
	 * Indicates that the user is exiting the workshop without sending an SMS.
	 */
	public void exitWorkshop() {
		_isComingBackFromSMS = false;
	}

	private void select() {
		if (_isQuestionVisible) {
			_isSendingSMS = true;
		} else if (_isMessageVisible) {
			_isMessageVisible = false;
		}else {
			int currPowUp = getSelectedPowerup(); // The power-up the cursor is currently on
			boolean canBuyPowerup = (Shop.getCredits() >= POWER_UP_PRICES[currPowUp]);
			if (!canBuyPowerup) {
				// Not enough credits: ask whether to buy tokens via SMS
				_tariffUsed = Shop.getTariff(0);
				_isQuestionVisible = true;
				_isSendingSMS = true;
				String text = GameLogic.strings[117];
				text = GameLogic.replaceKeyString(text, "[X]", String.valueOf(Shop.getTokensForTariff(_tariffUsed)));
				String cost;
				String countryCode = _gameTemplate.gameLogic.wc.getCountryCode();

				if (countryCode.equals("255")) {
					cost = GameLogic.replaceKeyString(GameLogic.strings[349], "[COST]", _gameTemplate.gameLogic.wc.getTariffForVirtualGood(_gameTemplate.gameLogic.getVirtualGoodId(_tariffUsed)));
					_smsCost = cost;
				}
				else if (countryCode.equals("257")) {
					cost = GameLogic.replaceKeyString(GameLogic.strings[350], "[COST]", _gameTemplate.gameLogic.wc.getTariffForVirtualGood(_gameTemplate.gameLogic.getVirtualGoodId(_tariffUsed)));
					_smsCost = cost;
				} else {
					cost = GameLogic.replaceKeyString(GameLogic.strings[173], "[COST]", "" + _gameTemplate.gameLogic.wc.getTariffForVirtualGood(_gameTemplate.gameLogic.getVirtualGoodId(_tariffUsed)) + " " + _gameTemplate.gameLogic.wc.getCurrency());
					_smsCost = "" + _gameTemplate.gameLogic.wc.getTariffForVirtualGood(_gameTemplate.gameLogic.getVirtualGoodId(_tariffUsed)) + " " + _gameTemplate.gameLogic.wc.getCurrency();
				}
				text += " " + cost;
				String doInfo = _gameTemplate.gameLogic.wc.getAdditionalSmsInfoForVirtualGood(_gameTemplate.gameLogic.getVirtualGoodId(_tariffUsed));
				if (doInfo != null)
					text += " " + doInfo;
				text += " " + GameLogic.strings[348];

				prepareQuestion(text);
			} else {
			
				// The time bonus is 72000 / FPS; at 20 FPS that is 3600. It is added to the
				// running total for every power-up bought, not only for time ones.
				int timeBonus = (72000 / GameLogic.FPS);
				int powUpType = getSelectedPowerup();
				boolean itsTimePowerup = (powUpType == 5);
				// A time power-up is refused once the time left plus the time bought would reach
				// the cap for the mode: 100000 in mode 5, 6000000 in mode 4. Every other power-up,
				// and time in any other mode, is always sold.
				if (!(itsTimePowerup && _gameTemplate.getMode() == 5 &&
							(_totalTimeBought + timeBonus) >= 100000L ||
						itsTimePowerup && _gameTemplate.getMode() == 4 &&
							(_totalTimeBought + timeBonus) >= 6000000L)
						) {
						Shop.setCredits(Shop.getCredits() - POWER_UP_PRICES[currPowUp], true);
						_powerupsBought.addElement(new Integer(powUpType));

						// Counting every purchase keeps the cap check above conservative, since it
						// compares this running total.
						_totalTimeBought += timeBonus;

						String powerUp = firstLettersToUpperCase(POWER_UP_NAMES[powUpType]);
						String msg = GameLogic.replaceKeyString(GameLogic.strings[261], "[X]", powerUp);
						prepareQuestion(msg);
						_isMessageVisible = true;
				} else {
					prepareQuestion(GameLogic.strings[262]);
					_isMessageVisible = true;
				}
			}
		}
	}
	
	/** Capitalizes the first letter of each word and lowercases the rest.
	 */
	private String firstLettersToUpperCase(String string) {
		char[] chars = string.toLowerCase().toCharArray();
		int spacePos = -1;
		// Stops at the first space with nothing after it, so a trailing space never writes past
		// the end; the loop bound only caps the number of words handled.
		for(int i = 0; i < string.length(); i++) {
			spacePos = string.indexOf(' ', spacePos + 1);
			if (spacePos == -1 || spacePos + 1 >= chars.length) {
				break;
			}
			chars[spacePos + 1] = Character.toUpperCase(chars[spacePos + 1]);
		} 
		// Assumes a non-empty name: an empty string would fail here.
		chars[0] = Character.toUpperCase(chars[0]);
		return String.valueOf(chars);
	}
	
	public void think() {
		_powerUpsList.think();
		// The position is set again on every tick, so any movement made by think() never lasts.
		_powerUpsList.setPosition(xMarg, GameLogic.topBarHeight + pageBarHeight + 5);
	}
	
	public void updateTexts() {
		POWER_UP_NAMES = new String[] { 
				GameLogic.strings[209], 
				GameLogic.strings[210], 
				GameLogic.strings[211], 
				GameLogic.strings[212], 
				GameLogic.strings[213], 
				GameLogic.strings[214], 
				GameLogic.strings[215],
				GameLogic.strings[216] };
		POWER_UP_DESCRIPTS = new String[] {
				GameLogic.strings[218], 
				GameLogic.strings[219], 
				GameLogic.strings[223], 
				GameLogic.strings[222], 
				GameLogic.strings[221], 
				GameLogic.strings[222], 
				GameLogic.strings[224], 
				GameLogic.strings[220],
				};
	}
} // class Workshop
