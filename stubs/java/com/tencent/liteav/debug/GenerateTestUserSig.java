// Stand-in for the Tencent LiteAV demo helper com.tencent.liteav.debug.GenerateTestUserSig (demo
// source, not shipped here). The stand-in IM accepts any signature: this one is the SHA-256 hex of
// the user ID, so it is stable per user and carries no key.
package com.tencent.liteav.debug;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GenerateTestUserSig {

    public static String genTestUserSig(String userId) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(userId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
