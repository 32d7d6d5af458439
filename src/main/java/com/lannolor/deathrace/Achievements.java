/*
 * Records race events (cars hit and cars destroyed), turns them into achievements, and shows each
 * one in turn: a tire-mark animation climbs the screen, then an icon in a frame appears with the
 * achievement's name. It also builds a scrollable list of the achievements earned, with counts.
 * The order of calls is: the constructor, then loadGraphics, then init once per race. Game code
 * then reports events through carIsHit and carIsDestroyed, which queue achievements via
 * addAchievement. think() moves the queue on every ACHV_DRAW_TIME ms and steps the animation, and
 * draw() paints it. Per-car flags sit in two Vectors that share their indexes with the caller's
 * car Vector.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.menu.Cell;
import com.lannolor.agave.menu.Container;
import com.lannolor.agave.menu.ImageLabel;
import com.lannolor.agave.menu.Row;
import com.lannolor.agave.menu.TextLabel;
import com.lannolor.agave.ui.GraphicFont;
import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.physics2d.Engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class works with achievements.
 */
public class Achievements {

  /**
   * Achievement IDs run without gaps from 0 to 15 and index _achvFrames, _achvNames,
   * _achvDescriptions and _achvsCounter, so a new ID needs a row in each of them.
   */
  public static final int ACHV_FIRSTBLOOD = 0;

  public static final int ACHV_WASTED = 1;

  public static final int ACHV_CRISPY = 2;

  public static final int ACHV_PERFORATED = 3;

  public static final int ACHV_VAPORIZED = 4;

  public static final int ACHV_SPEC_DELIVERY = 5;

  public static final int ACHV_BRONZE = 6;

  public static final int ACHV_SILVER = 7;

  public static final int ACHV_GOLD = 8;

  public static final int ACHV_IM_FAST = 9;

  public static final int ACHV_IM_ARMORED = 10;

  public static final int ACHV_RACE = 11;

  public static final int ACHV_SPEED = 12;

  public static final int ACHV_DEATHBRINGER = 13;

  public static final int ACHV_CITY1 = 14;

  public static final int ACHV_LASER = 15;

  /**
   * Length of every per-achievement array; it must stay one more than the highest ID.
   */
  public static final int NUMBER_OF_ACHVS = 16;

  private static String[] _achvNames;

  private static String[] _achvDescriptions;

  /**
   * Queue of earned achievement IDs stored as Integer. Element 0 is the one on screen, and think
   * removes it once its display time is over.
   */
  private Vector _achievements;

  private int _achvY;

  private int _achvX;

  private int _achvFrameY;

  /**
   * Height of a list row. It starts at ACHVLIST_ROW_HEIGHT and grows in prepareAchvmList to the
   * tallest row. The list's next/prev scrolling also uses it, plus a 5 px gap.
   */
  private int _achvListRowHeight;

  /**
   * ID being displayed; it picks the icon sheet and frame through _achvFrames.
   */
  private int _currentAchievement;

  private int _destroyedCars;

  /**
   * Top Y of the tire-mark strip. Each race and each new achievement starts it at two thirds of
   * the screen height, and it moves up by _tireMarkSpeed per step.
   */
  private int _tireMarkY;

  private int _tireMarkHeight;

  /**
   * Tire-mark animation step, from 0 to 5; thinkTireMarkAnim advances it, and draw stops painting
   * the mark at 5.
   */
  private int _tireMarkAnimState;

  /**
   * Stays true until anyone lands a hit, so FIRSTBLOOD is awarded only when the player hits first.
   */
  private boolean _isFirstHit;

  private boolean _raceIsOver;

  /**
   * AI cars destroyed by the player. Each car counts once while its dead flag is unset.
   */
  private int _destrAICarsCount;

  /**
   * One Boolean per index of _allCars; it becomes true once that car hits the player, and that
   * blocks WASTED for it.
   */
  private Vector _whichAIHitPlayer;

  private boolean _isPaused;

  private long _pauseTime;

  private int _color;

  /**
   * Time at which the current achievement began showing; setPause pushes it forward by the time
   * spent paused.
   */
  private long _achvAddTime;

  private String _countryName;

  /**
   * One Boolean per index of _allCars, set on a car's first destruction so that repeated destroy
   * reports don't count again; only init clears it.
   */
  private Vector _aiCarIsDeadForAWhile;

