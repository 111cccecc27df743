package com.valtavia.library.base

/** Base of the app's view interfaces. */
interface IBaseView
