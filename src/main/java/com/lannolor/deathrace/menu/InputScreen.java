/*
 * Asks the player for a nickname in an Android dialog and reports the result through getState and
 * getNickname. show hands this view to Main and resets the state to STATE_DEFAULT. showMe builds
 * the dialog with a field that accepts only letters and digits, prefilled with the stored
 * nickname. Pressing OK with text stores the trimmed text, sets STATE_OK and hides the view; blank
 * text opens the dialog again.
 */
package com.lannolor.deathrace.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannolor.agave.Main;
import com.lannolor.agave.MyView;
import com.lannolor.deathrace.GameLogic;

public class InputScreen implements MyView {

	public static final int STATE_OK = 1;
    public static final int STATE_BACK = 2;
    private static final int STATE_DEFAULT = 0;
    private int _state;

    private AlertDialog alert;

	private String _nickname;

	private String _lblText;
	private String _lblOk;
	private String _lblBack;

    public InputScreen(String title) {
    }

    public InputScreen(Context context, String title, String lblText, String lblOk, String lblBack) {
        this(title);
        init(context, lblText, lblOk, lblBack);
    }

    public void init(Context context, String lblText, String lblOk, String lblBack) {
        _lblText = lblText;
        _lblOk = lblOk;
        _lblBack = lblBack;

    }

    private void onOk(String text) {
        // The dialog closes when its button is pressed, so blank input reopens it rather than
        // leaving the screen without a result.
        if (text.equals("") || text.trim().length() <= 0) {
            showMe();
        } else {
			_state = STATE_OK;
			_nickname = text.trim();
			hide();
        }
    }

    private void onCancel(String text) {
        _state = STATE_BACK;

        hide();
    }

    public void showMe() {
        Log.i("InputScreen","show alert");
        // Returning "" drops the whole inserted chunk when any character in it is not a letter or
        // digit, so pasting "ab c" adds nothing; returning null keeps the input unchanged.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
    	Main main = Main.getInstance();
    	Context context = main.context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
		// Prefills with the stored nickname, which setNickname never leaves null.
		input.setText(_nickname);
        input.setWidth(GameLogic.width*3/4);

        input.setFilters(new InputFilter[]{filter});
        TextView enterNickString = new TextView(context);
        enterNickString.setText(GameLogic.strings[96]);
        enterNickString.setGravity(Gravity.CENTER);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(enterNickString);
        layout.addView(input);
        builder.setView(layout);
        builder.setPositiveButton(_lblOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();
				onOk(value);
            }
        });
		// Back cannot close the dialog, so pressing OK with a non-blank name is the only way out.
		builder.setCancelable(false);
        alert = builder.create();
        alert.show();
    }

    public void hideMe() {
        Log.i("InputScreen","hide alert");
        // Needs an earlier showMe, which creates alert.
        alert.dismiss();
    }

	public void show() {
		Main main = Main.getInstance();
        main.showDialog(this);
        // Reset after handing over to Main, so a caller polling getState sees STATE_DEFAULT until
        // OK succeeds.
        _state = STATE_DEFAULT;
    }

	public void hide() {
		Main main = Main.getInstance();
        main.hideDialog(this);
    }

    public int getState() {
        return _state;
    }

	public String getNickname() {
		return _nickname;
	}

	public void setNickname(String nick) {
		_nickname = nick == null ? "" : nick;
    }
}
