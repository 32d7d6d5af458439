// Stand-in for the game maker's portal client library ("wrapper"), which is not available here.
// The real controller fetched the native menu's screens from a portal server and billed virtual goods by
// premium SMS. This one keeps its few screens in memory and drives them through the com.lannolor.deathrace.Main
// show* statics: no network, no SMS, and a purchase never comes back paid unless a test calls setPurchaseSucceeds.
package com.lannolor.wrapper;

import com.lannolor.deathrace.GameLogic;
import com.lannolor.deathrace.Main;

import java.util.Hashtable;

public class WrapperController {

	/** Told when the player presses PLAY; the menu is already hidden then. */
	public interface Listener {
		void play();
	}

	/** Told once per buyVirtualGood call whether the good was paid for. */
	public interface PurchaseListener {
		void purchaseDone(boolean paid);
	}

	/* Tab ids: PLAY backs the play button, the other five are the ids Main.getResID knows. */
	public static final int HOME = -1, PLAY = 0, NEWS = 1, LEADERBOARD = 2, PROFILE = 5, MORE_GAMES = 6, SOCIAL = 7;

	private static final int SELECT = 101, CANCEL = 103, NEXT = 104, PREV = 105, SEND_SMS = 107, SAVE = 110, SAVED = 111, OK = 112;

	private static final String[] TITLES = { "Welcome", "Offline" };

	private static final ButtonControl[] POSTS = {
		new ButtonControl("Press PLAY to race.", null, null),
		new ButtonControl("This version has no portal: news, leaderboards and more games are not loaded and no SMS is sent.", null, null) };

	private static boolean purchaseSucceeds;

	private Listener listener;

	private TabControl[] tabs;

	private WCommand[] commands = new WCommand[0];

	private int tab = HOME;

	private int page;

	/* Kept from the last profile sent, and shown again. */
	private String mail = "", pass = "", nick = "", newsletter = "false";

	private String number;

	private PurchaseListener purchase;

	public WrapperController(Listener listener) {
		this.listener = listener;
	}

	/** For tests only: makes the next purchases come back paid. */
	public static void setPurchaseSucceeds(boolean succeeds) {
		purchaseSucceeds = succeeds;
	}

	/** Whether the screen shown last offers the command. */
	public boolean hasCommand(int id) {
		for (int i = 0; i < commands.length; i++)
			if (commands[i].id == id)
				return true;
		return false;
	}

	public void switchTab(int id) {
		if (tabs == null) {
			tabs = new TabControl[] { new TabControl(PLAY, "PLAY"), new TabControl(NEWS, "News"), new TabControl(LEADERBOARD, "Leaderboard"),
					new TabControl(PROFILE, "Profile"), new TabControl(MORE_GAMES, "More games"), new TabControl(SOCIAL, "Social") };
			Main.createTabs(tabs);
		}
		tab = id;
		commands = new WCommand[0];
		if (id == PLAY) {
			Main.hideWrapperMenu();
			listener.play();
			return;
		}
		if (id == HOME) {
			Main.showMainMenu(TITLES, POSTS, commands);
			return;
		}
		Main.showProgressBar("Loading...");
		if (id == NEWS) {
			page = 0;
			showNews();
		} else if (id == LEADERBOARD) {
			String[] none = new String[0];
			Main.showLeaderboards("Leaderboard", 0, none, none, none, commands);
		} else if (id == PROFILE) {
			commands = new WCommand[] { new WCommand(SAVE, "Save") };
			Main.showProfileMenu("Profile", new String[] { "E-mail", "Password", "Nickname", "Newsletter" }, new String[] { mail, pass, nick, newsletter },
					new int[4], commands, new String[] { "mail", "pass", "nick", "newsletter" });
		} else if (id == MORE_GAMES) {
			commands = new WCommand[] { new WCommand(SELECT, "OK") };
			Main.showListMenu("More games", null, new String[] { TITLES[1] }, false, commands);
		} else if (id == SOCIAL) {
			commands = new WCommand[] { new WCommand(SEND_SMS, "Send") };
			Main.showRecommendMenu("Recommend", "Friend's number", "Tell a friend about this game.", commands, "number");
		}
	}

	private void showNews() {
		commands = new WCommand[] { new WCommand(page == 0 ? NEXT : PREV, "") };
		Main.showTextMenu(TITLES[page], POSTS[page], commands);
	}

	public void menuAction(int cmd) {
		if (tab == NEWS && (cmd == NEXT && page < POSTS.length - 1 || cmd == PREV && page > 0)) {
			page += cmd == NEXT ? 1 : -1;
			showNews();
		} else if (cmd == CANCEL && purchase != null) {
			endPurchase(false);
		} else if (cmd == SAVED) {
			switchTab(PROFILE);
		}
	}

	public void menuAction(int cmd, boolean[] selected) {
		if (cmd != SELECT)
			return;
		if (purchase != null) {
			boolean paid = purchaseSucceeds;
			endPurchase(paid);
			Main.showPopup(null, paid ? "Paid." : "Not paid: SMS billing is not available in this version.", new WCommand[] { new WCommand(OK, "OK") });
		} else if (tab == MORE_GAMES) {
			commands = new WCommand[0];
			Main.showTextMenu(TITLES[1], POSTS[1], commands);
		}
	}

	/** Main sends the profile only when mail, password and nick are all filled in. */
	public void menuAction(int cmd, Hashtable values) {
		if (cmd == SAVE) {
			mail = values.get("mail").toString();
			pass = values.get("pass").toString();
			nick = values.get("nick").toString();
			newsletter = values.get("newsletter").toString();
			Main.showPopup(null, "Profile saved on this device only.", new WCommand[] { new WCommand(SAVED, "OK") });
		} else if (cmd == SEND_SMS) {
			number = values.get("number").toString();
			Main.showSmsSentPopup("No SMS was sent" + (number.length() > 0 ? " to " + number : "") + ": this version cannot send messages.", "OK");
		}
	}

	/** Shows the operator picker; whatever is picked, the listener hears false (see setPurchaseSucceeds). */
	public void buyVirtualGood(String goodId, PurchaseListener l) {
		if (purchase != null)
			endPurchase(false);
		purchase = l;
		String[] s = GameLogic.strings;
		commands = new WCommand[] { new WCommand(SELECT, "OK"), new WCommand(CANCEL, s != null && s.length > 139 ? s[139] : "Back") };
		Main.showListMenu("Choose your operator", null, new String[] { "Your mobile operator" }, true, commands);
	}

	private void endPurchase(boolean paid) {
		PurchaseListener l = purchase;
		purchase = null;
		commands = new WCommand[0];
		l.purchaseDone(paid);
	}

	/** An MCC in the real wrapper ("255", "257" pick their own price texts); unknown here. */
	public String getCountryCode() {
		return "";
	}

	public String getTariffForVirtualGood(String goodId) {
		return "-";
	}

	public String getCurrency() {
		return "";
	}

	public String getAdditionalSmsInfoForVirtualGood(String goodId) {
		return null;
	}
}
