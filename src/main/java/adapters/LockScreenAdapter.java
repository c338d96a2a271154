/*
 * Shows saved lock screens in a RecyclerView and reports taps by position. setItems replaces the
 * adapter's own copy of the list and redraws every row, and onBindViewHolder reads only that copy,
 * so the caller may change its list afterwards without affecting the rows. Each Holder registers
 * itself as its row's click listener and forwards taps to the adapter's listener field.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennetix.androidapp.R;

import data.DataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * LockScreensActivity's list: one row per saved lock screen showing its "cs"; a tap hands the row's
 * position to listener.
 */
public final class LockScreenAdapter extends RecyclerView.Adapter<LockScreenAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * May stay null, in which case taps are ignored.
     */
    public OnItemClickListener listener;
    public final ArrayList<DataManager.LockScreen> items = new ArrayList<>();

    public final void setItems(List<DataManager.LockScreen> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_screen, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.name.setText(items.get(position).cs);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView name;

        public Holder(View view) {
            super(view);
            name = view.findViewById(R.id.lockScreenName);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION occurs while a row is being removed or the data set is being redrawn;
            // such taps are dropped instead of passing a stale index.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
