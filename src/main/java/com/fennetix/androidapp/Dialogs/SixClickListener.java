/*
 * Passes each debounced click on its view on to onClickSix of the PasscodeDialog held in its final
 * field.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class SixClickListener extends DebouncingOnClickListener {

	public SixClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickSix();
	}

	public final PasscodeDialog dialog;
}
