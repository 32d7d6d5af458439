/*
 * Drives the portal screen through the GameHost rule and checks four things: the profile form, a
 * token purchase, the reported result of a Facebook post, and the offer-points listener. The first
 * three tests start the game and move to the portal before anything else. Script lines of click,
 * type and answer commands drive the views, and the assertions then read the views or the game's
 * state. The Facebook test turns on a static switch and turns it off again in a finally block, so
 * other tests still get the default cancel answer.
 */
package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class PortalTest {

	@Rule
	public GameHost host = new GameHost();

	/**
	 * Reads the text of a view found in the main activity; a ClassCastException follows if the id
	 * is not a TextView.
	 */
	private String text(int id) {
		return ((TextView) host.main.findViewById(id)).getText().toString();
	}

	@Test
	public void profileIsSentOnlyWithEveryFieldFilled() throws Exception {
		host.start();
		host.toPortal();
		host.script("click main_menu_button_3\ntype profile_input_mail a@b.c\ntype profile_input_nick Nick\n"
				+ "click profile_send\nclick main_menu_button_3");
		// The first form is sent with no password, and on reopening the mail field is empty, so an
		// incomplete profile is not kept.
		assertEquals("", text(R.id.profile_input_mail));
		host.script("type profile_input_mail a@b.c\ntype profile_input_pass pw\ntype profile_input_nick Nick\n"
				+ "click profile_checkbox_newsletter\nclick profile_send\nclick main_menu_button_3");
		// The second form fills all three fields and ticks the newsletter box, and on reopening
		// every value is still there.
		assertEquals("a@b.c", text(R.id.profile_input_mail));
		assertEquals("pw", text(R.id.profile_input_pass));
		assertEquals("Nick", text(R.id.profile_input_nick));
		assertTrue(((CheckBox) host.main.findViewById(R.id.profile_checkbox_newsletter)).isChecked());
	}

	@Test
	public void tokenPurchaseComesBackUnpaid() throws Exception {
		host.start();
		host.toPortal();
		Vector<Boolean> paid = new Vector<>();
		int credits = Shop.getCredits();
		// paid::add records each answer of the purchase callback; exactly one answer, false, is
		// expected, and the credits must not change.
		host.main.gm.wc.buyVirtualGood(host.main.gm.getVirtualGoodId(Shop.getTariff(0)), paid::add);
		host.script("answer 10");
		assertEquals(1, paid.size());
		assertFalse(paid.get(0));
		assertEquals(credits, Shop.getCredits());
	}

	/** A cancelled post is reported as not sent, a completed one as posted. */
	@Test
	public void facebookPostResultIsReported() throws Exception {
		host.start();
		host.toPortal();
		Main.publishStream("", "Race", "Green Valley", "5000", "");
		// Polls for up to 5000 ms. With the switch off, the Facebook dialog calls onCancel, so the
		// message must be strings[2].
		host.waitFor(() -> host.main.gm._message != null, 5000);
		assertEquals(GameLogic.strings[2], host.main.gm._message);
		// With this on, authorize and dialog call onComplete. The flag is static, so the finally
		// block resets it.
		Facebook.setSignInCompletes(true);
		try {
			Main.publishStream("", "Race", "Green Valley", "5000", "");
			// Waits for strings[1] in particular, because _message may still hold strings[2] from
			// the first post.
			host.waitFor(() -> GameLogic.strings[1].equals(host.main.gm._message), 5000);
			assertEquals(GameLogic.strings[1], host.main.gm._message);
		} finally {
			Facebook.setSignInCompletes(false);
		}
	}

	@Test
	public void tapjoyWithNoPointsSpendsNone() {
		// Needs no game host: a TapJoy is built bare and given a listener that records every
		// spend.
		Vector<Integer> spent = new Vector<>();
		TapJoy tapJoy = new TapJoy();
		tapJoy.addListener(new TapJoyListener() {
			public void notifyPointsChecked(int points) {
				assertEquals(0, points);
			}

			public void notifyPointsSpent(int points) {
				spent.add(points);
			}
		});
		// The checked points must be 0, and spending 5 must never call notifyPointsSpent.
		tapJoy.checkPoints();
		tapJoy.spendPoints(5);
		assertTrue(spent.isEmpty());
	}
}
