/*
 * Callback pair reporting whether a status update for a list position succeeded or failed.
 */
package jp.co.syrator.carewing2;

interface OnRefreshSiteStatusUpdate {
	public void onUpdateStatusSuccess(int position);
	public void onUpdateStatusFailure(int position);
}
