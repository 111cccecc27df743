/*
 * Declares an empty view interface extending IBaseView, adding no members.
 */
package com.wt.friends.pro

import com.valtavia.library.base.IBaseView

interface IProView:IBaseView
