package com.wt.friends.pro;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求结果反馈
 *
 * Java, so that its implementations may take the parameters as nullable or not.
 */
public interface IRequestCallback extends IProCallback {
    /**
     * 请求异常
     */
    void onRequestError(JSONObject resObj);

    /**
     * 请求成功
     */
    void onRequestSuccess(String msg, JSONObject resObj) throws JSONException;

    /**
     * 请求完成
     */
    void onRequestFinish();
}
