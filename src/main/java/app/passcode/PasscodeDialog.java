/*
 * Shows a full-screen numeric keypad for setting, confirming, checking or removing a passcode of
 * up to eight digits, drawn as dots. The stage field selects the flow: 0 and 1 take a new passcode
 * and its confirmation, and other values check an entry against the stored passcode.
 * PasscodeKeypadListener instances wired in onCreate drive the dialog by calling appendDigit and
 * by reading and writing enteredPasscode, firstPasscode, stage and locked. Failed checks are
 * counted in the "prefs" preferences, and the fifth one stores a 30-second lockout end time and
 * starts a countdown that re-posts CountdownTick on the main-thread handler each second. Because
 * the end time is persisted, a dialog created later in stage 2 or 3 resumes whatever lockout
 * remains.
 */
package app.passcode;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.bindings.PasscodeViews;
import app.dns.CommonUtils;
import app.solvinix.DnsGuidanceUtils;

public final class PasscodeDialog extends Dialog {
    /**
     * Holds the first entry during set-up, and stage 1 compares the second entry against it. It
     * stays empty until Done is pressed in stage 0.
     */
    public String firstPasscode = "";
    /**
     * Bound in onCreate and null before it, so every method that touches the UI, updateDots
     * included, must run after onCreate.
     */
    public PasscodeViews views;
    /**
     * Digits typed so far, at most eight. appendDigit grows it, the delete key trims its last
     * char, and it is reset to empty after each submission that leaves the dialog open.
     */
    public String enteredPasscode = "";
    /**
     * Assigned in onCreate from the private "prefs" file. clearLockout, recordFailedAttempt and
     * startLockoutCountdown all read it, so they fail if called before onCreate.
     */
    public SharedPreferences prefs;
    /**
     * Bound to the main looper so CountdownTick and the listener's delayed SwitchRunnable run on
     * the UI thread, where the views may be changed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a lockout runs. appendDigit, the Done key and the delete key do nothing while it
     * is set, but Cancel and the admin key still work. startLockoutCountdown at zero and
     * clearLockout reset it to false.
     */
    public boolean locked = false;
    /**
     * Set by the caller and told true on success or false on Cancel; when it is null, results are
     * simply not reported.
     */
    public PasscodeResultListener listener;
    /**
     * The most recently posted countdown tick, kept so clearLockout, dismiss and the next
     * countdown step can remove it from the handler.
     */
    public CountdownTick lockoutTask = null;
    /**
     * Context given to the constructor; it supplies the preferences, the dot animation and,
     * through the listener, the toasts.
     */
    public final Context context;
    /**
     * Flow selector: 0 enters a new passcode, 1 confirms it, 3 removes the stored passcode, and
     * any other value, including the constructor default 2, verifies. The title and done labels
     * are chosen from it only in onCreate, so a later change must update those labels by hand, as
     * the listener does when it moves from 0 to 1.
     */
    public int stage;

