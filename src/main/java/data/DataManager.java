package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved lock screens, in the order they were added, kept in prefs "prefs" under
 * "lock_screens" as a JSON array of their "cs" values. One instance per application.
 */
public final class DataManager {

    public static DataManager instance;
    public final Context context;

    public DataManager(Context context) {
        this.context = context;
    }

    public static synchronized DataManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DataManager(context.getApplicationContext());
        }
        return instance;
    }

    public final List<LockScreen> getLockScreens() {
        ArrayList<LockScreen> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs().getString("lock_screens", "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(new LockScreen(array.getString(i)));
            }
        } catch (JSONException e) {
            // Nothing readable is saved: the list is empty.
        }
        return list;
    }

    /** Appends a lock screen with the given "cs" and returns it. */
    public final synchronized LockScreen addLockScreen(String cs) {
        JSONArray array = new JSONArray();
        for (LockScreen screen : getLockScreens()) {
            array.put(screen.cs);
        }
        array.put(cs);
        prefs().edit().putString("lock_screens", array.toString()).apply();
        return new LockScreen(cs);
    }

    public final SharedPreferences prefs() {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** One saved lock screen: its "cs" is the page WebActivity shows. */
    public static final class LockScreen {
        public final String cs;

        public LockScreen(String cs) {
            this.cs = cs;
        }
    }
}
