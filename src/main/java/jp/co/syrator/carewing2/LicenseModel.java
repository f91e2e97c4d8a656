/*
 * Holds one library name and its license URL for the license list. DIFF_CALLBACK identifies an
 * item by nameLib alone and treats contents as equal only when both fields match, so two entries
 * with the same name count as one item. Both fields are compared with equals called on the old
 * item, so they must not be null.
 */
package jp.co.syrator.carewing2;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

class LicenseModel {

    String nameLib;
    String urlLicense;

    public LicenseModel(String nameLib, String urlLicense) {
        this.nameLib = nameLib;
        this.urlLicense = urlLicense;
    }

    public String getNameLib() {
        return nameLib;
    }

    public void setNameLib(String nameLib) {
        this.nameLib = nameLib;
    }

    public String getUrlLicense() {
        return urlLicense;
    }

    public void setUrlLicense(String urlLicense) {
        this.urlLicense = urlLicense;
    }

    /**
     * Old ("a","u1") and new ("a","u2") are the same item with changed contents, so that row is
     * rebound.
     */
    static DiffUtil.ItemCallback<LicenseModel> DIFF_CALLBACK = new DiffUtil.ItemCallback<LicenseModel>() {
        @Override
        public boolean areItemsTheSame(@NonNull LicenseModel oldItem, @NonNull LicenseModel newItem) {
            return oldItem.nameLib.equals(newItem.nameLib);
        }

        @Override
        public boolean areContentsTheSame(@NonNull LicenseModel oldItem, @NonNull LicenseModel newItem) {
            return oldItem.nameLib.equals(newItem.nameLib) && oldItem.urlLicense.equals(newItem.urlLicense);
        }
    };

}
