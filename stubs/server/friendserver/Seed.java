package friendserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Seed files: stubs/server/seed/NAME, on the class path at friendserver/seed/NAME, UTF-8.
 */
public final class Seed {
    private Seed() {
    }

    public static boolean exists(String name) {
        return FriendServer.class.getResource("seed/" + name) != null;
    }

    /** The text of a seed file; IllegalStateException when missing. */
    public static String text(String name) {
        InputStream in = FriendServer.class.getResourceAsStream("seed/" + name);
        if (in == null) {
            throw new IllegalStateException("seed file missing: friendserver/seed/" + name);
        }
        try {
            try {
                return new String(readAll(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed file " + name, e);
        }
    }

    /** A seed file parsed as JSON. */
    public static JsonElement json(String name) {
        return JsonParser.parseString(text(name));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
