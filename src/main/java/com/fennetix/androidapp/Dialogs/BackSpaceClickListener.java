/*
 * Passes each debounced click on the view it is attached to on to onClickBackSpace of the
 * PasscodeDialog given to its constructor.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class BackSpaceClickListener extends DebouncingOnClickListener {

	public BackSpaceClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickBackSpace();
	}

	public final PasscodeDialog dialog;
}
