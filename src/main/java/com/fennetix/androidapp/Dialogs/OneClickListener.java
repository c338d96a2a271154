/*
 * Passes each debounced click on its view on to onClickOne of the PasscodeDialog held in its final
 * field.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class OneClickListener extends DebouncingOnClickListener {

	public OneClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickOne();
	}

	public final PasscodeDialog dialog;
}