  private Vector _allCars;

  private Car _player;

  /**
   * Per-ID count of achievements earned this race. Each count is a byte, so it holds at most 127.
   */
  private byte[] _achvsCounter;

  private Sprite _tireMark;

  private Sprite _frame;

  private Vector _achvmNameParts, _achvmNamePartsPositionsX;

  private GraphicFont _gFont;

  private Container _achvmList, _achvmIconName;

  private Font _font;

  /**
   * The two icon sheets; the first column of _achvFrames picks one.
   */
  private Sprite[] _icons;

  private final int
          ACHVLIST_SCRBAR_WIDTH = 7, ACHV_DRAW_TIME = 2500;
  // achievement draw (show) time in ms

  public final int ACHVLIST_MARG_UP = 3, ACHVLIST_MARG_DOWN = 3;

  /**
   * Screen Y of the icon row, height*50/320: 50 on a 320-pixel-high screen, 37 on 240.
   */
  private final int ACHV_Y_POS;


  /**
   * Achievement frames: {sprite index, frame index} for each achievement.
   */
  private final int _achvFrames[][] = {
          {0, 2},
          {0, 7},
          {0, 6},
          {1, 6},
          {1, 3},
          {0, 4},
          {0, 1},
          {1, 0},
          {0, 0},
          {1, 5},
          {1, 4},
          {0, 3},
          {1, 7},
          {1, 1},
          {1, 2},
          {0, 8},
  }, _spriteIDs[] = {
          Resources.ACHIEVEMENTS1,
          Resources.ACHIEVEMENTS2
  };

  /**
   * The draw loop paints tire frames from _tireFirstFrame down to, but not including,
   * _tireLastFrame; with both at 2 it paints nothing until the animation lowers the end bound.
   */
  private int _tireMarkSpeed = 15, _tireFirstFrame = 2, _tireLastFrame = 2;

  /**
   * Default list row height, height*15/64: 75 on a 320-pixel-high screen.
   */
  private final int _listOffsetX = 0, ACHVLIST_ROW_HEIGHT = GameLogic.height * 15 / 64;


  /**
   * Initializes all required members.
   */
  public Achievements() {
    // Landscape screens put the icon at 5/6 of the width and portrait ones at 3/4, so a width of
    // 240 gives x = 180.
    if (GameLogic.width > GameLogic.height) {
      _achvX = GameLogic.width * 5 / 6;
  } else {
      _achvX = GameLogic.width * 3 / 4;
    }
    _whichAIHitPlayer = new Vector();
    _achievements = new Vector();
    _aiCarIsDeadForAWhile = new Vector();
    _achvmNameParts = new Vector();
    _achvmNamePartsPositionsX = new Vector();

    ACHV_Y_POS = GameLogic.height * 50 / 320;
    // Scales the climb speed to the screen: 15 px per step at height 320.
    _tireMarkSpeed = GameLogic.height * 15 / 320;
    // The list container overrides next/prev so that keyboard scrolling steps by one row plus a 5
    // px gap and can always reach the last row.
    if (_achvmList == null) {
      _achvmList = new Container((GameLogic.width - ACHVLIST_SCRBAR_WIDTH -
              _listOffsetX), GameLogic.height, Resources.STRZ) {
        public void next() {
          if (getSelectedIndex() < getRows().length - 1) {
            setSelected(getSelectedIndex() + 1);
              int rowH = _achvListRowHeight;
              // Scrolls only while the rows after the selection overflow the container. For 10
              // rows, a height of 408 and a row height of 75, selecting index 2 gives (11-2)*75 =
              // 675 > 408, so the list scrolls.
              if ((getRows().length + 1 - getSelectedIndex()) * rowH > getHeight()) {
                next(_achvListRowHeight + 5);
              }

              // near the end of the list jump straight to the last row
              if ((getRows().length - getSelectedIndex()) <= getHeight() / rowH) {
                setSelected(getRows().length - 1);
              }
          }

        }


        public void prev() {
          if (getSelectedIndex() > 0) {

            int rowH = _achvListRowHeight;

            // From the last row, it first goes back to the start of the last page (10 - 5 = 5,
            // clamped at 0) and then steps one more, to 4. This undoes the jump made in next.
            if (getSelectedIndex() == getRows().length - 1) {

              int prevIndex = getRows().length - getHeight() / rowH;
              if (prevIndex < 0)
                prevIndex = 0;
              setSelected(prevIndex);
            }
            if (getSelectedIndex() > 0)
              setSelected(getSelectedIndex() - 1);
            // Scroll amount is the absolute value of the current offset plus the selected row's
            // position at row height plus 5 px.
            int transY = Engine.abs(getTransY() + getSelectedIndex() *
                    (_achvListRowHeight + 5));
            prev(transY);
          }
        }
      };
    }
    _achvmIconName = new Container(100, 100, Resources.STRZ);
    // The static name and description tables must be filled before prepareAchvmName or
    // prepareListRow index them.
    updateTexts();

  }


