package com.fennetix.androidapp.Dialogs;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Forwards debounced presses of the one key to the dialog.
 */
public final class OneClickListener extends DebouncingOnClickListener {

	public OneClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick() {
		dialog.onClickOne();
	}

	public final PasscodeDialog dialog;
}
