package com.fennetix.androidapp.Dialogs;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Forwards debounced presses of the six key to the dialog.
 */
public final class SixClickListener extends DebouncingOnClickListener {

	public SixClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick() {
		dialog.onClickSix();
	}

	public final PasscodeDialog dialog;
}
