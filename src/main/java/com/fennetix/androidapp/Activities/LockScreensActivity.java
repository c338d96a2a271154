package com.fennetix.androidapp.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fennetix.androidapp.Services.MyAccessibilityService;
import com.fennetix.v9.androidapp.R;

import adapters.LockScreenAdapter;

import data.DataManager;

import java.util.Objects;

/**
 * Lists the saved lock screens. Tapping one opens WebActivity with that entry's "cs" value. The
 * add button opens WebActivity with no extra.
 */
public class LockScreensActivity extends AppCompatActivity {

    public LockScreenAdapter adapter;
    public static final int DEFAULT_POSITION = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screens);

        Toolbar myToolbar = findViewById(R.id.myToolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        // requireNonNull throws here if the theme gives no action bar, rather than failing later
        // on the up-button call.
        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.fabAddScreen).setOnClickListener(view -> {
            Intent intent = new Intent(LockScreensActivity.this, WebActivity.class);
            startActivity(intent);
        });

        RecyclerView rvLockScreens = findViewById(R.id.rvLockScreens);
        adapter = new LockScreenAdapter();
        rvLockScreens.setAdapter(adapter);

        // position indexes the DataManager list afresh on each tap, so it relies on that list
        // keeping the order last passed to setItems.
        adapter.listener = (v, position) -> {
            String cs = DataManager.getInstance(LockScreensActivity.this).getLockScreens().get(position).cs;

            Intent intent = new Intent(LockScreensActivity.this, WebActivity.class);
            intent.putExtra("cs", cs);
            startActivity(intent);
        };
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts as back. The super call still runs and its result is returned.
        if (id == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();

        Intent intent = new Intent(this, MyAccessibilityService.class);
        intent.setAction("a_r_l_s");
        startService(intent);

        // adapter is created in onCreate, which runs before onResume. So the list reloads each
        // time the screen returns, including after WebActivity.
        if (adapter != null)
            adapter.setItems(DataManager.getInstance(this).getLockScreens());
    }
}
