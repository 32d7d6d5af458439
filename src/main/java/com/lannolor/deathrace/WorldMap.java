/*
 * Runs the world-map screen, where the player picks a race track, unlocks tracks, buys credits and
 * enters the shop. Parallel Vectors hold one entry per map location, with index 0 as home and
 * indexes 1..15 as race tracks. `_currSelState` drives a small state machine: input handlers
 * (`onKeyEvent`, `keyReleased`, pointer methods) call `nextSelection`, `prevSelection` and
 * `changeTrack`, and each frame `think` moves the camera, advances animations and popups before
 * `draw` renders. Callers must run `loadGraphics` before `init`, `think` or `draw`, since those
 * read the loaded sprites and the map size.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.menu.Container;
import com.lannolor.agave.ui.GraphicFont;
import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.menu.IconContainer;
import com.lannolor.deathrace.menu.IconLabel;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WorldMap {
    /**
     * Values of `_currSelState`. `SHOP_SELECTED` is not assigned in this class and only comes out
     * of `getSelState`. `ENTER_SHOP_READY` is set by `think` once the shop animation has held on
     * home for half a second of frames.
     */
    public static final int SELECT_TRACK = 0;    

    public static final int SELECT_RACETYPE = 1;
    public static final int SELECT_LAPSNUMBER = 2;
    public static final int BUY_CREDITS_QUESTION = 3;
    public static final int SHOP_SELECTED = 4;
    public static final int UNLOCK_MESSAGE = 5;
    public static final int COMPLETE_TRACK_MESSAGE = 6;
    public static final int TUTORIAL_WINDOW = 7;
    public static final int GO_TO_SHOP_ANIM = 8;
    public static final int ENTER_SHOP_READY = 10;
    public static final int TUTORIAL_WINDOW_MARKETING = 11;
    public static final int UNLOCK_MSG_CHANGE_TO_FIRST_AVAIL = 12;

    /**
     * Milliseconds that `thinkPopupAnim` spends in each of popup frames 1 and 2 before the text
     * frame shows.
     */
    private final int POPUP_FRAME_TIME = 75;

    /**
     * Upper bound for `_selRectSide`, which `think` cycles through 0..3 so the selection rectangle
     * pulses.
     */
    private final int MAX_SEL_RECT_SIDE = 3;

    private int _currSelState = 0;
    private int _currentTrack = 0;
    private int _currentRaceType = 0;

    /**
     * False while the camera glides toward `_currentTrack`. `changeTrack` ignores any request
     * until this is true again, and confirm actions on a track also wait for it.
     */
    private boolean _isCameraOnTrack = true;
    private boolean _isWillingForShopping;
    private boolean _isSendingSMS;
    private boolean _isShopBannerClicked;
    private boolean _isRaceSelected;
    private boolean _didPlayerEnterShop;

    /**
     * Map coordinates of the selected entry: the glide target that `moveCameraToTrack` steers to.
     */
    private int _currTrackX;
    private int _currTrackY;

    /**
     * Entry that was selected before the last `changeTrack`. Used to step back, to toggle away
     * from home and to pick the lit direction arrow.
     */
    private int _prevTrack;

    private final int HOME_INDEX = 0;

    /**
     * Extra pixels added on each side of the selection rectangle, from 0 up to
     * `MAX_SEL_RECT_SIDE`.
     */
    private int _selRectSide = 0;

    public static final int NUMBER_OF_TRACKS = 15;
    /**
     * 0 when no popup shows. 1, 2 and 3 are the intro line, the grey bar and the text bar drawn by
     * `drawPopupAnim`.
     */
    private int _popupFrame;

    private long _popupDispStartTime;

    private Sprite _mapArrow;

    /**
     * Tariff chosen by `unlockTrack` to cover a credit shortfall. It feeds the virtual-good price
     * lookups.
     */
    private int _tariffUsed;

    /**
     * One slot per track and per race type. The innermost arrays stay null until `setAllAIParams`
     * replaces the whole structure.
     */
    private byte[][][] _aiParamsForMaps = new byte[NUMBER_OF_TRACKS][3][];

    /**
     * Token reward tables share a layout of 45 entries, 3 per track for 15 tracks, read at `map *
     * 3 + event - 4`. Each printed row of 9 therefore covers three tracks, so rewards rise every
     * three tracks. The single and multi variants are chosen by `Shop.isMultiTariff()`.
     */
    private final int[] TOKENS_FOR_WIN_MULTI_TARIFF = { 50,50,50,50,50,50,50,50,50,
		 															  80,80,80,80,80,80,80,80,80,
		 															 130,130,130,130,130,130,130,130,130,
																 200,200,200,200,200,200,200,200,200,
																 250,250,250,250,250,250,250,250,250 };

    private final int[] TOKENS_FOR_LOSS_MULTI_TARIFF = { 15,15,15,15,15,15,15,15,15,
		 														                20,20,20,20,20,20,20,20,20,
		 														                40,40,40,40,40,40,40,40,40,
						 									                        50,50,50,50,50,50,50,50,50,
						 									                        70,70,70,70,70,70,70,70,70 };

    private final int[] TOKENS_FOR_WIN_SINGLE_TARIFF = { 20,20,20,20,20,20,20,20,20,
		 																 40,40,40,40,40,40,40,40,40,
		 																 60,60,60,60,60,60,60,60,60,
																 80,80,80,80,80,80,80,80,80,
																 120,120,120,120,120,120,120,120,120 };

    private final int[] TOKENS_FOR_LOSS_SINGLE_TARIFF = { 5,5,5,5,5,5,5,5,5,
		 																	10,10,10,10,10,10,10,10,10,
		 																	15,15,15,15,15,15,15,15,15,
						 									              20,20,20,20,20,20,20,20,20,
						 									              40,40,40,40,40,40,40,40,40 };

    // AI parameters for each track
    private final byte[][] AIPARAMS_MAP1 = { { 5, 20, 30, 27, 30, 100 }, { 5, 20, 35, 30, 30, 100 }, { 5, 20, 25, 33, 30, 100 } };
    /**
     * Like `AIPARAMS_MAP1`, each table holds three rows of six bytes, one row per race type.
     * `getAIParams` returns the table for the selected track.
     */
    private final byte[][] AIPARAMS_MAP2 = { { 15, 20, 33, 27, 30, 100 }, { 15, 20, 38, 30, 30, 100 }, { 15, 20, 28, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP3 = { { 25, 20, 36, 27, 30, 100 }, { 25, 20, 41, 30, 30, 100 }, { 25, 20, 31, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP4 = { { 35, 20, 39, 27, 30, 100 }, { 35, 20, 44, 30, 30, 100 }, { 35, 20, 34, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP5 = { { 40, 20, 42, 27, 30, 100 }, { 40, 20, 47, 30, 30, 100 }, { 40, 20, 37, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP6 = { { 40, 20, 45, 27, 30, 100 }, { 40, 20, 50, 30, 30, 100 }, { 40, 20, 40, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP7 = { { 40, 20, 48, 27, 30, 100 }, { 40, 20, 53, 30, 30, 100 }, { 40, 40, 43, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP8 = { { 40, 40, 51, 27, 30, 100 }, { 40, 40, 56, 30, 30, 100 }, { 40, 40, 46, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP9 = { { 45, 40, 54, 27, 30, 100 }, { 45, 40, 59, 30, 30, 100 }, { 45, 60, 49, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP10 = { { 45, 60, 57, 27, 30, 100 }, { 45, 40, 62, 30, 30, 100 }, { 45, 60, 52, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP11 = { { 45, 60, 59, 27, 30, 100 }, { 45, 40, 64, 30, 30, 100 }, { 45, 60, 54, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP12 = { { 50, 60, 61, 27, 30, 100 }, { 50, 40, 66, 30, 30, 100 }, { 50, 80, 56, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP13 = { { 55, 60, 63, 27, 30, 100 }, { 50, 60, 68, 30, 30, 100 }, { 50, 80, 58, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP14 = { { 55, 60, 65, 27, 30, 100 }, { 55, 100, 70, 30, 30, 100 }, { 50, 40, 60, 33, 30, 100 } };
    private final byte[][] AIPARAMS_MAP15 = { { 55, 60, 67, 27, 30, 100 }, { 60, 80, 72, 30, 30, 100 }, { 55, 100, 62, 33, 30, 100 } };

    /**
     * Power-up id lists indexed by `_currentRaceType` 0..2. `getAvailablePowerups` returns the row
     * for the chosen race type.
     */
    private final byte[][] POWUPS_ON_MAPS = { { 11, 16, 19, 28, 105 },
		 																  { 11, 25, 28 },
		 																  { 11, 16, 22, 28 } };

    /**
     * Opponent counts indexed by zero-based track number, from 1 on the first track to 9 on the
     * last.
     */
    private final int[] OPPONENTS_IN_DEATHMATCH = { 1,2,2,3,3,
    																			  4,4,4,5,5,
    																			  6,6,7,8,9 };

    private Sprite _imgHouse;
    private Sprite _imgLock;
    private Sprite _imgTrackSkins[];
    private Sprite _imgMarker;

    private Sprite _imgMarkerCompleted;


    /**
     * `_mapPosX` and `_mapPosY` are the map point at the camera center. `_mapOffsetX` and
     * `_mapOffsetY` are where the map origin lands on screen, so a marker at map x is drawn at
     * `_mapOffsetX + x`.
     */
    private int _mapPosX;    
    private int _mapPosY;
    private int _mapOffsetX;
    private int _mapOffsetY;
    private int _mapWidth, _mapHeight;

    private int _lastPointerX;
    private int _lastPointerY;

    private Sprite _imgMap;

    /**
     * Parallel lists indexed by map entry: 0 is home, and entry i + 1 is zero-based track i.
     * `addTrack` appends to all five together so the indexes stay aligned.
     */
    private Vector _raceCoords;
    private Vector _lockedRaces;
    private Vector _mapsRegions;
    private Vector _locationNames;
    private Vector _mapFilenames;    
    
    private int _popupInfoY;

    private Font _sFont;
    private GraphicFont _gFont;
    
    private IconContainer _iconMenu;
    private Container _msgContainer;

    /**
     * Per-frame camera step, set by `changeTrack` and rotated toward the target each frame by
     * `moveCameraToTrack`.
     */
    private Vector2D _vecToTrack;

    /**
     * FIFO of popup strings. The head shows until `thinkPopupAnim` removes it, and
     * `addPopupMessage` keeps entries unique.
     */
    private Vector _popupMessagesToDisplay;

    /**
     * Frame counter value when the camera first rested on home during `GO_TO_SHOP_ANIM`. 0 means
     * not yet recorded, and `init` resets it.
     */
    private long _shopCenteredTime;

    private Sprite _imgShopBanner;

    private final GameTemplate _gameTemplate;

    private Shop _shop;
    
    /**
     * Screen layout values computed once in the constructor from the screen size. The camera
     * centers the selected entry at x `halfWidth` and y `MAP_WINDOW_CENTER_Y`.
     */
    private final int MAP_WINDOW_CENTER_Y;

    private final int PREVIEW_H;

    private final int MAP_MARGIN_H;
    private final int MAP_MARGIN_V;
    private final int MAP_CLIP_WIDTH;
    private final int MAP_CLIP_HEIGHT;

    /**
     * Scratch objects reused by `pointVectorToTrack`, `moveCameraToTrack` and `pointerReleased`,
     * so the per-frame paths create no new vectors.
     */
    private Vector2D _tmpVector;
    private Point2D _tmpPoint1;
    private Point2D _tmpPoint2;

    /**
     * Builds the 16 map entries, sets the camera on home and derives layout sizes. Sprites are not
     * loaded here, so `loadGraphics` must follow before drawing.
     */
    public WorldMap(Shop shop, GameTemplate gameTemplate, Font sFont, GraphicFont gFont) {
    	_shop = shop;
        _gameTemplate = gameTemplate;
        _raceCoords = new Vector();
        _lockedRaces = new Vector();
        _mapsRegions = new Vector();
        _locationNames = new Vector(); 
        _mapFilenames = new Vector(); 
 
        // Home must be entry 0. `HOME_INDEX`, `getTrackNumber` and the `i + 1` mapping in
        // `updateTrackLocks` all depend on it.
        addTrack(181, 56, 0, GameLogic.strings[ 225 ], "");

        // Track names use strings 149..163 in entry order. `updateTrackNames` reloads them with
        // the same `149 + i` rule. Regions are 1..3 and select one of three skins in the preview.
        addTrack( 86, 66, 1, GameLogic.strings[ 149 ], "grass_track1" );
        addTrack( 61, 96, 2, GameLogic.strings[ 150 ], "desert_track1" );
        addTrack(101, 11, 3, GameLogic.strings[ 151 ], "snow_track1" );

        addTrack(106,121, 1, GameLogic.strings[ 152 ], "grass_track2" );
        addTrack(151, 82, 2, GameLogic.strings[ 153 ], "desert_track2" );
        addTrack( 61, 46, 3, GameLogic.strings[ 154 ], "snow_track2" );

        addTrack(246, 76, 1, GameLogic.strings[ 155 ], "grass_track4" );
        addTrack(176,156, 2, GameLogic.strings[ 156 ], "desert_track3" );
        addTrack(144, 31, 3, GameLogic.strings[ 157 ], "snow_track3" );

        addTrack(296, 76, 1, GameLogic.strings[ 158 ], "grass_track5" );
        addTrack(201, 91, 2, GameLogic.strings[ 159 ], "desert_track4" );
        addTrack(176, 35, 3, GameLogic.strings[ 160 ], "snow_track4" );

        addTrack(326,179, 1, GameLogic.strings[ 161 ], "grass_track7" );
        addTrack(286,156, 2, GameLogic.strings[ 162 ], "desert_track6" );
        addTrack(231, 31, 3, GameLogic.strings[ 163 ], "snow_track5" );
                                  
        // Locks follow the shop's unlocked flags. Every entry was added as unlocked, so this call
        // sets the real state.
        updateTrackLocks();    
        
        // Starts the camera exactly on home, so no glide is needed for the first frame.
        _mapPosX = ((int[]) _raceCoords.elementAt(0))[0];
        _mapPosY = ((int[]) _raceCoords.elementAt(0))[1];

        _sFont = sFont;
        _gFont = gFont;

        _iconMenu = new IconContainer(GameLogic.width - 7 - 10, 320, Resources.STRZ);
        IconContainer.scrollbarColor = 0xFF5C5D5F;
        _msgContainer = new Container(GameLogic.width, (GameLogic.height / 3), Resources.STRZ);
        IconContainer.scrollbarColor = 0xFF5C5D5F;
        _vecToTrack = new Vector2D();
        _currentTrack = HOME_INDEX;

        _imgTrackSkins = new Sprite[3];
                        
        _popupMessagesToDisplay = new Vector();
        
        // On a 240-wide screen `MAP_MARGIN_H` is 10, giving a clip width of 220. On a 360-wide
        // screen it is 15, giving 330.
        MAP_WINDOW_CENTER_Y = GameLogic.height * 2 / 5;

        PREVIEW_H = GameLogic.qMenuShade.getHeight() * 4;

        MAP_MARGIN_H = GameLogic.width * 10 / 240;
        MAP_MARGIN_V = GameLogic.height * 15 / 320;
        MAP_CLIP_WIDTH = GameLogic.width - 2 * MAP_MARGIN_H;
        MAP_CLIP_HEIGHT = 414 - GameLogic.height * 25 / 320;

        _tmpVector = new Vector2D();
        _tmpPoint1 = new Point2D();
        _tmpPoint2 = new Point2D();
    }

    /**
     * The sprite ids are resource indexes. MAPICONS is loaded three times with different frames,
     * for home, lock and marker. This must run before init(), because init() reads the map size
     * from _imgMap.
     */
    public void loadGraphics() {
    	_imgHouse = GameLogic.loadSprite(Resources.MAPICONS);
    	_imgHouse.setFrame(0);

    	_imgLock = GameLogic.loadSprite(Resources.MAPICONS);
    	_imgLock.setFrame(1);
        
        _mapArrow = GameLogic.menuArrowBright;
    	if (_mapArrow.getFrameSequenceLength() == 3) {
    		_mapArrow.setFrame(2);
        }

    	_imgMap = GameLogic.loadSprite(Resources.MAP);

    	_imgTrackSkins[0] = GameLogic.loadSprite(Resources.SKIN1);
    	_imgTrackSkins[1] = GameLogic.loadSprite(Resources.SKIN2);
    	_imgTrackSkins[2] = GameLogic.loadSprite(Resources.SKIN3);
 
    	_imgMarker = GameLogic.loadSprite(Resources.MAPICONS);
    	if ( _imgMarker.getFrameSequenceLength() == 4)
            _imgMarker.setFrame(2);
    	else
            _imgMarker.setFrame(1);
        
    	_imgMarkerCompleted = GameLogic.loadSprite(Resources.MAPSCORE);

    	// Initial vertical map offset. `moveCameraToTrack` recomputes it from
    	// `MAP_WINDOW_CENTER_Y` once the camera moves.
    	_mapOffsetY = 64;

        _iconMenu.loadGraphics( GameLogic.STATE_MAP );
        
        // Top of the popup bar, placed one title-bar height above the bottom of the map panel.
        _popupInfoY = GameLogic.mapBackgroundY + 414 - GameLogic.imgTitleBar.getHeight();

        _imgShopBanner = GameLogic.loadSprite(Resources.SHOPBANNER);
        // Centers the banner horizontally and puts it one pixel above the screen bottom.
        // `pointerPressed` tests clicks against this same position.
        _imgShopBanner.setPosition((GameLogic.width - _imgShopBanner.getWidth()) / 2, GameLogic.height - _imgShopBanner.getHeight() - 1);
    }
    
    /**
     * Releases sprites loaded by `loadGraphics`. `draw` and `think` dereference them, so
     * `loadGraphics` must run again before the next frame.
     */
    public void disposeGraphics() {
        _imgHouse = null;
        _imgLock = null;
        _imgMap = null;
        _imgTrackSkins[0] = null;
        _imgTrackSkins[1] = null;
        _imgTrackSkins[2] = null;
        _imgMarker = null;
        _imgMarkerCompleted = null;

        _iconMenu.disposeGraphics( GameLogic.STATE_MAP );

        GameLogic.disposeImage(Resources.SHOPBANNER);
        _imgShopBanner = null;
    }

    /**
     * Scales raw layout coordinates into map-image pixels and shifts them by (12, 8). Home's (181,
     * 56) becomes 181*443/353 = 227 plus 12 = 239, and 56*253/208 = 68 plus 8 = 76, with integer
     * division truncating.
     */
    private void addTrack(int x, int y, int region, String location, String filename) {
        x = x * 443 / 353;
        y = y * 253 / 208;

        x += 12;
        y += 8;

        _raceCoords.addElement( new int[]{ x, y } );
        _lockedRaces.addElement( new Boolean(false) );
        _mapsRegions.addElement( new Integer(region) );
        _locationNames.addElement( location );
        _mapFilenames.addElement( filename );
    }
    
    /**
     * Compares by `toString()` against every queued message, so the same text is queued at most
     * once while it is pending.
     */
    private void addPopupMessage( String msg ) {

		boolean isUnlockPopupAdded = false;

        for (int i = 0; i < _popupMessagesToDisplay.size(); i++) {

			if (_popupMessagesToDisplay.elementAt(i).toString().equals(msg))
                isUnlockPopupAdded = true;
        }
			
		if (!isUnlockPopupAdded)
            _popupMessagesToDisplay.addElement(msg);
    }

    /**
     * Wraps over all 16 entries, home included. Stepping back from home gives (0 + 16 - 1) % 16 =
     * 15, the last track, and stepping forward from 15 gives 0.
     */
    private void selectNextTrack(boolean toNextTrack) {
        int track;
        if (toNextTrack) {
            track = (_currentTrack + 1) % _raceCoords.size();
        } else {
			track = (_currentTrack + _raceCoords.size() - 1) % _raceCoords.size();
        }

        changeTrack(track);
    }

    /**
     * Starts a camera glide to `track`. If a glide is already running, the call does nothing, so a
     * caller cannot assume the selection changed.
     */
    private void changeTrack(int track) {
        if (_isCameraOnTrack) {
            _isCameraOnTrack = false;
            _prevTrack = _currentTrack;
            _currentTrack = track;

            _currTrackX = ((int[]) _raceCoords.elementAt(_currentTrack))[0];
            _currTrackY = ((int[]) _raceCoords.elementAt(_currentTrack))[1];
            pointVectorToTrack(_vecToTrack);

            // Short trips (scaled length under 20) use a fifth of the distance per frame and
            // longer ones a tenth. Either way the glide takes about five or ten steps before
            // `moveCameraToTrack` snaps onto the target.
            if ((_vecToTrack.len() >> 6) < 20) {
				_vecToTrack.div_T(5);
            } else {
                _vecToTrack.div_T(10);
            }
            
            // Halving the step doubles the number of frames, so the glide to the shop is slower.
            if (_currSelState == GO_TO_SHOP_ANIM) {
                _vecToTrack.div_T(2);
            }
        }
    }

    private void drawBackground(Graphics g)
    {
       GameLogic.drawBackgroundImg(g);
       GameLogic.drawMapBackgroundImg( g );
    }
    
    /**
     * Draws a white rectangle around the selected marker, widened by `_selRectSide` on every side.
     * For an odd marker width, `rectOffset` is -1 and trims the width by one pixel.
     */
    private void drawSelectedTrack(Graphics g) {
    	g.setColor(0xffffffff);
    	int rectOffset = _imgMarker.getWidth() % 2;
    	rectOffset *= -1;
        g.drawRect(_mapOffsetX + _currTrackX - _imgMarker.getWidth() / 2 - _selRectSide,
                _mapOffsetY + _currTrackY - _imgMarker.getWidth() / 2 - _selRectSide - 1,
                _imgMarker.getWidth() + _selRectSide * 2 + rectOffset,
                _imgMarker.getHeight() + _selRectSide * 2);
    }

    /**
     * Paints the map inside the framed map window with its markers, then the selection rectangle,
     * and restores the caller's clip on exit.
     */
    private void drawMap( Graphics g ) {
    	int clipX = g.getClipX();
    	int clipY = g.getClipY();
    	int clipW = g.getClipWidth();
    	int clipH = g.getClipHeight();

        // Keeps the map and markers inside the framed map window.
        g.setClip(MAP_MARGIN_H, GameLogic.mapBackgroundY + MAP_MARGIN_V, MAP_CLIP_WIDTH, MAP_CLIP_HEIGHT);

        // The map wraps horizontally, so it is painted at column offsets -1, 0 and +1 of
        // `_mapWidth`. Markers are repeated with each copy, which keeps them visible across the
        // seam.
        for ( int col = -1; col < 2; col++ ) {
			_imgMap.setPosition( _mapOffsetX + _mapWidth * col, _mapOffsetY );
			_imgMap.paint( g );
            
            for ( int i = 0; i < _raceCoords.size(); i++ ) {
				int offsetX = _mapOffsetX;
                int trackX = _mapWidth * col + offsetX + ((int[]) _raceCoords.elementAt(i))[0];
			int y = _mapOffsetY + ((int[]) _raceCoords.elementAt(i))[1];
                
                // Home gets the house icon. A track shows the completed marker if done, otherwise
                // the normal marker if unlocked, otherwise the lock.
                if ( i != 0 ) {
				// fill stars
				if ( _gameTemplate.getTracksCompleted()[ i - 1 ] ) {
                        _imgMarkerCompleted.setFrame(0);
                        _imgMarkerCompleted.setPosition(trackX - _imgMarkerCompleted.getWidth() / 2, y - _imgMarkerCompleted.getHeight() / 2);
                        _imgMarkerCompleted.paint(g);
                    } else if (!((Boolean) _lockedRaces.elementAt(i)).booleanValue()) {
                        _imgMarker.setPosition(trackX - _imgMarker.getWidth() / 2, y - _imgMarker.getHeight() / 2);
                        _imgMarker.paint(g);
    			}
                    else
                    {
                        _imgLock.setPosition(trackX - _imgLock.getWidth() / 2, y - _imgLock.getHeight() / 2);
                        _imgLock.paint(g);
                    }
                } else {
                    _imgHouse.setPosition(trackX - _imgHouse.getWidth() / 2, y - _imgHouse.getHeight() / 2);
                    _imgHouse.paint(g);
                }
		}
	}
    
        // Drawn after the map, so the rectangle stays on top and inside the same clip.
        drawSelectedTrack( g );
        g.setClip( clipX, clipY, clipW, clipH );
    }

    /**
     * Fills the bottom `PREVIEW_H` band of the map panel. In message states it shows the message
     * container; otherwise it shows the selected track's skin above a 20-pixel bar.
     */
    private void drawTrackPreview( Graphics g ) {
        int previewY =  GameLogic.mapBackgroundY + 414 - PREVIEW_H;
        GameLogic.drawShade(g, 0, previewY, GameLogic.width, PREVIEW_H );

        if ( _currSelState == UNLOCK_MESSAGE
        	|| _currSelState == BUY_CREDITS_QUESTION
        	|| _currSelState == UNLOCK_MSG_CHANGE_TO_FIRST_AVAIL)  { 
            _msgContainer.draw( g );
        } else { 
       		int barHeight = 20;
        	int barY = previewY + PREVIEW_H - barHeight;
        	g.setColor( 0xFF2C5A72 );
        	g.fillRect( 0, barY, GameLogic.width, barHeight );
        
	       	// Regions 1..3 map to skins 0..2. `draw` calls this only for non-home entries, so
	       	// region 0 never reaches here.
	       	int skinNumber = getRegion() - 1;
        	int previewX = ( GameLogic.width - _imgTrackSkins[ skinNumber ].getWidth() ) / 2;

        	previewY += ( PREVIEW_H - barHeight - _imgTrackSkins[ skinNumber ].getHeight() ) / 2;
        	_imgTrackSkins[ skinNumber ].setPosition( previewX, previewY );
        	_imgTrackSkins[ skinNumber ].paint( g );
        }
    }

    /**
     * Draws the race-type carousel: a shade, a highlight bar with a frame around the selected
     * icon, three arrows on each side, then the icon menu.
     */
    private void drawMenu(Graphics g) {
        int iconSize = _iconMenu.getRowAt(_iconMenu.getSelectedIndex()).getCellAt(0).getWidth();
        
        int iconRectY = _iconMenu.getCenterY() - _iconMenu.getRadius() - iconSize / 2;
        int iconRectX = GameLogic.halfWidth - iconSize / 2;
        
        int iconBarHeight = GameLogic.menuArrow.getHeight() + 2;

        int shadeHeight = GameLogic.halfHeight;
        // Rounds the shade height down to whole shade tiles. With `halfHeight` 160 and a tile
        // height of 12, it becomes 13*12 = 156.
        shadeHeight = (shadeHeight / GameLogic.qMenuShade.getHeight()) * 
                          GameLogic.qMenuShade.getHeight();
        int shadeY = _iconMenu.getCenterY() - shadeHeight / 2 - 2;
        
        GameLogic.qMenuShade.setFrame(2);
        
        GameLogic.drawShade(g, 0, shadeY, GameLogic.width, shadeHeight );
        
        g.setColor(184, 244, 255);
        int iconBarY = iconRectY + ( iconSize + 4 - iconBarHeight ) / 2;
        g.fillRect(0, iconBarY, iconRectX, iconBarHeight);
        g.fillRect(iconRectX + iconSize, iconBarY, iconRectX, iconBarHeight);
        
        g.drawRect(iconRectX - 2, iconRectY, iconSize + 3, iconSize + 3);
        g.drawRect(iconRectX - 1, iconRectY + 1, iconSize + 1, iconSize + 1);

        int distBetwArrows = 8;
        int distFromRect = 18;
        
        // Transform 2 paints the arrow mirrored for the left side, and each further arrow is 8
        // pixels farther out. Transform 0 must be restored so other users of the shared
        // `menuArrow` see it unmirrored.
        GameLogic.menuArrow.setTransform(2);
        int arrX = iconRectX - distFromRect;
        int i = 0;
        for (; i < 3; i++) {
            GameLogic.menuArrow.setPosition(arrX, iconBarY + 1);
            GameLogic.menuArrow.paint(g);
            
            arrX -= distBetwArrows;
        }
        GameLogic.menuArrow.setTransform(0);
        arrX = iconRectX + iconSize + distFromRect - GameLogic.menuArrow.getWidth();
        for (i = 0; i < 3; i++) {
            GameLogic.menuArrow.setPosition(arrX, iconBarY + 1);
            GameLogic.menuArrow.paint(g);
            
            arrX += distBetwArrows;
        }
        
        _iconMenu.draw(g);

        // Stars are skipped while the carousel animates, since the labels are between positions
        // then.
        if ( _currSelState == SELECT_RACETYPE && ! _iconMenu.isMenuChanging() ) {
            drawCompletionStars(g);
        }
    }

    /**
     * Puts a completion marker on the first three race-type icons. Row i tests bit 1 << i of the
     * track's completed-types mask, so the bits are 1, 2 and 4, and the marker frame is the stored
     * finishing place.
     */
    private void drawCompletionStars(Graphics g) {
        int raceType = 1;

        for (int i = 0; i < 3; i++) {
			IconLabel iconLabel = (IconLabel) _iconMenu.getRowAt(i).getCellAt(0);
	        int finishPlace = _gameTemplate.getTracksFinishingPlaces()[ getTrackNumber() * 3 + i];
            int x;
            int y;

            // The third type also counts as completed when any finishing place above 0 was
            // recorded. For track 2, row 1 reads finish place index 2*3+1 = 7 and tests bit 2.
            if ( ( _gameTemplate.getTypesCompleted()[ getTrackNumber() ] & raceType ) == raceType 	|| ( raceType == 4 && finishPlace > 0 ) ) {
        		_imgMarkerCompleted.setFrame( finishPlace );
        		x = iconLabel.getX() + iconLabel.getWidth() - _imgMarkerCompleted.getWidth();
        		y = iconLabel.getY() + iconLabel.getHeight() - _imgMarkerCompleted.getHeight();
        		_imgMarkerCompleted.setPosition(x, y);
	    		_imgMarkerCompleted.paint(g);
	    	}

            raceType <<= 1;
        }
    }

    /**
     * Centers the title in the top bar and right-aligns the credit count just left of the big
     * token icon.
     */
    private void drawHeader(Graphics g) {
        int titleY = (GameLogic.topBarHeight - _sFont.getHeight()) / 2;
        int tokenY = (GameLogic.topBarHeight - GameLogic.imgTokenBig.getHeight()) / 2 - 1;
        
        g.setColor(0xffffffff);

        g.drawString(GameLogic.strings[ 164 ], GameLogic.halfWidth, titleY, Graphics.TOP | Graphics.HCENTER);
        
        GameLogic.imgTokenBig.setPosition(GameLogic.width - GameLogic.imgTokenBig.getWidth() - 2, tokenY);
        GameLogic.imgTokenBig.paint(g);
        g.drawString(Shop.getCredits() + "", GameLogic.imgTokenBig.getX() - 2, titleY, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Composes the whole screen each frame. `COMPLETE_TRACK_MESSAGE` shows only the message. Other
     * states show the map, the title bar, arrows, an optional preview, the shop banner or a
     * tutorial panel, and the race-type menu. The popup overlay is drawn last.
     */
    public void draw(Graphics g) {
        g.setFont(_sFont);

        drawBackground( g );
        drawHeader( g );
        
        if (_currSelState == COMPLETE_TRACK_MESSAGE) {
            _msgContainer.draw(g);
        } else {        	    	
        	drawMap( g );

            // One extra tile covers any remainder: on a 240-wide screen with 50-pixel tiles this
            // gives 240/50 + 1 = 5 tiles.
            for (int i = 0; i < GameLogic.width / GameLogic.imgTitleBar.getWidth() + 1; i++) {
                GameLogic.imgTitleBar.setPosition(GameLogic.imgTitleBar.getWidth() * i, GameLogic.titleBarY);
                GameLogic.imgTitleBar.paint(g);
            }

            String title = "";
            // In the states listed here the title names the selected location, prefixed by its
            // entry number ("3. " for entry 3) except on home. In the other states it shows the
            // selected race-type item's name.
            if ( _currSelState == SELECT_TRACK || _currSelState == UNLOCK_MESSAGE || _currSelState == BUY_CREDITS_QUESTION || _currSelState == TUTORIAL_WINDOW || _currSelState == TUTORIAL_WINDOW_MARKETING || _currSelState == GO_TO_SHOP_ANIM || _currSelState == UNLOCK_MSG_CHANGE_TO_FIRST_AVAIL )    {
							if (_currentTrack != HOME_INDEX)
					title += _currentTrack + ". ";
                title += (String) _locationNames.elementAt(_currentTrack);
            }
            else {
                title = _iconMenu.getSelectedItemName();
            }

            g.drawString(title, GameLogic.halfWidth,
        			GameLogic.titleBarY + (GameLogic.imgTitleBar.getHeight() - _sFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);


        	if ( _currSelState != SELECT_RACETYPE ) {
            drawTrackArrows(g);
        	}

        	// The preview only appears once the camera has stopped on a locked track.
        	if ((( Boolean )_lockedRaces.elementAt( _currentTrack ) ).booleanValue() && _isCameraOnTrack && _currentTrack != HOME_INDEX) {
                drawTrackPreview(g);
    			}
    	
    	// Tutorial states replace the blinking shop banner with the message container in the
    	// preview band. The frame toggles every 800 ms.
    	if (_currSelState != TUTORIAL_WINDOW && _currSelState != TUTORIAL_WINDOW_MARKETING) {
            _imgShopBanner.paint( g );
            
            g.setColor(189, 247, 255);
            // blinking frame around the shop banner
            if (System.currentTimeMillis() / 800 % 2 == 1) {
                g.drawRect(_imgShopBanner.getX() - 1, _imgShopBanner.getY() - 1, _imgShopBanner.getWidth() + 1, _imgShopBanner.getHeight() + 1);
            }
            
		} else {
			int previewY =  GameLogic.mapBackgroundY + 414 - PREVIEW_H;
			GameLogic.drawShade( g, 0, previewY, GameLogic.width, PREVIEW_H );
			_msgContainer.draw( g );
		}

    	if ( _currSelState == SELECT_RACETYPE ) {
	   		drawMenu( g );
			}
        }

        // Drawn last so the popup bar overlaps everything else.
        if (_popupFrame > 0) {
            drawPopupAnim(g);
        }
    }

    /**
     * Paints the right and left arrows on the title bar. While the camera glides, the arrow
     * matching the last step direction flashes to frame 0 every 150 ms. A step of +1, or a wrap
     * from 15 to 0 (a difference of -15), lights the right arrow; -1 or +15 lights the left.
     */
    private void drawTrackArrows(Graphics g) {
        int arrowY = GameLogic.titleBarY + (GameLogic.imgTitleBar.getHeight() - _mapArrow.getHeight()) / 2;

    	int arrowFrame = -1;
        
    	if (_mapArrow.getFrameSequenceLength() == 3) {
    		if (!_isCameraOnTrack && (System.currentTimeMillis() / 150) % 2 == 0) {
                arrowFrame = 0;
            }
            
            _mapArrow.setFrame(2);
        }
        // `arrowFrame` stays -1 unless the arrow sprite has 3 frames and the camera is moving, so
        // otherwise both arrows stay on frame 2.
        if (arrowFrame != -1 && ( _currentTrack - _prevTrack == 1 || _currentTrack - _prevTrack == -( NUMBER_OF_TRACKS ) ) ) {
            _mapArrow.setFrame(arrowFrame);
        }
                
		_mapArrow.setTransform( 0 );
        _mapArrow.setPosition(GameLogic.width - _mapArrow.getWidth() - 1, arrowY);
        _mapArrow.paint(g);
    	
        // The right arrow may have been set to frame 0, so the left arrow resets to frame 2 unless
        // its own condition holds.
        if (arrowFrame != -1 && ( _currentTrack - _prevTrack == -1 || _currentTrack - _prevTrack == ( NUMBER_OF_TRACKS ) ) ) {
            _mapArrow.setFrame(arrowFrame);
    	} else {
    		_mapArrow.setFrame(2);
        }
        _mapArrow.setTransform(2);
        _mapArrow.setPosition(2, arrowY);
            _mapArrow.paint(g);                
    }

    /**
     * Frame 1 is a 4-pixel white line across the middle of the bar, frame 2 a grey bar, and frame
     * 3 the tiled title bar with the head of the message queue. The bar height is taken from the
     * title bar image's width.
     */
    private void drawPopupAnim( Graphics g )
    {
        switch ( _popupFrame )
        {
        	case 1:        		
        		g.setColor( 0xffffffff );
        		g.fillRect( 0, _popupInfoY + GameLogic.imgTitleBar.getWidth() / 2 - 2, GameLogic.width, 4);
        	break;

        	case 2:
        		g.setColor( 0xFF808080 );
        		g.fillRect( 0, _popupInfoY, GameLogic.width, GameLogic.imgTitleBar.getWidth() );
        	break;

        	case 3:
        	{	        		
        		for ( int i = 0; i < GameLogic.width / GameLogic.imgTitleBar.getWidth() + 1; i++ )
        		{
        			GameLogic.imgTitleBar.setPosition( GameLogic.imgTitleBar.getWidth() * i, _popupInfoY );
        			GameLogic.imgTitleBar.paint( g );
        		}

        		g.setColor( 0xffffffff );
        		int stringY = _popupInfoY + ( GameLogic.imgTitleBar.getWidth() - _sFont.getHeight() ) / 2;        		
        		g.drawString( _popupMessagesToDisplay.elementAt( 0 ).toString(), GameLogic.halfWidth, stringY, Graphics.TOP | Graphics.HCENTER );
        	}
        	break;
        }
    }

    /**
     * Writes into `vector` the shortest route from the camera to the target on a map that wraps
     * horizontally. With a map width of 400, camera x 30 and target x 370: the direct distance is
     * 340 and the wrap distance is 60. Since the target lies right of the camera, the goal becomes
     * x 30 - 60 = -30, and the camera moves left across the seam.
     */
    private void pointVectorToTrack( Vector2D vector )
    {
        int dist1 = Engine.abs( _mapPosX - _currTrackX );
        int dist2 = _mapWidth - dist1;

        if ( dist1 < dist2 )
        {
			_tmpPoint1.setPoint( _mapPosX, _mapPosY );
			_tmpPoint2.setPoint( _currTrackX, _currTrackY );
			
		}
        else
        {
			if ( _currTrackX > _mapPosX )
        	{
				_tmpPoint1.setPoint( _mapPosX, _mapPosY );
				_tmpPoint2.setPoint( _mapPosX - dist2, _currTrackY );
        	}
        	else
        	{
				_tmpPoint1.setPoint( _mapPosX, _mapPosY );
				_tmpPoint2.setPoint( _mapPosX + dist2, _currTrackY );
        	}
		}

		vector.setVector( _tmpPoint1, _tmpPoint2 );
    }

    /**
     * Advances the camera by one step, then re-aims or stops. It runs each frame from `think`
     * while `_isCameraOnTrack` is false.
     */
    private void moveCameraToTrack()
    {
        // Adding the map size before `%` keeps positions non-negative when the step is negative,
        // as long as the step is smaller than the map.
        _mapPosX = ( _mapPosX + _vecToTrack.getX() + _mapWidth ) % _mapWidth;

            _mapPosY = ( _mapPosY + _vecToTrack.getY() + _mapHeight ) % _mapHeight;
            _mapOffsetX = GameLogic.halfWidth - _mapPosX;
            _mapOffsetY = MAP_WINDOW_CENTER_Y - _mapPosY;

		Vector2D _vecToDest = _tmpVector;
        pointVectorToTrack( _vecToDest );
			
			// Stops when the target is reached or the step has shrunk to zero, so the glide cannot
			// run forever.
			if ( ( _vecToDest.getX() == 0 && _vecToDest.getY() == 0 ) || ( _vecToTrack.getX() == 0 && _vecToTrack.getY() == 0 ) )
            {
                _isCameraOnTrack = true;

            	if ( _mapArrow.getFrameSequenceLength() == 3 ) {
            		_mapArrow.setFrame(2);
            	}
            }
            else
            {
                // Re-aims the fixed-length step at the remaining route, since the wrapped route
                // can change direction at the seam.
                _vecToTrack.rotate_T(_vecToDest.getAngle());
            }

            // When the remaining distance is shorter than one step, the camera snaps exactly onto
            // the target instead of overshooting. Squared lengths avoid a square root.
            if ( _vecToDest.len2() < _vecToTrack.len2() )
            {
                _mapPosX = _currTrackX;
                _mapPosY = _currTrackY;
                _mapOffsetX = GameLogic.halfWidth - _currTrackX;
                _mapOffsetY = MAP_WINDOW_CENTER_Y - _currTrackY;
                _isCameraOnTrack = true;

            	if ( _mapArrow.getFrameSequenceLength() == 3 ) {
            		_mapArrow.setFrame(2);
            	}
            }
    }

    /**
     * Loads `msg` into the shared message container. States shown in the preview band get a
     * `PREVIEW_H`-high box, and the rest get full height. Callers must set `_currSelState` first,
     * because the size depends on it.
     */
    private void prepareMessage(String msg) {
        if ( _currSelState == UNLOCK_MESSAGE || _currSelState == BUY_CREDITS_QUESTION || _currSelState == TUTORIAL_WINDOW || _currSelState == TUTORIAL_WINDOW_MARKETING || _currSelState == UNLOCK_MSG_CHANGE_TO_FIRST_AVAIL ) {
			_msgContainer.setSize(GameLogic.width - 7 - 10, PREVIEW_H );
		} else    {
	    	_msgContainer.setSize(GameLogic.width - 7 - 10, 414);
		}

        _msgContainer.setText(msg, "", 1, _sFont, _gFont, Graphics.HCENTER);
        _msgContainer.setVAnchor(Graphics.VCENTER);
        _msgContainer.setHeader( null );
        _msgContainer.setTextColors(0xffffffff, 0xffffffff);

        _msgContainer.setPosition(10, GameLogic.mapBackgroundY);
    }

    /**
     * Steps back one level of the state machine toward `SELECT_TRACK` and clears the pending-SMS
     * flag where set. States not listed stay unchanged.
     */
    private void prevSelection() {
        switch (_currSelState) {
            // Moves back to the previous entry and then shares the reset below. If a glide is
            // still running, `changeTrack` ignores the request.
            case UNLOCK_MESSAGE:
                changeTrack(_prevTrack);
                // falls through
            case SELECT_RACETYPE:
            case BUY_CREDITS_QUESTION:
            case COMPLETE_TRACK_MESSAGE:
                _currSelState = SELECT_TRACK;
    			_isSendingSMS = false;
                break;
            case UNLOCK_MSG_CHANGE_TO_FIRST_AVAIL:
				_currSelState = SELECT_TRACK;
				break;
		}
	}

    /**
     * Takes `nr` modulo the 16 entries, so 17 selects track entry 1. It is ignored while the
     * camera is still gliding.
     */
    public void setSelectedTrack( int nr ) {
    	changeTrack( nr % _raceCoords.size() );
	}

    public void setPlayerEnteredShop(boolean enterShop) {
        _didPlayerEnterShop = enterShop;
    }
    
    public boolean didPlayerEnterShop() {
        return _didPlayerEnterShop;
    }
    
    public void showTutorialWindow() {
    	_currSelState = TUTORIAL_WINDOW;
        prepareMessage(GameLogic.strings[288]);
    }
    
    /**
     * Forces `_isCameraOnTrack` true first, so `changeTrack` accepts the request even mid-glide.
     * `think` later moves to `ENTER_SHOP_READY`.
     */
    public void showShopEnter() {
        _currSelState = GO_TO_SHOP_ANIM;
        _isCameraOnTrack = true;
        changeTrack(HOME_INDEX);
    }

    /**
     * Copies the shop's unlocked flags onto entries 1..n (shop index i goes to entry i + 1). The
     * shop array must not be longer than 15, or `setElementAt` throws.
     */
    private void updateTrackLocks() {
        boolean[] unlocked = _shop.getUnlockedTracks();

		for ( int i = 0; i < unlocked.length; i++ ) {
			if (unlocked[i]) {
				_lockedRaces.setElementAt(new Boolean(false), i + 1);
			} else {
				_lockedRaces.setElementAt(new Boolean(true), i + 1);
			}
    	}
    }

	/**
	 * Reloads names after the string table changes, using the same string indexes as the
	 * constructor.
	 */
	public void updateTrackNames()
	{
		_locationNames.setElementAt( GameLogic.strings[ 225 ], 0 );

		for ( int i = 0; i < NUMBER_OF_TRACKS; i++ )
		{
			_locationNames.setElementAt( GameLogic.strings[ 149 + i ], i + 1 );
		}
	}

    /**
     * Explains the lock and names the entry after the highest unlocked track. Confirming then
     * jumps the camera there via `nextSelection`.
     */
    private void showUnlockTrackInfo(int track) {
        _currSelState = UNLOCK_MSG_CHANGE_TO_FIRST_AVAIL;
        String message = GameLogic.replaceKeyString(GameLogic.strings[174],
                "[LOCATION]",
                (String) _locationNames.elementAt(getLastActiveTrack() + 1));
        prepareMessage(message);
    }

    /**
     * If credits fall short, it switches to the buy-credits question and picks the tariff that
     * covers the shortfall. Otherwise it charges the price, unlocks the track and queues the
     * unlock popup. The track argument is a zero-based track number as the shop expects.
     */
    private void unlockTrack(int track) {
	int price = _shop.getTrackPrice( track );
        
        if (price > Shop.getCredits()) {
            _currSelState = BUY_CREDITS_QUESTION;
            _isSendingSMS = true;
		
			// For a price of 100 and 30 credits, the tariff is looked up for the 70 missing
			// tokens.
			_tariffUsed = Shop.getTariffForTokens( price - Shop.getCredits() );
			Shop.getTokensForTariff( _tariffUsed );

			String message = GameLogic.strings[ 353 ];
			String countryCode = _gameTemplate.gameLogic.wc.getCountryCode();
			String priceString;

			if ( countryCode.equals( "255" ) )
	            priceString = GameLogic.replaceKeyString(GameLogic.strings[349],
	                    "[COST]", _gameTemplate.gameLogic.wc.getTariffForVirtualGood(_gameTemplate.gameLogic.getVirtualGoodId(_tariffUsed)));
			else if ( countryCode.equals( "257" ) )
	            priceString = GameLogic.replaceKeyString(GameLogic.strings[350],
	                    "[COST]", _gameTemplate.gameLogic.wc.getTariffForVirtualGood(_gameTemplate.gameLogic.getVirtualGoodId(_tariffUsed)));
			else
				priceString = _gameTemplate.gameLogic.wc.getTariffForVirtualGood(_gameTemplate.gameLogic.getVirtualGoodId(_tariffUsed)) + " " + _gameTemplate.gameLogic.wc.getCurrency();

			String infoAdditionalSmsInfo = _gameTemplate.gameLogic.wc.getAdditionalSmsInfoForVirtualGood(_gameTemplate.gameLogic.getVirtualGoodId(_tariffUsed));

            prepareMessage(message);
        } else {
            Shop.setCredits( Shop.getCredits() - price, true );
            _shop.unlockTrack(track);
            updateTrackLocks();
            _currSelState = SELECT_TRACK;
            addPopupMessage(GameLogic.strings[250]);
        }
    }

    /**
     * Advances the state machine on confirm. Its result depends on `_currSelState`, and it can
     * start an SMS purchase by setting `_isSendingSMS`.
     */
    private void nextSelection() {
        switch (_currSelState) {
            case SELECT_TRACK: {					
					if (((Boolean) _lockedRaces.elementAt(_currentTrack)).booleanValue()) {
						showUnlockTrackInfo(_currentTrack);
					} else {
						_currSelState = SELECT_RACETYPE;

						_currentRaceType = 0;

	        			// Four carousel rows. The last row is treated by the key handlers as a way
	        			// back, not as a race type, so only indexes 0..2 lead to a race.
	        			final String[] strings = new String[] {
    							GameLogic.strings[ 131 ],
    							GameLogic.strings[ 132 ],
    							GameLogic.strings[ 130 ],
                                GameLogic.strings[ 139 ] };

	        			// Four ints per label, passed in order to the `IconLabel` constructor. The
	        			// array length / 4 must equal the number of strings.
	        			final int[] iconIDs = new int[] {
                                0, 2, 1, 15,
                                0, 1, 1, 14,
                                0, 0, 1, 13,
                                0, 3, 1, 12
                        };

	        			final IconLabel[] iconLabels = new IconLabel[ strings.length ];
	        			for ( int i = 0; i < iconIDs.length / 4; i++)
	        				iconLabels[i] = new IconLabel( iconIDs[ i * 4 ], iconIDs[ i * 4 + 1 ], iconIDs[ i * 4 + 2 ], iconIDs[ i * 4 + 3 ], 100 );
	        				                                                            		
	        			_iconMenu.setIconMenu(iconLabels, GameLogic.height / 7, strings, "Race type", 1, _sFont, _gFont, 65);
	        			_iconMenu.clearPrevMenu();

                        // Places the carousel so its top icon sits at the map window's center
                        // line.
                        _iconMenu.setCenterPosition( GameLogic.halfWidth, MAP_WINDOW_CENTER_Y + _iconMenu.getRadius() );
							}
                break;
					}
            case SELECT_RACETYPE:
                _isRaceSelected = true;
                break;
            case BUY_CREDITS_QUESTION:
                _isSendingSMS = true; // send SMS
                break;
            case UNLOCK_MESSAGE:
			// Buys the selected track with credits when possible. Otherwise it flags an SMS
			// purchase, and the state stays in place until `notifySMS` clears the flag.
			int price = _shop.getTrackPrice(getTrackNumber());

                if (price <= Shop.getCredits()) {
                    Shop.setCredits(Shop.getCredits() - price, true);
				_shop.unlockTrack( getTrackNumber() );
                    updateTrackLocks();
                    _currSelState = SELECT_TRACK;					
                    addPopupMessage(GameLogic.strings[250]);
				} else {
					_isSendingSMS = true; // send SMS
				}
	                    break;
			case COMPLETE_TRACK_MESSAGE:
        	case TUTORIAL_WINDOW_MARKETING:
				_currSelState = SELECT_TRACK;
                    break;
        	case TUTORIAL_WINDOW:			
        		_currSelState = SELECT_TRACK;
        		break;
            // Jumps to the entry after the highest unlocked track number, which is that track's
            // own map entry.
            case UNLOCK_MSG_CHANGE_TO_FIRST_AVAIL:
            	changeTrack(getLastActiveTrack() + 1);
            	_currSelState = SELECT_TRACK;
                break;
        }
    }

    public int getNumberOfLaps() {
    	return 3;
    }
    
    /**
     * Indexed by `getTrackNumber()`, so a race track must be selected. For home it yields -1.
     */
    public int getNumberOfOpponents() {
        return OPPONENTS_IN_DEATHMATCH[getTrackNumber()];
    }

    /**
     * Finds the highest locked entry other than home and subtracts one. If no entry is locked, it
     * returns `NUMBER_OF_TRACKS - 1`, which is 14.
     */
    public int getNextTrackToComplete() {
	int result = NUMBER_OF_TRACKS;

	for ( int i = 0; i < _lockedRaces.size(); i++ )
	{
            if (i != HOME_INDEX && ((Boolean) _lockedRaces.elementAt(i)).booleanValue()) {
			result = i;
		}
	}

        if ( result > 0 ) {
		result--;
	}

	return result;
    }

    /**
     * Returns the highest zero-based track number the shop marks unlocked, or 0 when none is.
     * Having track 0 unlocked gives the same result as having none.
     */
    public int getLastActiveTrack() {
	int lastActTrack = HOME_INDEX;
        
	for ( int i = 0; i < _shop.getUnlockedTracks().length; i++ )
	{
		if ( _shop.getUnlockedTracks()[ i ] ) {
			lastActTrack = i;
		}
	}

	return lastActTrack;
    }
    
    public byte[][][] getAllAIParams() {
        return _aiParamsForMaps;
    }

    /**
     * Picks the table for the zero-based track number. With home selected (track number -1), no
     * case matches and null is returned.
     */
    public byte[][] getAIParams() {
        byte[][] result = null;
        switch (getTrackNumber()) {
	        case 0:
				result = AIPARAMS_MAP1;
                break;
	        case 1:
				result = AIPARAMS_MAP2;
                break;
	        case 2:
				result = AIPARAMS_MAP3;
                break;
	        case 3:
				result = AIPARAMS_MAP4;
                break;
	        case 4:
				result = AIPARAMS_MAP5;
                break;
	        case 5:
				result = AIPARAMS_MAP6;
                break;
	        case 6:
				result = AIPARAMS_MAP7;
                break;
	        case 7:
				result = AIPARAMS_MAP8;
                break;
	        case 8:
				result = AIPARAMS_MAP9;
                break;
	        case 9:
				result = AIPARAMS_MAP10;
                break;
	        case 10:
				result = AIPARAMS_MAP11;
                break;
	        case 11:
				result = AIPARAMS_MAP12;
                break;
	        case 12:
                result = AIPARAMS_MAP13;
                break;
	        case 13:
				result = AIPARAMS_MAP14;
                break;
	        case 14:
				result = AIPARAMS_MAP15;
                break;
		}

        return result;
	}

	public void setAllAIParams( byte[][][] aiValues ) {
		_aiParamsForMaps = aiValues;
    }

    /**
     * Valid for race types 0..2. A value of 3 selects no row and throws.
     */
    public byte[] getAvailablePowerups() {
        return POWUPS_ON_MAPS[_currentRaceType];
    }

    /**
     * Offsets the race-type index by 4 into the event codes `getTokenBonusForEvent` expects, where
     * `event - 4` recovers the index.
     */
    public int getRaceType() {
        return _currentRaceType + 4;
    }
    
    /**
     * Converts a zero-based track number to its map entry before the lookup, so track 0 reads
     * entry 1.
     */
    public int getRegion( int track ) {
    	if ( track >= 0 )
        	track++;

		return ( ( Integer )_mapsRegions.elementAt( track ) ).intValue();
    }

    public int getRegion() {
        return ( ( Integer )_mapsRegions.elementAt( _currentTrack ) ).intValue();
    }

    /**
     * Home under `SELECT_TRACK` is reported as `SHOP_SELECTED`, so callers can tell shop entry
     * apart from track browsing.
     */
    public int getSelState() {
	return ( _currSelState == SELECT_TRACK && _currentTrack == HOME_INDEX ) ? SHOP_SELECTED : _currSelState;
    }

    public String getTrackLocation() {
        return (String) _locationNames.elementAt(_currentTrack);
    }

	public String getTrackFilename()  {
		return (String) _mapFilenames.elementAt(_currentTrack);
	}    

	public Vector getTrackLocations()  {
		return _locationNames;
	}    

	/**
	 * Converts the selected map entry to a zero-based track number: entry 5 gives 4, and home
	 * gives -1.
	 */
	public int getTrackNumber()	{
		return ( _currentTrack > 0 ) ? _currentTrack - 1 : ( _currentTrack == 0 ) ? -1 : _currentTrack;
	}
	
	/**
	 * Losing a time-attack race pays nothing. Otherwise the bonus reads index `map * 3 + event -
	 * 4`: map 3 with event 4 reads index 9, which is 40 on a win with the single tariff or 10 on a
	 * loss.
	 */
	public int getTokenBonusForEvent(int map, int event, boolean playerDidWin) {
		int bonus;
					                
		if ( event == GameTemplate.MODE_TIMEATTACK && !playerDidWin ) {
			
			bonus = 0;
		} else {    			
			int[] winArray = TOKENS_FOR_WIN_SINGLE_TARIFF;
			int[] lossArray = TOKENS_FOR_LOSS_SINGLE_TARIFF; 
    			
            if ( Shop.isMultiTariff() ) {
				winArray = TOKENS_FOR_WIN_MULTI_TARIFF;
				lossArray = TOKENS_FOR_LOSS_MULTI_TARIFF;
			}
    									
            if (playerDidWin) {
	            	bonus = winArray[map * 3 + event - 4];
	        } else {
	        	bonus = lossArray[map * 3 + event - 4];
			}				
		}
     
		return bonus;
	}
                
    public int getSelectedLocation() {
        return _currentTrack;
    }    

    /**
     * On home it reports the entry visited before, so the last track is kept while the shop is
     * selected.
     */
    public int getLastTrack() {
	return _currentTrack == HOME_INDEX ? _prevTrack : _currentTrack;
    }
    
    /**
     * Resets per-visit state, but skips everything while an SMS purchase is pending so the open
     * question survives. The tutorial and shop-animation states are kept so they can run after
     * entry. It reads the map size from `_imgMap`, so `loadGraphics` must come first.
     */
    public void init() {
		if (!_isSendingSMS) {
			_mapWidth =_imgMap.getWidth();							
			_mapHeight = _imgMap.getHeight();
			_isRaceSelected = false;
            if (!(_currSelState == TUTORIAL_WINDOW
                  || _currSelState == GO_TO_SHOP_ANIM)) {
                _currSelState = SELECT_TRACK;
            }
            _currentRaceType = 0;
			_isSendingSMS = false;
			updateTrackLocks();
			_popupMessagesToDisplay.removeAllElements();
			_popupFrame = 0;
			_shopCenteredTime = 0;
		}
	}
    
    /**
     * Clears the pending flag whatever the outcome, which lets `init` run its reset again.
     */
    public void notifySMS(boolean success) {
		_isSendingSMS = false;
	}

	public boolean isSendingSMS() {
    	return _isSendingSMS;
    }
    
	public boolean isRaceSelected()	{
		return _isRaceSelected;
	}

	/**
	 * Entering the workshop is only possible on home and not during the scripted shop glide.
	 */
	public boolean isWorkshopEnterPossible() {
		return  _currentTrack == HOME_INDEX && _currSelState != GO_TO_SHOP_ANIM;
	}

    public void setShopBannerClicked(boolean clicked) {
        _isShopBannerClicked = clicked;
    }
    public boolean isShopBannerClicked() {
        return _isShopBannerClicked;
    }

    /**
     * True for the tutorial states and the buy-credits question, which all show a message panel.
     */
    public boolean isTutorialVisible() {
        return _currSelState == TUTORIAL_WINDOW
            || _currSelState == TUTORIAL_WINDOW_MARKETING
            || _currSelState == BUY_CREDITS_QUESTION;
    }

    /**
     * Confirms selections on key release for `SELECT_TRACK`, `SELECT_RACETYPE` and
     * `BUY_CREDITS_QUESTION`. Keys 12, 89 and 91 act as confirm, and 90 and 95 as back in the
     * latter two.
     */
    public void keyReleased(int key) {
        switch (_currSelState) {
	        case SELECT_TRACK:
                switch (key) {
	                case 12:
               		case 89:
                   	case 91:
                            if ( _isCameraOnTrack && _currentTrack != HOME_INDEX) {
                        nextSelection();
                    }
                            break;
				}
                break;
	        case SELECT_RACETYPE:
                switch (key) {
	                case 12:
               		case 89:
                   	case 91:
            			if ( _iconMenu.canChangeMenu() ) {
            			    // Confirming the last carousel row goes back to track selection
            			    // instead of choosing a race.
            			    if (_iconMenu.getSelectedIndex() == _iconMenu.getRows().length - 1) {
            			        prevSelection();
            			    } else {
            				nextSelection();
                        }
					}
                            break;
	                case 90:
	                case 95:
				prevSelection();
                        break;
                }
                break;
            case BUY_CREDITS_QUESTION:
                switch (key) {
	                case 12:
               		case 89:
                   	case 91:				
                        nextSelection();
			break;
	                case 90:
	                case 95:
				prevSelection();
				break;
				}
			break;
		}
	}

    public boolean isSelIconUnderPointer(int x, int y) {
        return ((_currSelState == SELECT_RACETYPE) && _iconMenu.isSelIconUnderPointer(x, y));
    }

    /**
     * Turns a drag in `SELECT_TRACK` into navigation: the angle is shifted by 60 and wrapped to
     * 0..359. Below 120 selects the next track, 180..300 the previous one, and anything else
     * toggles between home and `_prevTrack`. A raw angle of 10 gives 70 (next), 180 gives 240
     * (previous), and 90 gives 150 (toggle).
     */
    public void pointerReleased(int x, int y) {
        if (_currSelState == SELECT_TRACK) {
            int upDownAngle = 60;
            int leftRightAngle = 180 - upDownAngle;
            // Only counts as a drag when a press was recorded, the pointer moved, and the release
            // lies between the title bar and the bottom icon strip.
            if ((_lastPointerX != -1) && (_lastPointerY != -1)
                    && (x != _lastPointerX || y != _lastPointerY)
                    && (y > GameLogic.titleBarY + GameLogic.imgTitleBar.getHeight()
                        && y < GameLogic.height - GameLogic.icons.getHeight())) {
                _tmpPoint1.setPoint(_lastPointerX, _lastPointerY);
                _tmpPoint2.setPoint(x, y);
                _tmpVector.setVector(_tmpPoint1, _tmpPoint2);
                int angle = (_tmpVector.getAngle() + leftRightAngle / 2) % 360;
                if (angle < leftRightAngle) {
                    // right
                    selectNextTrack(true);
                } else if ((angle >= 360 - leftRightAngle - upDownAngle)
                           && (angle <= 360 - upDownAngle)) {
                    // left
                    selectNextTrack(false);
                } else {
                    // up
                    if (_currentTrack != HOME_INDEX) {
                        changeTrack(HOME_INDEX);
                    } else {
                        changeTrack(_prevTrack);
                    }
                }
            }
        }
        
        // Always cleared, so a release without a fresh press is never read as a drag.
        _lastPointerX = -1;
        _lastPointerY = -1;
    }

    /**
     * Generous hit zones: five arrow widths wide, and from half a title-bar height above
     * `titleBarY` to one and a half below.
     */
    private boolean isLeftArrowArea(int x, int y) {
        return ((y >= GameLogic.titleBarY - GameLogic.imgTitleBar.getHeight() / 2)
                && (y <= GameLogic.titleBarY + GameLogic.imgTitleBar.getHeight() * 3 / 2)
                && (x >= 0)
                && (x <= _mapArrow.getWidth() * 5));
    }

    private boolean isRightArrowArea(int x, int y) {
        return ((y >= GameLogic.titleBarY - GameLogic.imgTitleBar.getHeight() / 2)
                && (y <= GameLogic.titleBarY + GameLogic.imgTitleBar.getHeight() * 3 / 2)
                && (x < GameLogic.width)
                && (x >= GameLogic.width - _mapArrow.getWidth() * 5));
    }

    /**
     * Records the press point for drag detection in `pointerReleased`. Arrow taps step through
     * tracks, taps feed the race-type menu, and a hit on the banner sets the shop flag.
     */
    public void pointerPressed(int x, int y) {
        _lastPointerX = x;
        _lastPointerY = y;
        
        if (_currSelState == SELECT_TRACK) {
            if (isLeftArrowArea(x, y)) {
                selectNextTrack(false);
            } else if (isRightArrowArea(x, y)) {
                selectNextTrack(true);
            }
        }

        if (_currSelState == SELECT_RACETYPE) {
            _iconMenu.pointerPressed(x, y);
            _currentRaceType = _iconMenu.getSelectedIndex();
        }

        if (isSpriteClicked(_imgShopBanner, x, y)) {
            _isShopBannerClicked = true;
        }
    }
    
    public void pointerDragged(int x, int y) {
    }
    
    /**
     * Inclusive bounds, so a point on the far edge (x equal to x + width) still counts as a hit.
     */
    private boolean isSpriteClicked(Sprite sprite, int x, int y) {
        return (x >= sprite.getX() && x <= sprite.getX() + sprite.getWidth()
                && y >= sprite.getY() && y <= sprite.getY() + sprite.getHeight());
    }

    /**
     * Main key handler, dispatched by state. Confirm and back act only when `event` is 0. In
     * `SELECT_TRACK` the home toggle and the track-stepping keys act on every event, and the
     * message states also forward keys to the container for scrolling.
     */
    public void onKeyEvent(int key, int event) {
        switch (_currSelState) {
        	
			case TUTORIAL_WINDOW_MARKETING:
	        case TUTORIAL_WINDOW:
	        	_msgContainer.keyPressed(key);
				switch (key) {
					case 12:
				   	case 89:
				   	case 91:
					if (event == 0) {
							nextSelection();
                        }
	                    break;
	                
	            }
	            break;
	        case COMPLETE_TRACK_MESSAGE:
	        case UNLOCK_MSG_CHANGE_TO_FIRST_AVAIL:
	        case UNLOCK_MESSAGE:
            _msgContainer.keyPressed(key);
                switch (key) {
			       case 90:
			       case 95:
			    	if (event == 0) {
                               prevSelection();
                           }
                           break;
	                case 12:
               		case 89:
                   	case 91:
					if (event == 0) {
                           nextSelection();
			       }
	                	break;
                }
                break;
            case SELECT_TRACK:
				switch (key) {
					case 90:
					case 95:
                    		if (event == 0 && _isCameraOnTrack ) {
                			
                    			prevSelection();
						}
                       		break;
					// Toggles between home and the previous entry, so pressing twice returns to
					// the track where the player started.
					case 9:
					case 15:
					case 85:
					case 87:
					if (_currentTrack != HOME_INDEX) {
						changeTrack(HOME_INDEX);
					} else {
						changeTrack(_prevTrack);
					}
						break;
                	case 12:
                	case 89:
                	case 91:
					if ((event == 0) && _isCameraOnTrack
                        					&& _currentTrack != HOME_INDEX) {
                						nextSelection();
						}
	                    break;
					// Steps act on any event value, so held or repeated events keep scrolling
					// through tracks.
					case 11:
					case 88:
						selectNextTrack(false);
						break;
					case 13:
					case 86:
						selectNextTrack(true);
	                    break;
            }
            break;
            case BUY_CREDITS_QUESTION:
            	_msgContainer.keyPressed(key);
            break;
                
            case SELECT_RACETYPE:
                _iconMenu.keyPressed(key);
                
                switch (key) {
	                case 90:
	                case 95:
                	if (event == 0) {
            			prevSelection();
						}
                    break;
	                case 9:
	                case 11:
	                case 85:
					case 88:
						_currentRaceType = _iconMenu.getSelectedIndex();
						break;
	                case 12:
               		case 89:
                   	case 91:
            			if ((event == 0) && _iconMenu.canChangeMenu()) {
            				if (_iconMenu.getSelectedIndex() == _iconMenu.getRows().length - 1) {
            					prevSelection();
            					// Resets the carousel to its first row, so the next visit starts
            					// on the first race type.
            					_iconMenu.setSelected(0);
            				} else {
            					nextSelection();
            				}
            			}
                        break;
	                case 13:
	                case 15:
	                case 86:
				case 87:
					_currentRaceType = _iconMenu.getSelectedIndex();
					break;
 
				}
				break;
        }
    }
    
    public void keyPressed(int key) {
    }
    
    /**
     * Shows the queue head through frames 1, 2 and 3. Frame 2 starts after 75 ms and frame 3 after
     * 150 ms, and after 1500 ms the message is removed. The next message then starts on the
     * following call.
     */
    private void thinkPopupAnim() {
        if ( ! _popupMessagesToDisplay.isEmpty() ) {

			if ( _popupFrame == 0 ) {
				_popupFrame = 1;
				_popupDispStartTime = System.currentTimeMillis();
			}

			long timeDifference = System.currentTimeMillis() - _popupDispStartTime;

			if (_popupFrame == 1 && timeDifference > POPUP_FRAME_TIME)
				_popupFrame = 2;

			if ( _popupFrame == 2 && timeDifference > ( POPUP_FRAME_TIME * 2 ) )
				_popupFrame = 3;

			if ( _popupFrame == 3 && timeDifference > 1500 ) {
				_popupFrame = 0;
				_popupMessagesToDisplay.removeElementAt(0);
			}
		}
	}

    /**
     * Per-frame update. It advances the camera glide, the timed shop entry, message container
     * positioning, the pulsing selection rectangle, the active menu or message container, and the
     * popup queue.
     */
    public void think() {
        if (!_isCameraOnTrack)
            moveCameraToTrack();
        
        if (_isCameraOnTrack && _currSelState == GO_TO_SHOP_ANIM) {
            if (_shopCenteredTime == 0) {
                _shopCenteredTime = GameLogic.counter;
            } else if (GameLogic.counter - _shopCenteredTime == GameLogic.FPS >> 1) {
                _prevTrack = 2;
                _currSelState = ENTER_SHOP_READY;
            }
        }

        if ( _currSelState == UNLOCK_MESSAGE || _currSelState == BUY_CREDITS_QUESTION || _currSelState == TUTORIAL_WINDOW || _currSelState == TUTORIAL_WINDOW_MARKETING || _currSelState == UNLOCK_MSG_CHANGE_TO_FIRST_AVAIL ) {
            // Keeps message panels pinned to the preview band, matching `drawTrackPreview`.
            _msgContainer.setPosition( 10, GameLogic.mapBackgroundY + 414 - PREVIEW_H );
        }
        
        // Cycles 0, 1, 2, 3, 0, so the selection rectangle grows and snaps back.
        ++_selRectSide;
        if (_selRectSide > MAX_SEL_RECT_SIDE)
            _selRectSide = 0;
        
        _imgMap.setPosition(_mapOffsetX, _mapOffsetY);
        
        switch (_currSelState) {
        case SELECT_RACETYPE:
            _iconMenu.think();
            break;
        case BUY_CREDITS_QUESTION:
        case UNLOCK_MESSAGE:
        case COMPLETE_TRACK_MESSAGE:
        case TUTORIAL_WINDOW:			
        case TUTORIAL_WINDOW_MARKETING:
        case UNLOCK_MSG_CHANGE_TO_FIRST_AVAIL:
            _msgContainer.think();
        }
        
        // Runs in every state, so queued popups keep advancing behind any menu.
        thinkPopupAnim();
    }
}
