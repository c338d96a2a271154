/*
 * Passes each debounced click on the view it is set on to onClickSet of the PasscodeDialog it was
 * built with.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class SetClickListener extends DebouncingOnClickListener {

	public SetClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickSet();
	}

	public final PasscodeDialog dialog;
}
