package com.fennetix.androidapp.Dialogs;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Forwards debounced presses of the seven key to the dialog.
 */
public final class SevenClickListener extends DebouncingOnClickListener {

	public SevenClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick() {
		dialog.onClickSeven();
	}

	public final PasscodeDialog dialog;
}
