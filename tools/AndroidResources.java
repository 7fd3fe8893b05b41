/*
 * Turns the AAR dependencies and the app's res folder into what the JVM build and Robolectric can
 * use: compiled classes, one linked resource package and the libraries' R classes. main first
 * unpacks every AAR's classes, then copies each main AAR's res into its own numbered folder under
 * the generated folder, collecting macros and package names along the way. The library XML is
 * rewritten with those macros and every @+id name is gathered into a generated ids.xml. A
 * generated public.xml fixes resource ids to the app's R.java, aapt links everything, and javac
 * compiles the library R sources. The static paths are set once by main and read by the helpers,
 * so main must run first.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Build step run by Maven (exec-maven-plugin) before Kotlin compiles:
 *  1. unpacks the classes of every AAR dependency into target/classes (test-only AARs into target/test-classes);
 *  2. copies each AAR's res/ where Debian's aapt v1 can read it;
 *  3. pins every resource of src/main/res to its id in the given src/main/java/com/evvoro/R.java (public.xml);
 *  4. links all resources with aapt into target/resources.ap_ (read by Robolectric) and compiles the
 *     libraries' R classes into target/classes. The given com/evvoro/R.java stays the app's R.
 * Arguments: project folder, build folder, framework-res.apk.
 */
public class AndroidResources {
    /**
     * The project folder, the build folder and the generated folder under it; null until main
     * assigns them.
     */
    static Path base, target, gen;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        String framework = args[2];
        gen = target.resolve("android-gen");
        Path apk = target.resolve("resources.ap_");
        List<Path> mainAars = aars("aars-main.txt"), testAars = aars("aars-test.txt");
        // An AAR on both lists is unpacked only into target/classes.
        testAars.removeAll(mainAars);
        // Skips all work when resources.ap_ is newer than every input newest() checks; a change
        // only to the AAR lists does not trigger a rebuild.
        if (Files.exists(apk) && Files.getLastModifiedTime(apk).toMillis() > newest()) {
            System.out.println("android resources up to date");
            return;
        }
        // Starts from an empty generated folder so no file from an earlier run is linked again.
        deleteTree(gen);
        Files.createDirectories(gen);
        Map<String, String> owners = new HashMap<>();
        // One owners map is shared by both loops, so a class found in a main AAR and in a
        // different test AAR also fails the build.
        for (Path aar : mainAars) unpackClasses(aar, target.resolve("classes"), owners);
        for (Path aar : testAars) unpackClasses(aar, target.resolve("test-classes"), owners);

