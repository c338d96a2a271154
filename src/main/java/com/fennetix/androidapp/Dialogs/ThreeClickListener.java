/*
 * Passes each debounced click on its view on to onClickThree of the PasscodeDialog it holds, and
 * does nothing else.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class ThreeClickListener extends DebouncingOnClickListener {

	public ThreeClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickThree();
	}

	public final PasscodeDialog dialog;
}
