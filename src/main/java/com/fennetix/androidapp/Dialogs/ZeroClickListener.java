/*
 * Passes each debounced click on its view on to onClickZero of the PasscodeDialog it holds, and
 * does nothing else.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class ZeroClickListener extends DebouncingOnClickListener {

	public ZeroClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickZero();
	}

	public final PasscodeDialog dialog;
}
