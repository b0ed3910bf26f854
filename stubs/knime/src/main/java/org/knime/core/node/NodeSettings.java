/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A settings tree: string, int and boolean values and nested settings under their keys.
 * <p>
 * File format (UTF-8, one entry a line, two spaces of indent per level of nesting):
 * <pre>
 * config "root key"
 *   string "key" "value"      (or: string "key" null)
 *   int "key" 42
 *   boolean "key" true
 *   config "key"
 *     ...
 * </pre>
 * Keys and string values are quoted, with \\ \" \n \r \t escapes.
 */
public class NodeSettings implements NodeSettingsRO, NodeSettingsWO {

    private final String m_key;

    /**
     * Holds only String (possibly null), Integer, Boolean and nested NodeSettings values; KNIME's
     * settings also store doubles, longs, arrays and more, which this stub has no methods for.
     */
    private final Map<String, Object> m_entries = new LinkedHashMap<>();

    public NodeSettings(final String key) {
        m_key = key;
    }

    private Object get(final String key, final Class<?> type) throws InvalidSettingsException {
        if (!m_entries.containsKey(key)) {
            throw new InvalidSettingsException("No entry for key \"" + key + "\" in settings \"" + m_key + "\"");
        }
        Object v = m_entries.get(key);
        if (v == null ? type != String.class : !type.isInstance(v)) {
            throw new InvalidSettingsException("Entry \"" + key + "\" in settings \"" + m_key + "\" is not of type "
                + type.getSimpleName());
        }
        return v;
    }

    @Override
    public String getString(final String key) throws InvalidSettingsException {
        return (String) get(key, String.class);
    }

    @Override
    public String getString(final String key, final String def) {
        try {
            return getString(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public int getInt(final String key) throws InvalidSettingsException {
        return (Integer) get(key, Integer.class);
    }

    @Override
    public int getInt(final String key, final int def) {
        try {
            return getInt(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public boolean getBoolean(final String key) throws InvalidSettingsException {
        return (Boolean) get(key, Boolean.class);
    }

    @Override
    public boolean getBoolean(final String key, final boolean def) {
        try {
            return getBoolean(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public NodeSettings getNodeSettings(final String key) throws InvalidSettingsException {
        return (NodeSettings) get(key, NodeSettings.class);
    }

    @Override
    public boolean containsKey(final String key) {
        return m_entries.containsKey(key);
    }

    @Override
    public Set<String> keySet() {
        return Collections.unmodifiableSet(m_entries.keySet());
    }

    @Override
    public void addString(final String key, final String value) {
        m_entries.put(key, value);
    }

    @Override
    public void addInt(final String key, final int value) {
        m_entries.put(key, value);
    }

    @Override
    public void addBoolean(final String key, final boolean value) {
        m_entries.put(key, value);
    }

    @Override
    public NodeSettings addNodeSettings(final String key) {
        NodeSettings child = new NodeSettings(key);
        m_entries.put(key, child);
        return child;
    }

    /**
     * KNIME keeps node settings as XML, while this stub writes the indented text format from the
     * class comment, so files of the two are not interchangeable.
     */
    public void saveToFile(final File file) throws IOException {
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            write(w, "");
        }
    }

    private void write(final Writer w, final String indent) throws IOException {
        w.write(indent + "config " + quote(m_key) + "\n");
        for (Map.Entry<String, Object> e : m_entries.entrySet()) {
            Object v = e.getValue();
            String k = quote(e.getKey());
            if (v instanceof NodeSettings) {
                ((NodeSettings) v).write(w, indent + "  ");
            } else if (v instanceof Integer) {
                w.write(indent + "  int " + k + " " + v + "\n");
            } else if (v instanceof Boolean) {
                w.write(indent + "  boolean " + k + " " + v + "\n");
            } else {
                w.write(indent + "  string " + k + " " + (v == null ? "null" : quote((String) v)) + "\n");
            }
        }
    }

    public static NodeSettings loadFromFile(final File file) throws IOException {
        List<NodeSettings> stack = new ArrayList<>();
        NodeSettings root = null;
        int lineNo = 0;
        try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                lineNo++;
                if (line.isBlank()) {
                    continue;
                }
                int spaces = 0;
                while (line.charAt(spaces) == ' ') {
                    spaces++;
                }
                List<String> tokens = tokenize(line.substring(spaces), file, lineNo);
                int depth = spaces / 2;
                if (spaces % 2 != 0 || depth > stack.size() || (depth == 0 && root != null) || tokens.size() < 2
                    || (depth == 0 && !tokens.get(0).equals("config"))) {
                    throw new IOException(file + ":" + lineNo + ": malformed settings line");
                }
                while (stack.size() > depth) {
                    stack.remove(stack.size() - 1);
                }
                String type = tokens.get(0);
                String key = tokens.get(1);
                if (type.equals("config") && tokens.size() == 2) {
                    NodeSettings s = depth == 0 ? (root = new NodeSettings(key)) : stack.get(depth - 1).addNodeSettings(key);
                    stack.add(s);
                    continue;
                }
                if (tokens.size() != 3) {
                    throw new IOException(file + ":" + lineNo + ": malformed settings line");
                }
                NodeSettings parent = stack.get(depth - 1);
                String value = tokens.get(2);
                switch (type) {
                    case "string":
                        parent.addString(key, value);
                        break;
                    case "int":
                        try {
                            parent.addInt(key, Integer.parseInt(value));
                        } catch (NumberFormatException e) {
                            throw new IOException(file + ":" + lineNo + ": not an int: " + value);
                        }
                        break;
                    case "boolean":
                        if (!value.equals("true") && !value.equals("false")) {
                            throw new IOException(file + ":" + lineNo + ": not a boolean: " + value);
                        }
                        parent.addBoolean(key, Boolean.parseBoolean(value));
                        break;
                    default:
                        throw new IOException(file + ":" + lineNo + ": unknown entry type " + type);
                }
            }
        }
        if (root == null) {
            throw new IOException(file + ": no settings in file");
        }
        return root;
    }

    /** Splits a line into words and quoted strings; the bare word null becomes a null token. */
    private static List<String> tokenize(final String s, final File file, final int lineNo) throws IOException {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ') {
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= s.length()) {
                        throw new IOException(file + ":" + lineNo + ": unterminated string");
                    }
                    char d = s.charAt(i++);
                    if (d == '"') {
                        break;
                    }
                    if (d == '\\') {
                        if (i >= s.length()) {
                            throw new IOException(file + ":" + lineNo + ": unterminated string");
                        }
                        char e = s.charAt(i++);
                        d = e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e;
                    }
                    sb.append(d);
                }
                tokens.add(sb.toString());
            } else {
                int start = i;
                while (i < s.length() && s.charAt(i) != ' ') {
                    i++;
                }
                String word = s.substring(start, i);
                tokens.add(word.equals("null") ? null : word);
            }
        }
        return tokens;
    }

    private static String quote(final String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
