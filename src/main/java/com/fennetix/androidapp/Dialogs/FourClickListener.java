/*
 * Passes each debounced click on its view on to onClickFour of the PasscodeDialog it holds, and
 * does nothing else.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class FourClickListener extends DebouncingOnClickListener {

	public FourClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickFour();
	}

	public final PasscodeDialog dialog;
}
