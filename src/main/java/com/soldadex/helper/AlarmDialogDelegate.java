/*
 * Receives clicks on the two buttons of a two-button AlarmDialog.
 */
package com.soldadex.helper;

public interface AlarmDialogDelegate {
	public void onBtnOneClicked();
	public void onBtnTwoClicked();
}
