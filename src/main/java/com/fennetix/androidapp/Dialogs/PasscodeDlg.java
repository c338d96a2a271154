/*
 * Shows a full-screen PIN pad of up to eight digits and acts on the entry according to mode: take
 * a new passcode and ask for it again, confirm it against the first entry, check it against the
 * stored one, or check it and then clear it. The digit and backspace handlers edit the input
 * string and call updateDots, which redraws the dots and shows the Set button only from four
 * digits up. onClickSet reads mode, failCount and the passcode loaded from key "pw" of the "prefs"
 * file in onCreate. It writes results back to prefs, reports to listener and posts a
 * DelayedCallback. Views must be bound in onCreate before any other method touches them.
 */
package com.fennetix.androidapp.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fennetix.v9.androidapp.R;

import callbacks.DelayedCallback;

/**
 * Keeps all dialog state in public fields; mode is read in onCreate and again on each Set press,
 * so it drives both the labels and the action.
 */
public class PasscodeDlg extends Dialog {

    /**
     * onResult(true) follows a successful confirm, enter or release. onResult(false) follows the
     * third unsuccessful Set press or the logout button.
     */
    public interface ResultListener {
        public void onResult(boolean ok);
    }

    /**
     * May stay null; every call site checks it before reporting.
     */
    public ResultListener listener;
    /**
     * A Set press in mode 0 moves the dialog to mode 1, so one dialog runs set-then-confirm in two
     * steps. Mode 3 shows the enter title and button text, because onCreate's switch has no case
     * 3.
     */
    public int mode = 0; // 0 : Set            1: Confirm            3: Release            other: Enter

    public Context context;
    /**
     * Assigned in onCreate; onClickSet writes key "pw" through it.
     */
    public SharedPreferences prefs;

    @BindView(R.id.dlg_pass_title) public TextView txt_title;
    @BindView(R.id.unlock_logoutBtn) public TextView btn_logout;
    @BindView(R.id.unlock_backbtn) public TextView btn_back;
    @BindView(R.id.unlock_iv_pin1) public ImageView iv_pin1;
    @BindView(R.id.unlock_iv_pin2) public ImageView iv_pin2;
    @BindView(R.id.unlock_iv_pin3) public ImageView iv_pin3;
    @BindView(R.id.unlock_iv_pin4) public ImageView iv_pin4;
    @BindView(R.id.unlock_iv_pin5) public ImageView iv_pin5;
    @BindView(R.id.unlock_iv_pin6) public ImageView iv_pin6;
    @BindView(R.id.unlock_iv_pin7) public ImageView iv_pin7;
    @BindView(R.id.unlock_iv_pin8) public ImageView iv_pin8;

    @BindView(R.id.unlock_tv_one) public TextView tv_one;
    @BindView(R.id.unlock_tv_two) public TextView tv_two;
    @BindView(R.id.unlock_tv_three) public TextView tv_three;
    @BindView(R.id.unlock_tv_four) public TextView tv_four;
    @BindView(R.id.unlock_tv_five) public TextView tv_five;
    @BindView(R.id.unlock_tv_six) public TextView tv_six;
    @BindView(R.id.unlock_tv_seven) public TextView tv_seven;
    @BindView(R.id.unlock_tv_eight) public TextView tv_eight;
    @BindView(R.id.unlock_tv_nine) public TextView tv_nine;
    @BindView(R.id.unlock_tv_zero) public TextView tv_zero;



    @BindView(R.id.unlock_setbtn) public TextView btn_set;

    /**
     * Counts presses of Set in this dialog that neither take the first entry nor succeed.
     */
    public int failCount = 0;
    /**
     * passcode holds the stored value from onCreate, or the first entry once mode 0 advances;
     * input holds the digits typed so far, at most eight because of the guard in each digit
     * handler.
     */
    public String passcode = "", input = "";

