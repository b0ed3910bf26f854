/*
 * Stand-in for the KNIME host's workbench, written for this project's plug-ins; not KNIME's code.
 * A short launcher that does the host's part, and no more, through the Node driver: it reads the
 * plug-ins' plugin.xml and META-INF/MANIFEST.MF from the class path, lists nodes, runs a chain of nodes
 * on a CSV table, opens a node's dialog or the views of its outputs, and opens the preference pages.
 */
package org.knime.launcher;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.image.ImageValue;
import org.knime.core.data.image.png.PNGImageContent;
import org.knime.core.data.json.JSONCell;
import org.knime.core.data.json.JSONCellFactory;
import org.knime.core.data.json.JSONValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.Node;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.osgi.framework.BundleActivator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Launcher {

    private static final String USAGE = "Usage: knime.sh MODULE COMMAND ...\n"
        + "  nodes\n"
        + "  run A[,B,...] [--in table.csv] [--settings DIR] [--out DIR] [--credentials NAME=USER:PASSWORD]...\n"
        + "  dialog A[,B,...] [--in table.csv] [--settings DIR] [--credentials NAME=USER:PASSWORD]...\n"
        + "  view A[,B,...] [--in table.csv] [--settings DIR] [--credentials NAME=USER:PASSWORD]...\n"
        + "  preferences";

    /** Node name (factory simple name without "NodeFactory") to factory class name; the first plugin.xml wins. */
    private static final Map<String, String> NODES = new LinkedHashMap<>();

    /** Preference pages: id, name, class. */
    private static final List<String[]> PAGES = new ArrayList<>();
    private static final Map<String, String[]> CREDENTIALS = new LinkedHashMap<>();
    private static File inFile;
    private static File settingsDir = new File("settings");
    private static File outDir = new File("out");
    /** Set when the Swing window closes; ends the SWT display loop. */
    private static volatile boolean closed;
    private static volatile int exitCode;

    /** A node of the chain with the name its settings file has. */
    private record Step(String name, Node node) {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length == 0) {
            fail(USAGE, 2);
        }
        readPlugins();
        String cmd = args[0];
        if (cmd.equals("nodes")) {
            NODES.forEach((name, factory) -> System.out.println(name + "\t" + factory));
        } else if (cmd.equals("preferences")) {
            preferences();
        } else if (args.length >= 2 && (cmd.equals("run") || cmd.equals("dialog") || cmd.equals("view"))) {
            parseOptions(Arrays.copyOfRange(args, 2, args.length));
            List<Step> chain = chain(args[1]);
            switch (cmd) {
                case "run" -> run(chain);
                case "dialog" -> dialog(chain);
                default -> view(chain);
            }
        } else {
            fail(USAGE, 2);
        }
        System.exit(exitCode);
    }

    private static void fail(final String message, final int code) {
        System.err.println(message);
        System.exit(code);
    }

    private static String message(final Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }

    /** Reads every plugin.xml on the class path and starts the Bundle-Activator of each plug-in that has one. */
    private static void readPlugins() throws Exception {
        ClassLoader loader = Launcher.class.getClassLoader();
        Set<String> activators = new LinkedHashSet<>();
        for (URL url : Collections.list(loader.getResources("plugin.xml"))) {
            boolean knimePlugin = false;
            NodeList extensions;
            try (InputStream in = url.openStream()) {
                extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("extension");
            }
            for (int i = 0; i < extensions.getLength(); i++) {
                Element ext = (Element) extensions.item(i);
                String point = ext.getAttribute("point");
                knimePlugin |= point.equals("org.knime.workbench.repository.nodes")
                    || point.equals("org.knime.core.PortType") || point.equals("org.eclipse.ui.preferencePages");
                NodeList nodes = ext.getElementsByTagName("node");
                for (int j = 0; point.equals("org.knime.workbench.repository.nodes") && j < nodes.getLength(); j++) {
                    String factory = ((Element) nodes.item(j)).getAttribute("factory-class");
                    NODES.putIfAbsent(factory.substring(factory.lastIndexOf('.') + 1).replaceFirst("NodeFactory$", ""),
                        factory);
                }
                NodeList pages = ext.getElementsByTagName("page");
                for (int j = 0; point.equals("org.eclipse.ui.preferencePages") && j < pages.getLength(); j++) {
                    Element page = (Element) pages.item(j);
                    PAGES.add(new String[] {page.getAttribute("id"), page.getAttribute("name"), page.getAttribute("class")});
                }
            }
            // The manifest beside a KNIME plug-in's plugin.xml (other Eclipse bundles on the class path are no plug-ins here).
            if (knimePlugin) {
                try (InputStream in = new URL(url, "META-INF/MANIFEST.MF").openStream()) {
                    String activator = new Manifest(in).getMainAttributes().getValue("Bundle-Activator");
                    if (activator != null) {
                        activators.add(activator.trim());
                    }
                } catch (IOException e) {
                    // no manifest: no activator
                }
            }
        }
        // Each activator is started with a null BundleContext, unlike an OSGi framework, which
        // passes the bundle's own context to start; an activator that reads its context gets null
        // here.
        for (String activator : activators) {
            ((BundleActivator) Class.forName(activator).getDeclaredConstructor().newInstance()).start(null);
        }
    }

    private static void parseOptions(final String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (i + 1 >= args.length) {
                fail("Missing value after " + args[i] + "\n" + USAGE, 2);
            }
            String value = args[++i];
            int eq = value.indexOf('=');
            int colon = value.indexOf(':', eq + 1);
            switch (args[i - 1]) {
                case "--in" -> inFile = new File(value);
                case "--settings" -> settingsDir = new File(value);
                case "--out" -> outDir = new File(value);
                case "--credentials" -> {
                    if (eq < 1 || colon < 0) {
                        fail("--credentials takes NAME=USER:PASSWORD", 2);
                    }
                    CREDENTIALS.put(value.substring(0, eq),
                        new String[] {value.substring(eq + 1, colon), value.substring(colon + 1)});
                }
                default -> fail("Unknown option " + args[i - 1] + "\n" + USAGE, 2);
            }
        }
    }

    /** Creates the nodes of the comma-separated list (names or factory class names) and loads their settings. */
    private static List<Step> chain(final String list) throws Exception {
        List<Step> chain = new ArrayList<>();
        for (String name : list.split(",")) {
            String factory = NODES.containsKey(name) ? NODES.get(name) : NODES.containsValue(name) ? name : null;
            if (factory == null) {
                fail("Unknown node " + name + "; the nodes are: " + String.join(", ", NODES.keySet()), 2);
            }
            String shortName = factory.substring(factory.lastIndexOf('.') + 1).replaceFirst("NodeFactory$", "");
            Node node = new Node((NodeFactory<?>) Class.forName(factory).getDeclaredConstructor().newInstance());
            CREDENTIALS.forEach((n, c) -> node.getCredentialsProvider().add(n, c[0], c[1]));
            File file = new File(settingsDir, shortName + ".settings");
            if (file.exists()) {
                try {
                    node.loadSettings(NodeSettings.loadFromFile(file));
                } catch (Exception e) {
                    fail(shortName + ": cannot load settings from " + file + ": " + message(e), 1);
                }
            } else if (settingsDir.mkdirs() || settingsDir.isDirectory()) {
                node.saveSettings().saveToFile(file); // the defaults, to edit by hand
            }
            chain.add(new Step(shortName, node));
        }
        return chain;
    }

    /** The inputs of a node: the previous node's outputs in port order, the table for table ports nothing feeds. */
    private static <T> T[] feed(final Step step, final T[] previous, final T table, final T[] type) {
        PortType[] types = step.node().getInPortTypes();
        T[] in = Arrays.copyOf(type, types.length);
        for (int j = 0; j < types.length; j++) {
            if (previous != null && j < previous.length) {
                in[j] = previous[j];
            } else if (types[j].acceptsPortObjectClass(BufferedDataTable.class)) {
                if (table == null && !types[j].isOptional()) {
                    fail(step.name() + ": input port " + j + " takes a table: give one with --in table.csv", 2);
                }
                in[j] = table;
            }
        }
        return in;
    }

    /** Configures the first n nodes of the chain and returns the last one's output specs (null for n = 0). */
    private static PortObjectSpec[] configure(final List<Step> chain, final int n, final BufferedDataTable table) {
        PortObjectSpec[] specs = null;
        for (Step step : chain.subList(0, n)) {
            try {
                specs = step.node().configure(feed(step, specs, table == null ? null : table.getSpec(),
                    new PortObjectSpec[0]));
            } catch (Exception e) {
                fail(step.name() + " failed: " + message(e), 1);
            }
            report(step);
        }
        return specs;
    }

    /** Executes the chain; returns the last node's outputs, or null after printing the failing node's message. */
    private static PortObject[] execute(final List<Step> chain, final BufferedDataTable table) {
        PortObject[] out = null;
        for (Step step : chain) {
            try {
                out = step.node().execute(feed(step, out, table, new PortObject[0]));
            } catch (Exception e) {
                System.err.println(step.name() + " failed: " + message(e));
                return null;
            }
            report(step);
        }
        return out;
    }

    private static void report(final Step step) {
        if (step.node().getWarningMessage() != null) {
            System.err.println("WARNING " + step.name() + ": " + step.node().getWarningMessage());
        }
        step.node().getFlowVariables().forEach((k, v) -> System.err.println("Flow variable " + k + " = " + v));
    }

    private static void run(final List<Step> chain) throws Exception {
        PortObject[] out = execute(chain, readTable());
        if (out == null) {
            System.exit(1);
        }
        for (int i = 0; i < out.length; i++) {
            if (out.length > 1) {
                System.out.println("Port " + i + ":");
            }
            if (out[i] instanceof BufferedDataTable) {
                writeTable((BufferedDataTable) out[i]);
            } else {
                System.out.println(out[i].getSummary());
            }
        }
    }

    /** Reads the --in CSV file, or returns null without one. */
    private static BufferedDataTable readTable() {
        try {
            return inFile == null ? null : readCsv();
        } catch (IOException e) {
            fail(inFile + ": " + (e instanceof NoSuchFileException ? "no such file " : "") + message(e), 2);
            return null;
        }
    }

    private static BufferedDataTable readCsv() throws IOException {
        List<List<String>> lines = parseCsv(Files.readString(inFile.toPath(), StandardCharsets.UTF_8));
        if (lines.isEmpty()) {
            fail(inFile + ": no header row", 2);
        }
        List<String> header = lines.get(0);
        DataType[] types = new DataType[header.size()];
        List<DataColumnSpec> columns = new ArrayList<>();
        for (int c = 0; c < header.size(); c++) {
            String name = header.get(c);
            types[c] = name.endsWith(":png") ? PNGImageContent.TYPE : name.endsWith(":json") ? JSONCell.TYPE : StringCell.TYPE;
            columns.add(new DataColumnSpecCreator(types[c] == StringCell.TYPE ? name
                : name.substring(0, name.lastIndexOf(':')), types[c]).createSpec());
        }
        List<DataRow> rows = new ArrayList<>();
        for (int r = 1; r < lines.size(); r++) {
            List<String> line = lines.get(r);
            if (line.size() != header.size()) {
                fail(inFile + ": row " + r + " has " + line.size() + " fields, the header " + header.size(), 2);
            }
            DataCell[] cells = new DataCell[line.size()];
            for (int c = 0; c < cells.length; c++) {
                String v = line.get(c);
                if (v.isEmpty()) {
                    cells[c] = DataType.getMissingCell();
                } else if (types[c] == PNGImageContent.TYPE) {
                    try (InputStream in = Files.newInputStream(new File(v).toPath())) {
                        cells[c] = new PNGImageContent(in).toImageCell();
                    }
                } else {
                    cells[c] = types[c] == JSONCell.TYPE ? JSONCellFactory.create(v, false) : new StringCell(v);
                }
            }
            rows.add(new DefaultRow(new RowKey("Row" + (r - 1)), cells));
        }
        return Node.createTable(new DataTableSpec(columns.toArray(new DataColumnSpec[0])), rows);
    }

    /** Splits CSV text into rows of fields (quotes with "" inside them; blank lines are skipped). */
    private static List<List<String>> parseCsv(final String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean quotes = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (quoted && c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                field.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
                quotes = true;
            } else if (quoted || (c != ',' && c != '\n' && c != '\r')) {
                field.append(c);
            } else {
                row.add(field.toString());
                field.setLength(0);
                if (c != ',') {
                    if (row.size() > 1 || !row.get(0).isEmpty() || quotes) {
                        rows.add(row);
                    }
                    row = new ArrayList<>();
                    quotes = false;
                }
            }
        }
        return rows;
    }

    /** Prints a table as CSV; image cells are saved as PNG files in the --out folder and printed as their paths. */
    private static void writeTable(final BufferedDataTable table) throws IOException {
        DataTableSpec spec = table.getSpec();
        List<String> header = new ArrayList<>();
        for (int c = 0; c < spec.getNumColumns(); c++) {
            DataType type = spec.getColumnSpec(c).getType();
            header.add(spec.getColumnSpec(c).getName() + (type.isCompatible(ImageValue.class) ? ":png"
                : type.isCompatible(JSONValue.class) ? ":json" : ""));
        }
        System.out.println(csvLine(header));
        for (DataRow row : table) {
            List<String> fields = new ArrayList<>();
            for (int c = 0; c < row.getNumCells(); c++) {
                DataCell cell = row.getCell(c);
                if (cell.isMissing()) {
                    fields.add("");
                } else if (cell instanceof ImageValue) {
                    outDir.mkdirs();
                    File png = new File(outDir, row.getKey() + "_" + c + ".png");
                    Files.write(png.toPath(), ((PNGImageContent) ((ImageValue) cell).getImageContent()).getByteArray());
                    fields.add(png.getPath());
                } else {
                    fields.add(cell.toString());
                }
            }
            System.out.println(csvLine(fields));
        }
    }

    private static String csvLine(final List<String> fields) {
        List<String> quoted = new ArrayList<>();
        for (String f : fields) {
            boolean quote = f.isEmpty() && fields.size() == 1 || f.matches("(?s).*[,\"\r\n].*");
            quoted.add(quote ? "\"" + f.replace("\"", "\"\"") + "\"" : f);
        }
        return String.join(",", quoted);
    }

    /** Configures the nodes before the last one and opens the last one's dialog; OK saves its settings. */
    private static void dialog(final List<Step> chain) throws Exception {
        BufferedDataTable table = readTable();
        Step last = chain.get(chain.size() - 1);
        PortObjectSpec[] specs = feed(last, configure(chain, chain.size() - 1, table),
            table == null ? null : table.getSpec(), new PortObjectSpec[0]);
        // A data-aware dialog gets its input data when nothing but the table feeds it.
        PortObject[] data = chain.size() == 1 ? feed(last, null, table, new PortObject[0]) : null;
        NodeDialogPane[] pane = new NodeDialogPane[1];
        showWindow("Dialog - " + last.name(), () -> {
            pane[0] = last.node().createDialog(specs, data);
            if (pane[0] == null) {
                throw new IllegalStateException(last.name() + " has no dialog");
            }
            return pane[0].getPanel();
        }, () -> {
            last.node().saveDialog(pane[0]);
            settingsDir.mkdirs();
            File file = new File(settingsDir, last.name() + ".settings");
            last.node().saveSettings().saveToFile(file);
            System.out.println("Settings saved to " + file);
            return null;
        });
    }

    /** Shows the views of the last node's outputs: the port objects after execute, else the specs after configure. */
    private static void view(final List<Step> chain) throws Exception {
        BufferedDataTable table = readTable();
        PortObject[] out = execute(chain, table);
        Object[] ports = out != null ? out : configure(chain, chain.size(), table);
        showWindow("Views - " + chain.get(chain.size() - 1).name(), () -> {
            JTabbedPane tabs = new JTabbedPane();
            for (int i = 0; i < ports.length; i++) {
                JComponent[] views = ports[i] instanceof BufferedDataTable
                    ? new JComponent[] {tableView(((BufferedDataTable) ports[i]).getSpec(), (BufferedDataTable) ports[i])}
                    : ports[i] instanceof DataTableSpec ? new JComponent[] {tableView((DataTableSpec) ports[i], List.of())}
                    : ports[i] instanceof PortObject ? ((PortObject) ports[i]).getViews()
                    : ports[i] != null ? ((PortObjectSpec) ports[i]).getViews() : new JComponent[0];
                for (JComponent v : views) {
                    tabs.addTab("Port " + i + (v.getName() != null ? ": " + v.getName() : ""), v);
                }
                if (views.length == 0) {
                    tabs.addTab("Port " + i, new JLabel("No view"));
                }
            }
            return tabs;
        }, null);
    }

    private static JComponent tableView(final DataTableSpec spec, final Iterable<DataRow> rows) {
        List<Object[]> data = new ArrayList<>();
        for (DataRow row : rows) {
            Object[] cells = new Object[row.getNumCells()];
            for (int c = 0; c < cells.length; c++) {
                cells[c] = row.getCell(c).toString();
            }
            data.add(cells);
        }
        return new JScrollPane(new JTable(data.toArray(new Object[0][]), spec.getColumnNames()));
    }

    /**
     * Shows a Swing window with the given content (built on the AWT thread) and, when onOk is given, OK and
     * Cancel buttons, while this main thread runs the SWT display loop (as in KNIME) until the window closes.
     */
    private static void showWindow(final String title, final Callable<JComponent> content, final Callable<Void> onOk) {
        Display display = Display.getDefault();
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(title);
            Runnable close = () -> {
                frame.dispose();
                closed = true;
                display.wake();
            };
            try {
                frame.getContentPane().add(content.call(), BorderLayout.CENTER);
            } catch (Exception e) {
                System.err.println(message(e));
                exitCode = 1;
                close.run();
                return;
            }
            if (onOk != null) {
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                JButton ok = new JButton("OK");
                JButton cancel = new JButton("Cancel");
                ok.addActionListener(e -> {
                    try {
                        onOk.call();
                        close.run();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(frame, message(ex), "Invalid settings", JOptionPane.ERROR_MESSAGE);
                    }
                });
                cancel.addActionListener(e -> close.run());
                buttons.add(ok);
                buttons.add(cancel);
                frame.getContentPane().add(buttons, BorderLayout.SOUTH);
            }
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent e) {
                    close.run();
                }
            });
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
        while (!closed) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    /** Opens the registered preference pages in a JFace preference dialog; OK stores them in the plug-in's store. */
    private static void preferences() throws Exception {
        Display display = Display.getDefault();
        PreferenceManager manager = new PreferenceManager();
        for (String[] page : PAGES) {
            IPreferencePage p = (IPreferencePage) Class.forName(page[2]).getDeclaredConstructor().newInstance();
            if (p instanceof IWorkbenchPreferencePage workbenchPage) {
                // The page gets null here as its workbench, unlike the Eclipse workbench, which
                // passes itself to init before showing a workbench preference page.
                workbenchPage.init(null);
            }
            p.setTitle(page[1]);
            manager.addToRoot(new PreferenceNode(page[0], p));
        }
        if (PAGES.isEmpty()) {
            fail("No preference pages are registered", 1);
        }
        Shell shell = new Shell(display);
        PreferenceDialog dialog = new PreferenceDialog(shell, manager);
        dialog.setBlockOnOpen(true);
        dialog.open();
        shell.dispose();
        display.dispose();
    }
}