  /**
   * Loads graphics.
   */
  public void loadGraphics() {
    _icons = new Sprite[2];

    _icons[0] = GameLogic.loadSprite(Resources.ACHIEVEMENTS1);
    _icons[1] = GameLogic.loadSprite(Resources.ACHIEVEMENTS2);
    _tireMark = GameLogic.loadSprite(Resources.TIREANIM);
    _tireMarkHeight = _tireMark.getHeight();
    _achvY = ACHV_Y_POS;

    _frame = GameLogic.loadSprite(Resources.AFRAME);
    // Centres the frame on the icon horizontally and puts it 7 px above the icon in total,
    // counting the next line.
    _frame.setPosition(_achvX + _icons[0].getWidth() / 2 - _frame.getWidth() / 2, _achvY - 4);
    _frame.setPosition(_frame.getX(), _frame.getY() - 3);
    _icons[_achvFrames[_currentAchievement][0]].setPosition(_achvX, _achvY);

    // Both containers are initialised here and deinitialised in disposeGraphics, so those two
    // calls must come in pairs.
    _achvmList.init();
    _achvmIconName.init();
  }


  /**
   * Disposes graphics.
   */
  public void disposeGraphics() {
    // _allCars is the same Vector the caller passed to init, so this empties the caller's car list
    // too; it needs init to have run first.
    _achievements.removeAllElements();
    _aiCarIsDeadForAWhile.removeAllElements();
    _allCars.removeAllElements();
    _frame = null;
    _icons[0] = null;
    _icons[1] = null;

    _icons = null;
    _tireMark = null;
    _achvmList.deinitialize();
    _achvmIconName.deinitialize();
  }


  /**
   * Sets color.
   *
   * @param color
   */
  public void setColor(int color) {
    _color = color;
  }


  /**
   * Adds achievement.
   *
   * @param achievement
   */
  public void addAchievement(final int achievement) {
    switch (achievement) {

      case ACHV_FIRSTBLOOD:
        // Clearing the flag lets FIRSTBLOOD be earned only once per race.
        _isFirstHit = false;
        break;
    }

    // When nothing is queued, the new achievement becomes current at once. Its icon and frame stay
    // hidden until the tire mark reaches them in thinkTireMarkAnim. If something is already
    // queued, the ID is only appended, and think shows it later.
    if (_achievements.size() == 0) {
      _currentAchievement = achievement;
      _frame.setVisible(false);
      _icons[0].setVisible(false);
      _icons[1].setVisible(false);
      _icons[_achvFrames[_currentAchievement][0]].setFrame(_achvFrames[_currentAchievement][1]);
      prepareAchvmName();
    }

    _achievements.addElement(new Integer(achievement));
    // Needs init to have allocated the counters.
    _achvsCounter[achievement]++;
    // Every addition restarts the timer, so the achievement on screen gets a fresh 2500 ms
    // whenever another is queued.
    _achvAddTime = System.currentTimeMillis();
  }


