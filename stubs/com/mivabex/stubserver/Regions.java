/*
 * Stand-in for the app's backend server: the region table behind the int
 * region_code the app sends. It reads the app's own city list (src/main/assets/city.txt under the
 * working directory, a tree of {code, name, children}) so a code can be answered with the "P C A"
 * name and "p-c-a" code path the app's city picker uses. Without that file, names are empty and the
 * path is the code itself.
 */
package com.mivabex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

final class Regions {

    private final Map<Integer, String[]> byCode = new HashMap<Integer, String[]>();

    Regions() {
        try {
            File file = new File("src/main/assets/city.txt");
            if (!file.isFile()) {
                StubServer.log("no city list found: region names stay empty");
                return;
            }
            try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(r);
                if (root.isJsonArray()) {
                    walk(root.getAsJsonArray(), "", "");
                }
            }
        } catch (Exception e) {
            StubServer.log("city list unreadable (" + e + "): region names stay empty");
        }
    }

    private void walk(JsonArray list, String codePath, String namePath) {
        for (JsonElement e : list) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject o = e.getAsJsonObject();
            JsonElement code = o.get("code");
            JsonElement name = o.get("name");
            if (code == null || name == null || code.isJsonNull() || name.isJsonNull()) {
                continue;
            }
            String c = codePath.isEmpty() ? code.getAsString() : codePath + "-" + code.getAsString();
            String n = namePath.isEmpty() ? name.getAsString() : namePath + " " + name.getAsString();
            try {
                Integer key = Integer.valueOf(code.getAsString().trim());
                if (!byCode.containsKey(key)) {
                    byCode.put(key, new String[] {c, n});
                }
            } catch (NumberFormatException ignored) {
                // a non-numeric code can't be sent as the int region_code
            }
            JsonElement children = o.get("children");
            if (children != null && children.isJsonArray()) {
                walk(children.getAsJsonArray(), c, n);
            }
        }
    }

    /** "P C A" for a code, "" when unknown. */
    String name(int code) {
        String[] r = byCode.get(code);
        return r == null ? "" : r[1];
    }

    /** "p-c-a" for a code; the code itself when unknown, "" for 0. */
    String pathCode(int code) {
        String[] r = byCode.get(code);
        return r != null ? r[0] : code == 0 ? "" : String.valueOf(code);
    }
}
