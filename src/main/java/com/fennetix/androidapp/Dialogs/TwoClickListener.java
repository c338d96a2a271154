/*
 * Passes each debounced click on its view on to onClickTwo of the PasscodeDialog held in its final
 * field.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class TwoClickListener extends DebouncingOnClickListener {

	public TwoClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickTwo();
	}

	public final PasscodeDialog dialog;
}