    /**
     * Redraws the dot row from the length of enteredPasscode. It first resets dots 1-4 to one
     * drawable, sets dots 5-8 to a second drawable and hides them. The length branch then gives
     * dots up to that length the second drawable, shows dots 5-8 as needed and animates only the
     * newest dot. For example, length 6 updates dots 1-4, shows dots 5 and 6 and animates dot 6.
     * Length 0 matches no branch, and lengths above 8 cannot occur because appendDigit stops at
     * eight.
     */
    public final void updateDots() {
        views.dot1.setImageResource(2131230857);
        views.dot2.setImageResource(2131230857);
        views.dot3.setImageResource(2131230857);
        views.dot4.setImageResource(2131230857);
        views.dot5.setImageResource(2131230859);
        views.dot6.setImageResource(2131230859);
        views.dot7.setImageResource(2131230859);
        views.dot8.setImageResource(2131230859);
        // Dots 5 to 8 start hidden, so an entry of four digits or fewer shows four dots and longer
        // entries extend the row.
        views.dot5.setVisibility(View.GONE);
        views.dot6.setVisibility(View.GONE);
        views.dot7.setVisibility(View.GONE);
        views.dot8.setVisibility(View.GONE);

        Animation anim = AnimationUtils.loadAnimation(context, 2130771996);
        if (enteredPasscode.length() == 1) {
            views.dot1.setImageResource(2131230859);
            views.dot1.setAnimation(anim);
        } else if (enteredPasscode.length() == 2) {
            views.dot1.setImageResource(2131230859);
            views.dot2.setImageResource(2131230859);
            views.dot2.setAnimation(anim);
        } else if (enteredPasscode.length() == 3) {
            views.dot1.setImageResource(2131230859);
            views.dot2.setImageResource(2131230859);
            views.dot3.setImageResource(2131230859);
            views.dot3.setAnimation(anim);
        } else if (enteredPasscode.length() == 4) {
            views.dot1.setImageResource(2131230859);
            views.dot2.setImageResource(2131230859);
            views.dot3.setImageResource(2131230859);
            views.dot4.setImageResource(2131230859);
            views.dot4.setAnimation(anim);
        } else if (enteredPasscode.length() == 5) {
            views.dot1.setImageResource(2131230859);
            views.dot2.setImageResource(2131230859);
            views.dot3.setImageResource(2131230859);
            views.dot4.setImageResource(2131230859);
            views.dot5.setVisibility(View.VISIBLE);
            views.dot5.setAnimation(anim);
        } else if (enteredPasscode.length() == 6) {
            views.dot1.setImageResource(2131230859);
            views.dot2.setImageResource(2131230859);
            views.dot3.setImageResource(2131230859);
            views.dot4.setImageResource(2131230859);
            views.dot5.setVisibility(View.VISIBLE);
            views.dot6.setVisibility(View.VISIBLE);
            views.dot6.setAnimation(anim);
        } else if (enteredPasscode.length() == 7) {
            views.dot1.setImageResource(2131230859);
            views.dot2.setImageResource(2131230859);
            views.dot3.setImageResource(2131230859);
            views.dot4.setImageResource(2131230859);
            views.dot5.setVisibility(View.VISIBLE);
            views.dot6.setVisibility(View.VISIBLE);
            views.dot7.setVisibility(View.VISIBLE);
            views.dot7.setAnimation(anim);
        } else if (enteredPasscode.length() == 8) {
            views.dot1.setImageResource(2131230859);
            views.dot2.setImageResource(2131230859);
            views.dot3.setImageResource(2131230859);
            views.dot4.setImageResource(2131230859);
            views.dot5.setVisibility(View.VISIBLE);
            views.dot6.setVisibility(View.VISIBLE);
            views.dot7.setVisibility(View.VISIBLE);
            views.dot8.setVisibility(View.VISIBLE);
            views.dot8.setAnimation(anim);
        }

        // The done button is only usable from four digits on
        if (enteredPasscode.length() > 3) {
            views.doneButton.setAlpha(1f);
            views.doneButton.setEnabled(true);
        } else {
            // Alpha 0 hides the button as well as disabling it, so below four digits it is neither
            // visible nor clickable.
            views.doneButton.setAlpha(0f);
            views.doneButton.setEnabled(false);
        }
    }

    /**
     * Adds one keypad digit and redraws the dots. Input is dropped while locked or once eight
     * digits are present, which caps enteredPasscode at eight chars and keeps updateDots within
     * its branches.
     */
    public final void appendDigit(String digit) {
        if (locked) return;
        if (enteredPasscode.length() >= 8) return;
        enteredPasscode += digit;
        updateDots();
    }

    /**
     * Resets the failure count and the stored lockout end, removes any pending countdown tick and
     * unlocks the keypad. The listener calls it after a correct passcode, and DebugVerifyCallback
     * calls it after a valid admin key.
     */
    public final void clearLockout() {
        prefs.edit()
                .remove("pin_attempts")
                .remove("pin_lockout_until")
                .apply();
        if (lockoutTask != null) {
            handler.removeCallbacks(lockoutTask);
        }
        locked = false;
    }



