/*
 * Prepares Android library archives and resources so JVM-side tests can compile and run against
 * them. main fills the shared static opt map from the arguments, and every other method reads its
 * paths and settings from that map, so it must be filled first. Support-library archives are
 * rewritten to androidx, then each archive is unpacked (skipped while a stamp file is still
 * current) and its jar contents are copied into the class output directories. Only main-scope
 * archives add resource directories and manifest package names. Those feed a single aapt run, and
 * the method ends by writing a properties file that points at the manifest, the resource package
 * and the custom package.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step run by the pom (exec-maven-plugin): unpacks the AARs Maven resolved, puts their classes on the
 * class path (target/classes, test-only ones in target/test-classes), runs Debian's aapt v1 over the app's and
 * the AARs' resources to generate R and the binary resources, and tells Robolectric where they are.
 */
public class AndroidPrep {
    /**
     * Keys are option names with their first two characters dropped, so "--work /tmp/w" stores
     * "work" mapped to "/tmp/w".
     */
    static Map<String, String> opt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Arguments are taken two at a time, and a trailing argument without a value is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].substring(2), args[i + 1]);
        Path work = Paths.get(opt.get("work"));
        List<Path> main = list(opt.get("main-list")), all = list(opt.get("test-list"));
        List<Path> testOnly = new ArrayList<>(all);
        testOnly.removeAll(main);
        // Only archives that were jetified appear in this map, and getOrDefault below falls back
        // to the original file for the rest.
        Map<Path, Path> jetified = jetify(all, work.resolve("jetified"));
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        for (Path aar : all) {
            // Main-scope archives unpack under "main" and copy into classes. The others use "test"
            // and test-classes, and they stop before the resource and package steps further down.
            boolean isMain = main.contains(aar);
            Path src = jetified.getOrDefault(aar, aar);
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = work.resolve(isMain ? "main" : "test").resolve(name);
            Path stamp = dir.resolve(".unpacked");
            // The archive is unpacked again when the stamp is missing or older than the source,
            // which is the jetified copy if one exists. The stamp is written last, so an unpack
            // that fails partway leaves no stamp and runs again next time. Files already in dir
            // are overwritten but never deleted.
            if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(src)) < 0) {
                unzip(src, dir);
                // The rewrite runs only straight after unpacking. The stamp then stops later
                // builds from unpacking unchanged archives or rewriting them again.
                fixResForAaptV1(dir.resolve("res"));
                Files.write(stamp, new byte[0]);
            }
            Path classes = Paths.get(opt.get(isMain ? "classes" : "test-classes"));
            List<Path> jars = new ArrayList<>();
            jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { ds.forEach(jars::add); }
            // This copy runs on every build, stamp or not. When jars hold entries with the same
            // name, the jar copied later overwrites the earlier one.
            for (Path jar : jars) if (Files.exists(jar)) unzipClasses(jar, classes);
            if (!isMain) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res))
                try (java.util.stream.Stream<Path> ls = Files.list(res)) { if (ls.findAny().isPresent()) resDirs.add(res); }
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                String m = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
                // Only the first package attribute found in the manifest text is used.
                java.util.regex.Matcher mt = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                if (mt.find()) packages.add(mt.group(1));
            }
        }
        runAapt(work, resDirs, packages);
        Path cfg = Paths.get(opt.get("test-config"));
        Files.createDirectories(cfg.getParent());
        // The paths are made absolute so they still resolve when the tests run from a different
        // working directory.
        String props = "android_merged_manifest=" + Paths.get(opt.get("manifest")).toAbsolutePath() + "\n"
                + "android_resource_apk=" + Paths.get(opt.get("ap")).toAbsolutePath() + "\n"
                + "android_custom_package=" + opt.get("package") + "\n";
        Files.write(cfg, props.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The file holds a single list joined with the path separator. Entries that do not end in
     * ".aar" are dropped, and a blank file gives an empty list.
     */
    static List<Path> list(String file) throws IOException {
        List<Path> out = new ArrayList<>();
        String s = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return out;
        for (String p : s.split(File.pathSeparator)) if (p.endsWith(".aar")) out.add(Paths.get(p));
        return out;
    }

    /** Old AARs written against the support library are rewritten to androidx with Gradle's jetifier. */
    static Map<Path, Path> jetify(List<Path> aars, Path out) throws Exception {
        Map<Path, Path> result = new HashMap<>();
        List<Path> todo = new ArrayList<>();
        for (Path aar : aars) {
            // Archives whose path contains an androidx directory segment are neither checked nor
            // mapped.
            if (aar.toString().contains(File.separator + "androidx" + File.separator)) continue;
            Path target = out.resolve(aar.getFileName());
            // An existing copy that is at least as new as its source is reused without scanning.
            // Otherwise the archive is queued only if its classes name the support library.
            if (Files.exists(target) && Files.getLastModifiedTime(target).compareTo(Files.getLastModifiedTime(aar)) >= 0) {
                result.put(aar, target);
            } else if (namesSupportLibrary(aar)) {
                todo.add(aar);
            }
        }
        if (todo.isEmpty()) return result;
        Files.createDirectories(out);
        // The processor is built only when at least one archive is queued.
        com.android.tools.build.jetifier.processor.Processor processor =
                com.android.tools.build.jetifier.processor.Processor.Companion.createProcessor4(
                        com.android.tools.build.jetifier.core.config.ConfigParser.INSTANCE.loadDefaultConfig(),
                        false, false, true, false, false, null,
                        com.android.tools.build.jetifier.processor.TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        Set<com.android.tools.build.jetifier.processor.FileMapping> mappings = new LinkedHashSet<>();
        for (Path aar : todo) {
            Path target = out.resolve(aar.getFileName());
            mappings.add(new com.android.tools.build.jetifier.processor.FileMapping(aar.toFile(), target.toFile()));
            // Each archive is mapped to its target before the transform runs, and an exception
            // from transform2 propagates out of the method.
            result.put(aar, target);
        }
        processor.transform2(mappings, true, false);
        System.out.println("[android-prep] jetified: " + todo);
        return result;
    }

    /**
     * Searches the raw bytes of every .class entry inside the nested classes.jar for the ASCII
     * text "android/support/" and returns at the first hit. An archive without classes.jar returns
     * false.
     */
    static boolean namesSupportLibrary(Path aar) throws IOException {
        byte[] needle = "android/support/".getBytes(StandardCharsets.US_ASCII);
        try (ZipFile z = new ZipFile(aar.toFile())) {
            ZipEntry e = z.getEntry("classes.jar");
            if (e == null) return false;
            try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                    if (!c.getName().endsWith(".class")) continue;
                    byte[] b = in.readAllBytes();
                    outer:
                    for (int i = 0; i + needle.length <= b.length; i++) {
                        // On a mismatch, continue outer moves to the next start offset, so a class
                        // whose bytes begin "xandroid/support/" matches at offset 1.
                        for (int j = 0; j < needle.length; j++) if (b[i + j] != needle[j]) continue outer;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path p = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside dir, such as "../x", are skipped.
                if (!p.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // The jar manifest and signature files are not copied, so one jar's manifest and
                // signatures are not placed beside classes from other jars in the shared
                // directory.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
                Path p = classes.resolve(n).normalize();
                if (!p.startsWith(classes)) continue;
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 reads neither aapt2's <id name=".."/> form nor a format on an android: attr reference. */
    static void fixResForAaptV1(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path d : dirs) {
                try (DirectoryStream<Path> files = Files.newDirectoryStream(d, "*.xml")) {
                    for (Path f : files) {
                        String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                        // For example, <id name="foo"/> becomes <item type="id" name="foo"/>, and
                        // <attr format="color" name="android:textColor" becomes <attr
                        // name="android:textColor". Each of the two attribute orders needs its own
                        // pattern. Attributes not in the android: namespace keep their format.
                        String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                                .replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                        // A file is written only when its text changed, so untouched files keep
                        // their timestamps.
                        if (!t.equals(s)) {
                            Files.write(f, t.getBytes(StandardCharsets.UTF_8));
                            System.out.println("[android-prep] rewrote for aapt v1: " + f);
                        }
                    }
                }
            }
        }
    }

    static void runAapt(Path work, List<Path> resDirs, Set<String> packages) throws Exception {
        Path gen = Paths.get(opt.get("gen"));
        Files.createDirectories(gen);
        Files.createDirectories(Paths.get(opt.get("ap")).getParent());
        List<String> cmd = new ArrayList<>(Arrays.asList(opt.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", opt.get("manifest"), "-I", opt.get("android-jar"), "-J", gen.toString(), "-F", opt.get("ap"),
                "--custom-package", opt.get("package")));
        // The app's own res directory comes first, followed by each library's directory in archive
        // order.
        if (Files.isDirectory(Paths.get(opt.get("res")))) { cmd.add("-S"); cmd.add(opt.get("res")); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(Paths.get(opt.get("assets")))) { cmd.add("-A"); cmd.add(opt.get("assets")); }
        // The app's package is removed because --custom-package already covers it. With {a.b,
        // app.pkg} and package app.pkg, the command gets "--extra-packages a.b".
        packages.remove(opt.get("package"));
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        // The command is saved for inspection, joined with spaces and not quoted.
        Files.write(work.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes(StandardCharsets.UTF_8));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor so the child cannot stall on a full pipe. The output
        // is printed only when aapt exits with a nonzero code.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.out.println(out);
            throw new IllegalStateException("aapt failed");
        }
    }
}
