// Stand-in for Minecraft's net.minecraft.locale.Language (plain host replacement, not the game's code).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/** English (en_us) translations read from every assets/NAMESPACE/lang/en_us.json on the class path. */
public class Language {
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    /** getInstance */
    public static synchronized Language m_128107_() {
        if (instance == null) {
            instance = new Language(load());
        }
        return instance;
    }

    /** getOrDefault(key, fallback) */
    public String m_118919_(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Language.class.getClassLoader();
        }
        try {
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                try {
                    if ("file".equals(url.getProtocol())) {
                        Path dir = Paths.get(url.toURI());
                        try (DirectoryStream<Path> ns = Files.newDirectoryStream(dir)) {
                            for (Path p : ns) {
                                Path f = p.resolve("lang").resolve("en_us.json");
                                if (Files.isRegularFile(f)) {
                                    try (InputStream in = Files.newInputStream(f)) {
                                        read(in, map);
                                    }
                                }
                            }
                        }
                    } else if ("jar".equals(url.getProtocol())) {
                        URLConnection con = url.openConnection();
                        if (con instanceof JarURLConnection jc) {
                            JarFile jar = jc.getJarFile();
                            Enumeration<JarEntry> entries = jar.entries();
                            while (entries.hasMoreElements()) {
                                JarEntry e = entries.nextElement();
                                if (LANG_ENTRY.matcher(e.getName()).matches()) {
                                    try (InputStream in = jar.getInputStream(e)) {
                                        read(in, map);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // an unreadable root is skipped
                }
            }
            for (String known : new String[]{"assets/swells_marketplace/lang/en_us.json", "assets/minecraft/lang/en_us.json"}) {
                Enumeration<URL> files = cl.getResources(known);
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        read(in, map);
                    }
                }
            }
        } catch (IOException e) {
            // no translations
        }
        return map;
    }

    private static void read(InputStream in, Map<String, String> map) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // Values are kept as written. The game's loader also rewrites %d and %f style
                // placeholders to %s, and this stub does not.
                map.putIfAbsent(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