  /**
   * Initializes with constructor.
   *
   * @param allCars
   * @param player
   * @param font
   */
  public void init(Vector allCars, Car player, Font font) {
    // Per-race reset. It positions sprites that loadGraphics created, so loadGraphics must run
    // first.
    _achievements.removeAllElements();
    _destroyedCars = 0;
    _allCars = allCars;
    _player = player;
    _font = font;
    _aiCarIsDeadForAWhile.removeAllElements();
    _whichAIHitPlayer.removeAllElements();
    _achvmNameParts.removeAllElements();
    _achvmNamePartsPositionsX.removeAllElements();
    int i;
    // One flag per car, in the same order as allCars; cars added later get theirs through initCar.
    for (i = 0; i < allCars.size(); i++) {
      _whichAIHitPlayer.addElement(new Boolean(false));
      _aiCarIsDeadForAWhile.addElement(new Boolean(false));
    }
    _isFirstHit = true;
    _destrAICarsCount = 0;

    // A new array each race, so an array returned earlier by getAchievementsCount keeps the older
    // counts.
    _achvsCounter = new byte[NUMBER_OF_ACHVS];

    _frame.setPosition(_achvX + _icons[0].getWidth() / 2 - _frame.getWidth() / 2, _achvY - 4);
    _frame.setPosition(_frame.getX(), _frame.getY() - 3);
    for (i = 0; i < _icons.length; i++)
      _icons[i].setPosition(_achvX, _achvY);
    // The tire mark sits 4 px right of the icon's x and one icon width below it.
    _tireMark.setPosition(_achvX + 4, _achvY + _icons[0].getWidth());
    _tireMarkY = GameLogic.height * 2 / 3;
    _tireMarkAnimState = 0;
    _raceIsOver = false;
  }


  /**
   * Checks if car with index is dead.
   *
   * @param car
   * @return boolean which index
   */
  public boolean isCarDeadForAWhile(Car car) {
    // The car must be in _allCars; for an unknown car indexOf gives -1, and elementAt throws.
    int carNum = _allCars.indexOf(car);
    return ((Boolean) (_aiCarIsDeadForAWhile.elementAt(carNum))).booleanValue();
  }


  /**
   * Captures key event.
   *
   * @param keyCode
   * @param type
   */
  public void onKeyEvent(int keyCode, int type) {
    switch (type) {

      // Type 0 forwards a press and type 1 a release. Key code 9 also sends 85 and key code 15
      // also sends 87, before the original code is forwarded.
      case 0:
        if (keyCode == 9)
          _achvmList.keyPressed(85);
        if (keyCode == 15)
          _achvmList.keyPressed(87);
        _achvmList.keyPressed(keyCode);
        break;
      case 1:
        _achvmList.keyReleased(keyCode);
        break;
    }
  }


  /**
   * Pointer (mouse) is released.
   *
   * @param x
   * @param y
   */
  public void pointerReleased(int x, int y) {
    _achvmList.pointerReleased(x, y);
  }


  /**
   * Pointer (mouse) is pressed.
   *
   * @param x
   * @param y
   */
  public void pointerPressed(int x, int y) {
    _achvmList.pointerPressed(x, y);
  }


  /**
   * Pointer (mouse) is dragged.
   *
   * @param x
   * @param y
   */
  public void pointerDragged(int x, int y) {
    _achvmList.pointerDragged(x, y);
  }


  /**
   * Sets car.
   *
   * @param car
   */
  public void initCar(Car car) {
    // Both flag Vectors grow at their end, so they stay aligned with _allCars only if the new car
    // was also appended there.
    _whichAIHitPlayer.addElement(new Boolean(false));
    _aiCarIsDeadForAWhile.addElement(new Boolean(false));
  }


  /**
   * Notifies about removed car.
   *
   * @param car
   */
  public void notifyAboutCarRemoval(Car car) {
    // Must run while the car is still in _allCars. Removing the flags at its index shifts later
    // flags down, the same way removing the car shifts later cars.
    int carNum = _allCars.indexOf(car);
    _aiCarIsDeadForAWhile.removeElementAt(carNum);
    _whichAIHitPlayer.removeElementAt(carNum);
  }


  /**
   * Notifies that race is finished.
   */
  public void notifyRaceFinish() {
    // Stops think from moving the queue or animation on; draw still paints the achievement last
    // shown.
    _raceIsOver = true;
  }


