/*
 * Callback contract for an object that is told to refresh its content.
 */
package jp.co.syrator.carewing2;

public interface RefreshEvent {
    void onRefresh();
}
