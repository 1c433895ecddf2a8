package com.cx.droid.xgg.presenter.base;

/**
 *  Base ActivityView Class
 */
public interface IBaseView<T> {}