    /**
     * Tied to the main looper, so the delayed callbacks run on the UI thread 250 ms after the
     * listener has been called.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public PasscodeDlg(Context context, int mode) {
        // The fullscreen no-title theme is fixed here at construction.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.context = context;
        this.mode = mode;
    }
    /**
     * Called when the dialog is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_passcode);

        // The same file and key that onClickSet writes, so a passcode saved by one dialog is read
        // by later ones.
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Must come before any use of the @BindView fields; the binding class for PasscodeDlg
        // fills them from the decor view and wires the click handlers.
        ButterKnife.bind(this, getWindow().getDecorView());

        // Empty when nothing is stored under "pw".
        passcode = prefs.getString("pw", "");

        switch(mode) {
            case 0:
                txt_title.setText(R.string.dlg_passcode_set);
                btn_set.setText(R.string.btn_set_pin);
                break;
            case 1:
                txt_title.setText(R.string.dlg_passcode_confirm);
                btn_set.setText(R.string.btn_confirm);
                break;
            default:
                txt_title.setText(R.string.dlg_passcode_enter);
                btn_set.setText(R.string.btn_enter);
                break;
        }

        // Starts with no digits and no failures; updateDots then draws four empty dots and hides
        // Set.
        failCount = 0;
        input = "";
        btn_set.setAlpha(0f);
        btn_set.setEnabled(false);
        // The back key and outside touches do not close the dialog; only logout calls dismiss
        // directly.
        setCancelable(false);

        updateDots();
    }

    /**
     * Redraws from input.length() alone. Dots 1 to 4 are always visible and switch between empty
     * and filled, while dots 5 to 8 are always filled and only appear once the length reaches
     * them. The newest dot gets the fade-in. Example: length 6 fills dots 1 to 4, shows dots 5 and
     * 6, animates dot 6 and enables Set.
     */
    public final void updateDots() {
        iv_pin1.setImageResource(R.drawable.empty_dot);
        iv_pin2.setImageResource(R.drawable.empty_dot);
        iv_pin3.setImageResource(R.drawable.empty_dot);
        iv_pin4.setImageResource(R.drawable.empty_dot);

        iv_pin5.setImageResource(R.drawable.filled_dot);
        iv_pin6.setImageResource(R.drawable.filled_dot);
        iv_pin7.setImageResource(R.drawable.filled_dot);
        iv_pin8.setImageResource(R.drawable.filled_dot);

        iv_pin5.setVisibility(View.GONE);
        iv_pin6.setVisibility(View.GONE);
        iv_pin7.setVisibility(View.GONE);
        iv_pin8.setVisibility(View.GONE);

        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        // Length 0 matches no branch, which leaves four empty dots and no animation.
        if( input.length() == 1 ) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin1.setAnimation(anim);
        } else if( input.length() == 2 ) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin2.setAnimation(anim);
        } else if( input.length() == 3 ) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin3.setAnimation(anim);
        } else if( input.length() == 4 ) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin4.setAnimation(anim);
        } else if( input.length() == 5 ) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin5.setVisibility(View.VISIBLE);
            iv_pin5.setAnimation(anim);
        } else if( input.length() == 6 ) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin5.setVisibility(View.VISIBLE);
            iv_pin6.setVisibility(View.VISIBLE);
            iv_pin6.setAnimation(anim);
        } else if( input.length() == 7 ) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin5.setVisibility(View.VISIBLE);
            iv_pin6.setVisibility(View.VISIBLE);
            iv_pin7.setVisibility(View.VISIBLE);
            iv_pin7.setAnimation(anim);
        } else if( input.length() == 8 ) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin5.setVisibility(View.VISIBLE);
            iv_pin6.setVisibility(View.VISIBLE);
            iv_pin7.setVisibility(View.VISIBLE);
            iv_pin8.setVisibility(View.VISIBLE);
            iv_pin8.setAnimation(anim);
        }

        // Set becomes visible and clickable from four digits, so every submitted entry has 4 to 8
        // digits.
        if( input.length() > 3 ) {
            btn_set.setAlpha(1f);
            btn_set.setEnabled(true);
        } else {
            btn_set.setAlpha(0f);
            btn_set.setEnabled(false);
        }
    }

    @OnClick(R.id.unlock_tv_one)
    public void onClickOne() {
        // Caps input at eight digits; each digit handler below repeats this guard, append and
        // redraw.
        if( input.length() >= 8 )
            return;

        input += "1";
        updateDots();
    }

    @OnClick(R.id.unlock_tv_two)
    public void onClickTwo() {
        if( input.length() >= 8 )
            return;

        input += "2";
        updateDots();
    }

    @OnClick(R.id.unlock_tv_three)
    public void onClickThree() {
        if( input.length() >= 8 )
            return;

        input += "3";
        updateDots();
    }

    @OnClick(R.id.unlock_tv_four)
    public void onClickFour() {
        if( input.length() >= 8 )
            return;

        input += "4";
        updateDots();
    }

    @OnClick(R.id.unlock_tv_five)
    public void onClickFive() {
        if( input.length() >= 8 )
            return;

        input += "5";
        updateDots();
    }

    @OnClick(R.id.unlock_tv_six)
    public void onClickSix() {
        if( input.length() >= 8 )
            return;

        input += "6";
        updateDots();
    }

    @OnClick(R.id.unlock_tv_seven)
    public void onClickSeven() {
        if( input.length() >= 8 )
            return;

        input += "7";
        updateDots();
    }

    @OnClick(R.id.unlock_tv_eight)
    public void onClickEight() {
        if( input.length() >= 8 )
            return;

        input += "8";
        updateDots();
    }

    @OnClick(R.id.unlock_tv_nine)
    public void onClickNine() {
        if( input.length() >= 8 )
            return;

        input += "9";
        updateDots();
    }

    @OnClick(R.id.unlock_tv_zero)
    public void onClickZero() {
        if( input.length() >= 8 )
            return;

        input += "0";
        updateDots();
    }

    @OnClick(R.id.unlock_backbtn)
    public void onClickBackSpace() {
        // Does nothing on empty input.
        if( input.length() > 0 ) {
            input = input.substring(0, input.length() - 1);
            updateDots();
        }
    }

    @OnClick(R.id.unlock_setbtn)
    public void onClickSet() {
        switch(mode) {
            // failCount is zeroed here, and the set step returns before the increment.
            case 0: // Set
                // Keeps the first entry only in memory; nothing is written to prefs until the
                // confirm step matches.
                passcode = input;
                mode = 1;

                txt_title.setText(R.string.dlg_passcode_confirm);
                btn_set.setText(R.string.btn_confirm);
                input = "";
                failCount = 0;
                updateDots();
                return;
            case 1: // Set - Confirm
                // When the lengths differ, neither inner branch runs: there is no toast, input is
                // kept, and control falls through to the failure count below.
                if( passcode.length() == input.length() ) {
                    if( !passcode.equals(input) ) {
                        Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                        input = "";
                        updateDots();
                    } else {
                        // set passcode
                        prefs.edit().putString("pw", input).apply();
                        Toast.makeText(context, "Passcode has been installed.", Toast.LENGTH_SHORT).show();
                        if( listener != null )
                            listener.onResult(true);
                        // Code 0 is posted after a successful confirm or release; code 1 is posted
                        // after a successful enter and after the third failure.
                        handler.postDelayed(new DelayedCallback(PasscodeDlg.this, 0), 250);
                        return;
                    }
                }
                break;
            default: // Enter
                // Compares length and then content. Example: stored "1234" and input "12345" fail
                // on length, show the toast and clear the input.
                if( passcode.length() == input.length() && passcode.equals(input)) {
                    if( listener != null )
                        listener.onResult(true);
                    handler.postDelayed(new DelayedCallback(PasscodeDlg.this, 1), 250);
                    return;
                } else {
                    Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                    input = "";
                    updateDots();
                }
                break;
            // Placed after default, but Java still matches mode 3 here; only other values reach
            // default.
            case 3: // Release
                if( passcode.length() == input.length() && passcode.equals(input)) {
                    // Clears the passcode by storing an empty string, which onCreate then reads
                    // back as empty.
                    prefs.edit().putString("pw", "").apply();
                    Toast.makeText(context, "Passcode has been released.", Toast.LENGTH_SHORT).show();
                    if( listener != null )
                        listener.onResult(true);
                    handler.postDelayed(new DelayedCallback(PasscodeDlg.this, 0), 250);
                    return;
                } else {
                    Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                    input = "";
                    updateDots();
                }
                break;
        }

        // Runs after every branch but the set step and the successful ones. The third such
        // press in one dialog reports false and posts callback code 1.
        failCount ++;
        // Example: three wrong enter attempts give failCount 1, 2 and 3, and only the third passes
        // this test. failCount is not reset, so each further wrong press reports false again.
        if( failCount > 2 ) {
            if( listener != null )
                listener.onResult(false);
            Toast.makeText(context, "Failed enter passcode", Toast.LENGTH_SHORT).show();
            handler.postDelayed(new DelayedCallback(PasscodeDlg.this, 1), 250);
        }
    }

    @OnClick(R.id.unlock_logoutBtn)
    public void onClickLogout() {
        if( listener != null )
            listener.onResult(false);

        // Unlike the other exits, this dismisses at once instead of posting a delayed callback.
        dismiss();
    }


}
