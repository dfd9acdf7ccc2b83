/*
 * Callback interface with one method that is handed a SwipeMenu.
 */
package com.syvovio.camp.product.document.utils;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);

}
