/*
 * Keeps the game's leaderboards: three per-mode lists of ten names with parallel scores, a total
 * list built by summing each name's scores across them, and 45 per-track best scores, three per
 * track. addScoreForEventOnTrack raises a track best, adds the gain to the player's score in the
 * matching mode list and re-sorts that list, while setPlayerNickname renames or re-enters the
 * player in each list. Lists and track bests round-trip through IData slots 2 to 5 as
 * comma-terminated text, with _savePosition as the shared read cursor. The screen part draws an
 * icon bar, a title and a scrollable Container of rows that highlights the player, and turns key
 * and pointer input into switching the shown list. resetRankings or loadRankings must run before
 * scores are used, and loadGraphics and setFont before drawing.
 */
package com.lannolor.deathrace;

import com.lannolor.agave.IData;
import com.lannolor.agave.menu.Cell;
import com.lannolor.agave.menu.Container;
import com.lannolor.agave.menu.Row;
import com.lannolor.agave.menu.TextLabel;
import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;
import com.lannolor.physics2d.Engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One shared instance holds both the ranking data and the ranking screen's state. Every list is a
 * pair of parallel Vectors in which index i of the names Vector and index i of the scores Vector
 * describe the same entry, so any insert or remove must be applied to both.
 */
public class Rankings {

	/**
	 * Ranking type codes double as icon positions in the bar and as the order the arrow keys cycle
	 * through; RANKING_TOTAL is computed on demand rather than stored.
	 */
	public static final int RANKING_TOTAL = 0;
	public static final int RANKING_DEATHMATCH = 1;
	public static final int RANKING_TIMEATTACK = 2;
	public static final int RANKING_RACE = 3;

	private static final int NUMBER_OF_RANKINGS = 4;	
	private static final int NUMBER_OF_NAMES = 10;

	private static Rankings _instance = null;
	
	/**
	 * Defaults used until loadGraphics replaces them with values taken from the top bar and the
	 * icon bar sprite.
	 */
	private static int _iconBarY = 44;
	private static int _iconBarHeight = 27;

	private final static int COLOR_SELECTION = 0xFFB8F4FF;
	private final static int ICONS_SPACE = 4;
	private final static int LIST_HEIGHT = 150;
	private final static int LIST_MARGINW = 7;

	/**
	 * Eleven distinct names, while lists hold NUMBER_OF_NAMES (ten) entries. resetRankings seeds
	 * only the first ten, so a ten-entry list always leaves at least one of these names free,
	 * which getUnusedDefaultName relies on.
	 */
	private static final String[] DEFAULT_NAMES =
	{
		"Big Boss",
		"Kovalsky",
		"Diane",
		"Humphrey",
		"Janet",
		"Frank",
		"Bob",
		"Cooper",
		"Dale",
		"John",
		"Norris"
	};

	/**
	 * Seed scores in descending order, one per seeded name; the final 0 belongs to the tenth
	 * entry, the slot where setPlayerNickname places the player.
	 */
	private static final int[] DEFAULT_SCORES_DEATHMATCH =
	{
		3000000,
		2600000,
		2300000,
		2000000,
		1600000,
		1300000,
		1000000,
		 600000,
		 400000,
		0
	};

	private static final int[] DEFAULT_SCORES_TIME_ATTACK =
	{
		3000000,
		2750000,
		2450000,
		2000000,
		1750000,
		1450000,
		1000000,
		 750000,
		 350000,
		0
	};

	private static final int[] DEFAULT_SCORES_RACE =
	{
		3000000,
		2650000,
		2250000,
		2000000,
		1650000,
		1250000,
		1000000,
		 650000,
		 250000,
		0
	};

	/**
	 * Total list built by prepareTotalRanking; null until its first call, and trimmed to
	 * NUMBER_OF_NAMES entries.
	 */
	Vector _namesTotal;
	Vector _scoresTotal;
	
	/**
	 * Per-mode lists, seeded in descending score order; sortHighscores moves only the player to
	 * keep that order. Each must contain _nickname, because the score methods index with
	 * indexOf(_nickname) without checking for -1.
	 */
	Vector _namesDeathmatch = new Vector();
	Vector _scoresDeathmatch = new Vector();

	Vector _namesTimeAttack = new Vector();
	Vector _scoresTimeAttack = new Vector();

	Vector _namesRace = new Vector();
	Vector _scoresRace = new Vector();

	private Font _font;
	/**
	 * Scrollable list two LIST_MARGINW margins narrower than the screen; prepareContainer refills
	 * its rows whenever the shown ranking changes.
	 */
	Container _rankingsList = new Container(GameLogic.width - 2 * LIST_MARGINW, LIST_HEIGHT, Resources.STRZ);

	/**
	 * Best score per track and event, 45 slots addressed as track*3 plus a per-event offset;
	 * allocated by clearRankings, so resetRankings or loadRankings must run before it is read.
	 */
	int[] _trackHighscores;

	private String _nickname;

	private int _rankingType;
	private int _iconsX;
	/**
	 * Read cursor into the save string being parsed; loadRanking and loadTracks reset it to 0
	 * before each slot.
	 */
	private int _savePosition;
	/**
	 * Row index of the player in the shown list, set by prepareContainer and used by draw to place
	 * the highlight.
	 */
	private int _playerPosInList;

