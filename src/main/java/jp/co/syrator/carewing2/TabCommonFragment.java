/*
 * Shared base for the tab pages of a service record. It reads the edit mode and connection id from
 * the fragment arguments, fetches currentRecord from the hosting CommonFragmentActivity, and on
 * pause saves the record when the subclass reports content. Subclasses supply getTAG,
 * setServiceRecord and isNotEmptyRecord.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class TabCommonFragment extends Fragment {
    protected static final String ARG_EditMode = "editmode";
    protected static final String ARG_ConnectId = "connectid";
    protected static final String ARG_CounterMode = "counterMode";
    protected static final String ARG_ReadMode = "readMode";
    protected boolean mEditMode;
    protected int mConnId;
    protected UserDataBase currentRecord;

    protected abstract String getTAG();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            mEditMode = getArguments().getBoolean(ARG_EditMode);
        restoreRecord();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        restoreRecord();
    }

    /**
     * Runs from both onAttach and onCreate, so currentRecord is set before any view is built. A
     * missing connection id falls back to 0.
     */
    public void restoreRecord() {
        Bundle args = getArguments();
        if (args != null) {
            mConnId = args.getInt(ARG_ConnectId, 0);
            currentRecord = ((CommonFragmentActivity) getContext()).getCurrentRecord(mConnId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        storeData();
        Activity activity = this.getActivity();
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && activity != null && activity.getCurrentFocus() != null )
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void storeData() {
        boolean is_Service = isDetectService();
        // setServiceRecord runs first; if it throws, the trace is printed and the save is skipped.
        // The write is posted to a Handler, so it runs after the pause callback and only when not
        // in edit mode and still attached.
        if (isNotEmptyRecord(is_Service)) { //サービス内容にチェックがついたか確認
            try {
                UserDataBase.ServiceData service = currentRecord.service;
                setServiceRecord(service);
                Handler handler = new Handler();
                handler.post(new Runnable(){
                    public void run() {
                        if (!mEditMode && currentRecord != null && getActivity() != null) {
                            UserDataBase.StoreObject(getActivity(),currentRecord, "save.txt");
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True when the host is ServiceTopActivity. When AppCommon.isSOMPO() holds, TaskTopActivity
     * also counts.
     */
    public boolean isDetectService() {
        boolean is_Service = false;
        FragmentActivity activity = getActivity();
        if (AppCommon.isSOMPO()) {
            if ((activity.getClass() == ServiceTopActivity.class) ||
                    (activity.getClass() == TaskTopActivity.class)) {
                is_Service = true;
            }
        } else if (activity.getClass() == ServiceTopActivity.class) {
            is_Service = true;
        }
        return is_Service;
    }

    public boolean isServiceCanceled() {
        boolean canceled = false;
        if (isDetectService())
            canceled = ((CommonFragmentActivity)getActivity()).isServiceCancel();
        return canceled;
    }

    abstract void setServiceRecord(UserDataBase.ServiceData service) throws Exception;
    abstract boolean isNotEmptyRecord(boolean isService);
    public boolean isNotEditRecord(UserDataBase.ServiceData service) {
        return false;
    }
}
