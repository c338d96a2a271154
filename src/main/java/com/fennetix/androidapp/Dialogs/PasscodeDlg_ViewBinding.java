/*
 * Connects the PIN dialog's fields and click handlers to views in its layout. Each field is found
 * by id under the given root view and cast to its declared type, and each clickable view gets a
 * listener that forwards to the matching PasscodeDlg method. ButterKnife.bind(this, decorView) in
 * PasscodeDlg.onCreate builds this class, so every field is assigned before updateDots first reads
 * the dot views.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.fennetix.v9.androidapp.R;

public class PasscodeDlg_ViewBinding implements Unbinder {
  /**
   * Lookups run in order with no rollback: if an id is missing from source, findRequiredView
   * throws, leaving earlier fields set and later ones null.
   */
  public PasscodeDlg_ViewBinding(final PasscodeDlg target, View source) {
    target.txt_title = Utils.findRequiredViewAsType(source, R.id.dlg_pass_title, "field 'txt_title'", TextView.class);
    // One local is reused for each clickable view, because the same View receives both the field
    // cast and the listener.
    View view;
    view = Utils.findRequiredView(source, R.id.unlock_logoutBtn, "field 'btn_logout' and method 'onClickLogout'");
    // castView throws if the view is not a TextView, with the field name in the message.
    target.btn_logout = Utils.castView(view, R.id.unlock_logoutBtn, "field 'btn_logout'", TextView.class);
    // DebouncingOnClickListener filters rapid repeated clicks before doClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLogout();
      }
    });
    // Backspace takes the same find, cast and listener steps as logout.
    view = Utils.findRequiredView(source, R.id.unlock_backbtn, "field 'btn_back' and method 'onClickBackSpace'");
    target.btn_back = Utils.castView(view, R.id.unlock_backbtn, "field 'btn_back'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBackSpace();
      }
    });
    // The ten digit keys below follow the same pattern, each forwarding to the onClick method that
    // appends its own digit.
    view = Utils.findRequiredView(source, R.id.unlock_tv_one, "field 'tv_one' and method 'onClickOne'");
    target.tv_one = Utils.castView(view, R.id.unlock_tv_one, "field 'tv_one'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickOne();
      }
    });
    view = Utils.findRequiredView(source, R.id.unlock_tv_two, "field 'tv_two' and method 'onClickTwo'");
    target.tv_two = Utils.castView(view, R.id.unlock_tv_two, "field 'tv_two'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTwo();
      }
    });
    view = Utils.findRequiredView(source, R.id.unlock_tv_three, "field 'tv_three' and method 'onClickThree'");
    target.tv_three = Utils.castView(view, R.id.unlock_tv_three, "field 'tv_three'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickThree();
      }
    });
    view = Utils.findRequiredView(source, R.id.unlock_tv_four, "field 'tv_four' and method 'onClickFour'");
    target.tv_four = Utils.castView(view, R.id.unlock_tv_four, "field 'tv_four'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFour();
      }
    });
    view = Utils.findRequiredView(source, R.id.unlock_tv_five, "field 'tv_five' and method 'onClickFive'");
    target.tv_five = Utils.castView(view, R.id.unlock_tv_five, "field 'tv_five'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFive();
      }
    });
    view = Utils.findRequiredView(source, R.id.unlock_tv_six, "field 'tv_six' and method 'onClickSix'");
    target.tv_six = Utils.castView(view, R.id.unlock_tv_six, "field 'tv_six'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSix();
      }
    });
    view = Utils.findRequiredView(source, R.id.unlock_tv_seven, "field 'tv_seven' and method 'onClickSeven'");
    target.tv_seven = Utils.castView(view, R.id.unlock_tv_seven, "field 'tv_seven'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSeven();
      }
    });
    view = Utils.findRequiredView(source, R.id.unlock_tv_eight, "field 'tv_eight' and method 'onClickEight'");
    target.tv_eight = Utils.castView(view, R.id.unlock_tv_eight, "field 'tv_eight'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEight();
      }
    });
    view = Utils.findRequiredView(source, R.id.unlock_tv_nine, "field 'tv_nine' and method 'onClickNine'");
    target.tv_nine = Utils.castView(view, R.id.unlock_tv_nine, "field 'tv_nine'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNine();
      }
    });
    view = Utils.findRequiredView(source, R.id.unlock_tv_zero, "field 'tv_zero' and method 'onClickZero'");
    target.tv_zero = Utils.castView(view, R.id.unlock_tv_zero, "field 'tv_zero'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickZero();
      }
    });
    // The dot views get no listener; only updateDots changes them.
    target.iv_pin1 = Utils.findRequiredViewAsType(source, R.id.unlock_iv_pin1, "field 'iv_pin1'", ImageView.class);
    target.iv_pin2 = Utils.findRequiredViewAsType(source, R.id.unlock_iv_pin2, "field 'iv_pin2'", ImageView.class);
    target.iv_pin3 = Utils.findRequiredViewAsType(source, R.id.unlock_iv_pin3, "field 'iv_pin3'", ImageView.class);
    target.iv_pin4 = Utils.findRequiredViewAsType(source, R.id.unlock_iv_pin4, "field 'iv_pin4'", ImageView.class);
    target.iv_pin5 = Utils.findRequiredViewAsType(source, R.id.unlock_iv_pin5, "field 'iv_pin5'", ImageView.class);
    target.iv_pin6 = Utils.findRequiredViewAsType(source, R.id.unlock_iv_pin6, "field 'iv_pin6'", ImageView.class);
    target.iv_pin7 = Utils.findRequiredViewAsType(source, R.id.unlock_iv_pin7, "field 'iv_pin7'", ImageView.class);
    target.iv_pin8 = Utils.findRequiredViewAsType(source, R.id.unlock_iv_pin8, "field 'iv_pin8'", ImageView.class);
    // Bound last; while updateDots keeps it disabled, with fewer than four digits, Android
    // delivers no clicks, so onClickSet is not reached.
    view = Utils.findRequiredView(source, R.id.unlock_setbtn, "field 'btn_set' and method 'onClickSet'");
    target.btn_set = Utils.castView(view, R.id.unlock_setbtn, "field 'btn_set'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSet();
      }
    });
  }

  /**
   * PasscodeDlg discards the Unbinder that bind returns, so this method is never reached from the
   * dialog.
   */
  @Override
  public void unbind() {
    // Bindings are not released explicitly.
  }
}
