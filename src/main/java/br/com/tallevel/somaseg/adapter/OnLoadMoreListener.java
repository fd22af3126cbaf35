/*
 * Single-method callback interface; onLoadMore takes no arguments and returns nothing.
 */
package br.com.tallevel.somaseg.adapter;

public interface OnLoadMoreListener {
    void onLoadMore();
}
