package com.fennetix.androidapp.Dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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

import com.fennetix.androidapp.Activities.StatusActivity;
import com.fennetix.v9.androidapp.R;

/**
 * Full-screen PIN pad. MODE_SET (0) takes a new code, mode 1 confirms it and stores it under "pw",
 * mode 3 clears it, and any other mode checks the entry against the stored code.
 */
public class PasscodeDialog extends Dialog {

    public static final int MODE_SET = 0;
    @BindView
    @SuppressLint("NonConstantResourceId")
    public TextView btn_set;

    @BindView
    @SuppressLint("NonConstantResourceId")
    public TextView btnForgotPasscode;

    @BindView
    @SuppressLint("NonConstantResourceId")
    public ImageView iv_pin1;

    @BindView
    @SuppressLint("NonConstantResourceId")
    public ImageView iv_pin2;

    @BindView
    @SuppressLint("NonConstantResourceId")
    public ImageView iv_pin3;

    @BindView
    @SuppressLint("NonConstantResourceId")
    public ImageView iv_pin4;

    @BindView
    @SuppressLint("NonConstantResourceId")
    public ImageView iv_pin5;

    @BindView
    @SuppressLint("NonConstantResourceId")
    public ImageView iv_pin6;

    @BindView
    @SuppressLint("NonConstantResourceId")
    public ImageView iv_pin7;

    @BindView
    @SuppressLint("NonConstantResourceId")
    public ImageView iv_pin8;

    @BindView
    @SuppressLint("NonConstantResourceId")
    public TextView txt_title;