	private Sprite _imgIconBar;
	private Sprite _imgRankingIcons;



	//--------------------------------------------------------------------------
	public void changeRanking(int type) {
		// The total list is rebuilt from the three mode lists so it reflects scores added since it
		// was last shown; prepareContainer then rebuilds the rows for the chosen type.
		if(type == RANKING_TOTAL) {
			prepareTotalRanking();
		}
		
		_rankingType = type;
		prepareContainer(type);
	}

	//--------------------------------------------------------------------------
	private void drawIconBar(Graphics g) {
	
		// Tiles the bar sprite across the full width; the last tile may run past the right edge.
		for (int tileX = 0; tileX < GameLogic.width; tileX += _imgIconBar.getWidth())
		{
			_imgIconBar.setPosition(tileX, _iconBarY);
			_imgIconBar.paint(g);
		}
	
		g.setColor(0xFF000000);
		g.drawLine(0, _iconBarY - 1, GameLogic.width, _iconBarY - 1);
		g.drawLine(0, _iconBarY + _iconBarHeight + 1, GameLogic.width, _iconBarY + _iconBarHeight + 1);
	
		// Centers the arrows vertically in the bar; e.g. a bar 27 high with a 15-high arrow gives
		// an offset of 6.
		int arrowsPosY = _iconBarY + (_iconBarHeight - GameLogic.menuArrowBright.getHeight()) / 2;
	
		GameLogic.menuArrowBright.setTransform(0);
		GameLogic.menuArrowBright.setPosition(GameLogic.width -
				GameLogic.menuArrow.getWidth() - 5, arrowsPosY);
		GameLogic.menuArrowBright.paint(g);
		
		//mirrored arrow on the left side
		GameLogic.menuArrowBright.setTransform(2);
		GameLogic.menuArrowBright.setPosition(5, arrowsPosY);
		GameLogic.menuArrowBright.paint(g);
	
		int iconY = _iconBarY + (_iconBarHeight - _imgRankingIcons.getHeight()) / 2;
		for (int i = 0; i < NUMBER_OF_RANKINGS; ++i)
		{
			// Icon i uses frame 11 - i, so the four icons show frames 11, 10, 9 and 8, laid out
			// left to right from _iconsX with ICONS_SPACE between them.
			_imgRankingIcons.setFrame(11 - i);
			_imgRankingIcons.setPosition(_iconsX +
					(_imgRankingIcons.getWidth() + ICONS_SPACE) * i, iconY);
			_imgRankingIcons.paint(g);
		}
	}

	//--------------------------------------------------------------------------
	private void drawRatingsName(Graphics g) {
		// One tile more than width / tile width covers any remainder; e.g. width 240 with 50-wide
		// tiles draws 5 tiles spanning 250 pixels.
		for (int i = 0; i < (GameLogic.width / GameLogic.imgTitleBar.getWidth()) + 1; ++i)
		{
			GameLogic.imgTitleBar.setPosition(GameLogic.imgTitleBar.getWidth() * i, _iconBarY + _iconBarHeight);
			GameLogic.imgTitleBar.paint(g);
		}
	
		g.setColor(COLOR_SELECTION);
	
		String name;
		// Title text for the shown ranking; any unknown type falls back to the total ranking's
		// title.
		switch (_rankingType)
		{
		case RANKING_DEATHMATCH:
			name = GameLogic.strings[131];
			break;
		case RANKING_TIMEATTACK:
			name = GameLogic.strings[132];
			break;
		case RANKING_RACE:
			name = GameLogic.strings[130];
			break;
		case RANKING_TOTAL:
		default:
			name = GameLogic.strings[92];
			break;
		}
	
		// Centers the title vertically in the title bar using _font, so setFont must have been
		// called before drawing.
		int posY = GameLogic.imgTitleBar.getY() + (GameLogic.imgTitleBar.getHeight() - _font.getHeight()) / 2;
		g.drawString(name, GameLogic.halfWidth, posY, Graphics.TOP | Graphics.HCENTER);
	}

	//--------------------------------------------------------------------------
	private void drawSelectionRectangle(Graphics g) {
	
		// Same centered start as _iconsX from loadGraphics, recomputed here.
		int iconX = GameLogic.halfWidth - (_imgRankingIcons.getWidth() * NUMBER_OF_RANKINGS +
				(NUMBER_OF_RANKINGS - 1) * ICONS_SPACE) / 2;
		int iconY = _iconBarY + (_iconBarHeight - _imgRankingIcons.getHeight()) / 2;
	
		g.setColor(COLOR_SELECTION);
	
		// MIDP drawRect covers width + 1 by height + 1 pixels, so the -1 makes the outline exactly
		// match the icon for the current _rankingType.
		g.drawRect(iconX + _rankingType * (
				_imgRankingIcons.getWidth() + ICONS_SPACE), iconY,
				_imgRankingIcons.getWidth() - 1, _imgRankingIcons.getHeight() - 1);
	}

