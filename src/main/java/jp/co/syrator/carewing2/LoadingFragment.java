/*
 * Adds a fragment with no view that starts an AsyncDataLoader once its activity is created and
 * ignores whatever the loader returns. The bundle built in onActivityCreated carries the fixed
 * "hoge" value, which onCreateLoader passes to the loader as its second argument.
 */
package jp.co.syrator.carewing2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/*
 * ダミーフラグメント
 */
public class LoadingFragment extends Fragment implements
LoaderManager.LoaderCallbacks<String> {

    private static final int LOADER_ID = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Returning null gives the fragment no view of its own.
		return null;
	}

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = new Bundle();
        bundle.putString("hoge", "hoge");	// とりあえず適当
        // The loader id is fixed, so a second call with LOADER_ID reuses the existing loader
        // instead of making a new one.
        getLoaderManager().initLoader(LOADER_ID, bundle, this);
    }

    /////////////////////////////////////////////////////////
    //  Loader 関連
    /////////////////////////////////////////////////////////

    public Loader<String> onCreateLoader(int id, Bundle bundle) {
        String hoge = bundle.getString("hoge");
        return new AsyncDataLoader(getActivity(), hoge);
    }

    /**
     * The loaded string is discarded.
     */
    public void onLoadFinished(Loader<String> loader, String data) {
    }

	public void onLoaderReset(Loader<String> arg0) {

	}

}
