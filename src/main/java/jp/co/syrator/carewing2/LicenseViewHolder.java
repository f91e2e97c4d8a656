/*
 * Holds one row's name view and the click callback given at creation. bindItem sets the library
 * name and replaces the click listener, so a recycled row reports the model it currently shows.
 */
package jp.co.syrator.carewing2;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

class LicenseViewHolder extends RecyclerView.ViewHolder {

    private TextView txtNameLib;
    private IOnClickThirdParty clickThirdParty;

    public LicenseViewHolder(@NonNull View itemView, @Nullable IOnClickThirdParty clickThirdParty) {
        super(itemView);
        txtNameLib = itemView.findViewById(R.id.txt_lib_name);
        this.clickThirdParty = clickThirdParty;
    }

    void bindItem(LicenseModel licenseModel) {
        txtNameLib.setText(licenseModel.nameLib);
        txtNameLib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the model captured at bind time, not one looked up by adapter position.
                clickThirdParty.onClickThirdParty(licenseModel);
            }
        });
    }
}
