// Stand-in for XBanner (com.xhb:xbanner, not served here): page transition styles; only the
// default slide is offered.
package com.stx.xhb.androidx.transformers;

public enum Transformer {
    Default
}
