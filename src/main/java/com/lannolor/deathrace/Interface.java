/*
 * Draws the in-race heads-up display: the health bar, an eight-digit score, the lap counter, a
 * small clock, and one large readout that depends on the mode (race position, cars killed, or time
 * left). Every number is drawn by reusing one digit sprite, which is set to a frame, positioned
 * and painted once per glyph. loadGraphics must run before draw, because draw, getHeight and the
 * lap position all depend on the loaded sprites. init and startRace set the shared mode and state.
 * think is called every frame to update the blink flags that draw then reads.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.deathrace.stage.Checkpoints;

import javax.microedition.lcdui.Graphics;

/** Represents all heads-up display elements on the screen.
  */
public class Interface {
    // graphics
    private Sprite        _imgDigitsBig;
    private Sprite        _imgTimeIco;
    private Sprite        _imgInfinity;
    private Sprite        _imgDigits;
    private Sprite        _imgMphLap;

    // coordinates and bounds
    private final int  SMALL_DIGIT_WIDTH      = 14;
    private final int  INTERFACE_HMARGIN      = 8;
    private final int  BIG_DIGIT_WIDTH        = 22;
    private final int  COLON_DIST             = 10;
    private final int  FIRST_ROW_Y            = 5;
    private final int  RACE_TIME_POSX         = SMALL_DIGIT_WIDTH*2;
    private final int  NUMBER_OF_SCORE_DIGITS = 8;
    private final int  SECOND_ROW_Y;
    private final int  BIG_COLON_WIDTH        = 15;
    /**
     * Starts the big readout so the two digits, the separator and two more digits sit roughly
     * centred around halfWidth.
     */
    private final int  TIMELEFT_MINS_POSX     = GameLogic.halfWidth - 44 - 7;
    private final int  TIMELEFT_COLON_POSX    = TIMELEFT_MINS_POSX + BIG_DIGIT_WIDTH + BIG_COLON_WIDTH;
    private final int  TIMELEFT_SECONDS_POSX  = TIMELEFT_COLON_POSX + BIG_COLON_WIDTH;
    private final int  SCORE_POSX             = GameLogic.halfWidth - 65;
    private final int  HEALTH_BAR_HALFH       = 6;
    private final int  FULL_HEALTH_BAR_H      = 10;
    private final int  HEALTH_BAR_MAXW;
    /**
     * Measured up from the bottom of the screen, so the bar keeps the same distance from the
     * bottom edge on any screen height.
     */
    private final int  HEALTH_BARY            = GameLogic.height - 10 - 70 - 10 - 13;
    private final int  HEALTH_BARX;

    // members
    private       int _mode;
    private final Stoper _timeLimitStoper;
    private final Stoper _raceStoper;
    private final Stoper _blinkTimer;

    /**
     * Set by init and switched to the race state by startRace, and compared against the tutorial
     * state by draw and think.
     */
    private       int _state;
    private       boolean  _isTutorPartVisible;
    private       int _fullHealthBarWidth;
    private       Car  _car;
    private       int  _lapsNumPosX;

    private final Checkpoints _checkpoints;
    private       int _numberOfOpponents;

    private final int WHEN_START_BLINKING = 1500;
    private final int BLINK_INTERVAL      = 250;

    // constants
    private final int NUMBER_OF_LAPS = 3;

    private final int ICON_FIRST_ROW_OFFS_Y = -3;

    public Interface(Checkpoints checkpoints, Stoper timeLimiter, Stoper raceStoper) {
        _checkpoints      = checkpoints;
        _timeLimitStoper  = timeLimiter;
        _raceStoper       = raceStoper;
        _blinkTimer       = new Stoper(Stoper.MODE_FPS, Stoper.TYPE_STOPWATCH);
        SECOND_ROW_Y      = GameLogic.height / 11;
        // Scales a 150 px bar from a 240 px-wide screen; on a 480 px-wide screen this gives 300,
        // centred by HEALTH_BARX at 90.
        HEALTH_BAR_MAXW   = GameLogic.width * 150 / 240;
        HEALTH_BARX       = (GameLogic.width - HEALTH_BAR_MAXW) / 2;
    }

