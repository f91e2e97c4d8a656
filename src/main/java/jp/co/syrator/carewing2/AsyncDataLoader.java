/*
 * Loads a server response string for one URL in the background, after AppCommon.SendIfNeed runs,
 * and caches it. A later start delivers the cached value without reloading unless the content
 * changed, and a reset clears the cache.
 */
package jp.co.syrator.carewing2;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public class AsyncDataLoader extends AsyncTaskLoader<String> {
    
	private String mData;
    private String mUrl;
    private Context context;
    
    public AsyncDataLoader(Context context, String url) {
        super(context);

    	this.context = context;
        mUrl = url;
    }

    @Override
    public String loadInBackground() {
        // If an exception occurs, the previous mData is returned, which is null on the first load.
        try {
        	AppCommon.SendIfNeed(context);
            mData = UserDataBase.getServerData(mUrl);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return mData;
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // Reload when the content has changed or no data is loaded yet
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }
    
    @Override
    protected void onStopLoading() {
    	cancelLoad();
    }
    
    @Override
    public void deliverResult(String data) {
    	// Results that arrive after a reset are dropped and not cached.
    	if (isReset()) {
    		return;
    	}
    	
    	mData = data;
    	
    	super.deliverResult(data);
    }
    
    @Override
    protected void onReset() {
    	super.onReset();
    	onStopLoading();
    	
    	// Clearing the cache makes the next start load again from the server.
    	mData = null;
    }

}