        // Library resources, each in a folder of its own.
        Map<String, String> macros = new HashMap<>();
        List<Path> libRes = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        int n = 0;
        for (Path aar : mainAars) {
            try (ZipFile z = new ZipFile(aar.toFile())) {
                ZipEntry rtxt = z.getEntry("R.txt");
                // Only libraries with a non-empty R.txt add their manifest package, so aapt writes
                // an R class only for those.
                if (rtxt != null && rtxt.getSize() > 0) {
                    String manifest = new String(z.getInputStream(z.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find()) packages.add(m.group(1));
                }
                Path dir = gen.resolve("lib" + (n++));
                boolean any = false;
                for (ZipEntry e : Collections.list(z.entries())) {
                    String name = e.getName();
                    if (!name.startsWith("res/") || e.isDirectory()) continue;
                    String[] parts = name.split("/");
                    // Keeps only files directly inside a res type folder; for example
                    // res/values-v31/values.xml is dropped as too new.
                    if (parts.length != 3 || tooNew(parts[1])) continue;
                    // Values files get a numbered prefix, while other resource files keep their
                    // own names.
                    String file = parts[1].startsWith("values") ? "lib" + n + "_" + parts[2] : parts[2];
                    Path out = dir.resolve(parts[1]).resolve(file);
                    Files.createDirectories(out.getParent());
                    byte[] data = z.getInputStream(e).readAllBytes();
                    if (name.endsWith(".xml")) {
                        String text = new String(data, "UTF-8");
                        // Macros are gathered from every library before any file is rewritten, so
                        // a reference can use a macro defined in another library.
                        Matcher mm = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(text);
                        while (mm.find()) macros.put(mm.group(1), mm.group(2));
                    }
                    Files.write(out, data);
                    any = true;
                }
                if (any) libRes.add(dir);
            }
        }
        Set<String> ids = new TreeSet<>();
        // Runs after all libraries are copied, because fixLibraryXml needs the full macro map.
        for (Path dir : libRes) for (Path f : xmlFiles(dir)) {
            String t = fixLibraryXml(Files.readString(f), macros);
            collectIds(t, ids);
            Files.writeString(f, t);
        }
        Path appRes = base.resolve("src/main/res");
        for (Path f : xmlFiles(appRes)) collectIds(Files.readString(f), ids);

        // Generated resources for all @+id names, so each id exists as a resource even when only a
        // layout declares it.
        Path genRes = gen.resolve("res/values");
        Files.createDirectories(genRes);
        StringBuilder idXml = new StringBuilder("<resources>\n");
        for (String id : ids) idXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(genRes.resolve("ids.xml"), idXml.append("</resources>\n").toString());
        Files.writeString(genRes.resolve("public.xml"), publicXml(appRes, libRes, ids));

        // -m writes R sources into package folders under -J, --non-constant-id makes the R fields
        // non-final, and --auto-add-overlay lets later -S folders add new resources. With several
        // -S folders aapt lets the leftmost match win, so the app's res is listed first.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--non-constant-id", "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
            "-S", appRes.toString(), "-S", gen.resolve("res").toString()));
        for (Path dir : libRes) { cmd.add("-S"); cmd.add(dir.toString()); }
        cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(),
            "--extra-packages", String.join(":", packages), "-J", gen.resolve("r").toString(),
            "-F", apk.toString()));
        Files.createDirectories(gen.resolve("r"));
        // aapt's output goes straight to the build console.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The given R.java is the app's R; aapt's copy is dropped and the libraries' R classes compiled.
        Files.delete(gen.resolve("r/com/evvoro/R.java"));
        List<File> sources;
        try (Stream<Path> s = Files.walk(gen.resolve("r"))) {
            sources = s.filter(f -> f.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
            // Library R classes go next to the unpacked AAR classes in target/classes.
            boolean ok = javac.getTask(null, fm, null, List.of("-d", target.resolve("classes").toString(),
                "--release", "17", "-nowarn"), null, fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("library R classes failed to compile");
        }
        System.out.println("android resources linked: " + apk);
    }

    /**
     * Reads a list of AAR paths joined by the platform path separator; an empty or blank file
     * gives an empty list.
     */
    static List<Path> aars(String listFile) throws IOException {
        String text = Files.readString(target.resolve(listFile)).trim();
        List<Path> out = new ArrayList<>();
        if (!text.isEmpty()) for (String s : text.split(File.pathSeparator)) out.add(Paths.get(s));
        return out;
    }

    /**
     * Latest modification time of any file under the inputs, searched recursively; missing inputs
     * are skipped, and the result is 0 when none exist.
     */
    static long newest() throws IOException {
        long t = 0;
        for (Path p : List.of(base.resolve("src/main/res"), base.resolve("src/main/assets"),
                base.resolve("src/main/AndroidManifest.xml"), base.resolve("pom.xml"),
                base.resolve("tools/AndroidResources.java"))) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : (Iterable<Path>) s::iterator) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return t;
    }

    /** Folders for API levels above the framework's 29 are left out. */
    static boolean tooNew(String folder) {
        // Example: "values-v31" gives 31, which is too new; "drawable-v21" is kept, and a folder
        // without -vN is always kept.
        Matcher m = Pattern.compile("-v(\\d+)").matcher(folder);
        return m.find() && Integer.parseInt(m.group(1)) > 29;
    }

    static void unpackClasses(Path aar, Path out, Map<String, String> owners) throws IOException {
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String name = e.getName();
                // Takes classes.jar and any jar under libs/ inside the AAR.
                if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
                try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
                    for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                        if (c.isDirectory()) continue;
                        if (c.getName().endsWith(".kotlin_module")) {
                            // Kotlin finds top-level functions through these module files.
                            Path f = out.resolve(c.getName());
                            Files.createDirectories(f.getParent());
                            Files.write(f, jar.readAllBytes());
                        }
                        if (!c.getName().endsWith(".class")) continue;
                        // The same class may appear twice within one AAR, but a second AAR that
                        // holds it is an error.
                        String prev = owners.put(c.getName(), aar.getFileName().toString());
                        if (prev != null && !prev.equals(aar.getFileName().toString()))
                            throw new IllegalStateException(c.getName() + " is in both " + prev + " and " + aar.getFileName());
                        Path f = out.resolve(c.getName());
                        Files.createDirectories(f.getParent());
                        Files.write(f, jar.readAllBytes());
                    }
                }
            }
        }
    }

    /** Rewrites what aapt v1 cannot read in today's library XML. */
    static String fixLibraryXml(String t, Map<String, String> macros) {
        // Macro definitions are removed; their values were already collected in main.
        t = t.replaceAll("(?s)<macro name=\"[^\"]+\">[^<]*</macro>", "");
        Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        m.appendTail(sb);
        t = sb.toString();
        // Both forms of the id element become item elements of type id.
        t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // Only dimensions whose value ends in % are rewritten as items.
        t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        // References to android: attributes lose their format, in either attribute order.
        t = t.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        t = t.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
        // lStar is declared as a local float attribute, and every android:lStar attribute in
        // elements is removed.
        t = t.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        t = t.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        return t;
    }

    static void collectIds(String t, Set<String> ids) {
        // Matches only names of letters, digits and underscores, as in @+id/title.
        Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_]+)").matcher(t);
        while (m.find()) ids.add(m.group(1));
    }

    /**
     * Pins each R.java field that the app's res defines; every other type gets an anchor on a free
     * type id, since aapt v1 otherwise numbers types around the pinned ones wrongly.
     */
    static String publicXml(Path appRes, List<Path> libRes, Set<String> ids) throws IOException {
        // Types and names that the app's res defines; only these can be pinned.
        Map<String, Set<String>> defined = new HashMap<>();
        // Sorted by type; holds the first name found, with the app's res searched before the
        // libraries.
        Map<String, String> firstOfType = new TreeMap<>();
        List<Path> all = new ArrayList<>(List.of(appRes));
        all.addAll(libRes);
        for (Path dir : all) {
            Map<String, Set<String>> names = resourceNames(dir);
            for (Map.Entry<String, Set<String>> e : names.entrySet()) {
                if (!e.getValue().isEmpty()) firstOfType.putIfAbsent(e.getKey(), e.getValue().iterator().next());
                if (dir == appRes) defined.put(e.getKey(), e.getValue());
            }
        }
        // Every collected @+id name counts as defined by the app, so its R.java id can be pinned.
        defined.computeIfAbsent("id", k -> new HashSet<>()).addAll(ids);
        if (!ids.isEmpty()) firstOfType.putIfAbsent("id", ids.iterator().next());

        String r = Files.readString(base.resolve("src/main/java/com/evvoro/R.java"));
        StringBuilder out = new StringBuilder("<resources>\n");
        Set<Integer> usedTypes = new HashSet<>();
        Set<String> pinnedTypes = new HashSet<>();
        // Expects each nested R class to end with a closing brace indented four spaces.
        Matcher cls = Pattern.compile("class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(r);
        while (cls.find()) {
            String type = cls.group(1);
            Set<String> names = defined.getOrDefault(type, Set.of());
            Map<String, String> byField = new HashMap<>();
            // R fields replace dots with underscores, so the style Theme.App is matched through
            // the field Theme_App.
            for (String nm : names) byField.put(nm.replace('.', '_'), nm);
            // Only fields written as eight lowercase hex digits are read.
            Matcher f = Pattern.compile("int (\\w+) = 0x([0-9a-f]{8});").matcher(cls.group(2));
            while (f.find()) {
                String name = byField.get(f.group(1));
                if (name == null) continue;
                // Digits three and four give the type id: 0x7f030012 gives 3.
                usedTypes.add(Integer.parseInt(f.group(2).substring(2, 4), 16));
                pinnedTypes.add(type);
                out.append("  <public type=\"").append(type).append("\" name=\"").append(name)
                    .append("\" id=\"0x").append(f.group(2)).append("\"/>\n");
            }
        }
        // Each unpinned type takes the lowest free type id from 2 up. With types 2 and 3 pinned,
        // the first such type gets 0x7f040000.
        int next = 2;
        for (Map.Entry<String, String> e : firstOfType.entrySet()) {
            if (pinnedTypes.contains(e.getKey())) continue;
            while (usedTypes.contains(next)) next++;
            usedTypes.add(next);
            out.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>%n", e.getKey(), e.getValue(), next));
        }
        return out.append("</resources>\n").toString();
    }

    /** Resource names by type, from file names and values elements. */
    static Map<String, Set<String>> resourceNames(Path dir) throws IOException {
        Map<String, Set<String>> out = new HashMap<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> folders = Files.list(dir)) {
            for (Path folder : (Iterable<Path>) folders::iterator) {
                // The type is the folder name before the first dash: drawable-hdpi gives drawable
                // and values-v21 gives values.
                String type = folder.getFileName().toString().split("-")[0];
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        if (!type.equals("values")) {
                            String fn = f.getFileName().toString();
                            // The name ends at the first dot, so ic_x.9.png gives ic_x.
                            out.computeIfAbsent(type, k -> new TreeSet<>()).add(fn.substring(0, fn.indexOf('.')));
                            continue;
                        }
                        String t = Files.readString(f);
                        Matcher m = Pattern.compile("<(string|color|dimen|bool|integer|style|attr|plurals|fraction|string-array|integer-array|array|item)\\b([^>]*)>").matcher(t);
                        while (m.find()) {
                            String tag = m.group(1), attrs = m.group(2);
                            Matcher nm = Pattern.compile("\\bname=\"([^\"]+)\"").matcher(attrs);
                            // Names starting with android: only refer to framework attributes and
                            // are not new resources.
                            if (!nm.find() || nm.group(1).startsWith("android:")) continue;
                            if (tag.equals("item")) {
                                Matcher ty = Pattern.compile("\\btype=\"([^\"]+)\"").matcher(attrs);
                                if (!ty.find()) continue;
                                tag = ty.group(1);
                            }
                            // string-array and integer-array are both counted under array.
                            if (tag.endsWith("array")) tag = "array";
                            out.computeIfAbsent(tag, k -> new TreeSet<>()).add(nm.group(1));
                        }
                    }
                }
            }
        }
        return out;
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        // A missing folder yields an empty list.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their parent folders.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
