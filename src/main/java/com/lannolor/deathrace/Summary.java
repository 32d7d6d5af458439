/*
 * Shows an animated end-of-race summary: five mode-dependent rows (time,
 * place/checkpoints/destroyed, achievements, power-ups, integrity) are revealed one at a time, and
 * each value counts up while its score share is added to a running total. init fills
 * _summaryValues and activates row 0. think, called once per frame, advances the counter and moves
 * to the next row through setActiveRow, which rebuilds the container rows. draw paints the
 * container, then the values, then the tokens and score lines below. finishSummary jumps to the
 * end. setFont and loadGraphics must be called before init and draw, because prepareRows and the
 * draw methods use _font and _sumIcons.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.menu.Cell;
import com.lannolor.agave.menu.Container;
import com.lannolor.agave.menu.ImageLabel;
import com.lannolor.agave.menu.Row;
import com.lannolor.agave.menu.TextLabel;
import com.lannolor.agave.ui.Sprite;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Summary {

    /**
     * Right margin in pixels for right-aligned values.
     */
    private static final int MARGIN_H = 10;
    /**
     * The ROW_* constants are row types, used as indexes into _summaryValues, MAX_ROW_VALUES and
     * MAX_ROW_TIMES. They are not screen positions; getRowType maps a position 0..4 to a type.
     */
    private static final int ROW_TIMELEFT = 0;
    private static final int ROW_PLACE = 1;
    private static final int ROW_TOTALTIME = 2;
    private static final int ROW_CHECKPOINTS = 3;
    private static final int ROW_DESTROYED = 4;
    private static final int ROW_ACHIEVEMENTS = 5;
    private static final int ROW_POWERUPS = 6;
    private static final int ROW_INTEGRITY = 7;
    private static final int ROW_TOKENS = 8;
    private static final int ROW_SCORE = 9;
    /**
     * Counted rows in the container. Tokens and score are drawn separately below them, so this is
     * smaller than NUMBER_OF_TYPES.
     */
    private static final int NUMBER_OF_ROWS = 5;
    private static final int NUMBER_OF_TYPES = 10;
    /**
     * Height in pixels of the shaded background bands.
     */
    private static final int ROW_HEIGHT = 28;
    /**
     * Milliseconds a row with a zero value stays before the next row starts.
     */
    private static final int ROW_NOSCORE_TIME = 500;
    /**
     * Per-type value that earns the full display time in MAX_ROW_TIMES (milliseconds). Smaller
     * values get proportionally less time, and values above the cap get more.
     */
    private static final int[] MAX_ROW_VALUES = {99999, 3, 120000, 15, 5, 15, 6, 100, 5, 1000000};
    private static final int[] MAX_ROW_TIMES = {16000, 2000, 2000, 2000, 2000, 2000,
        2000, 2000, 1000, 3000};
    /**
     * Index of the row whose value is currently being counted up.
     */
    private int _rowIndex;
    /**
     * Type of the active row, derived from _rowIndex.
     */
    private int _currentRowType;
    /**
     * Amount added to _currentValue on each tick of the active row.
     */
    private int _currentStep;
    /**
     * Value shown for the active row while it counts up.
     */
    private int _currentValue;
    /**
     * Target value; the row ends once _currentValue reaches or passes it.
     */
    private int _currentValueFinal;
    /**
     * Score added on each step of the current row.
     */
    private int _scoreStep;
    /**
     * Exact score of the active row, added to _scoreTotal when the row ends.
     */
    private int _scoreInRowMax;
    /**
     * Score already counted within the active row, shown on top of _scoreTotal.
     */
    private int _tempScore;
    /**
     * Score of all finished rows plus the race score passed to init.
     */
    private int _scoreTotal;
    private int _gameMode;
    private boolean _isFinished;
    /**
     * Frames left before the next tick of the active row.
     */
    private int _timeCurrValue;
    /**
     * Raw values indexed by row type.
     */
    private int[] _summaryValues = new int[NUMBER_OF_TYPES];
    private Container _container;
    private Sprite _sumIcons;
    private int _currentMap;
    private int _powerupsBought;
    private int _initScore;
    /**
     * Target shown after the destroyed count as "value/target".
     */
    private int _opponentsToDestroy;
    private int _integrityBought;
    /**
     * Makes the score line draw in yellow and blink.
     */
    private boolean _isItHighscore;
    private GameTemplate _gameTemplate;
    /**
     * Extra score added to every total and to the displayed score.
     */
    private int _extraScoreForTime;
    private int _secondsBought;
    /**
     * Font used for row labels and the title; setFont must set it before init.
     */
    private Font _font;

    /**
     * Only the container is created here. Its rows come from prepareRows and its graphics from
     * loadGraphics.
     */
    public Summary(GameTemplate gameTemplate) {
        _gameTemplate = gameTemplate;
        _container = new Container(GameLogic.width - 20, 140, Resources.STRZ);
    }

    /**
     * pre: rowIndex<NUMBER_OF_ROWS
     */
    private void setActiveRow(int rowIndex) {
        _rowIndex = rowIndex;
        _currentRowType = getRowType(rowIndex);
        _currentValueFinal = _summaryValues[_currentRowType];
        _currentStep = getStepForRow(_currentRowType);
        // A zero row starts at 0 and ends on its first tick. Otherwise the first step is shown at
        // once. For example, a target of 3 with step 1 shows 1, then 2, and the tick that reaches
        // 3 ends the row.
        if (_currentValueFinal == 0) {
            _currentValue = 0;
        } else {
            _currentValue = _currentStep;
        }

        // Set after _rowIndex, because getStepDisplayTime reads it.
        _timeCurrValue = getStepDisplayTime();

        _tempScore = 0;
        //------------------------ SCORES FOR ROWS ------------------------
        _scoreInRowMax = getScoreForRow(_currentRowType);
        // Must follow the assignment of _rowIndex, because getStepForRow(ROW_SCORE) spreads the
        // active row's score over that row's steps.
        _scoreStep = getStepForRow(ROW_SCORE);

        // Rebuilt so the newly active row shows its icon and name.
        prepareRows();

    }

    /**
     * Returns the points a row type earns in the current mode, multiplied by 100; types a mode
     * does not list earn 0. For example, in race mode place 2 gives 500 * 100 = 50000, and
     * integrity 80 with 20 bought gives 500 * 60 / 100 = 300, then 30000.
     */
    private int getScoreForRow(int rowType) {
        int score = 0;

        // Bought integrity earns nothing, and the result is clamped at 0.
        int integrity = _summaryValues[ROW_INTEGRITY] - _integrityBought;

        if (integrity < 0) {
            integrity = 0;
        }

        // Bought seconds earn nothing either, and the result is clamped at 0.
        int timeLeft = _summaryValues[ROW_TIMELEFT] - _secondsBought;

        if (timeLeft < 0) {
            timeLeft = 0;
        }

        if (_gameMode == GameTemplate.MODE_RACE) {
            switch (rowType) {
                case ROW_ACHIEVEMENTS:
                    score = _summaryValues[ROW_ACHIEVEMENTS] * 100;
                    break;
                case ROW_POWERUPS:
                    score = _summaryValues[ROW_POWERUPS] * 250;
                    break;
                case ROW_PLACE:
                    if (_summaryValues[ROW_PLACE] == 1) {
                        score = 1000;
                    } else if (_summaryValues[ROW_PLACE] == 2) {
                        score = 500;
                    } else if (_summaryValues[ROW_PLACE] == 3) {
                        score = 250;
                    }
                    break;
                case ROW_INTEGRITY:
                    score = (500 * integrity) / 100;
                    break;
            }
        }

        if (_gameMode == GameTemplate.MODE_TIMEATTACK) {
            switch (rowType) {
                case ROW_ACHIEVEMENTS:
                    score = _summaryValues[ROW_ACHIEVEMENTS] * 100;
                    break;
                case ROW_POWERUPS:
                    score = _summaryValues[ROW_POWERUPS] * 100;
                    break;
                case ROW_CHECKPOINTS:
                    score = _summaryValues[ROW_CHECKPOINTS] * 50;
                    break;
                case ROW_TIMELEFT:
                    // The points per whole second depend on the map tier. For example, map 7 with
                    // 12500 ms left gives 25 * 12 = 300 before the *100.
                    if (_currentMap <= 5) {
                        score = 10 * (timeLeft / 1000);
                    } else if (_currentMap <= 10) {
                        score = 25 * (timeLeft / 1000);
                    } else {
                        score = 50 * (timeLeft / 1000);
                    }
                    break;
            }
        }

        if (_gameMode == GameTemplate.MODE_DEATHMATCH) {
            switch (rowType) {
                case ROW_ACHIEVEMENTS:
                    score = 50 * _summaryValues[ROW_ACHIEVEMENTS];
                    break;
                case ROW_POWERUPS:
                    score = _summaryValues[ROW_POWERUPS] * 200;
                    break;
                case ROW_INTEGRITY:
                    score = (1000 * integrity) / 100;
                    break;
                case ROW_DESTROYED:
                    score = 150 * _summaryValues[ROW_DESTROYED];
                    break;
            }
        }

        return score * 100;
    }

    /**
     * Ceiling of value / step. For example, a total time of 17500 with step 7500 gives 2 remainder
     * 2500, so 3 steps; a zero value gives 0 steps.
     */
    private int getNumberOfSteps(int rowIndex) {
        int rowType = getRowType(rowIndex);
        int score = _summaryValues[rowType];
        int step = getStepForRow(rowType);
        int steps;

        if (score % step == 0) {
            steps = score / step;
        } else {
            steps = score / step + 1;
        }

        return steps;
    }

    /**
     * Counting increment per row type. For ROW_SCORE it is the active row's score divided by its
     * step count, for example 50000 / 2 = 25000 for place 2. It stays 0 when that row scores
     * nothing, which avoids dividing by a zero step count.
     */
    private int getStepForRow(int rowType) {
        int step = 0;

        if (rowType == ROW_TIMELEFT) {
            step = 1000;
        } else if (rowType == ROW_TOTALTIME) {
            step = 7500;
        } else if (rowType == ROW_SCORE) {
            if (getScoreForRow(getRowType(_rowIndex)) != 0) {
                step = getScoreForRow(getRowType(_rowIndex)) / getNumberOfSteps(_rowIndex);
            }
        } else if (rowType == ROW_INTEGRITY) {
            step = 8;
        } else {
            step = 1;
        }

        return step;
    }

    /**
     * @return score from all rows in summary
     */
    public int getTotalScore() {
        // Sums the scores of the five row types for the current mode, adds the extra time score,
        // and clamps the result at 0. The race score passed to init is not included.
        int totalScore = 0;

        for (int i = 0; i < NUMBER_OF_ROWS; i++) {
            totalScore += getScoreForRow(getRowType(i));
        }

        totalScore += _extraScoreForTime;

        if (totalScore < 0) {
            totalScore = 0;
        }

        return totalScore;
    }

    private int getDisplayTimeForRow(int rowType) {
        // Row time scales with the value's share of its cap. For example, a total time of 60000
        // gives 50 percent, so 1000 ms, which is 20 frames if FPS is 20. Integer percent
        // truncation drops values under 1 percent of the cap to 0.
        int percent = _summaryValues[rowType] * 100 / MAX_ROW_VALUES[rowType];
        int time = (MAX_ROW_TIMES[rowType]) * percent / 100;

        return ((GameLogic.FPS * time) / 1000);
    }

    /**
     * @return display time for current row (time between "steps").
     */
    private int getStepDisplayTime() {
        int rowType = getRowType(_rowIndex);
        int percent = _summaryValues[rowType] * 100 / MAX_ROW_VALUES[rowType];
        int time = (MAX_ROW_TIMES[rowType]) * percent / 100;
        int stepTime = (GameLogic.FPS * time / 1000);

        // The whole-row time from above is replaced by a per-step share whenever there is at least
        // one step. A result of 0 makes think tick on every frame.
        if (getNumberOfSteps(_rowIndex) > 0) {
            stepTime = getDisplayTimeForRow(rowType) / getNumberOfSteps(_rowIndex);
        }

        //NO VALUES CASE
        if (_summaryValues[rowType] == 0) {
            // A zero row still stays visible for a fixed pause.
            stepTime = GameLogic.FPS * ROW_NOSCORE_TIME / 1000;
        }

        return stepTime;
    }

    /**
     * Init summary with added game type.
     * 
     * @param totalTime
     * @param destroyed
     * @param achievs
     * @param powerupsCollected
     * @param integrity
     * @param tokens
     * @param score
     */
    public void init(int totalTime, int destroyed,
            int achievs, int powerupsCollected, int powerupsBought, int integrity, int tokens, int score,
            int gameMode, int currentMap, int playerPlace, int checkpoints, int currentHighscore,
            int opponentsToDestroy, int integrityBought, int secondsBought, int scoreForTime) {

        // _gameMode must be set before getTotalScore and setActiveRow, which both depend on it.
        _currentRowType = 0;
        _isFinished = false;
        _gameMode = gameMode;
        _rowIndex = 0;
        _summaryValues[ROW_TOTALTIME] = totalTime;
        // Time left comes from the game template, not from a parameter.
        _summaryValues[ROW_TIMELEFT] = (int) (_gameTemplate.getRaceTimeLeft());
        _summaryValues[ROW_DESTROYED] = destroyed;
        _summaryValues[ROW_ACHIEVEMENTS] = achievs;
        _summaryValues[ROW_POWERUPS] = powerupsCollected;
        _summaryValues[ROW_INTEGRITY] = integrity;
        _summaryValues[ROW_TOKENS] = tokens;
        _summaryValues[ROW_SCORE] = 0;
        _summaryValues[ROW_PLACE] = playerPlace;
        _summaryValues[ROW_CHECKPOINTS] = checkpoints;
        // The race score is the starting total; row scores are added on top as each row finishes.
        _scoreTotal = score;
        _currentMap = currentMap;
        _powerupsBought = powerupsBought;
        _opponentsToDestroy = opponentsToDestroy;
        _integrityBought = integrityBought;
        _secondsBought = secondsBought;
        _extraScoreForTime = scoreForTime;
        _isItHighscore = false;

        // Compares the full final score, rows plus race score, so the blinking highscore look is
        // known from the start.
        if (currentHighscore < getTotalScore() + score) {
            _isItHighscore = true;
        }

        prepareRows();

        //----------------- ROWS
        setActiveRow(0);
    }

    /**
     * @return true if summary finished (displaying is ended).
     */
    public boolean isFinished() {
        return _isFinished;
    }

    public void disposeGraphics() {
        // drawScoreRow paints _sumIcons, so loadGraphics must run again before the next draw.
        _sumIcons = null;
        _container.deinitialize();
    }

    public void loadGraphics() {
        _sumIcons = GameLogic.loadSprite(Resources.SUMICONS);
        _container.init();
    }

    private void drawValues(Graphics g) {        
        // The clip is saved, limited to the container area so rows scrolled out of it are cut, and
        // restored at the end.
        int clipX=g.getClipX();
        int clipY=g.getClipY();
        int clipW=g.getClipWidth();
        int clipH=g.getClipHeight();

        g.setClip(0, _container.getY(), GameLogic.width, _container.getHeight());

        int value;

        int valueY;
        StringBuffer valueString = new StringBuffer();
        int valueX = GameLogic.width - MARGIN_H;

        for (int i = 0; i < _container.getRows().length; i++) {
            // Only rows revealed so far show a value.
            if (i <= _rowIndex) {
                g.setColor(0xffffffff);

                int rowType = getRowType(i);

                // Text is centered vertically in the row, including the container's scroll offset.
                valueY = _container.getRowAt(i).getY() + _container.getTransY()
                        + (_container.getRowAt(i).getHeight() - g.getFont().getHeight()) / 2;

                // Finished rows show their final value. The active row shows its counter, so an
                // overshoot on the last tick is never drawn.
                if (i < _rowIndex) {
                    value = _summaryValues[rowType];
                } else if (i == _rowIndex) {
                    value = _currentValue;
                } else {
                    value = 0;
                }

                valueString.setLength(0);

                // Shown as seconds and hundredths. For example, 12345 becomes "12:34".
                if (rowType == ROW_TIMELEFT) {
                    if (value == 0) {
                        valueString.append("00:00");
                    } else {
                        valueString.append(value / 1000);
                        valueString.append(":").append((value % 1000) / 10);
                    }
                } else if (rowType == ROW_DESTROYED) {
                    valueString.append(value).append("/").append(_opponentsToDestroy);
                } else if (rowType == ROW_TOTALTIME) {
                    // Milliseconds become zero-padded mm:ss. For example, 125000 gives 125 s,
                    // which is "02:05".
                    value = value / 1000;

                    valueString.append((value / 60) / 10).append((value / 60) % 10).
                            append(":").append((value / 10) % 6).append(value % 10);
                } else if (rowType == ROW_POWERUPS) {
                    // Displays bought plus collected power-ups, although only the collected count
                    // is scored.
                    valueString.append(_powerupsBought + value);
                } else {
                    valueString.append(value);
                }

                if (rowType == ROW_INTEGRITY) {
                    valueString.append("%");
                }

                if (value > 0 && rowType == ROW_TOKENS) {
                    g.setColor(0xffffff00);
                }

                g.drawString(valueString.toString(), valueX, valueY, Graphics.RIGHT | Graphics.TOP);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void drawTokensRow(Graphics g) {

        // The tokens line sits directly below the last container row, one row height plus 5 pixels
        // of spacing tall.
        int tokensRowY = _container.getRowAt(NUMBER_OF_ROWS - 1).getY()
                + _container.getRowAt(NUMBER_OF_ROWS - 1).getHeight();
        // row height plus spacing between rows
        int height = _container.getRowAt(NUMBER_OF_ROWS - 1).getHeight() + 5;
        int tokensStringY = tokensRowY + (height - g.getFont().getHeight()) / 2;

        int tokensY = tokensRowY + (height
                - GameLogic.imgTokenSmall.getHeight()) / 2;
        // Icon and label x positions are aligned with the cells of the first container row.
        int tokensStringX = _container.getRowAt(0).getCellAt(1).getX();

        String value = "" + _summaryValues[ROW_TOKENS];

        int tokenIconX = _container.getRowAt(0).getCellAt(0).getX() + 3;

        GameLogic.imgTokenSmall.setPosition(tokenIconX, tokensY);

//      paint tokens image
        GameLogic.imgTokenSmall.paint(g);
//          String of name

        g.drawString(getRowName(NUMBER_OF_ROWS),
                tokensStringX, tokensStringY, Graphics.LEFT | Graphics.TOP);
//          tokens value
        g.setColor(0xffffff00);
        g.drawString(value, GameLogic.width - MARGIN_H, tokensY, Graphics.RIGHT | Graphics.TOP);
    }

    private void drawScoreRow(Graphics g) {
        int y = _container.getRowAt(NUMBER_OF_ROWS - 1).getY();
        int height = _container.getRowAt(NUMBER_OF_ROWS - 1).getHeight();
        // two rows (with spacing) below the last row: the tokens row and then the score row
        int scoreStringY = y + (height + 5) * 2;
        // A band of ROW_HEIGHT is centered around the score text.
        int shadeY = scoreStringY
                + (g.getFont().getHeight() - ROW_HEIGHT) / 2;
        int scoreStringX = _container.getRowAt(0).getCellAt(1).getX();

        g.setColor(53, 72, 86);
        g.fillRect(0, shadeY, GameLogic.width, ROW_HEIGHT);

        g.setColor(0xffffffff);
        // Frame 5 is the score icon, the same frame getIconFrame uses for ROW_SCORE.
        _sumIcons.setFrame(5);
        int scoreIconY = shadeY + (ROW_HEIGHT - _sumIcons.getHeight()) / 2;

        _sumIcons.setPosition(_container.getRowAt(0).getCellAt(0).getX() + 2,
                scoreIconY);
        _sumIcons.paint(g);
        //          String of name
        if (_isItHighscore) {
            g.setColor(0xffffff00);
        }

        // A highscore blinks: the text is drawn only during every other 500 ms interval.
        if (!_isItHighscore
                || (_isItHighscore
                && ((System.currentTimeMillis() / 500) % 2 == 0))) {
            g.drawString(GameLogic.strings[147].toUpperCase(), scoreStringX, scoreStringY, Graphics.LEFT | Graphics.TOP);
            // The running score is the finished rows plus the partial count of the active row.
            int scoreValue = _scoreTotal + _tempScore + _extraScoreForTime;

            if (scoreValue < 0) {
                scoreValue = 0;
            }

            g.drawString("" + scoreValue,
                    GameLogic.width - MARGIN_H,
                    scoreStringY, Graphics.RIGHT | Graphics.TOP);
        }
    }

    private void drawShades(Graphics g) {
        // store params
        int clipX=g.getClipX();
        int clipY=g.getClipY();
        int clipW=g.getClipWidth();
        int clipH=g.getClipHeight();

        g.setClip(0, _container.getY(), GameLogic.width, _container.getHeight());

        int shadeY;
        
        // draw shades
        for (int i = 0; i < NUMBER_OF_ROWS; i++) {
            // Even revealed rows get a band, which gives alternating stripes.
            if (i % 2 == 0 && i <= _rowIndex) {
                g.setColor(53, 72, 86);
                shadeY = _container.getRowAt(i).getY() + _container.getTransY()
                        + (_container.getRowAt(i).getHeight() - ROW_HEIGHT) / 2;

                g.fillRect(0, shadeY, GameLogic.width, ROW_HEIGHT);
            }
        }

        //restore params
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void draw(Graphics g) {
        // Shades are drawn before the container so the labels stay on top, and values after it.
        // The tokens line appears only once all rows are done.
        GameLogic.drawBackgroundImg(g);
        GameLogic.drawMapBackgroundImg(g);

        g.setColor(0xffffffff);
        g.drawString(GameLogic.strings[140], GameLogic.halfWidth,
                (GameLogic.topBarHeight - _font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        drawShades(g);
        
        g.setColor(0xffffffff);
        _container.draw(g);
        
        drawValues(g);

        if (_rowIndex >= NUMBER_OF_ROWS) {
            drawTokensRow(g);
        }

        drawScoreRow(g);
    }

    // Ends the summary at once: adds the score of the remaining rows and stops the counting.
    public void finishSummary() {
        // The loop starts at the active row, because its score is only added when it ends.
        // _tempScore is cleared so its partial count is not shown twice.
        for (int i = _rowIndex; i < NUMBER_OF_ROWS; i++) {
            _scoreTotal += getScoreForRow(getRowType(i));
        }
        // With all rows marked done, drawValues shows final values and draw adds the tokens line.
        _rowIndex = NUMBER_OF_ROWS;
        _isFinished = true;
        _tempScore = 0;
        //----------------- ROWS
        prepareRows();
    }

    /**
     * Maps a screen position to a row type. Position 0 is time left in time attack and total time
     * otherwise. Position 1 is place, checkpoints or destroyed by mode. Positions 2..4 are
     * achievements, power-ups and integrity, and position 5 is tokens.
     */
    private int getRowType(int rowIndex) {
        int type;

        if (rowIndex == 0) {
            if (_gameMode == GameTemplate.MODE_TIMEATTACK) {
                type = ROW_TIMELEFT;
            } else {
                type = ROW_TOTALTIME;
            }
        } else if (rowIndex == 1) {
            if (_gameMode == GameTemplate.MODE_RACE) {
                type = ROW_PLACE;
            } else if (_gameMode == GameTemplate.MODE_TIMEATTACK) {
                type = ROW_CHECKPOINTS;
            } else {
                type = ROW_DESTROYED;
            }
        } else {
            // For example, position 3 gives 3 + 5 - 2 = 6, which is ROW_POWERUPS.
            type = rowIndex + ROW_ACHIEVEMENTS - 2;
        }

        return type;
    }

    /**
     * Takes a screen position, not a type, and returns the upper-cased localized label. An
     * unmatched type gives an empty string.
     */
    private String getRowName(int row) {
        int rowType = getRowType(row);
        String name = "";

        switch (rowType) {
            case ROW_TIMELEFT:
                name = GameLogic.strings[275];
                break;
            case ROW_PLACE:
                name = GameLogic.strings[272];
                break;
            case ROW_TOTALTIME:
                name = GameLogic.strings[141];
                break;
            case ROW_DESTROYED:
                name = GameLogic.strings[142];
                break;
            case ROW_CHECKPOINTS:
                name = GameLogic.strings[274];
                break;
            case ROW_ACHIEVEMENTS:
                name = GameLogic.strings[143];
                break;
            case ROW_POWERUPS:
                name = GameLogic.strings[144];
                break;
            case ROW_INTEGRITY:
                name = GameLogic.strings[145];
                break;
            case ROW_TOKENS:
                name = GameLogic.strings[228];
                break;
            case ROW_SCORE:
                name = GameLogic.strings[147];
                break;
        }

        return name.toUpperCase();
    }

    public void setFont(Font font) {
        _font = font;
    }

    private int getIconFrame(int row) {
        int rowType = getRowType(row);
        int frame = 0;

        switch (rowType) {
            case ROW_TIMELEFT:
                frame = 0;
                break;
            case ROW_PLACE:
                frame = 8;
                break;
            case ROW_TOTALTIME:
                frame = 0;
                break;
            case ROW_DESTROYED:
            case ROW_ACHIEVEMENTS:
            case ROW_POWERUPS:
            case ROW_INTEGRITY:
                // These types use the position itself as the icon frame.
                frame = row;
                break;
            case ROW_CHECKPOINTS:
                frame = 6;
                break;
            case ROW_SCORE:
                frame = 5;
                break;
        }

        return frame;
    }

    /**
     * Rebuilds every container row from scratch. Revealed rows (position <= _rowIndex) get an icon
     * and a name. Later rows get an empty label and a hidden icon, so they keep their place
     * without showing anything.
     */
    private void prepareRows() {
        int rowWidth = GameLogic.width - 20;

        Row[] rows = new Row[NUMBER_OF_ROWS];

        for (int i = 0; i < NUMBER_OF_ROWS; i++) {
            Sprite icon=GameLogic.loadTqmSprite(Resources.SUMICONS);
            ImageLabel iconLabel = new ImageLabel(icon, 10);
            iconLabel.setFrame(getIconFrame(i));
            if (i <= _rowIndex) {
                TextLabel nameLabel = new TextLabel(getRowName(i), 1, _font, null, 90);
                nameLabel.setAnchor(Graphics.VCENTER|Graphics.LEFT);

                int value = 0;

                if (i < _rowIndex) {
                    value = _summaryValues[getRowType(i)];
                }

                TextLabel valueLabel = new TextLabel("" + value, 1, _font, null, 30);
                valueLabel.setAnchor(Graphics.VCENTER|Graphics.RIGHT);

                rows[i] = new Row(rowWidth, new Cell[] {iconLabel, nameLabel});
            } else {
                TextLabel nameLabel = new TextLabel("", 1, _font, null, 100);
                nameLabel.setAnchor(Graphics.VCENTER|Graphics.LEFT);
                icon.setVisible(false);
                rows[i] = new Row(rowWidth, new Cell[] {iconLabel, nameLabel});
            }
         }

        _container.setRows(rows, 2);
        // CONTAINER POSITION
        int containerSpaceH = 358;
        if (containerSpaceH > 140) {
            _container.setSize(GameLogic.width - 20, containerSpaceH);
        } else {
            _container.setSize(GameLogic.width - 20, 140);
        }
        int posY=GameLogic.mapBackgroundY;
        _container.setPosition(10, posY);
        _container.setVAnchor(2);

        _container.setTextColors(0xffffffff, 0xffffffff);
        _container.setFocusVisible(false);
        

    }

    /**
     * Event 0 is forwarded as a press; key 9 or 15 first also sends 85 or 87 to the container.
     * Event 1 is forwarded as a release.
     */
    public void onKeyEvent(int key, int event) {
        switch (event) {
            case 0:
                if (key == 9) {
                    _container.keyPressed(85);
                }

                if (key == 15) {
                    _container.keyPressed(87);
                }

                _container.keyPressed(key);
                break;
            case 1:
                _container.keyReleased(key);
                break;
        }
    }

    /**
     * Per-frame update. It counts _timeCurrValue down, and at 0 it adds one step to the value and
     * score. A row ends once its target is reached.
     */
    public void think() {
        if (!_isFinished) {
            if (_timeCurrValue == 0) {
                _currentValue += _currentStep;

                _tempScore += _scoreStep;

                // END FOR CURRENT ROW
                if (_currentValue >= _currentValueFinal) {
                    // The exact row score is added instead of the summed steps, so remainders lost
                    // in integer division of _scoreStep are not lost from the total.
                    _scoreTotal += _scoreInRowMax;
                    _rowIndex++;

                    // END OF ROWS TO DISPLAY
                    if (_rowIndex >= NUMBER_OF_ROWS) {
                        _isFinished = true;

                        // NEW CURRENT ROW - setup
                    } else {
                        setActiveRow(_rowIndex);
                    }

                    // Cleared after setActiveRow too, because it also covers the case where the
                    // last row has just ended.
                    _tempScore = 0;
                }

                if (!_isFinished) {
                    // Reloaded for the active row, which may be the new one set just above.
                    _timeCurrValue = getStepDisplayTime();
                }
            } else {
                _timeCurrValue--;
            }
        }
    }
}