    private boolean _isTimeVisible;
    /**
     * Reads the remaining limit in milliseconds, so it shows seconds and hundredths. For example,
     * 12345 shows 1,2, then the separator, then 3,4.
     */
    private void drawTimeLeftBig(Graphics g) {
            if (_isTimeVisible) {
                int raceTime = (int)_timeLimitStoper.getTime();
                // Clamps to zero, because the limiter can run past zero and negative values would
                // give negative frame indices.
                raceTime = raceTime < 0 ? 0 : raceTime;
                _imgDigitsBig.setFrame(raceTime/10000);
                _imgDigitsBig.setPosition(TIMELEFT_MINS_POSX, SECOND_ROW_Y);
                _imgDigitsBig.paint(g);

                _imgDigitsBig.setFrame(raceTime/1000%10);
                _imgDigitsBig.setPosition(TIMELEFT_MINS_POSX + BIG_DIGIT_WIDTH, SECOND_ROW_Y);
                _imgDigitsBig.paint(g);

                // Frame 12 is painted in the separator slot between the two digit pairs.
                _imgDigitsBig.setFrame(12);
                _imgDigitsBig.setPosition(TIMELEFT_COLON_POSX, SECOND_ROW_Y);
                _imgDigitsBig.paint(g);

                _imgDigitsBig.setFrame(raceTime/100%10);
                _imgDigitsBig.setPosition(TIMELEFT_SECONDS_POSX, SECOND_ROW_Y);
                _imgDigitsBig.paint(g);

                _imgDigitsBig.setFrame(raceTime/10%10);
                _imgDigitsBig.setPosition(TIMELEFT_SECONDS_POSX + BIG_DIGIT_WIDTH, SECOND_ROW_Y);
                _imgDigitsBig.paint(g);
            }
    }

    /**
     * Draws "killed, separator, total". For example, with 12 opponents and 4 still to kill, 8 are
     * killed: the layout is 66 px wide and starts at halfWidth-33. The 8 goes at xPos, frame 10 at
     * +22, and 1 and 2 at +44 and +66.
     */
    private void drawCarsKilledBig(Graphics g, int opponentsToKill) {
        int oppNumber = (_numberOfOpponents);
        int carsKilled = oppNumber - opponentsToKill;
        // A two-digit kill count needs one more 22 px slot, so every later glyph shifts right by
        // one digit width and the block widens from 66 to 110.
        int hOffset = carsKilled>9 ? 22 : 0;
        int digitsWidth = carsKilled>9 ? 110 : 66;
        int xPos = GameLogic.halfWidth - (digitsWidth >> 1);

        _imgDigitsBig.setFrame(10);
        _imgDigitsBig.setPosition(xPos + BIG_DIGIT_WIDTH + hOffset, SECOND_ROW_Y);
        _imgDigitsBig.paint(g);

        if (carsKilled > 9) {
            _imgDigitsBig.setFrame(carsKilled/10);
            _imgDigitsBig.setPosition(xPos, SECOND_ROW_Y);
            _imgDigitsBig.paint(g);

            _imgDigitsBig.setFrame(carsKilled%10);
        } else _imgDigitsBig.setFrame(carsKilled);
        _imgDigitsBig.setPosition(xPos + hOffset, SECOND_ROW_Y);
        _imgDigitsBig.paint(g);

        if (oppNumber > 9) {
            _imgDigitsBig.setFrame(oppNumber/10);
            _imgDigitsBig.setPosition(xPos + (BIG_DIGIT_WIDTH << 1) + hOffset, SECOND_ROW_Y);
            _imgDigitsBig.paint(g);

            _imgDigitsBig.setFrame(oppNumber%10);
            _imgDigitsBig.setPosition(xPos + BIG_DIGIT_WIDTH*3 + hOffset, SECOND_ROW_Y);
            _imgDigitsBig.paint(g);
        } else {
            _imgDigitsBig.setFrame(oppNumber);
            _imgDigitsBig.setPosition(xPos + (BIG_DIGIT_WIDTH << 1) + hOffset, SECOND_ROW_Y);
            _imgDigitsBig.paint(g);
        }
    }

