package com.fennetix.androidapp.Dialogs;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Forwards debounced presses of the set button to the dialog.
 */
public final class SetClickListener extends DebouncingOnClickListener {

	public SetClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick() {
		dialog.onClickSet();
	}

	public final PasscodeDialog dialog;
}