    public Context context;
    /**
     * Counts submits that reach the shared failure check. Reset to 0 in onCreate.
     */
    public int failedAttempts = 0;
    public int mode;
    /**
     * Loaded from "pw" in onCreate. In MODE_SET it is replaced by the first entry until that entry
     * is confirmed.
     */
    public String savedPasscode = "";
    public String enteredPasscode = "";
    public PasscodeListener listener;
    /**
     * Dismissal is posted here 250 ms after a result, on the main thread, rather than done at
     * once.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public PasscodeDialog(StatusActivity context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.context = context;
        // Starts in entry mode. Any other mode must be assigned before the dialog is first shown,
        // since onCreate reads mode to choose the title and button text.
        mode = 2;  // 입력
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_passcode);
        ButterKnife.bind(this);

        // Empty when no passcode is stored, including after mode 3 removes the key.
        savedPasscode = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("pw", "");

        switch (mode) {
            case MODE_SET:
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
        }
        failedAttempts = 0;
        enteredPasscode = "";
        // Submit starts hidden and disabled. updatePinDots enables it from four digits on.
        btn_set.setAlpha(0.0f);
        btn_set.setEnabled(false);
        // Back and outside taps cannot close it. The only exits are success, too many failures, or
        // logout.
        setCancelable(false);
        updatePinDots();

        btnForgotPasscode.setOnClickListener(view -> {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getContext(), "Error Forgotten", Toast.LENGTH_SHORT).show());
        });
    }

    /**
     * Redraws the eight dots from the entry length. Dots 1-4 stay visible and fill one by one.
     * Dots 5-8 are already filled and only become visible when reached. Only the newest dot fades
     * in. Example: length 6 gives dots 1-4 filled, 5-6 shown, 7-8 gone.
     */
    public final void updatePinDots() {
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

        if (enteredPasscode.length() == 1) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin1.setAnimation(anim);
        }else if (enteredPasscode.length() == 2) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin2.setAnimation(anim);
        }else if (enteredPasscode.length() == 3) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin3.setAnimation(anim);
        }else if (enteredPasscode.length() == 4) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin4.setAnimation(anim);
        }else if (enteredPasscode.length() == 5) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin5.setVisibility(View.VISIBLE);
            iv_pin5.setAnimation(anim);
        }else if (enteredPasscode.length() == 6) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin5.setVisibility(View.VISIBLE);
            iv_pin6.setVisibility(View.VISIBLE);
            iv_pin6.setAnimation(anim);
        }else if (enteredPasscode.length() == 7) {
            iv_pin1.setImageResource(R.drawable.filled_dot);
            iv_pin2.setImageResource(R.drawable.filled_dot);
            iv_pin3.setImageResource(R.drawable.filled_dot);
            iv_pin4.setImageResource(R.drawable.filled_dot);
            iv_pin5.setVisibility(View.VISIBLE);
            iv_pin6.setVisibility(View.VISIBLE);
            iv_pin7.setVisibility(View.VISIBLE);
            iv_pin7.setAnimation(anim);
        }else if (enteredPasscode.length() == 8) {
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

        // Submit is usable only at 4 to 8 digits; the digit handlers cap entry at 8.
        if(enteredPasscode.length() > 3) {
            btn_set.setAlpha(1.0f);
            btn_set.setEnabled(true);
        } else {
            btn_set.setAlpha(0.0f);
            btn_set.setEnabled(false);
        }
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickSet() {
        switch (mode) {
            case MODE_SET:  // 설정, 확인
                // The first entry is kept in memory only. Nothing is written until it is confirmed
                // in mode 1.
                savedPasscode = enteredPasscode;
                mode = 1;
                txt_title.setText(R.string.dlg_passcode_confirm);
                btn_set.setText(R.string.btn_confirm);
                enteredPasscode = "";
                failedAttempts = 0;  // 입력 갯수
                updatePinDots();
                return;
            case 1:   // 확인
                // An entry of a different length gets no message and is not cleared.
                if (savedPasscode.length() == enteredPasscode.length()) {
                    if (!savedPasscode.equals(enteredPasscode)) {
                        Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                        enteredPasscode = "";
                        updatePinDots();
                    } else {
                        // Only a matching confirmation is persisted. This branch returns before
                        // the failure counter.
                        getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("pw", enteredPasscode).apply();
                        Toast.makeText(context, "Passcode has been installed.", Toast.LENGTH_SHORT).show();
                        if (listener != null) listener.onResult(true);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, 250);
                        return;
                    }
                }
                break;
            case 3:   // 해제
                if (savedPasscode.length() != enteredPasscode.length() || !savedPasscode.equals(enteredPasscode)) {
                    Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                    enteredPasscode = "";
                    updatePinDots();
                } else {
                    // Storing null removes the "pw" key, so later loads fall back to "".
                    getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("pw", null).apply();
                    Toast.makeText(context, "Passcode has been released.", Toast.LENGTH_SHORT).show();
                    if (listener != null) listener.onResult(true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 250);
                    return;
                }
                break;
            default:   // 입력
                if (savedPasscode.length() != enteredPasscode.length() || !savedPasscode.equals(enteredPasscode)) {  // 입력 다르거나 입력 갯수 적을시 ..
                    Toast.makeText(context, "Please enter the correct passcode again.", Toast.LENGTH_SHORT).show();
                    enteredPasscode = "";
                    updatePinDots();
                } else {
                    if (listener != null) listener.onResult(true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 250);
                    return;
                }
                break;
        }
        // The set step and successful checks in modes 1 and 3 and the default mode return before
        // this point. When the count passes 2, false is reported and the dialog closes.
        failedAttempts++;
        if (failedAttempts > 2) {  // 3번 실패시 종료
            if(listener != null) listener.onResult(false);
            Toast.makeText(context, "Failed enter passcode", Toast.LENGTH_SHORT).show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 250);
        }
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickLogout() {
        // Logout reports false and closes at once, without the 250 ms delay.
        if (listener != null) listener.onResult(false);
        dismiss();
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickOne() {
        // Caps entry at eight digits, one per dot. The same guard is in every digit handler.
        if (enteredPasscode.length() >= 8) return;
        enteredPasscode += "1";
        updatePinDots();
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickTwo() {
        if (enteredPasscode.length() >= 8) return;
        enteredPasscode += "2";
        updatePinDots();
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickThree() {
        if (enteredPasscode.length() >= 8) return;
        enteredPasscode += "3";
        updatePinDots();
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickFour() {
        if (enteredPasscode.length() >= 8) return;
        enteredPasscode += "4";
        updatePinDots();
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickFive() {
        if (enteredPasscode.length() >= 8) return;
        enteredPasscode += "5";
        updatePinDots();
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickSix() {
        if (enteredPasscode.length() >= 8) return;
        enteredPasscode += "6";
        updatePinDots();
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickSeven() {
        if (enteredPasscode.length() >= 8) return;
        enteredPasscode += "7";
        updatePinDots();
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickEight() {
        if (enteredPasscode.length() >= 8) return;
        enteredPasscode += "8";
        updatePinDots();
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickNine() {
        if (enteredPasscode.length() >= 8) return;
        enteredPasscode += "9";
        updatePinDots();
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickZero() {
        if (enteredPasscode.length() >= 8) return;
        enteredPasscode += "0";
        updatePinDots();
    }

    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onClickBackSpace() {
        // Backspace on an empty entry does nothing.
        if (enteredPasscode.length() > 0) {
            enteredPasscode = enteredPasscode.substring(0, enteredPasscode.length() - 1);
            updatePinDots();
        }
    }

    /**
     * Receives true after a successful set, clear or entry. Receives false on logout or once
     * failures pass the limit.
     */
    public interface PasscodeListener {

        void onResult(boolean result);
    }
}
