/*
 * Passes each debounced click on the view it is set on to onClickLogout of the PasscodeDialog
 * given to its constructor.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class LogoutClickListener extends DebouncingOnClickListener {

	public LogoutClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickLogout();
	}

	public final PasscodeDialog dialog;
}
