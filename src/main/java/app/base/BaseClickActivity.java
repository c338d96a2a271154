/*
 * Each time the activity starts, attaches a ViewClickListener with mode 7 to the view with a fixed
 * id, if the layout has that view.
 */
package app.base;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import handlers.ViewClickListener;

public abstract class BaseClickActivity extends AppCompatActivity {
    @Override
    public final void onStart() {
        super.onStart(); View view = findViewById(2131296345);
        if(view != null) view.setOnClickListener(new ViewClickListener(this, 7));
    }
}