    private void drawPositionBig(Graphics g) {
        // Frame 11 ends at screen centre and the position digit starts there. The position is used
        // directly as a frame, so only one digit is shown.
        int xPos = GameLogic.halfWidth - _imgDigitsBig.getWidth();
        _imgDigitsBig.setFrame(11);
        _imgDigitsBig.setPosition(xPos, SECOND_ROW_Y);
        _imgDigitsBig.paint(g);

        _imgDigitsBig.setFrame(_checkpoints.getPlayersPosition());
        _imgDigitsBig.setPosition(GameLogic.halfWidth, SECOND_ROW_Y);
        _imgDigitsBig.paint(g);
    }

    private void drawRaceTime(Graphics g) {
        int raceTime = 0;

        // modes 4 and 8 show the remaining time limit, modes 5 and 6 the elapsed race time
        if (_mode==GameTemplate.MODE_DEATHMATCH || _mode==GameTemplate.MODE_PRACTICE_DEATHMATCH) {
            // Adding 999 before the division by 1000 rounds the remaining seconds up, so 1 ms left
            // still shows 00:01 and not 00:00.
            raceTime = (int)_timeLimitStoper.getTime() + 999;
            // Before the start it shows a fixed 120000 ms, drawn as 02:00. In modes that match
            // neither test, raceTime stays 0 and the clock reads 00:00.
            if (_state==GameTemplate.STATE_START) raceTime = 120000;
        }
        if (_mode==GameTemplate.MODE_RACE || _mode==GameTemplate.MODE_TIMEATTACK) raceTime = (int)_raceStoper.getTime();
        raceTime /= 1000;

        int digitPosX = RACE_TIME_POSX;

        _imgDigits.setFrame(raceTime/60/10);
        _imgDigits.setPosition(digitPosX, FIRST_ROW_Y);
        _imgDigits.paint(g);
       
        _imgDigits.setFrame(raceTime/60%10);
        digitPosX += SMALL_DIGIT_WIDTH;
        _imgDigits.setPosition(digitPosX, FIRST_ROW_Y);
        _imgDigits.paint(g);
        
        _imgDigits.setFrame(12);
        digitPosX += COLON_DIST;
        _imgDigits.setPosition(digitPosX, FIRST_ROW_Y);
        _imgDigits.paint(g);
        
        // raceTime/10%6 equals the tens digit of the seconds within the minute. For 125 s: 125/10
        // = 12, and 12%6 = 0, so the clock reads 02:05.
        _imgDigits.setFrame(raceTime/10%6);
        digitPosX += COLON_DIST;
        _imgDigits.setPosition(digitPosX, FIRST_ROW_Y);
        _imgDigits.paint(g);
        
        _imgDigits.setFrame(raceTime%10);
        digitPosX += SMALL_DIGIT_WIDTH;
        _imgDigits.setPosition(digitPosX, FIRST_ROW_Y);
        _imgDigits.paint(g);
        
        _imgTimeIco.setFrame(0);
        _imgTimeIco.setPosition(INTERFACE_HMARGIN, FIRST_ROW_Y - 2);
        _imgTimeIco.paint(g);
    }

    private void drawHealthbar(Graphics g) {
        int percent = _car.getEnergyPercent();
        // For example, a full width of 120 and 40 percent energy give a 48 px bar.
        int barW = _fullHealthBarWidth*percent/100;
        int color1 = 0xFF760600;
        int color2 = 0xFFCC0B00;
        // Thresholds are strict, so exactly 75 percent uses the second colour pair. At 25 percent
        // or below, the initial pair stays.
        if        (percent > 75) {
            color1 = 0xFF2A7A04;
            color2 = 0xFF69CC00;
        } else if (percent > 50) {
            color1 = 0xFF888200;
            color2 = 0xFFDAD100;
        } else if (percent > 25) {
            color1 = 0xFF904E00;
            color2 = 0xFFE07A00;
        }

        g.setColor(0xFF000000);
        // A black backdrop 1 px larger than the full bar on each side shows how much health is
        // missing.
        g.fillRect(HEALTH_BARX - 1, HEALTH_BARY - 1, _fullHealthBarWidth + 2, FULL_HEALTH_BAR_H + 5);
        // The two halves use swapped colour order, so the gradient mirrors around the bar's middle
        // line.
        GameLogic.drawGradient(g, HEALTH_BARX, HEALTH_BARY, barW, HEALTH_BAR_HALFH, color1, color2, HEALTH_BAR_HALFH, HEALTH_BAR_HALFH, true);
        GameLogic.drawGradient(g, HEALTH_BARX, HEALTH_BARY + HEALTH_BAR_HALFH, barW, HEALTH_BAR_HALFH, color2, color1, HEALTH_BAR_HALFH, HEALTH_BAR_HALFH, true);
    }