    /**
     * Counts one more failed check in "pin_attempts". From the fifth failure on, it stores now
     * plus 30000 ms as the lockout end, sets locked and starts the countdown at 30000 ms. Earlier
     * failures only save the new count. Locking does not reset the counter, but
     * startLockoutCountdown removes it when the countdown reaches zero, so after a lockout five
     * new failures are needed to lock again.
     */
    public final void recordFailedAttempt() {
        int attempts = prefs.getInt("pin_attempts", 0) + 1;
        SharedPreferences.Editor edit = prefs.edit().putInt("pin_attempts", attempts);
        // Five failed attempts lock the keypad for 30 seconds
        if (attempts >= 5) {
            long lockUntil = System.currentTimeMillis() + 30000L;
            // apply() writes in the background, and the locked flag set right after it is what
            // blocks keypad input at once.
            edit.putLong("pin_lockout_until", lockUntil).apply();
            locked = true;
            startLockoutCountdown(30000L);
        } else {
            edit.apply();
        }
    }

    @Override
    public final void dismiss() {
        // Removes the pending tick before closing, so no CountdownTick updates a dismissed dialog.
        // The stored lockout end is kept, so a dialog created later can resume it.
        if (lockoutTask != null) handler.removeCallbacks(lockoutTask);
        super.dismiss();
    }

    /**
     * Shows the remaining lockout time and schedules the next step. Each CountdownTick calls back
     * here with its own value minus 1000 one second later, so a 30000 start leads to calls with
     * 30000, 29000 and so on down to 1000 and then 0. At zero or below it unlocks, restores the
     * same title string that onCreate uses for the default stage and deletes both lockout keys.
     * Any earlier tick is removed first, so only one chain of ticks runs at a time.
     */
    public final void startLockoutCountdown(long millis) {
        if (lockoutTask != null) handler.removeCallbacks(lockoutTask);
        if (millis <= 0) {
            locked = false;
            views.titleText.setText(2131820617);
            prefs.edit()
                    .remove("pin_attempts")
                    .remove("pin_lockout_until")
                    .apply();
            return;
        }
        // Rounds up to whole seconds: a resumed remainder of 12001 ms gives (12001 + 999) / 1000 =
        // 13, so it shows 13s, and 1 ms shows 1s.
        long seconds = (millis + 999) / 1000;
        views.titleText.setText("Too many attempts — " + seconds + "s");
        lockoutTask = new CountdownTick(this, millis);
        // The tick carries a remaining duration and not a clock time, so each step subtracts
        // exactly 1000 however late the handler runs it, and drift is not corrected against the
        // stored end time.
        handler.postDelayed(lockoutTask, 1000L);
    }