  /**
   * Draws tire mark and achievement icon and name.
   *
   * @param g
   */
  public void draw(Graphics g) {
    // Draws nothing while the queue is empty.
    if (_achievements.size() > 0) {
      if (_tireMarkAnimState < 5) {
        // Each frame is stacked at its index times the strip height. With _tireLastFrame at -1,
        // frames 2, 1 and 0 are painted at offsets 2h, h and 0.
        for (int i = _tireFirstFrame; i > _tireLastFrame; i--) {
          _tireMark.setFrame(i);
          _tireMark.setPosition(_achvX + 4, _tireMarkY + _tireMarkHeight * i);
          _tireMark.paint(g);
        }
      }
      _icons[_achvFrames[_currentAchievement][0]].paint(g);
      _frame.paint(g);

      // The name appears only once the tire mark has revealed the frame.
      if (_frame.isVisible()) {
        _achvmIconName.draw(g);
      }
    }
  }


  /**
   * Draws achievement list.
   *
   * @param g
   */
  public void drawList(Graphics g) {
    // With nothing earned, the container shows the message text that prepareAchvmList set.
    if (getTotalAchvCount() == 0) {
      _achvmList.draw(g);
    } else {

      // Alternate-row stripes start 5 px above the scrolled list top; each band is a row height
      // plus 5 px, the same step the list scrolls by.
      int listY = _achvmList.getY() + _achvmList.getTransY();
      int rowY = listY - 5;
      int listRowHeight = _achvListRowHeight;
      int rowH = listRowHeight + 5;

      for (int i = 0; i < _achvmList.getRows().length; i++) {
        if ((i % 2) == 0) {
          g.setColor(54, 72, 84);
          g.fillRect(0, rowY, GameLogic.width, rowH);
        }
        rowY += rowH;
      }

      // A dark scrollbar track 408 px high, the list height, is drawn when there are more than 3
      // rows.
      if (_achvmList.getRows().length > 3) {
        g.setColor(0xff1f282c);
        g.fillRect(GameLogic.width - ACHVLIST_SCRBAR_WIDTH,
                GameLogic.mapBackgroundY + 3, ACHVLIST_SCRBAR_WIDTH, 408);
      }

      _achvmList.think();
      _achvmList.setPosition(0, GameLogic.mapBackgroundY + 3);
      _achvmList.draw(g);
    }
  }


  /**
   * Get count of all achievements.
   *
   * @return int total achievement count
   */
  public int getTotalAchvCount() {
    int total = 0;

    // Sums every count; this needs init to have allocated _achvsCounter.
    for (int i = 0; i < _achvsCounter.length; i++)
      total += _achvsCounter[i];

    return total;
  }


  /**
   * Gets achievements count
   *
   * @return byte[] achievements count
   */
  public byte[] getAchievementsCount() {
    // Returns the internal array itself, so writes by the caller change the counts.
    return _achvsCounter;
  }


  /**
   * Gets number of achievements
   *
   * @return int unique achievement count
   */
  private int getUniqueAchvCount() {
    // Number of IDs earned at least once, which is exactly the number of list rows.
    int total = 0;

    for (int i = 0; i < _achvsCounter.length; i++)
      if (_achvsCounter[i] > 0)
        total++;

    return total;
  }


  /**
   * gets number of cars destroyed by player
   *
   * @return int cars destroyed by player count.
   */
  public int getCarsDestrByPlayerCount() {
    return _destrAICarsCount;
  }


  /**
   * This method is called when player car is destroyed.
   *
   * @param projectile
   */
  private void playerCarIsDestroyed(Destructive projectile) {
    _destroyedCars++;
  }


  /**
   * This method is called when AI car is destroyed
   *
   * @param destCar
   * @param projectile
   */
  private void aiCarIsDestroyed(Car destCar, Destructive projectile) {
    // A kill by the player still gives FIRSTBLOOD if nobody had hit anyone yet.
    if (projectile.getParent() == _player)
      if (_isFirstHit)
        addAchievement(ACHV_FIRSTBLOOD);

    int carNum = _allCars.indexOf(destCar);
    // Only the first destruction of a car counts toward the totals and the kill achievements.
    if (!((Boolean) (_aiCarIsDeadForAWhile.elementAt(carNum))).booleanValue()) {
      _aiCarIsDeadForAWhile.setElementAt(new Boolean(true), carNum);
      _destroyedCars++;
      if (projectile.getParent() == _player) {
        _destrAICarsCount++;
        // WASTED requires that this car never hit the player.
        if (!((Boolean) (_whichAIHitPlayer.elementAt(carNum))).booleanValue())
          addAchievement(ACHV_WASTED);

        // achievement depends on the player's weapon type
        switch (_player.getWeapon().getType()) {
          // Pistol and machine gun both give PERFORATED; a weapon type not listed adds nothing. A
          // first kill by launcher on a car that never hit the player queues FIRSTBLOOD, WASTED
          // and SPEC_DELIVERY, which are shown one after another.
          case Weapon.WEAPON_PISTOL:
          case Weapon.WEAPON_MACHINEGUN:
            addAchievement(ACHV_PERFORATED);
            break;
          case Weapon.WEAPON_FIREGUN:
            addAchievement(ACHV_CRISPY);
            break;
          case Weapon.WEAPON_LAUNCHER:
            addAchievement(ACHV_SPEC_DELIVERY);
            break;
          case Weapon.WEAPON_LASER:
            addAchievement(ACHV_LASER);
            break;
        }
      }
    }
  }


