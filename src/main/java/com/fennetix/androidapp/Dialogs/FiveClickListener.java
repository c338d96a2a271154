/*
 * Passes each debounced click on its view on to onClickFive of the PasscodeDialog it holds, and
 * does nothing else.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class FiveClickListener extends DebouncingOnClickListener {

	public FiveClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickFive();
	}

	public final PasscodeDialog dialog;
}
