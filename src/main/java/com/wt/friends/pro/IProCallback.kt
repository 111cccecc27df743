package com.wt.friends.pro

/**
 * pro 接口基类
 */
interface IProCallback
