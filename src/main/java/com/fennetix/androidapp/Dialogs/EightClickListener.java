/*
 * Passes each debounced click on its view on to onClickEight of the PasscodeDialog it holds, and
 * does nothing else.
 */
package com.fennetix.androidapp.Dialogs;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

public final class EightClickListener extends DebouncingOnClickListener {

	public EightClickListener( final PasscodeDialog dialog ) {
		this.dialog = dialog;
	}

	@Override
	public final void doClick( final View view ) {
		dialog.onClickEight();
	}

	public final PasscodeDialog dialog;
}
