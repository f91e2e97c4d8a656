/*
 * Callback interface whose one method receives a LicenseModel.
 */
package jp.co.syrator.carewing2;

interface IOnClickThirdParty {
	void onClickThirdParty(LicenseModel model);
}
