/*
 * Declares two no-argument callbacks, one per left and right button.
 */
package com.dorlatix.packetloss.control;

/**
 * 刷新加载左右数据回调
 *
 */

public interface ButtonClickInterface {
	public void leftButtonClick();
	public void rightButtonClick();
}
