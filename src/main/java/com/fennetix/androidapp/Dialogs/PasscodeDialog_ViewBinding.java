/*
 * Connects a passcode dialog to its inflated layout. The constructor looks up each required view
 * by resource id and checks its type. It stores the title, eight pin images, the set button and
 * the forgot-passcode text in public fields of the dialog. It also gives each keypad and action
 * button its own listener object, which forwards clicks to the matching dialog method. All lookups
 * run once, in the order written, against the root view passed in, so that view must already hold
 * the full layout.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.fennetix.v9.androidapp.R;

public class PasscodeDialog_ViewBinding implements Unbinder {

	/**
	 * If the layout lacks a view, findRequiredView throws an IllegalStateException that names the
	 * id and the quoted description. castView throws the same way if the view is not of the
	 * requested class. Either failure stops construction, and the fields set before it stay
	 * assigned.
	 */
	public PasscodeDialog_ViewBinding( final PasscodeDialog passcodeDialog, final View view ) {
		passcodeDialog.txt_title = Utils.castView( Utils.findRequiredView( view, R.id.dlg_pass_title, "field 'txt_title'" ), R.id.dlg_pass_title, "field 'txt_title'", TextView.class );
		// The button views below are only cast-checked; the dialog keeps no field for them
		View viewB = Utils.findRequiredView( view, R.id.unlock_logoutBtn, "field 'btn_logout' and method 'onClickLogout'" );
		Utils.castView( viewB, R.id.unlock_logoutBtn, "field 'btn_logout'", TextView.class );
		// Each button gets a new listener holding the same dialog. The debouncing base class keeps
		// its enabled state across instances, so a tap on one key briefly blocks taps on all of
		// them.
		viewB.setOnClickListener( new LogoutClickListener( passcodeDialog ) );
		viewB = Utils.findRequiredView( view, R.id.unlock_backbtn, "field 'btn_back' and method 'onClickBackSpace'" );
		Utils.castView( viewB, R.id.unlock_backbtn, "field 'btn_back'", TextView.class );
		viewB.setOnClickListener( new BackSpaceClickListener( passcodeDialog ) );
		// The ten digit keys follow in order one to nine and then zero, and each is routed to its
		// own onClick method.
		viewB = Utils.findRequiredView( view, R.id.unlock_tv_one, "field 'tv_one' and method 'onClickOne'" );
		Utils.castView( viewB, R.id.unlock_tv_one, "field 'tv_one'", TextView.class );
		viewB.setOnClickListener( new OneClickListener( passcodeDialog ) );
		viewB = Utils.findRequiredView( view, R.id.unlock_tv_two, "field 'tv_two' and method 'onClickTwo'" );
		Utils.castView( viewB, R.id.unlock_tv_two, "field 'tv_two'", TextView.class );
		viewB.setOnClickListener( new TwoClickListener( passcodeDialog ) );
		viewB = Utils.findRequiredView( view, R.id.unlock_tv_three, "field 'tv_three' and method 'onClickThree'" );
		Utils.castView( viewB, R.id.unlock_tv_three, "field 'tv_three'", TextView.class );
		viewB.setOnClickListener( new ThreeClickListener( passcodeDialog ) );
		viewB = Utils.findRequiredView( view, R.id.unlock_tv_four, "field 'tv_four' and method 'onClickFour'" );
		Utils.castView( viewB, R.id.unlock_tv_four, "field 'tv_four'", TextView.class );
		viewB.setOnClickListener( new FourClickListener( passcodeDialog ) );
		viewB = Utils.findRequiredView( view, R.id.unlock_tv_five, "field 'tv_five' and method 'onClickFive'" );
		Utils.castView( viewB, R.id.unlock_tv_five, "field 'tv_five'", TextView.class );
		viewB.setOnClickListener( new FiveClickListener( passcodeDialog ) );
		viewB = Utils.findRequiredView( view, R.id.unlock_tv_six, "field 'tv_six' and method 'onClickSix'" );
		Utils.castView( viewB, R.id.unlock_tv_six, "field 'tv_six'", TextView.class );
		viewB.setOnClickListener( new SixClickListener( passcodeDialog ) );
		viewB = Utils.findRequiredView( view, R.id.unlock_tv_seven, "field 'tv_seven' and method 'onClickSeven'" );
		Utils.castView( viewB, R.id.unlock_tv_seven, "field 'tv_seven'", TextView.class );
		viewB.setOnClickListener( new SevenClickListener( passcodeDialog ) );
		viewB = Utils.findRequiredView( view, R.id.unlock_tv_eight, "field 'tv_eight' and method 'onClickEight'" );
		Utils.castView( viewB, R.id.unlock_tv_eight, "field 'tv_eight'", TextView.class );
		viewB.setOnClickListener( new EightClickListener( passcodeDialog ) );
		viewB = Utils.findRequiredView( view, R.id.unlock_tv_nine, "field 'tv_nine' and method 'onClickNine'" );
		Utils.castView( viewB, R.id.unlock_tv_nine, "field 'tv_nine'", TextView.class );
		viewB.setOnClickListener( new NineClickListener( passcodeDialog ) );
		viewB = Utils.findRequiredView( view, R.id.unlock_tv_zero, "field 'tv_zero' and method 'onClickZero'" );
		Utils.castView( viewB, R.id.unlock_tv_zero, "field 'tv_zero'", TextView.class );
		viewB.setOnClickListener( new ZeroClickListener( passcodeDialog ) );
		// The eight pin indicators go into iv_pin1 to iv_pin8, so a layout with fewer of them
		// fails here.
		passcodeDialog.iv_pin1 = Utils.castView( Utils.findRequiredView( view, R.id.unlock_iv_pin1, "field 'iv_pin1'" ), R.id.unlock_iv_pin1, "field 'iv_pin1'", ImageView.class );
		passcodeDialog.iv_pin2 = Utils.castView( Utils.findRequiredView( view, R.id.unlock_iv_pin2, "field 'iv_pin2'" ), R.id.unlock_iv_pin2, "field 'iv_pin2'", ImageView.class );
		passcodeDialog.iv_pin3 = Utils.castView( Utils.findRequiredView( view, R.id.unlock_iv_pin3, "field 'iv_pin3'" ), R.id.unlock_iv_pin3, "field 'iv_pin3'", ImageView.class );
		passcodeDialog.iv_pin4 = Utils.castView( Utils.findRequiredView( view, R.id.unlock_iv_pin4, "field 'iv_pin4'" ), R.id.unlock_iv_pin4, "field 'iv_pin4'", ImageView.class );
		passcodeDialog.iv_pin5 = Utils.castView( Utils.findRequiredView( view, R.id.unlock_iv_pin5, "field 'iv_pin5'" ), R.id.unlock_iv_pin5, "field 'iv_pin5'", ImageView.class );
		passcodeDialog.iv_pin6 = Utils.castView( Utils.findRequiredView( view, R.id.unlock_iv_pin6, "field 'iv_pin6'" ), R.id.unlock_iv_pin6, "field 'iv_pin6'", ImageView.class );
		passcodeDialog.iv_pin7 = Utils.castView( Utils.findRequiredView( view, R.id.unlock_iv_pin7, "field 'iv_pin7'" ), R.id.unlock_iv_pin7, "field 'iv_pin7'", ImageView.class );
		passcodeDialog.iv_pin8 = Utils.castView( Utils.findRequiredView( view, R.id.unlock_iv_pin8, "field 'iv_pin8'" ), R.id.unlock_iv_pin8, "field 'iv_pin8'", ImageView.class );
		// Unlike the keys above, the set button is both kept in btn_set and given a listener.
		viewB = Utils.findRequiredView( view, R.id.unlock_setbtn, "field 'btn_set' and method 'onClickSet'" );
		passcodeDialog.btn_set = Utils.castView( viewB, R.id.unlock_setbtn, "field 'btn_set'", TextView.class );
		viewB.setOnClickListener( new SetClickListener( passcodeDialog ) );
		// The forgot-passcode view is only stored; this constructor attaches no click listener to
		// it.
		passcodeDialog.btnForgotPasscode = Utils.castView( Utils.findRequiredView( view, R.id.btnForgotPasscode, "field 'btnForgotPasscode'" ), R.id.btnForgotPasscode, "field 'btnForgotPasscode'", TextView.class );
	}

	/**
	 * After this call, the dialog's fields and the listeners on the views stay as the constructor
	 * left them.
	 */
	@Override
	public void unbind() {
		// Bindings are not released explicitly.
	}
}