    private void drawNumberOfLaps(Graphics g, int mode) {
        _imgMphLap.setFrame(1);
        _imgMphLap.setPosition(_lapsNumPosX, FIRST_ROW_Y + 1);
        _imgMphLap.paint(g);

        // Adds one to turn completed laps into the current lap. It is clamped below so the counter
        // stops at 3 after the final lap. The frame 3 painted last is the fixed total.
        int laps = _checkpoints.getLapsCount(_car) + 1;
        
        if (mode != GameTemplate.MODE_DEATHMATCH && mode != GameTemplate.MODE_PRACTICE_DEATHMATCH) {
            if (laps > NUMBER_OF_LAPS) laps = NUMBER_OF_LAPS;
            _imgDigits.setFrame(laps%10);
            _imgDigits.setPosition(GameLogic.width - SMALL_DIGIT_WIDTH*4, FIRST_ROW_Y);
            _imgDigits.paint(g);
            _imgDigits.setFrame(10);
            _imgDigits.setPosition(GameLogic.width - SMALL_DIGIT_WIDTH*3, FIRST_ROW_Y);
            _imgDigits.paint(g);
            _imgDigits.setPosition(GameLogic.width - SMALL_DIGIT_WIDTH*2, FIRST_ROW_Y);
            _imgDigits.setFrame(3);
            _imgDigits.paint(g);
        } else {
             // Uses the position fixed once in loadGraphics.
             _imgInfinity.paint(g);
        }
    }

    private void drawPoints(Graphics g, int score) {
        int scorePosX = SCORE_POSX;
        _imgTimeIco.setFrame(5);
        _imgTimeIco.setPosition(scorePosX, 3);
        _imgTimeIco.paint(g);
        scorePosX += _imgTimeIco.getWidth() + 1;
        // Always paints eight digits with leading zeros, so 4520 shows as 00004520. The %10 keeps
        // each frame in the range 0–9.
        for (int i = 10000000; i > 0; i /= 10) {
            _imgDigits.setFrame((score/i)%10);
            _imgDigits.setPosition(scorePosX, FIRST_ROW_Y);
            _imgDigits.paint(g);
            scorePosX += SMALL_DIGIT_WIDTH;
        }
    }

    public void draw(Graphics g, int tutorialStep, int score, int opponentsToKill) {
        // state 6 is the tutorial: the element explained in the current step blinks
        if (_state == GameTemplate.STATE_TUTORIAL) {
            GameLogic.drawShade(g, 0, 0, GameLogic.width, GameLogic.height);
        }

        // Outside the tutorial every element is drawn. In the tutorial, only the element of the
        // current step (1 clock, 2 score, 3 laps, 4 big readout, 5 health) is hidden while the
        // blink flag is off.
        if (_state != GameTemplate.STATE_TUTORIAL ||
            _isTutorPartVisible && tutorialStep==5 ||
                tutorialStep != 5) {
            drawHealthbar(g);
        }

        if (_state != GameTemplate.STATE_TUTORIAL ||
            _isTutorPartVisible && tutorialStep==2 ||
                tutorialStep != 2) {
            drawPoints(g, score);
        }

        if (_state != GameTemplate.STATE_TUTORIAL ||
            _isTutorPartVisible && tutorialStep==3 ||
                tutorialStep != 3) {
            drawNumberOfLaps(g, _mode);
        }

        if (_state != GameTemplate.STATE_TUTORIAL ||
            _isTutorPartVisible && tutorialStep==1 ||
                tutorialStep != 1) {
            drawRaceTime(g);
        }
        if (_state != GameTemplate.STATE_TUTORIAL ||
            _isTutorPartVisible && tutorialStep==4 ||
                tutorialStep != 4) {
            if (_mode==GameTemplate.MODE_PRACTICE_RACE || _mode==GameTemplate.MODE_RACE) {
                drawPositionBig(g);
            }
            if (_mode==GameTemplate.MODE_PRACTICE_DEATHMATCH || _mode==GameTemplate.MODE_DEATHMATCH) {
                drawCarsKilledBig(g, opponentsToKill);
            }
            if (_mode==GameTemplate.MODE_PRACTICE_TIMEATTACK || _mode==GameTemplate.MODE_TIMEATTACK) {
                drawTimeLeftBig(g);
            }
        }
    }

