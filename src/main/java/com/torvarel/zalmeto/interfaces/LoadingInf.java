/*
 * Declares a single callback for loading a view's initial content.
 */
package com.torvarel.zalmeto.interfaces;

public interface LoadingInf {
	public void loadInitView();
}
