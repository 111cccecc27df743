/*
 * Shared presenter base for the app, adding nothing to BasePresenter.
 */
package com.wt.friends.pro

import com.valtavia.library.base.BasePresenter

abstract class ProPresenter : BasePresenter()
