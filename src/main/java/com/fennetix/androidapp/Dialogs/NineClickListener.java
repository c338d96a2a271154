/*
 * Passes each debounced click on its view on to onClickNine of the PasscodeDialog it holds, and
 * does nothing else.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class NineClickListener extends DebouncingOnClickListener {

	public NineClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickNine();
	}

	public final PasscodeDialog dialog;
}