  /**
   * This method is called when a car is destroyed.
   *
   * @param destCar
   * @param projectile
   */
  public void carIsDestroyed(Car destCar, Destructive projectile) {
    // Kills of the player only increase the destroyed count; all other kills go through the
    // achievement checks.
    if (destCar == _player)
      playerCarIsDestroyed(projectile);
    else
      aiCarIsDestroyed(destCar, projectile);
  }


  /**
   * This method is called when car is hit.
   *
   * @param destCar
   * @param projectile
   */
  public void carIsHit(Car destCar, Destructive projectile) {
    if (destCar != _player) {
      // The first hit of the race decides FIRSTBLOOD: a hit by the player awards it, and that
      // clears the flag, while a hit by any other shooter just clears it.
      if (_isFirstHit) {
        if (projectile.getParent() == _player)
          addAchievement(ACHV_FIRSTBLOOD);
        else
          _isFirstHit = false;
      }
    } else
      if (_allCars.indexOf(projectile.getParent()) != -1) {
        _isFirstHit = false;
        _whichAIHitPlayer.setElementAt(new Boolean(true),
                _allCars.indexOf(projectile.getParent()));
      }
  }


  /**
   * This method is called when game is paused (set to paused.)
   *
   * @param isPaused
   */
  public void setPause(boolean isPaused) {
    // Acts only when the state changes. On resume, the display timer moves forward by the paused
    // time, so after 1500 ms shown and a 1000 ms pause, 1000 ms still remain.
    if (_isPaused != isPaused) {
      _isPaused = isPaused;
      if (isPaused)
        _pauseTime = System.currentTimeMillis();
      else
        _achvAddTime += System.currentTimeMillis() - _pauseTime;
    }
  }


  /**
   * This method notifies about country's name.
   *
   * @param country
   */
  public void setCountryName(String country) {
    _countryName = country;
  }


  /**
   * This method thinks tire mark animation.
   */
  private void thinkTireMarkAnim() {
    switch (_tireMarkAnimState) {
      // Steps 0 and 1 reveal the strip one frame at a time. Step 2 draws all three frames and
      // climbs each call until the top passes ACHV_Y_POS, then shows the icon and frame.
      case 0:
        _tireLastFrame = 1;
        _tireMarkAnimState++;
        break;
      case 1:
        _tireLastFrame = 0;
        _tireMarkAnimState++;
        break;
      case 2:
        _tireLastFrame = -1;
        _tireMarkY -= _tireMarkSpeed;
        if (_tireMarkY < ACHV_Y_POS) {
          _icons[_achvFrames[_currentAchievement][0]].setVisible(true);
          _frame.setVisible(true);
          _tireMarkAnimState++;
        }
        break;
      // Steps 3 and 4 keep climbing while the strip's bottom is below the icon row. Step 4 holds
      // until it reaches it, and then step 5 stops drawing.
      case 3:
        _tireLastFrame = 0;
        if (_tireMarkY + _tireMarkHeight > ACHV_Y_POS)
          _tireMarkY -= _tireMarkSpeed;
        _tireMarkAnimState++;
        break;
      case 4:
        _tireLastFrame = 1;
        if (_tireMarkY + _tireMarkHeight > ACHV_Y_POS)
          _tireMarkY -= _tireMarkSpeed;

        else
          _tireMarkAnimState++;
        break;

    }
    // Once the top is above the icon row, only frame 2 is drawn.
    if (_tireMarkY < ACHV_Y_POS)
      _tireLastFrame = 1;

  }


