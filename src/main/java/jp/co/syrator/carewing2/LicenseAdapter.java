/*
 * Feeds LicenseModel items to a RecyclerView list, with ListAdapter computing updates through
 * LicenseModel.DIFF_CALLBACK. The click callback is handed to each holder when it is created, so
 * setOnClickThirdParty must run before the list creates its holders. Holders made earlier keep the
 * callback they were given.
 */
package jp.co.syrator.carewing2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;

class LicenseAdapter extends ListAdapter<LicenseModel, LicenseViewHolder> {

    private IOnClickThirdParty iOnClickThirdParty;

    /**
     * Items count as the same by library name, so submitting a list with changed URLs rebinds rows
     * instead of replacing them.
     */
    LicenseAdapter() { super(LicenseModel.DIFF_CALLBACK); }

    public void setOnClickThirdParty(IOnClickThirdParty clickThirdParty) {
        this.iOnClickThirdParty = clickThirdParty;
    }

    @NonNull
    @Override
    public LicenseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_name_lib, parent, false);
        return new LicenseViewHolder(v, iOnClickThirdParty);
    }

    @Override
    public void onBindViewHolder(@NonNull LicenseViewHolder holder, int position) {
        LicenseModel licenseModel = getItem(position);
        // Binding is skipped when the item at this position is null.
        if (licenseModel != null) {
            holder.bindItem(licenseModel);
        }
    }
}
