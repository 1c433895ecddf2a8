package com.cx.droid.xgg.presenter.base;

/**
 * Base Presenter Class
 */
public interface IBasePresenter {}
