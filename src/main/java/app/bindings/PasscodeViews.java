/*
 * Holds the already-found views of the passcode keypad layout so PasscodeDialog can reach them as
 * fields; it has no behaviour of its own, and every field is final and set once by the
 * constructor.
 */
package app.bindings;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * View binding of the keypad layout (dialog_passcode) that PasscodeDialog builds.
 */
public final class PasscodeViews {
    public final ConstraintLayout rootView;
    public final TextView adminButton;
    public final TextView titleText;
    public final TextView deleteButton;
    /**
     * The eight dots are separate fields, not an array, so code that touches them by position has
     * to name each one.
     */
    public final ImageView dot1;
    public final ImageView dot2;
    public final ImageView dot3;
    public final ImageView dot4;
    public final ImageView dot5;
    public final ImageView dot6;
    public final ImageView dot7;
    public final ImageView dot8;
    public final TextView cancelButton;
    public final TextView doneButton;
    public final TextView digitEight;
    public final TextView digitFive;
    public final TextView digitFour;
    public final TextView digitNine;
    public final TextView digitOne;
    public final TextView digitSeven;
    public final TextView digitSix;
    public final TextView digitThree;
    public final TextView digitTwo;
    public final TextView digitZero;

    /**
     * The digit arguments come in alphabetical order of their names (Eight, Five, Four, Nine, One,
     * Seven, Six, Three, Two, Zero), not numeric order; since all are TextViews, passing them in
     * numeric order still compiles but binds each digit field to the wrong key.
     */
    public PasscodeViews(ConstraintLayout rootView, TextView adminButton, TextView titleText, TextView deleteButton,
                         ImageView dot1, ImageView dot2, ImageView dot3, ImageView dot4,
                         ImageView dot5, ImageView dot6, ImageView dot7, ImageView dot8,
                         TextView cancelButton, TextView doneButton, TextView digitEight, TextView digitFive,
                         TextView digitFour, TextView digitNine, TextView digitOne, TextView digitSeven,
                         TextView digitSix, TextView digitThree, TextView digitTwo, TextView digitZero) {
        this.rootView = rootView;
        this.adminButton = adminButton;
        this.titleText = titleText;
        this.deleteButton = deleteButton;
        this.dot1 = dot1;
        this.dot2 = dot2;
        this.dot3 = dot3;
        this.dot4 = dot4;
        this.dot5 = dot5;
        this.dot6 = dot6;
        this.dot7 = dot7;
        this.dot8 = dot8;
        this.cancelButton = cancelButton;
        this.doneButton = doneButton;
        this.digitEight = digitEight;
        this.digitFive = digitFive;
        this.digitFour = digitFour;
        this.digitNine = digitNine;
        this.digitOne = digitOne;
        this.digitSeven = digitSeven;
        this.digitSix = digitSix;
        this.digitThree = digitThree;
        this.digitTwo = digitTwo;
        this.digitZero = digitZero;
    }
}
