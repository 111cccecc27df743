package com.valtavia.library.base

/** Base of the app's presenters. */
abstract class BasePresenter
