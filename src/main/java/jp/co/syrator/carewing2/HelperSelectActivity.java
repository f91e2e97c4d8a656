/*
 * Shows a vertically scrolling RecyclerView fed by HelperListAdapter. The adapter remembers the
 * RecyclerView only while attached to it and chooses the row layout by view type: type 0 inflates
 * a divider, and any other type inflates a clickable menu row whose clicks go to the adapter's
 * onClick. The ViewHolder looks up its text and icon views only for menu rows.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class HelperSelectActivity extends CommonFragmentActivity {
    RecyclerView mRecycleView;
    HelperListAdapter mAdaptor;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.helper_select);

        mRecycleView = (RecyclerView) findViewById(R.id.helperrecyclerview);
        mAdaptor = new HelperListAdapter(this);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full relayout when items change.
        mRecycleView.setHasFixedSize(true);
        mRecycleView.setAdapter(mAdaptor);

        mAdaptor.setOnItemClickListener(new HelperListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(HelperListAdapter adapter, int position) {

            }
        });
    }

    private void makeHelperList(){

    }

    /**
     * The adapter is its own View.OnClickListener, registered on every menu row in
     * onCreateViewHolder.
     */
    public static class HelperListAdapter extends RecyclerView.Adapter<HelperListAdapter.ViewHolder> implements View.OnClickListener {

        private OnItemClickListener mListener;
        private RecyclerView mRecycler;
        Context context;

        public interface OnItemClickListener {
            public void onItemClick(HelperListAdapter adapter, int position);
        }

        public HelperListAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Kept only while attached and cleared in onDetachedFromRecyclerView, so the adapter
            // never holds a RecyclerView that has dropped it.
            mRecycler = recyclerView;
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            mRecycler = null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            // Type 0 produces a divider row with no click handling; every other type produces a
            // menu row set clickable with this adapter as its listener.
            switch (viewType) {
                case 0:{
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_divide, parent, false);
                    break;
                }
                default:{
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_menu, parent, false);
                    v.setOnClickListener(this);
                    v.setClickable(true);
                }
            }
            return new ViewHolder(v, viewType);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTextView;
            ImageView mIconImageView;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                switch (viewType) {
                    case 0:{
                        break;
                    }
                    // For type 0 both fields stay null, so callers must check the view type before
                    // using them.
                    default:{
                        mTextView = (TextView) itemView.findViewById(R.id.drawerTextView);
                        mIconImageView = (ImageView) itemView.findViewById(R.id.drawerImageView);
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {

        }

        @Override
        public int getItemViewType(int position) {
            // Returns -1 for every position, so onCreateViewHolder always takes its default branch
            // and builds menu rows.
            return -1;
        }


        @Override
        public int getItemCount() {
            // Reports zero items, so the RecyclerView creates and binds no rows.
            return 0;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
        }
    }
}