	//--------------------------------------------------------------------------
	public void draw(Graphics g) {
		GameLogic.drawMapBackgroundImg(g);
		final int textY = (GameLogic.topBarHeight - g.getFont().getHeight()) / 2;
		g.setColor(0xFFFFFFFF);
		drawIconBar(g);
		drawRatingsName(g);
		drawSelectionRectangle(g);
	
		// The caller's clip is saved so it can be restored after the list area is clipped below.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();		
		
		//highlight the player's row
		g.setClip(0, _rankingsList.getY(), GameLogic.width, _rankingsList.getHeight());
		// Clipping to the list area keeps the highlight of a partly scrolled row from spilling
		// over the title bar.
		g.setColor(COLOR_SELECTION);
		// The highlight is filled before the list is drawn so the row's text lands on top of it;
		// getTransY shifts it by the current scroll offset, and _playerPosInList must be a valid
		// row.
		Row playerRow = _rankingsList.getRowAt(_playerPosInList);
		g.fillRect(playerRow.getX(), playerRow.getY() + 
				_rankingsList.getTransY() - 1, 
				playerRow.getWidth(), playerRow.getHeight());

		
		_rankingsList.draw(g);
		
		
		// Restores the caller's clip so later drawing is not confined to the list.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	//--------------------------------------------------------------------------
	public int getHighscoreForEventOnTrack(int track,int type)
	{
		//event types start at 4, three per track
		int ord = track*3 + type - 4;
		// Slot is track*3 + type - 4, the same formula addScoreForEventOnTrack writes with; e.g.
		// track 2 with type 5 reads slot 7. Inputs outside the 45 slots throw
		// ArrayIndexOutOfBoundsException.
		return _trackHighscores[ord];
	}
	
	//--------------------------------------------------------------------------
	public static Rankings getInstance()
	{
		// Created on the first call and shared by every later call.
		if (_instance == null)
			_instance = new Rankings();
		return _instance;
	}

	//--------------------------------------------------------------------------
	public int getHighscoreForEvent(int type) {
		// Returns the largest best score for this event type over all 15 tracks, or 0 when no slot
		// is above 0.
		int maxScore = 0;
		int ord = getRankingTypeFromEventType(type);

		// There are 15 tracks with three slots each, so slot i*3 + ord - 1 holds that event type for
		// track i, as addScoreForEventOnTrack writes it; ord is 1..3 from getRankingTypeFromEventType.
		for(int i=0;i<15;i++)
			if(_trackHighscores[i*3 + ord - 1] > maxScore)		//if new score is bigger than current
				maxScore = _trackHighscores[i*3 + ord - 1];
				
		return maxScore;
	}

	//--------------------------------------------------------------------------
	private void sortHighscores()
	{
		// Re-sorts all three mode lists after the player's scores change.
		sortHighscores(RANKING_DEATHMATCH);
		sortHighscores(RANKING_TIMEATTACK);
		sortHighscores(RANKING_RACE);
	}
	
	//--------------------------------------------------------------------------
	private void sortHighscores(int type) {
		// Unknown types fall back to the deathmatch list.
		Vector names;
		Vector scores;

		switch (type)
		{
		case RANKING_DEATHMATCH:
			names = _namesDeathmatch;
			scores = _scoresDeathmatch;
			break;
		case RANKING_TIMEATTACK:
			names = _namesTimeAttack;
			scores = _scoresTimeAttack;
			break;
		case RANKING_RACE:
			names = _namesRace;
			scores = _scoresRace;
			break;
		default:
			names = _namesDeathmatch;
			scores = _scoresDeathmatch;
			break;
		}

		//get the players position and score
		int playerPos = names.indexOf(_nickname);
		// Takes the player out, then reinserts by score into the rest of the list, which is
		// assumed descending. _nickname must be present: otherwise indexOf gives -1 and
		// elementAt(-1) throws.
		int playerScore = ((Integer)scores.elementAt(playerPos)).intValue();

		//remove the player from his position
		scores.removeElementAt(playerPos);
		names.removeElementAt(playerPos);

		//find new pos for the player
		int insertPos = scores.size();
		// Scans from the end keeping the last hit, so insertPos ends at the first index whose
		// score is <= the player's: with others at 3000000, 2600000, 2300000 and the player at
		// 2400000, insertPos is 2. On a tie the player goes ahead of equal scores; if nothing
		// qualifies, insertPos stays at size and the player is appended.
		for(int i = scores.size()-1; i>=0;i--) {
			if(((Integer)scores.elementAt(i)).intValue() <= playerScore)
				insertPos = i;
		}

		//insert the player
		if(insertPos < scores.size()) {
			scores.insertElementAt(new Integer(playerScore), insertPos);
			names.insertElementAt(_nickname, insertPos);
		} else {
			scores.addElement(new Integer(playerScore));
			names.addElement(_nickname);
		}

	}

	//--------------------------------------------------------------------------
	private int getRankingTypeFromEventType(int type) {
		// Maps a GameTemplate mode to its ranking type; an unmatched mode yields 0, which is
		// RANKING_TOTAL.
		int result = 0;
		switch(type) {
			case GameTemplate.MODE_DEATHMATCH:
				result = Rankings.RANKING_DEATHMATCH;
			break;
			case GameTemplate.MODE_TIMEATTACK:
				result = Rankings.RANKING_TIMEATTACK;
			break;
			case GameTemplate.MODE_RACE:
				result = Rankings.RANKING_RACE;
			break;
		}
		return result;
	}

	//--------------------------------------------------------------------------
	public void addScoreForEventOnTrack(int track, int type, int score) {
		// Only an improvement on this track's best changes anything.
		int rankingType = getRankingTypeFromEventType(type);
		int hiscore = getHighscoreForEventOnTrack(track, type);

		if(score > hiscore) {
			// Stores the new best in the same slot getHighscoreForEventOnTrack just read.
			_trackHighscores[track*3 + type - 4] = score;

			Vector names = getNamesVector(rankingType);
			Vector scores = getScoresVector(rankingType);

			int playerIndex = names.indexOf(_nickname);
			int currentScore = ((Integer)scores.elementAt(playerIndex)).intValue();
			// Adds only the gain over the old best: beating a best of 500 with 800 adds 300, not
			// 800, so the mode score grows by the improvement alone.
			currentScore += score - hiscore;
			scores.setElementAt(new Integer(currentScore), playerIndex);

			// The raised score may move the player up, so the list is re-sorted.
			sortHighscores(rankingType);
		}
	}

	//--------------------------------------------------------------------------
	public void resetPlayersScore() {

			// Zeroes the player's entry in each mode list together with all track bests, so later
			// gains start from matching zeros; the player must be in all three lists.
			int playerPos = _namesDeathmatch.indexOf(_nickname);
			_scoresDeathmatch.setElementAt(new Integer(0), playerPos);

			playerPos = _namesTimeAttack.indexOf(_nickname);
			_scoresTimeAttack.setElementAt(new Integer(0), playerPos);

			playerPos = _namesRace.indexOf(_nickname);
			_scoresRace.setElementAt(new Integer(0), playerPos);

			_trackHighscores = new int[45];
			// With a score of 0 the player lands at the first entry scoring 0 or less in each
			// list.
			sortHighscores();
	}

	//--------------------------------------------------------------------------
	private String getUnusedDefaultName(Vector names)
	{
		// Falls back to the first default name only if every default is taken, which a list of ten
		// entries cannot cause.
		String result = DEFAULT_NAMES[0];

		for (int i = 0; i < DEFAULT_NAMES.length; ++i)
		{
			if (names.indexOf(DEFAULT_NAMES[i]) == -1)
			{
				result = DEFAULT_NAMES[i];
				break;
			}
		}

		return result;
	}

	//--------------------------------------------------------------------------
	public void setPlayerNickname(String newNick, boolean change) {
		// Both arrays list the modes in the same order, so index i of one pairs with index i of
		// the other. The updates assume every list holds NUMBER_OF_NAMES entries, since lastPos is
		// removed directly.
		Vector[] allNameVectors = {_namesDeathmatch, _namesTimeAttack, _namesRace};
		Vector[] allScoreVectors = {_scoresDeathmatch, _scoresTimeAttack,_scoresRace};
		int lastPos = NUMBER_OF_NAMES - 1;
		
		// With no previous nickname the lists are untouched and only the name is stored.
		if(_nickname != null) {		

			for(int i=0;i<allNameVectors.length;i++) {
				Vector nameVector = allNameVectors[i];
				int oldNamePos = nameVector.indexOf(_nickname);

				//not found the old one - replace the last
				if(oldNamePos == -1) {
					// Drops the tenth entry and appends the new name, so it lands back at lastPos,
					// where its score is zeroed.
					nameVector.removeElementAt(lastPos);
					nameVector.addElement(newNick);
					allScoreVectors[i].setElementAt(new Integer(0), lastPos);
				} else {
					//check if the list contains the new nick
					int sameNamePos = nameVector.indexOf(newNick);
					// A list must not hold the new nick twice, so another entry already using it
					// is renamed to a free default name and keeps its score.
					if(sameNamePos != -1) {
						//replace the upcoming name with unused default
						String unusedName = getUnusedDefaultName(nameVector);
						nameVector.setElementAt(unusedName, sameNamePos);
					}
					
					//change the nick
					if(change) {
						// Renaming in place keeps the player's position and score.
						nameVector.setElementAt(newNick, oldNamePos);
					} else {
					//replace old nick in the last spot
						nameVector.removeElementAt(lastPos);
						// Without change the old nick stays as an ordinary entry and the new nick
						// takes the tenth place with a score of 0.
						nameVector.addElement(newNick);
						allScoreVectors[i].setElementAt(new Integer(0), lastPos);
					}
				}
			}
		}

		_nickname = newNick;
	}

	//--------------------------------------------------------------------------
	public void setFont(Font font)
	{
		_font = font;
	}


	//--------------------------------------------------------------------------
	private void clearRankings()
	{
		// Empties all six mode Vectors and replaces the track bests with a fresh zero-filled array
		// of 45 slots, so loading and resetting both append into empty lists.
		_namesDeathmatch.removeAllElements();
		_namesTimeAttack.removeAllElements();
		_namesRace.removeAllElements();

		_scoresDeathmatch.removeAllElements();
		_scoresTimeAttack.removeAllElements();
		_scoresRace.removeAllElements();

		_trackHighscores = new int[45];
	}

	//--------------------------------------------------------------------------
	public void resetRankings()
	{

		clearRankings();

		// Seeds each mode list with the first ten default names and that mode's descending default
		// scores.
		for (int i = 0; i < NUMBER_OF_NAMES; ++i)
		{
			_namesDeathmatch.addElement(DEFAULT_NAMES[i]);
			_scoresDeathmatch.addElement(
					new Integer(DEFAULT_SCORES_DEATHMATCH[i]));

			_namesTimeAttack.addElement(DEFAULT_NAMES[i]);
			_scoresTimeAttack.addElement(
					new Integer(DEFAULT_SCORES_TIME_ATTACK[i]));

			_namesRace.addElement(DEFAULT_NAMES[i]);
			_scoresRace.addElement(
					new Integer(DEFAULT_SCORES_RACE[i]));
		}

		int ord;
		//reset the tracks high scores
		for(int i=0;i<15;i++)
		{
			// Writes 0 to the three slots of each of the 15 tracks, covering all 45.
			ord = i*3;
			_trackHighscores[ord++] = 0;
			_trackHighscores[ord++] = 0;
			_trackHighscores[ord++] = 0;
		}

		// Stores the default nickname; setPlayerNickname with change false then puts it in the
		// tenth place of each list with a score of 0, whether or not the name was already present.
		_nickname = getDefaultNickname();
		setPlayerNickname(_nickname, false);
	}

	//--------------------------------------------------------------------------
	public void saveRankings(IData data)
	{
		// Writes race to slot 2, time attack to 3, deathmatch to 4 and track bests to 5, the slots
		// loadRankings reads; GameLogic.incProgress(2) follows each of the four writes.
		saveRankingRace(data);
		GameLogic.incProgress(2);
		saveRankingTimeAttack(data);
		GameLogic.incProgress(2);
		saveRankingDeathmatch(data);
		GameLogic.incProgress(2);
		saveTracks(data);
		GameLogic.incProgress(2);
	}

	//--------------------------------------------------------------------------
	public void saveRankingRace(IData data)
	{
		saveRanking(_namesRace, _scoresRace, data, 2);
	}

	//--------------------------------------------------------------------------
	public void saveRankingTimeAttack(IData data)
	{
		saveRanking(_namesTimeAttack, _scoresTimeAttack, data,
				3);
	}

	//--------------------------------------------------------------------------
	public void saveRankingDeathmatch(IData data)
	{
		saveRanking(_namesDeathmatch, _scoresDeathmatch, data,
				4);
	}

	//--------------------------------------------------------------------------
	public void saveTracks(IData data) {
		// Writes all 45 track bests as decimal numbers, each followed by a comma, so loadTracks
		// can read exactly 45 tokens back.
		StringBuffer save = new StringBuffer();
		String comma = ",";
		int ord;
		for(int i=0;i<15;i++)
		{
			ord = i*3;
			save.append(_trackHighscores[ord++]).append(comma);
			save.append(_trackHighscores[ord++]).append(comma);
			save.append(_trackHighscores[ord++]).append(comma);
		}
		data.save(save.toString(), 5);
	}

	//--------------------------------------------------------------------------
	private void saveRanking(Vector names, Vector scores,IData data, int index)
	{
		// Format is name,score, repeated for the first ten entries, with every token ending in a
		// comma, including the last, as getNextSaveTokenString needs. A name containing a comma
		// would split into two tokens on load, so names must be comma-free for the round trip.
		StringBuffer save = new StringBuffer();
		String comma = ",";

		for (int i = 0; i < NUMBER_OF_NAMES; ++i)
		{
			save.append(names.elementAt(i)).append(comma);
			save.append(scores.elementAt(i)).append(comma);
		}

		data.save(save.toString(), index);
	}




	//--------------------------------------------------------------------------
	private void prepareTotalRanking()
	{
		//total ranking indexes
		Vector allNicknames = new Vector();
		// Each name found in any mode list gets a total equal to the sum of its scores in the
		// lists that contain it; names are gathered in deathmatch, time attack, race order without
		// duplicates.
		Vector[] allNameVectors = {_namesDeathmatch, _namesTimeAttack, _namesRace};
		Vector[] allScoreVectors = {_scoresDeathmatch, _scoresTimeAttack,_scoresRace};
		_namesTotal = new Vector();
		_scoresTotal = new Vector();

		//create list of all existing names
		int vec;
		for(vec=0;vec<allNameVectors.length;vec++) {
	    	Vector nameVector = allNameVectors[vec];
			for(int i=0;i<nameVector.size();i++) {
				String nick = nameVector.elementAt(i).toString();
				if(allNicknames.indexOf(nick)  == -1) 
						allNicknames.addElement(nick);
			}
		}

		for(int name =0;name<allNicknames.size();name++) {
			int sum = 0;
			String nick = allNicknames.elementAt(name).toString();
			for(vec=0;vec<allNameVectors.length;vec++) {
		    		Vector nameVector = allNameVectors[vec];

					int nickIndex = nameVector.indexOf(nick);
		    			if(nickIndex != -1) 
								sum += ((Integer)allScoreVectors[vec].elementAt(nickIndex)).intValue();
			}

			//find place to insert the new total value
			int insertPos = 0;
			// Counts totals strictly greater than sum, so the list stays descending and a new
			// total goes ahead of equal ones: with totals 9, 5, 5 a new 5 is inserted at index 1.
			for(int i=0;i<_scoresTotal.size();i++) {
				if(((Integer)_scoresTotal.elementAt(i)).intValue()>sum) insertPos++;
			}

			//insert score and name synchronously for different vectors
			_scoresTotal.insertElementAt(new Integer(sum), insertPos);
			_namesTotal.insertElementAt(nick, insertPos);
		}

		//is the player in there?
		int playersPos = _namesTotal.indexOf(_nickname);
		// If the player ranks below tenth, their name and total overwrite the tenth entry so they
		// survive the trim; a player not found gives -1 and is left out.
		if(playersPos >= NUMBER_OF_NAMES) {
			_namesTotal.setElementAt(_namesTotal.elementAt(playersPos), NUMBER_OF_NAMES-1);
			_scoresTotal.setElementAt(_scoresTotal.elementAt(playersPos), NUMBER_OF_NAMES-1);
		}

		//trim to the list size
		_scoresTotal.setSize(NUMBER_OF_NAMES);
		// Both Vectors are cut to ten entries together so they stay parallel.
		_namesTotal.setSize(NUMBER_OF_NAMES);
	}
	
	//--------------------------------------------------------------------------
	public String getDefaultNickname()
	{
		return "";
	}

	//--------------------------------------------------------------------------
	private int getNextSaveTokenInt(String save)
	{
		// Parses the next token as a decimal int; a non-numeric token makes Integer.parseInt throw
		// NumberFormatException.
		return Integer.parseInt(getNextSaveTokenString(save));
	}

	//--------------------------------------------------------------------------
	private Vector getNamesVector(int type)
	{
		// Any other type, RANKING_TOTAL included, maps to the total list, which is null until
		// prepareTotalRanking has run.
		Vector nameVector;

		switch (type)
		{
		case RANKING_DEATHMATCH:
			nameVector = _namesDeathmatch;
			break;
		case RANKING_TIMEATTACK:
			nameVector = _namesTimeAttack;
			break;
		case RANKING_RACE:
			nameVector = _namesRace;
			break;
		case RANKING_TOTAL:
		default:
			nameVector = _namesTotal;
			break;
		}

		return nameVector;
	}

	//--------------------------------------------------------------------------
	private Vector getScoresVector(int type)
	{
		// Mirrors getNamesVector, so one type always yields a matching names and scores pair.
		Vector scoreVector;

		switch (type)
		{
		case RANKING_DEATHMATCH:
			scoreVector = _scoresDeathmatch;
			break;
		case RANKING_TIMEATTACK:
			scoreVector = _scoresTimeAttack;
			break;
		case RANKING_RACE:
			scoreVector = _scoresRace;
			break;
		case RANKING_TOTAL:
		default:
			scoreVector = _scoresTotal;
			break;
		}

		return scoreVector;
	}

	//--------------------------------------------------------------------------
	private String getNextSaveTokenString(String save)
	{
		// Returns the text from _savePosition up to the next comma and moves the cursor past it;
		// e.g. on "abc,10," successive calls give "abc" then "10". With no comma left, indexOf
		// returns -1 and substring throws.
		final int nextCommaPos = save.indexOf(",", _savePosition);
		final String result = save.substring(_savePosition, nextCommaPos);
		_savePosition = nextCommaPos + 1;

		return result;
	}

	//--------------------------------------------------------------------------
	public int getPlayersTotalScore()
	{
		// Sums the player's scores from the three mode lists, the same total prepareTotalRanking
		// computes for a player present in all three; the player must be in each list.
		int result = 0;
		int playerPos;

		playerPos = _namesDeathmatch.indexOf(_nickname);
		result += ((Integer)_scoresDeathmatch.elementAt(playerPos)).intValue();

		playerPos = _namesTimeAttack.indexOf(_nickname);
		result += ((Integer)_scoresTimeAttack.elementAt(playerPos)).intValue();

		playerPos = _namesRace.indexOf(_nickname);
		result += ((Integer)_scoresRace.elementAt(playerPos)).intValue();

		return result;
	}

	//--------------------------------------------------------------------------
	public void loadRankings(IData data) {

		// Lists are emptied first because loadRanking appends; slots 2 to 5 match those
		// saveRankings writes.
		clearRankings();

		loadRanking(_namesRace, _scoresRace, data,
				2);
		loadRanking(_namesTimeAttack, _scoresTimeAttack, data,
				3);
		loadRanking(_namesDeathmatch, _scoresDeathmatch, data,
				4);
		loadTracks(data);
	}

	//--------------------------------------------------------------------------
	private void loadRanking(Vector outNames, Vector outScores, IData data,
			int index) {
		// The cursor restarts at 0 because each slot is its own string; every pass consumes two
		// tokens, a name and then a score.
		_savePosition = 0;
		final String save = data.loadAsString(index);

		for (int i = 0; i < NUMBER_OF_NAMES; ++i) {
			outNames.addElement(getNextSaveTokenString(save));
			outScores.addElement(new Integer(getNextSaveTokenInt(save)));
		}
	}

	//--------------------------------------------------------------------------
	private void loadTracks(IData data) {
		// Reads 45 numbers in slot order, three per track, matching saveTracks.
		_savePosition = 0;
		final String save = data.loadAsString(5);
		for(int i=0;i<15;i++) {
			_trackHighscores[i*3] = getNextSaveTokenInt(save);
			_trackHighscores[i*3+1] = getNextSaveTokenInt(save);
			_trackHighscores[i*3+2] = getNextSaveTokenInt(save);
		}
	}

	//--------------------------------------------------------------------------
	public void disposeGraphics()
	{
		// loadGraphics must run again before drawing or pointer handling, which use these sprites.
		_imgIconBar = null;
		_imgRankingIcons = null;
	}

	//--------------------------------------------------------------------------
	public void loadGraphics() {
		// Must run before draw and the pointer handlers, which read the sprites and the layout
		// values set here.
		_imgIconBar = GameLogic.loadSprite(Resources.SHOPICONBAR);
		_imgRankingIcons = GameLogic.loadSprite(Resources.SHOPICONSON);

		// Left edge of the icon row centered on screen: with 30-wide icons the row is 4*30 + 3*4 =
		// 132 wide, so it starts 66 pixels left of center.
		_iconsX = GameLogic.halfWidth -	(_imgRankingIcons.getWidth() * NUMBER_OF_RANKINGS +
				(NUMBER_OF_RANKINGS - 1) * ICONS_SPACE) / 2;

		// The bar sits one pixel below the top bar and takes the icon bar sprite's height,
		// replacing the static defaults.
		_iconBarY = GameLogic.topBarHeight + 1;
		_iconBarHeight = _imgIconBar.getHeight();
	}

	//--------------------------------------------------------------------------
	private void selectRankingIconAt(int x, int y)
	{
		// The hit box spans the bar's height and four cells, each an icon plus the ICONS_SPACE
		// after it, so a tap in a gap selects the icon on its left.
		if (y >= _iconBarY && y <= _iconBarY + _iconBarHeight &&
				x >= _iconsX && x < _iconsX + (_imgRankingIcons.getWidth() +
				ICONS_SPACE) * NUMBER_OF_RANKINGS)
		{
			// E.g. with 30-wide icons, a tap 70 pixels right of _iconsX gives 70 / 34 = 2, the
			// time attack ranking.
			int iconIndex =	(x - _iconsX) / (_imgRankingIcons.getWidth() + ICONS_SPACE);

			if (iconIndex != _rankingType)
				changeRanking(iconIndex);
		}
	}

	//--------------------------------------------------------------------------
	public void pointerReleased(int x, int y)
	{
		// A release may switch the ranking and is then passed on to the list.
		selectRankingIconAt(x, y);
		
		_rankingsList.pointerReleased(x, y);
	}

	//--------------------------------------------------------------------------
	private boolean isLeftArrowArea(int x, int y)
	{
		// Zone four arrow widths wide from the left edge, across the icon bar's height.
		return x > 0 && x <= GameLogic.menuArrowBright.getWidth() * 4 &&
				y >= _iconBarY && y <= _iconBarY + _iconBarHeight;
	}

	//--------------------------------------------------------------------------
	private boolean isRightArrowArea(int x, int y)
	{
		// Mirror of the left zone, four arrow widths in from the right edge.
		return x > GameLogic.width - GameLogic.menuArrowBright.getWidth() * 4 &&
				x < GameLogic.width && y >= _iconBarY &&
				y <= _iconBarY + _iconBarHeight;
	}

	//--------------------------------------------------------------------------
	public void pointerPressed(int x, int y)
	{
		// Taps in the arrow zones reuse key codes 88 and 86, which onKeyEvent treats as previous
		// and next ranking; all other taps go to the list.
		selectRankingIconAt(x, y);

		if (isLeftArrowArea(x, y))
		{
			onKeyEvent(88, 0);
		}
		else if (isRightArrowArea(x, y))
		{
			onKeyEvent(86, 0);
		}
		else
		{
			_rankingsList.pointerPressed(x, y);
		}
	}

	//--------------------------------------------------------------------------
	public void pointerDragged(int x, int y)
	{
		// Dragging across the icons switches the ranking, then the list receives the drag.
		selectRankingIconAt(x, y);
		
		_rankingsList.pointerDragged(x, y);
	}

	//--------------------------------------------------------------------------
	public void onKeyEvent(int key, int event) {

		// Event 0 is handled as a press and event 1 as a release; other events are ignored. Every
		// press reaches the list first, and some keys trigger extra actions below.
		switch(event) {
			case 0:
				_rankingsList.keyPressed(key);

				switch (key)
				{
					// Key 9 also sends 85 to the list, and key 15 sends 87.
					case 9:
						_rankingsList.keyPressed(85);
						break;

					case 15:
						_rankingsList.keyPressed(87);
						break;

					//previous ranking
					case 11:
					case 88:
						// Adding NUMBER_OF_RANKINGS before the modulo keeps the result
						// non-negative, since Java's % keeps a negative operand's sign: from 0
						// this gives (0 + 4 - 1) % 4 = 3, wrapping to race.
						_rankingType = (_rankingType + NUMBER_OF_RANKINGS - 1) %
								NUMBER_OF_RANKINGS;
						changeRanking(_rankingType);
						break;

					//next ranking
					case 86:
					case 13:
						// Wraps from race (3) back to total (0).
						_rankingType = (_rankingType + 1) % NUMBER_OF_RANKINGS;
						changeRanking(_rankingType);
						break;

					default: break;
				}

				break;

			case 1:
				_rankingsList.keyReleased(key);
				break;
		}


	}
	
	
	//--------------------------------------------------------------------------
	private void prepareContainer(int type) {

		// Rebuilds all ten rows for the given type; the names and scores Vectors must hold at
		// least ten entries and include _nickname, since the player's row is indexed directly
		// below.
		Row[] rows = new Row[NUMBER_OF_NAMES];

		if(type == RANKING_TOTAL)
			prepareTotalRanking();


		Vector namesVector = getNamesVector(type);
		Vector scoresVector = getScoresVector(type);
			
		int playersPos = namesVector.indexOf(_nickname);
		_playerPosInList = playersPos;
		
		int rowWidth = _rankingsList.getWidth();
		_rankingsList.setTextColors(0xFFFFFFFF, 0xFFFFFFFF);
		
		for (int i = 0; i < NUMBER_OF_NAMES; ++i)
		{

			// Each row has four cells: blank padding, the nickname, the score and blank padding
			// again.
			TextLabel emptyLeftLabel = new TextLabel("", 1,_font,null,10);
			emptyLeftLabel.setAnchor(1);

			TextLabel nickLabel = new TextLabel(namesVector.elementAt(i).toString(), 1, _font, null, 40);
			nickLabel.setAnchor(6);

			String score = ((Integer)scoresVector.elementAt(i)).toString();

			TextLabel scoreLabel = new TextLabel(score, 1, _font,null,40);
			scoreLabel.setAnchor(10);
			
			TextLabel emptyRightLabel = new TextLabel("", 1,_font,null,10);
			emptyRightLabel.setAnchor(1);
		
			rows[i] = new Row(rowWidth, new Cell[]
				{ emptyLeftLabel,nickLabel, scoreLabel,emptyRightLabel });
			// Makes each row one and a half times its natural height in integer math: 20 becomes
			// 30 and 21 becomes 31.
			rows[i].setSize(rows[i].getWidth(), rows[i].getHeight() * 3 /2);
			
		}

		_rankingsList.setRows(rows, 3);
		
		_rankingsList.setFocusVisible(false);
		
		// scrollbarColor is static, so this gray applies to every Container, not just this list.
		Container.scrollbarColor = 0xFF808080;
		_rankingsList.setHeader(null);
		// The list starts right below the icon bar and title bar, and its height reaches down to
		// mapBackgroundY + 414 less 10 pixels.
		int menuY = _iconBarY + _iconBarHeight +
				GameLogic.imgTitleBar.getHeight();
		int menuHeight = GameLogic.mapBackgroundY + 414 -
				menuY - 10;
		_rankingsList.setPosition(LIST_MARGINW, menuY );
		_rankingsList.setSize(rowWidth, menuHeight);
		_rankingsList.setVAnchor(2);
		
		// Row pitch used for the scroll math: row height plus 5.
		int rowHeight = _rankingsList.getRowAt(0).getHeight() + 5;
		
		//scroll until the player's row is visible
 		int minTransY =  (playersPos + 1) * rowHeight - 5 - _rankingsList.getHeight();
		
		// minTransY is how far the list must scroll for the player's row to reach the list's
		// bottom edge: rows 35 apart, the player at index 7 and a list 200 high give 8*35 - 5 -
		// 200 = 75, so next() repeats until the offset is at least 75. For rows already visible,
		// minTransY is 0 or less and nothing scrolls.
		while (Engine.abs(_rankingsList.getTransY()) < minTransY)
		{
			_rankingsList.next();
			_rankingsList.setPosition(_rankingsList.getX(), _rankingsList.getY());
		}
		
		// The player's nickname and score cells are recolored black to stand out against the light
		// selection fill that draw paints under this row.
		TextLabel nickLabel = (TextLabel)_rankingsList.getRowAt(playersPos).getCellAt(1);
		TextLabel scoreLabel = (TextLabel)_rankingsList.getRowAt(playersPos).getCellAt(2);
		nickLabel.setColor(0xFF000000, 1);
		nickLabel.setColor(0xFF000000, 2);
		scoreLabel.setColor(0xFF000000, 1);
		
		
	}

	
	//--------------------------------------------------------------------------
	public void think()
	{
		// Re-applies the list's own position before its per-frame update, as prepareContainer also
		// does after each scroll step.
		_rankingsList.setPosition(_rankingsList.getX(),	_rankingsList.getY());
		_rankingsList.think();
	}

}