    public int getHeight(int gameType) {
        // Returns 0 while the big digits are not loaded. Otherwise it is the span from the top of
        // the first row to the bottom of the big digits.
        return _imgDigitsBig != null ? SECOND_ROW_Y + _imgDigitsBig.getHeight() - FIRST_ROW_Y : 0;
    }

    public int getY() {
        return FIRST_ROW_Y;
    }

    public void startRace() {
        _state = GameTemplate.STATE_RACE;
    }

    public void init(int state,
                      int mode,
                      int numberOfOpponents,
                      int initialTime,
                      Car player,
                      int region) {
        _state             = state;
        _mode              = mode;
        _numberOfOpponents = numberOfOpponents;
        _car               = player;
        // The full bar width scales with the car's resistance: 80 percent of a 150 px maximum
        // gives 120. The player car must not be null here.
        _fullHealthBarWidth = _car.getResistancePercent()*HEALTH_BAR_MAXW/100;
        _isTimeVisible = true;
    }

    /**
     * After this call, draw must not run until loadGraphics has loaded the sprites again, since
     * every draw step calls methods on them.
     */
    public void disposeGraphics() {
        _imgTimeIco   = null;
        _imgInfinity  = null;
        _imgDigitsBig = null;
        _imgDigits    = null;
        _imgMphLap    = null;
    }

    public void loadGraphics() {
        _imgDigitsBig = GameLogic.loadSprite(Resources.DIGITSBIG);
        _imgTimeIco   = GameLogic.loadSprite(Resources.SUMICONS);
        _imgInfinity  = GameLogic.loadSprite(Resources.INFINITY);
        _imgDigits    = GameLogic.loadSprite(Resources.DIGITS);
        _imgMphLap    = GameLogic.loadSprite(Resources.MPHLAP);

        // Depends on the lap sprite's width, so it can only be computed after loading. The lap
        // icon goes left of the three small glyphs at the right edge.
        _lapsNumPosX = GameLogic.width - INTERFACE_HMARGIN - _imgMphLap.getWidth() - SMALL_DIGIT_WIDTH*3 - 3;
        _imgInfinity.setPosition(GameLogic.width - INTERFACE_HMARGIN -_imgInfinity.getWidth() - 10, FIRST_ROW_Y);
    }

    public void think() {
        _blinkTimer.tick();

        if ( _state == GameTemplate.STATE_TUTORIAL ) {
            // Toggles every BLINK_INTERVAL units of the blink timer: even intervals show the
            // highlighted element and odd ones hide it.
            _isTutorPartVisible = _blinkTimer.getTime()/BLINK_INTERVAL % 2 == 0;
        }

        // Only this mode makes the big clock blink once less than WHEN_START_BLINKING remains. In
        // the other modes, _isTimeVisible keeps the true value set by init.
        if (_mode == GameTemplate.MODE_TIMEATTACK) {
            _isTimeVisible = true;
            long timeLeft = _timeLimitStoper.getTime();
            if (timeLeft < WHEN_START_BLINKING) {
                _isTimeVisible = timeLeft/BLINK_INTERVAL % 2 == 0;
            }
        }
    }
}
