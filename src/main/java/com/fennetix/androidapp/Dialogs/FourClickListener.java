package com.fennetix.androidapp.Dialogs;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Forwards debounced presses of the four key to the dialog.
 */
public final class FourClickListener extends DebouncingOnClickListener {

	public FourClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick() {
		dialog.onClickFour();
	}

	public final PasscodeDialog dialog;
}