  /**
   * This method thinks achievements
   */
  public void think() {
    if (_achievements.size() > 0)
      if (!_raceIsOver) {
        // After 2500 ms it hides the current achievement, removes it, loads the next one if any,
        // and restarts the timer and animation. When the queue empties, _currentAchievement keeps
        // the last ID.
        if (System.currentTimeMillis() - _achvAddTime > ACHV_DRAW_TIME) {
          _icons[_achvFrames[_currentAchievement][0]].setVisible(false);
          _frame.setVisible(false);
          _achvY = ACHV_Y_POS;
          _achievements.removeElementAt(0);
          if (_achievements.size() > 0) {
            _currentAchievement = ((Integer) _achievements.firstElement()).intValue();
            prepareAchvmName();

          }
          _achvAddTime = System.currentTimeMillis();
          _tireMarkY = GameLogic.height * 2 / 3;
          _tireMarkAnimState = 0;
          _icons[_achvFrames[_currentAchievement][0]].setFrame(_achvFrames[_currentAchievement][1]);
        }
        // One animation step per think call, so the climb speed depends on how often think is
        // called.
        thinkTireMarkAnim();
      }
  }


  /**
   * Updates text.
   */
  public static void updateTexts() {
    // Static so that a language change can refresh the tables without an instance. The array
    // position is the achievement ID, so ID 14 uses string 190 for its name and 191 for its
    // description.
    _achvNames = new String[]{
            GameLogic.strings[176],
            GameLogic.strings[177],
            GameLogic.strings[178],
            GameLogic.strings[179],
            GameLogic.strings[180],
            GameLogic.strings[181],
            GameLogic.strings[182],
            GameLogic.strings[183],
            GameLogic.strings[184],
            GameLogic.strings[185],
            GameLogic.strings[186],
            GameLogic.strings[187],
            GameLogic.strings[188],
            GameLogic.strings[189],
            GameLogic.strings[190],
            GameLogic.strings[284]
    };
    _achvDescriptions = new String[]{
            GameLogic.strings[192],
            GameLogic.strings[193],
            GameLogic.strings[194],
            GameLogic.strings[195],
            GameLogic.strings[196],
            GameLogic.strings[197],
            GameLogic.strings[198],
            GameLogic.strings[199],
            GameLogic.strings[200],
            GameLogic.strings[201],
            GameLogic.strings[202],
            GameLogic.strings[203],
            GameLogic.strings[204],
            GameLogic.strings[205],
            GameLogic.strings[191],
            GameLogic.strings[285]
    };
  }


  /**
   * Prepares string to Achievement name
   */
  private void prepareAchvmName() {

    String achvName = _achvNames[_currentAchievement];
    // For the city achievement, the text after the first "]" is appended to the country name;
    // without a "]" the whole name follows the country.
    if (_currentAchievement == ACHV_CITY1)
      achvName = _countryName +
              achvName.substring(achvName.indexOf("]") + 1);

    // Frame width plus three times the space to its right. For width 240 and a frame at x 170 that
    // is 40 px wide: 40 + 30*3 = 130.
    int achvmWidth = _frame.getWidth() +
            (GameLogic.width - _frame.getX() - _frame.getWidth()) * 3;

    // A single word can't wrap, so the label widens to fit it.
    if (achvName.indexOf(" ") == -1) {
      if (_font.stringWidth(achvName) > achvmWidth)
        achvmWidth = _font.stringWidth(achvName);
    }

    _achvmIconName.setSize(achvmWidth, 100);
    _achvmIconName.setText(achvName, "", 1,
            _font, _gFont, 17);

    _achvmIconName.setTextColors(_color, _color);
    _achvmIconName.setHeader(null);
    _achvmIconName.setVAnchor(16);
    // Centred under the tire mark and pulled left if it would pass the right screen edge.
    int nameX = _tireMark.getX() + _tireMark.getWidth() / 2 - achvmWidth / 2;
    if (nameX + achvmWidth > GameLogic.width)
      nameX = GameLogic.width - achvmWidth;
    _achvmIconName.setPosition(nameX, _frame.getY() + _frame.getHeight());
    // Sound 1 plays each time an achievement becomes current.
    if (GameLogic.getSFXPlayer().isEnabled())
      GameLogic.getSFXPlayer().play(1);
  }


