package com.soldanor.comm;

/**
 * 受信した文字列を通知するリスナー。
 *
 */
public interface ResponseListener {

	/**
	 * 受信文字列を渡して処理を行う
	 * @param line
	 */
	public void doResponseAction(String line);
}
