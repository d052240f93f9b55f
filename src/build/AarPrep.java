import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build helper, compiled and run by maven-antrun-plugin in the initialize phase (classpath: antrun's plugin
 * dependencies, i.e. jetifier-processor and manifest-merger).
 *
 *   java AarPrep <dir with *.aar> <output dir>
 *       For every AAR: if it is not an AndroidX/Material/GMS/Firebase library and still references the old
 *       android.support.* classes, rewrite it with Jetifier (like android.enableJetifier=true); unpack it into
 *       <output dir>/<file name without .aar>/; rewrite its res/ so that Debian's aapt v1 accepts it.
 *   java AarPrep r <R source dir> <app package> <pkg1:pkg2:...>
 *       Turn the app's R into a superclass of one small R class per library package.
 */
public class AarPrep {
    static final String[] NO_JETIFY = {"androidx.", "com.google.android.material.", "com.google.android.gms.",
            "com.google.firebase.", "org.robolectric."};

    public static void main(String[] args) throws Exception {
        if (args[0].equals("r")) { writeLibraryRClasses(Paths.get(args[1]), args[2], args[3].split(":")); return; }
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out);
        Processor jetifier = null;
        File[] aars = in.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        Arrays.sort(aars);
        for (File aar : aars) {
            String name = aar.getName().substring(0, aar.getName().length() - 4);
            Path dir = out.resolve(name);
            if (Files.isDirectory(dir) && Files.getLastModifiedTime(dir).toMillis() >= aar.lastModified()) continue;
            File src = aar;
            if (Arrays.stream(NO_JETIFY).noneMatch(name::startsWith) && referencesSupportLib(aar)) {
                if (jetifier == null) {
                    Config cfg = ConfigParser.INSTANCE.loadDefaultConfig();
                    jetifier = Processor.Companion.createProcessor3(cfg, false, false, true, false, false, null);
                }
                src = out.resolve(name + "-jetified.aar").toFile();
                jetifier.transform2(Collections.singleton(new FileMapping(aar, src)), true, false);
                System.out.println("[AarPrep] jetified " + aar.getName());
            }
            unzip(src, dir);
            fixValuesForAaptV1(dir.resolve("res"));
        }
    }

    /**
     * Debian's aapt is aapt v1 (Android 10). AARs built by AGP 4+ use aapt2-only syntax in res/values*:
     *  - {@code <id name="x"/>}                        -> {@code <item type="id" name="x"/>}
     *  - {@code <attr format="float" name="android:alpha"/>} inside declare-styleable -> drop the format
     *    (aapt v1: 'Attribute "android:alpha" has already been defined').
     */
    static void fixValuesForAaptV1(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        // resource folders for API 30+ (e.g. values-v31, color-v31): aapt v1 links against API 29 and rejects them
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res)) {
            for (Path d : dirs) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("-v(\\d+)$").matcher(d.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) >= 30) deleteTree(d);
            }
        }
        // forward references to ids (aapt2 resolves them, aapt v1 needs the id to be created first): "@id/x" -> "@+id/x"
        try (java.util.stream.Stream<Path> all = Files.walk(res)) {
            for (Path f : (Iterable<Path>) all.filter(p -> p.toString().endsWith(".xml")
                    && !p.getParent().getFileName().toString().startsWith("values"))::iterator) {
                String x = new String(Files.readAllBytes(f), "UTF-8");
                String y = x.replace("\"@id/", "\"@+id/");
                if (!y.equals(x)) Files.write(f, y.getBytes("UTF-8"));
            }
        }
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path d : dirs) {
                try (DirectoryStream<Path> files = Files.newDirectoryStream(d, "*.xml")) {
                    for (Path f : files) {
                        String x = new String(Files.readAllBytes(f), "UTF-8");
                        String y = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                                .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
                                // core >= 1.7 declares android:lStar (API 31) in a styleable; keep the R field
                                // ColorStateListItem_android_lStar (core reads it) by making it a private attr
                                .replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>")
                                // aapt2 accepts fractions in <dimen>, aapt v1 only as an explicitly typed item
                                .replaceAll("<dimen name=\"([^\"]+)\">(-?[0-9.]+%p?)</dimen>",
                                        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                        if (!y.equals(x)) Files.write(f, y.getBytes("UTF-8"));
                    }
                }
            }
        }
    }

    /**
     * aapt wrote R.java for the app package only. Library code (AAR classes.jar, compiled without R) reads
     * e.g. androidx.core.R$styleable.X at run time: give every library package a tiny R whose nested classes
     * extend the app's (the JVM resolves static fields through superclasses), instead of aapt --extra-packages,
     * which writes a full 2 MB copy of R.java per library package (slow javac/kotlinc).
     */
    static void writeLibraryRClasses(Path rDir, String appPkg, String[] pkgs) throws IOException {
        Path appR = rDir.resolve(appPkg.replace('.', '/')).resolve("R.java");
        String src = new String(Files.readAllBytes(appR), "UTF-8");
        List<String> types = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("public static final class (\\w+) \\{").matcher(src);
        while (m.find()) types.add(m.group(1));
        Files.write(appR, src.replaceAll("public static final class (\\w+) \\{", "public static class $1 {").getBytes("UTF-8"));
        for (String pkg : new TreeSet<>(Arrays.asList(pkgs))) {
            if (pkg.isEmpty() || pkg.equals(appPkg)) continue;
            StringBuilder b = new StringBuilder("package " + pkg + ";\n\n/** Generated by AarPrep: resources of " + pkg
                    + " live in " + appPkg + ".R */\npublic final class R {\n    private R() {}\n");
            for (String t : types) b.append("    public static final class ").append(t).append(" extends ").append(appPkg)
                    .append(".R.").append(t).append(" { private ").append(t).append("() {} }\n");
            b.append("}\n");
            Path f = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.write(f, b.toString().getBytes("UTF-8"));
        }
    }

    static boolean referencesSupportLib(File aar) throws IOException {
        byte[] cls = "android/support/".getBytes("UTF-8"), xml = "android.support.".getBytes("UTF-8");
        try (ZipFile z = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                byte[] data = null;
                if (e.getName().equals("classes.jar") || e.getName().startsWith("libs/") && e.getName().endsWith(".jar")) {
                    try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; )
                            if (c.getName().endsWith(".class") && contains(jar.readAllBytes(), cls)) return true;
                    }
                } else if (e.getName().endsWith(".xml")) {
                    try (InputStream s = z.getInputStream(e)) { data = s.readAllBytes(); }
                    if (contains(data, xml)) return true;
                }
            }
        }
        return false;
    }

    static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    static void deleteTree(Path d) throws IOException {
        try (java.util.stream.Stream<Path> w = Files.walk(d)) {
            for (Path p : (Iterable<Path>) w.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }

    static void unzip(File zip, Path dir) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                Path p = dir.resolve(e.getName()).normalize();
                if (!p.startsWith(dir)) throw new IOException("bad entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                try (InputStream s = z.getInputStream(e)) { Files.copy(s, p, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
        Files.createDirectories(dir);
    }
}