    /**
     * Inflates the keypad layout and resolves each child view by id through nested null checks.
     * When every view is found, it binds them into PasscodeViews, sets the labels for the current
     * stage, resets the entry, wires all keys to PasscodeKeypadListener modes and, in stages 2 and
     * 3, resumes a stored lockout before returning. If any lookup returns null, control falls out
     * of the nesting to the exception at the end.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = this.getLayoutInflater().inflate(2131492926, null);

        // Always holds the id being looked up, so after a failed lookup it names the missing view
        // for the exception message.
        int id;

        // Looks up every required view of the keypad layout
        id = 2131296370;
        TextView adminText = (TextView)CommonUtils.findDescendantView(root, id);
        if (adminText != null) {
            id = 2131296418;
            // Some views are only checked for presence and then discarded; they must exist in the
            // layout but are not bound into PasscodeViews.
            if ((LinearLayout)CommonUtils.findDescendantView(root, id) != null) {
                id = 2131296464;
                TextView titleText = (TextView)CommonUtils.findDescendantView(root, id);
                if (titleText != null) {
                    id = 2131296642;
                    if ((LinearLayout)CommonUtils.findDescendantView(root, id) != null) {
                        id = 2131296676;
                        if ((LinearLayout)CommonUtils.findDescendantView(root, id) != null) {
                            id = 2131296794;
                            if ((TextView)CommonUtils.findDescendantView(root, id) != null) {
                                id = 2131296828;
                                TextView deleteText = (TextView)CommonUtils.findDescendantView(root, id);
                                if (deleteText != null) {
                                    id = 2131296829;
                                    ImageView dot1 = (ImageView)CommonUtils.findDescendantView(root, id);
                                    if (dot1 != null) {
                                        id = 2131296830;
                                        ImageView dot2 = (ImageView)CommonUtils.findDescendantView(root, id);
                                        if (dot2 != null) {
                                            id = 2131296831;
                                            ImageView dot3 = (ImageView)CommonUtils.findDescendantView(root, id);
                                            if (dot3 != null) {
                                                id = 2131296832;
                                                ImageView dot4 = (ImageView)CommonUtils.findDescendantView(root, id);
                                                if (dot4 != null) {
                                                    id = 2131296833;
                                                    ImageView dot5 = (ImageView)CommonUtils.findDescendantView(root, id);
                                                    if (dot5 != null) {
                                                        id = 2131296834;
                                                        ImageView dot6 = (ImageView)CommonUtils.findDescendantView(root, id);
                                                        if (dot6 != null) {
                                                            id = 2131296835;
                                                            ImageView dot7 = (ImageView)CommonUtils.findDescendantView(root, id);
                                                            if (dot7 != null) {
                                                                id = 2131296836;
                                                                ImageView dot8 = (ImageView)CommonUtils.findDescendantView(root, id);
                                                                if (dot8 != null) {
                                                                    id = 2131296837;
                                                                    TextView cancelText = (TextView)CommonUtils.findDescendantView(root, id);
                                                                    if (cancelText != null) {
                                                                        id = 2131296838;
                                                                        TextView doneText = (TextView)CommonUtils.findDescendantView(root, id);
                                                                        if (doneText != null) {
                                                                            id = 2131296839;
                                                                            TextView eight = (TextView)CommonUtils.findDescendantView(root, id);
                                                                            if (eight != null) {
                                                                                id = 2131296840;
                                                                                TextView five = (TextView)CommonUtils.findDescendantView(root, id);
                                                                                if (five != null) {
                                                                                    id = 2131296841;
                                                                                    TextView four = (TextView)CommonUtils.findDescendantView(root, id);
                                                                                    if (four != null) {
                                                                                        id = 2131296842;
                                                                                        TextView nine = (TextView)CommonUtils.findDescendantView(root, id);
                                                                                        if (nine != null) {
                                                                                            id = 2131296843;
                                                                                            TextView one = (TextView)CommonUtils.findDescendantView(root, id);
                                                                                            if (one != null) {
                                                                                                id = 2131296844;
                                                                                                TextView seven = (TextView)CommonUtils.findDescendantView(root, id);
                                                                                                if (seven != null) {
                                                                                                    id = 2131296845;
                                                                                                    TextView six = (TextView)CommonUtils.findDescendantView(root, id);
                                                                                                    if (six != null) {
                                                                                                        id = 2131296846;
                                                                                                        TextView three = (TextView)CommonUtils.findDescendantView(root, id);
                                                                                                        if (three != null) {
                                                                                                            id = 2131296847;
                                                                                                            TextView two = (TextView)CommonUtils.findDescendantView(root, id);
                                                                                                            if (two != null) {
                                                                                                                id = 2131296848;
                                                                                                                TextView zero = (TextView)CommonUtils.findDescendantView(root, id);
                                                                                                                if (zero != null) {
                                                                                                                    // The inflated root is cast to ConstraintLayout, so
                                                                                                                    // the layout's root element must be of that type.
                                                                                                                    ConstraintLayout layout = (ConstraintLayout) root;
                                                                                                                    this.views = new PasscodeViews(layout, adminText, titleText, deleteText, dot1, dot2, dot3, dot4, dot5, dot6, dot7, dot8, cancelText, doneText, eight, five, four, nine, one, seven, six, three, two, zero);
                                                                                                                    this.setContentView(layout);
                                                                                                                    // The only place prefs is assigned; it happens
                                                                                                                    // before the lockout resume below, which reads it.
                                                                                                                    this.prefs = this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                                                                                                    DnsGuidanceUtils.hasPinOrPassword(this.prefs);
                                                                                                                    // Only stages 0 and 1 have their own labels; stage 3
                                                                                                                    // falls into the default case and shows the same
                                                                                                                    // labels as stage 2.
                                                                                                                    switch(this.stage) {
                                                                                                                        case 0:
                                                                                                                            this.views.titleText.setText(2131820618);
                                                                                                                            this.views.doneButton.setText(2131820594);
                                                                                                                            break;
                                                                                                                        case 1:
                                                                                                                            this.views.titleText.setText(2131820615);
                                                                                                                            this.views.doneButton.setText(2131820592);
                                                                                                                            break;
                                                                                                                        default:
                                                                                                                            this.views.titleText.setText(2131820617);
                                                                                                                            this.views.doneButton.setText(2131820593);
                                                                                                                    }

                                                                                                                    // Starts each creation with an empty entry, and the
                                                                                                                    // done button is hidden and disabled to match an
                                                                                                                    // entry below four digits.
                                                                                                                    this.enteredPasscode = "";
                                                                                                                    this.views.doneButton.setAlpha(0.0F);
                                                                                                                    this.views.doneButton.setEnabled(false);
                                                                                                                    // Back and taps outside do not close the keypad, so
                                                                                                                    // leaving it goes through the Cancel key, which
                                                                                                                    // reports false to the listener first.
                                                                                                                    this.setCancelable(false);
                                                                                                                    this.updateDots();
                                                                                                                    // Mode numbers map keys to actions in
                                                                                                                    // PasscodeKeypadListener: 0 is done, 4 admin, 8
                                                                                                                    // delete and 9 cancel, and the rest append digits
                                                                                                                    // out of numeric order. For example, mode 1 appends
                                                                                                                    // 5, mode 10 appends 1 and mode 13 appends 4.
                                                                                                                    this.views.adminButton.setOnClickListener(new PasscodeKeypadListener(this, 4));
                                                                                                                    this.views.doneButton.setOnClickListener(new PasscodeKeypadListener(this, 0));
                                                                                                                    this.views.deleteButton.setOnClickListener(new PasscodeKeypadListener(this, 8));
                                                                                                                    this.views.cancelButton.setOnClickListener(new PasscodeKeypadListener(this, 9));
                                                                                                                    this.views.digitOne.setOnClickListener(new PasscodeKeypadListener(this, 10));
                                                                                                                    this.views.digitTwo.setOnClickListener(new PasscodeKeypadListener(this, 11));
                                                                                                                    this.views.digitThree.setOnClickListener(new PasscodeKeypadListener(this, 12));
                                                                                                                    this.views.digitFour.setOnClickListener(new PasscodeKeypadListener(this, 13));
                                                                                                                    this.views.digitFive.setOnClickListener(new PasscodeKeypadListener(this, 1));
                                                                                                                    this.views.digitSix.setOnClickListener(new PasscodeKeypadListener(this, 2));
                                                                                                                    this.views.digitSeven.setOnClickListener(new PasscodeKeypadListener(this, 3));
                                                                                                                    this.views.digitEight.setOnClickListener(new PasscodeKeypadListener(this, 5));
                                                                                                                    this.views.digitNine.setOnClickListener(new PasscodeKeypadListener(this, 6));
                                                                                                                    this.views.digitZero.setOnClickListener(new PasscodeKeypadListener(this, 7));
                                                                                                                    // Resumes a lockout that is still running
                                                                                                                    if (this.stage == 2 || this.stage == 3) {
                                                                                                                        // A missing key reads as 0, which makes remaining
                                                                                                                        // negative, so nothing is resumed. Stages 0 and 1
                                                                                                                        // skip this check, so a stored lockout does not
                                                                                                                        // block setting a new passcode.
                                                                                                                        long lockUntil = this.prefs.getLong("pin_lockout_until", 0L);
                                                                                                                        long remaining = lockUntil - System.currentTimeMillis();
                                                                                                                        if (remaining > 0L) {
                                                                                                                            this.locked = true;
                                                                                                                            this.startLockoutCountdown(remaining);
                                                                                                                        }
                                                                                                                    }
                                                                                                                    return;
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only after a lookup returned null. getResourceName turns the last id tried into
        // its resource name for the message.
        String resourceName = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Uses a full-screen theme without a title bar and starts in stage 2, the verify flow, unless
     * the caller changes stage before onCreate runs.
     */
    public PasscodeDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.context = context;
        this.stage = 2;
    }
}