  /**
   * Prepares row in the Achievements list.
   *
   * @param achvmID
   * @return Row that was created.
   */
  private Row prepareListRow(int achvmID) {
    ImageLabel imgLabel =
            new ImageLabel(_spriteIDs[_achvFrames[achvmID][0]], 25);
    imgLabel.setFrame(_achvFrames[achvmID][1]);

    imgLabel.setAnchor(1);

    String achvsNum = "";
    // Counts above 1 get a prefix such as "3x ".
    if (_achvsCounter[achvmID] > 1)
      achvsNum += (int) _achvsCounter[achvmID] + "x ";
    String name = _achvNames[achvmID],
            description = _achvDescriptions[achvmID];

    if (achvmID == ACHV_CITY1) {
      name = _countryName +
              name.substring(name.indexOf("]") + 1);
      // The city description keeps the text before the first "[" and ends with the country name
      // and a period; a description with no "[" makes substring throw.
      description = description.substring(0, description.indexOf("[")) +
              _countryName + ".";
    }

    TextLabel textLabel = new TextLabel(achvsNum + name + "\n"
            + description, 1, _font, _gFont, 75);

    textLabel.setAnchor(4);
    Row row = new Row(_achvmList.getWidth(),
            new Cell[]{imgLabel, textLabel});
    return row;
  }


  /**
   * Prepares achievement list.
   */
  public void prepareAchvmList() {
    _achvListRowHeight = ACHVLIST_ROW_HEIGHT;
    int menuWidth;
    if (getTotalAchvCount() > 0) {
      // Sized to the unique count and filled exactly: the city row first, then the other earned
      // IDs in ID order.
      Row[] rows = new Row[getUniqueAchvCount()];
      int rowNum = 0;
      menuWidth = (GameLogic.width - _listOffsetX);

      // More than two rows leave room for the scrollbar.
      if (getUniqueAchvCount() > 2)
        menuWidth = (GameLogic.width - ACHVLIST_SCRBAR_WIDTH
                - _listOffsetX);

      _achvmList.setSize(menuWidth - 2, 408);

      _achvmList.reset();
      // the city achievement is always listed first
      if (_achvsCounter[ACHV_CITY1] > 0) {
        rows[rowNum] = prepareListRow(ACHV_CITY1);
        rowNum++;
      }
      for (int i = 0; i < NUMBER_OF_ACHVS; i++) {
        if (_achvsCounter[i] > 0)
          if (i != ACHV_CITY1) {
            rows[rowNum] = prepareListRow(i);
            // Keeps the tallest row above the default as the shared row height.
            if (rows[rowNum].getHeight() > ACHVLIST_ROW_HEIGHT)
              if (rows[rowNum].getHeight() > _achvListRowHeight)
                _achvListRowHeight = rows[rowNum].getHeight();
            rows[rowNum].setSize(rows[rowNum].getWidth(), 75);
            rowNum++;
          }
      }
      // Every row gets the final shared height, which replaces the 75 set above.
      for (int i = 0; i < rows.length; i++)
        rows[i].setSize(rows[i].getWidth(), _achvListRowHeight);
      _achvmList.setRows(rows, 2);
      _achvmList.setFocusVisible(false);
      // Static field, so this scrollbar colour applies to every Container.
      Container.scrollbarColor = 0xff5c5d5f;
      _achvmList.setPosition(0, (GameLogic.mapBackgroundY + ACHVLIST_MARG_UP));
      _achvmList.setVAnchor(16);
    } else {
      // With nothing earned, the list shows message string 175 at x 10.
      _achvmList.setSize(GameLogic.width -
              ACHVLIST_SCRBAR_WIDTH - _listOffsetX, 414);

      _achvmList.setText(GameLogic.strings[175],
              "", 1, _font, _gFont, 1);
      _achvmList.setVAnchor(2);
      _achvmList.setHeader(null);
      _achvmList.setPosition(10, (GameLogic.mapBackgroundY + ACHVLIST_MARG_UP));
    }
    // Text is white in both colour slots.
    _achvmList.setTextColors(0xffffffff, 0xffffffff);

  }
}
