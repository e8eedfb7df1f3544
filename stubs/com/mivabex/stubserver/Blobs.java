/*
 * Stand-in for the app's backend server: the files it serves over http.
 * Uploaded head images and voice messages are kept in memory under fresh paths; the express icons
 * (/static/express_icon/<code>.png) and courier heads (/static/courier/<id>.png) are tiny PNGs
 * generated on first request, one colour per name.
 */
package com.mivabex.stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Blobs {

    static final class Blob {
        final byte[] bytes;
        final String type;

        Blob(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private static final Pattern GENERATED = Pattern.compile("/static/(express_icon|courier)/([A-Za-z0-9_]+)\\.png");

    private final Map<String, Blob> files = new HashMap<String, Blob>();
    private int next = 1;

    /** Stores bytes under a new path (/files/<kind>/<n>.<ext>) and returns that path. */
    synchronized String put(String kind, String ext, byte[] bytes, String type) {
        String path = "/files/" + kind + "/" + (next++) + "." + ext;
        files.put(path, new Blob(bytes, type));
        return path;
    }

    synchronized void putAt(String path, byte[] bytes, String type) {
        files.put(path, new Blob(bytes, type));
    }

    /** The file at a path, or null. */
    synchronized Blob get(String path) {
        Blob b = files.get(path);
        if (b == null) {
            Matcher m = GENERATED.matcher(path);
            if (m.matches()) {
                b = new Blob(png(m.group(1) + "/" + m.group(2)), "image/png");
                files.put(path, b);
            }
        }
        return b;
    }

    /** A 48x48 badge: a colour taken from the name, with a light centre. */
    private static byte[] png(String name) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f));
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.WHITE);
        g.fillOval(14, 14, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
