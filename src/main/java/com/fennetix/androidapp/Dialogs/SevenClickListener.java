/*
 * Passes each debounced click on its view on to onClickSeven of the PasscodeDialog it holds, and
 * does nothing else.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class SevenClickListener extends DebouncingOnClickListener {

	public SevenClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickSeven();
	}

	public final PasscodeDialog dialog;
}
