package com.fennetix.androidapp.Dialogs;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Forwards debounced presses of the zero key to the dialog.
 */
public final class ZeroClickListener extends DebouncingOnClickListener {

	public ZeroClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick() {
		dialog.onClickZero();
	}

	public final PasscodeDialog dialog;
}
