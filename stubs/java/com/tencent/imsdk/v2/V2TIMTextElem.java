// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2, not usable here): a message's text.
package com.tencent.imsdk.v2;

public class V2TIMTextElem {
    final String text;

    V2TIMTextElem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
