package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN, not part of the program: a plain substitute for the outside Prolog system (SICStus
 * with Trale) that Connect starts as "sicstus -f -i" (the script stubs/bin/sicstus runs this class;
 * put stubs/bin on the PATH). It reads goals ending in '.' from standard input and answers on
 * standard output and error as a Prolog top level would:
 * compile_gram(G) loads the type hierarchy from the file "signature" of the working directory
 * (as Compile Type Hierarchy writes it; the grammar G itself is not read), mgsat(Type) sends the
 * most general satisfiers of Type, one per most specific subtype, as one XML line each
 * (&lt;fs type&gt; with &lt;f fn&gt; features) to the result listener on loopback port 5000,
 * halt ends it. Other goals get an existence error.
 */
public class PrologStandIn {

    static final int PORT = 5000;
    static final int MAX_DEPTH = 6;

    final Map subtypes = new LinkedHashMap();   // type -> List of subtypes
    final Map supertypes = new LinkedHashMap(); // type -> List of supertypes
    final Map features = new LinkedHashMap();   // type -> List of String[]{feature, type}
    Socket socket;

    public static void main(String[] args) throws Exception {
        new PrologStandIn().loop();
    }

    void loop() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Prolog stand-in (no Prolog system here): compile_gram/1, mgsat/1, halt/0");
        StringBuffer goal = new StringBuffer();
        prompt();
        String line;
        while ((line = in.readLine()) != null) {
            goal.append(line).append(' ');
            String text = goal.toString().trim();
            if (!text.endsWith("."))
                continue;
            goal.setLength(0);
            if (!answer(text.substring(0, text.length() - 1).trim()))
                break;
            prompt();
        }
        if (socket != null)
            socket.close();
    }

    void prompt() {
        System.out.print("| ?- ");
        System.out.flush();
    }

    /** Answers one goal; false after halt. */
    boolean answer(String goal) {
        String name = goal;
        String arg = null;
        int open = goal.indexOf('(');
        if (open > 0 && goal.endsWith(")")) {
            name = goal.substring(0, open).trim();
            arg = goal.substring(open + 1, goal.length() - 1).trim();
        }
        try {
            if (name.equals("halt") && arg == null)
                return false;
            if (name.equals("compile_gram") && arg != null)
                compile(arg);
            else if (name.equals("mgsat") && arg != null)
                mgsat(arg);
            else {
                System.err.println("! Existence error in user:" + name + "/" + (arg == null ? 0 : arg.split(",").length));
                System.err.println("! procedure does not exist");
                System.out.println("no");
            }
        } catch (Exception e) {
            System.err.println("! " + e.getMessage());
            System.out.println("no");
        }
        System.err.flush();
        System.out.flush();
        return true;
    }

    void compile(String grammar) throws Exception {
        File sig = new File("signature");
        if (!sig.exists())
            throw new Exception("Permission error: cannot open signature in " + sig.getAbsoluteFile().getParent());
        subtypes.clear();
        supertypes.clear();
        features.clear();
        BufferedReader r = new BufferedReader(new FileReader(sig));
        List stack = new ArrayList();   // open types
        List indents = new ArrayList(); // their columns
        boolean started = false;
        String line;
        while ((line = r.readLine()) != null) {
            if (line.indexOf('%') != -1)
                line = line.substring(0, line.indexOf('%'));
            String t = line.trim();
            if (t.length() == 0)
                continue;
            if (!started) {
                started = t.equals("type_hierarchy");
                continue;
            }
            if (t.equals("."))
                break;
            int col = line.indexOf(t.charAt(0));
            while (indents.size() > 0 && ((Integer) indents.get(indents.size() - 1)).intValue() >= col) {
                indents.remove(indents.size() - 1);
                stack.remove(stack.size() - 1);
            }
            String[] parts = t.split("\\s+");
            String type = parts[0].startsWith("&") ? parts[0].substring(1) : parts[0];
            declare(type);
            for (int i = 1; i < parts.length; i++) {
                int c = parts[i].indexOf(':');
                if (c > 0)
                    ((List) features.get(type)).add(new String[]{parts[i].substring(0, c), parts[i].substring(c + 1)});
            }
            if (stack.size() > 0) {
                String parent = (String) stack.get(stack.size() - 1);
                ((List) subtypes.get(parent)).add(type);
                ((List) supertypes.get(type)).add(parent);
            }
            stack.add(type);
            indents.add(Integer.valueOf(col));
        }
        r.close();
        System.out.println("% " + grammar + ": grammar not read by the stand-in; signature: "
                + subtypes.size() + " types");
        System.out.println("yes");
    }

    void declare(String type) {
        if (!subtypes.containsKey(type)) {
            subtypes.put(type, new ArrayList());
            supertypes.put(type, new ArrayList());
            features.put(type, new ArrayList());
        }
    }

    void mgsat(String type) throws Exception {
        if (subtypes.size() == 0)
            throw new Exception("No signature loaded: call compile_gram/1 first");
        if (!subtypes.containsKey(type))
            throw new Exception("Type error: " + type + " is not a type");
        List leaves = new ArrayList();
        collectLeaves(type, leaves, new HashSet());
        for (int i = 0; i < leaves.size(); i++) {
            String xml = structure((String) leaves.get(i), 0);
            send(xml);
            System.out.println("solution " + (i + 1) + ": " + leaves.get(i));
        }
        System.out.println("yes");
    }

    void collectLeaves(String type, List leaves, HashSet seen) {
        if (!seen.add(type))
            return;
        List subs = (List) subtypes.get(type);
        if (subs.size() == 0)
            leaves.add(type);
        for (int i = 0; i < subs.size(); i++)
            collectLeaves((String) subs.get(i), leaves, seen);
    }

    /** The type with all its appropriate features, their values as general as their types allow. */
    String structure(String type, int depth) {
        StringBuffer sb = new StringBuffer("<fs type=\"" + type + "\"");
        Map approp = new LinkedHashMap();
        appropriate(type, approp);
        if (approp.size() == 0 || depth >= MAX_DEPTH)
            return sb.append("/>").toString();
        sb.append(">");
        for (Iterator it = approp.keySet().iterator(); it.hasNext(); ) {
            Object f = it.next();
            sb.append("<f fn=\"" + f + "\">" + structure((String) approp.get(f), depth + 1) + "</f>");
        }
        return sb.append("</fs>").toString();
    }

    /** Inherited features first; a subtype's own declaration overrides the value type. */
    void appropriate(String type, Map approp) {
        List sups = (List) supertypes.get(type);
        for (int i = 0; i < sups.size(); i++)
            appropriate((String) sups.get(i), approp);
        List own = (List) features.get(type);
        for (int i = 0; i < own.size(); i++) {
            String[] f = (String[]) own.get(i);
            approp.put(f[0], f[1]);
        }
    }

    /** Writes one result line to the listener, connecting on first use. */
    void send(String xml) throws Exception {
        byte[] data = (xml + "\n").getBytes("UTF-8");
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                if (socket == null)
                    socket = new Socket(InetAddress.getLoopbackAddress(), PORT);
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                return;
            } catch (Exception e) {
                socket = null;
                if (attempt == 1)
                    throw new Exception("Cannot send the result to port " + PORT + ": " + e.getMessage());
            }
        }
    }
}
