/*
 * Prepares a plain JVM build to compile and test against Android library archives, using the aapt
 * v1 tool instead of the Android build system. main runs the steps in a fixed order: it checks the
 * tools, loads the framework's public attribute names, unpacks each listed AAR unless its stamp
 * shows it unchanged, rewrites resource XML into a form aapt v1 accepts, merges manifests, runs
 * one aapt command over every resource directory and writes the Robolectric config. The static
 * PUBLIC_ATTRS and RENAMED sets carry state between steps. loadPublicAttrs must therefore run
 * before any stripNewerResources call, and compatRes only after all of them.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper run by exec-maven-plugin (java single-file launcher, JDK 11+), no dependencies.
 *
 *  1. reads the list of resolved .aar files (written by dependency:build-classpath, includeTypes=aar),
 *  2. unpacks each AAR: classes.jar and libs/*.jar are unzipped into target/classes (so kotlinc, javac
 *     and surefire all see them), res/, assets/ and AndroidManifest.xml go to target/aar/NAME/,
 *  3. merges the AARs' manifest <application> entries into the app manifest (minimal merger),
 *  4. runs Debian's aapt (v1) to make R.java for the app package and every library package
 *     (--extra-packages) plus a resource APK,
 *  5. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
 *
 * Usage: java AarPrep.java key=value ...   (see parseArgs)
 */
public class AarPrep {
  /**
   * Filled from key=value arguments, each split at its first '=', so a value may itself contain
   * '=' ("res=a=b" gives key res, value a=b). A key given twice keeps its last value.
   */
  static Map<String, String> opt = new LinkedHashMap<>();

  public static void main(String[] args) throws Exception {
    for (String a : args) {
      int i = a.indexOf('=');
      opt.put(a.substring(0, i), a.substring(i + 1));
    }
    // All paths below are resolved against basedir, and every output sits under the target
    // directory.
    Path base = Paths.get(opt.getOrDefault("basedir", "."));
    Path target = base.resolve(opt.getOrDefault("target", "target"));
    Path aarList = target.resolve("aars.txt");
    Path work = target.resolve("aar");
    Path classes = target.resolve("classes");
    Path gen = target.resolve("generated-sources/r");
    Path apk = target.resolve("resources.ap_");
    Path mergedManifest = target.resolve("AndroidManifest.xml");
    Path testCfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Path appManifest = base.resolve(opt.getOrDefault("manifest", "src/main/AndroidManifest.xml"));
    Path appRes = base.resolve(opt.getOrDefault("res", "src/main/res"));
    Path appAssets = base.resolve(opt.getOrDefault("assets", "src/main/assets"));
    String framework = opt.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk");
    String aapt = opt.getOrDefault("aapt", "aapt");
    // Stripping is on unless stripNewerThan29=false is passed. When it is off, PUBLIC_ATTRS is
    // never loaded, and neither the strip pass nor compatRes runs.
    boolean strip = Boolean.parseBoolean(opt.getOrDefault("stripNewerThan29", "true"));

    ensureAapt(aapt, framework);
    if (strip) loadPublicAttrs(aapt, framework, work.resolve("framework-public-attrs.txt"));

    // kotlinc writes to target/kotlin-classes (copied to target/classes later): drop last build's copies so kotlinc
    // does not see its own stale classes on the class path
    Path kotlinOut = target.resolve(opt.getOrDefault("kotlinOut", "kotlin-classes"));
    // For each file under kotlinOut, this deletes the file at the same relative path under
    // target/classes. For example, kotlin-classes/geometry/AngleUtils.class removes
    // classes/geometry/AngleUtils.class.
    if (Files.isDirectory(kotlinOut)) {
      try (var st = Files.walk(kotlinOut)) {
        for (Path p : (Iterable<Path>) st.filter(Files::isRegularFile)::iterator)
          Files.deleteIfExists(target.resolve("classes").resolve(kotlinOut.relativize(p).toString()));
      }
    }

    List<Path> aars = new ArrayList<>();
    // The list holds the AAR paths on one line, joined by the platform path separator. An empty
    // file yields no AARs, but the app's own resources are still processed.
    String cp = new String(Files.readAllBytes(aarList), StandardCharsets.UTF_8).trim();
    if (!cp.isEmpty()) for (String p : cp.split(File.pathSeparator)) aars.add(Paths.get(p.trim()));

    Files.createDirectories(work);
    Files.createDirectories(classes);
    List<Path> resDirs = new ArrayList<>();
    List<Path> assetDirs = new ArrayList<>();
    LinkedHashSet<String> pkgs = new LinkedHashSet<>();
    List<Path> libManifests = new ArrayList<>();
    // The app's res/ is rewritten only in the target/app-res copy, so the source tree is never
    // changed. The copy is deleted first so files removed from the source do not linger.
    if (Files.isDirectory(appRes)) { // normalized copy of the app's res/
      Path appResCopy = target.resolve("app-res");
      deleteTree(appResCopy);
      copyTree(appRes, appResCopy, true);
      normalizeForAaptV1(appResCopy);
      if (strip) stripNewerResources(appResCopy);
      resDirs.add(appResCopy);
    }
    if (Files.isDirectory(appAssets)) assetDirs.add(appAssets);
    // appPkg comes from the app manifest's package attribute. It keeps the app's own package out
    // of --extra-packages, replaces ${applicationId} in library manifests and becomes
    // Robolectric's custom package.
    String appPkg = manifestPackage(read(appManifest));

    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      // two artifacts may share a file name (library-2.4.aar): prefix the last part of the group folder
      Path groupDir = aar.getParent() == null || aar.getParent().getParent() == null ? null : aar.getParent().getParent().getParent();
      if (groupDir != null && groupDir.getFileName() != null) name = groupDir.getFileName() + "-" + name;
      Path dir = work.resolve(name);
      Path stamp = dir.resolve(".stamp");
      // The stamp is the AAR's size and modification time. The AAR is unpacked again when the
      // stamp is missing or differs, or when the .aar-NAME marker in target/classes is gone,
      // meaning its classes may no longer be there.
      String stampVal = Files.size(aar) + ":" + Files.getLastModifiedTime(aar).toMillis();
      boolean fresh = !(Files.exists(stamp) && read(stamp).equals(stampVal)
          && Files.exists(classes.resolve(".aar-" + name)));
      if (fresh) {
        deleteTree(dir);
        Files.createDirectories(dir);
        unpackAar(aar, dir, classes);
        normalizeForAaptV1(dir.resolve("res"));
        if (strip) stripNewerResources(dir.resolve("res"));
        // The stamp is written last, so an unpack that stops part way leaves no matching stamp,
        // and the next build starts over.
        Files.write(classes.resolve(".aar-" + name), new byte[0]);
        Files.write(stamp, stampVal.getBytes(StandardCharsets.UTF_8));
      }
      Path man = dir.resolve("AndroidManifest.xml");
      if (Files.exists(man)) {
        String p = manifestPackage(read(man));
        // The LinkedHashSet drops duplicate library packages and keeps first-seen order for
        // --extra-packages.
        if (p != null && !p.equals(appPkg)) pkgs.add(p);
        libManifests.add(man);
      }
      if (hasFiles(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
      if (hasFiles(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets"));
    }

    // This runs after the loop because only then has RENAMED collected every rename made in this
    // run. The compat directory goes last among the -S directories.
    if (strip) { Path compat = compatRes(work); if (compat != null) resDirs.add(compat); }
    // Macros are expanded across all directories together, because a definition in one library can
    // be used by another.
    expandMacros(resDirs);

    // minimal manifest merge: copy library <application> children (activity, service, provider, receiver, meta-data)
    String merged = ManifestMerge.merge(read(appManifest), libManifests, appPkg);
    Files.write(mergedManifest, merged.getBytes(StandardCharsets.UTF_8));

    // aapt
    deleteTree(gen);
    Files.createDirectories(gen);
    Path assetsMerged = target.resolve("merged-assets");
    deleteTree(assetsMerged);
    for (Path a : assetDirs) copyTree(a, assetsMerged, false); // first wins (app first)

    // -m puts each generated R.java in package subdirectories under -J, and -f overwrites the
    // outputs of earlier runs.
    List<String> cmd = new ArrayList<>(Arrays.asList(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", mergedManifest.toString(), "-I", framework,
        "-J", gen.toString(), "-F", apk.toString()));
    // Resource directories are passed in collection order: the app copy first, then each AAR in
    // list order, then compat-res.
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    if (Files.isDirectory(assetsMerged)) { cmd.add("-A"); cmd.add(assetsMerged.toString()); }
    // For example, packages a.b and c.d give "a.b:c.d", and aapt writes an R.java for each besides
    // the app's own.
    if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
    if (Boolean.parseBoolean(opt.getOrDefault("nonConstantId", "false"))) cmd.add("--non-constant-id");
    long t0 = System.currentTimeMillis();
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    Process pr = pb.start();
    // All output is read before waitFor, with stderr merged into it, so that aapt cannot block on
    // a full pipe while this process waits for it to exit.
    String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = pr.waitFor();
    // The log is written before the exit check, so the full command and output are kept whether
    // aapt succeeds or fails.
    Files.write(target.resolve("aapt.log"), (String.join(" ", cmd) + "\n" + out).getBytes(StandardCharsets.UTF_8));
    if (rc != 0) {
      System.err.println(out);
      System.err.println("[AarPrep] aapt failed (exit " + rc + "), command in target/aapt.log");
      System.exit(rc);
    }
    System.out.println("[AarPrep] " + aars.size() + " AARs, " + resDirs.size() + " res dirs, "
        + pkgs.size() + " extra R packages, aapt " + (System.currentTimeMillis() - t0) + " ms");

    Files.createDirectories(testCfg.getParent());
    // Absolute paths let the tests resolve these files whatever their working directory. Writing
    // under test-classes makes the properties a class-path resource.
    String cfg = "android_merged_manifest=" + mergedManifest.toAbsolutePath() + "\n"
        + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
        + "android_merged_assets=" + assetsMerged.toAbsolutePath() + "\n"
        + "android_custom_package=" + appPkg + "\n";
    Files.write(testCfg, cfg.getBytes(StandardCharsets.UTF_8));
  }

  static void ensureAapt(String aapt, String framework) throws Exception {
    // Both the framework APK and the aapt executable must be present. Otherwise apt-get update and
    // install run in turn, and the recheck afterwards, not apt-get's exit status, decides whether
    // to throw.
    boolean ok = Files.exists(Paths.get(framework)) && onPath(aapt);
    if (ok) return;
    System.out.println("[AarPrep] aapt or framework-res.apk missing; trying apt-get install aapt android-framework-res");
    for (String[] c : new String[][] {{"apt-get", "update", "-qq"}, {"apt-get", "install", "-y", "-qq", "aapt", "android-framework-res"}}) {
      Process p = new ProcessBuilder(c).inheritIO().start();
      p.waitFor();
    }
    if (!(Files.exists(Paths.get(framework)) && onPath(aapt)))
      throw new IllegalStateException("need Debian packages aapt and android-framework-res (apt-get install -y aapt android-framework-res)");
  }

  static boolean onPath(String exe) {
    // A name containing '/' is checked as a path. Any other name is looked up in each PATH entry,
    // falling back to /usr/bin when PATH is unset.
    if (exe.contains("/")) return Files.isExecutable(Paths.get(exe));
    for (String d : System.getenv().getOrDefault("PATH", "/usr/bin").split(File.pathSeparator))
      if (Files.isExecutable(Paths.get(d, exe))) return true;
    return false;
  }

  static void unpackAar(Path aar, Path dir, Path classes) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        // Nested jars are read straight from the AAR stream. NonClosing makes close a no-op, so
        // closing the nested reader could not end the outer stream.
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          unzipJar(new ZipInputStream(new NonClosing(zin)), classes);
        } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
          Path out = dir.resolve(n).normalize();
          // Entries whose normalized path lands outside the AAR's folder are skipped.
          if (!out.startsWith(dir.normalize())) continue;
          Files.createDirectories(out.getParent());
          Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void unzipJar(ZipInputStream jin, Path classes) throws IOException {
    ZipEntry e;
    while ((e = jin.getNextEntry()) != null) {
      String n = e.getName();
      // Jar manifests, module descriptors, multi-release version folders and signature files are
      // left out of the class tree that many jars share.
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
          || n.startsWith("META-INF/versions/") || n.endsWith(".SF") || n.endsWith(".RSA") || n.endsWith(".DSA")) continue;
      Path out = classes.resolve(n).normalize();
      if (!out.startsWith(classes.normalize())) continue;
      Files.createDirectories(out.getParent());
      // When several jars ship the same service file, their contents are joined with a newline, so
      // every listed provider stays registered.
      if (n.startsWith("META-INF/services/") && Files.exists(out)) { // concatenate service files
        byte[] extra = jin.readAllBytes();
        Files.write(out, ("\n" + new String(extra, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
      } else {
        Files.copy(jin, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** Rewrites aapt2-only syntax that aapt v1 rejects: {@code <id name=".."/>}, {@code format=} on android: attrs. */
  static void normalizeForAaptV1(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    deleteTree(res.resolve("navigation")); // aapt v1 has no navigation type (AboutLibraries' own graph, unused here)
    try (var st = Files.walk(res)) {
      for (Path f : (Iterable<Path>) st.filter(p -> p.getParent().getFileName().toString().startsWith("values")
          && p.toString().endsWith(".xml"))::iterator) {
        String s = read(f);
        // For example, <id name="x"/> becomes <item type="id" name="x"/>, format= is dropped from
        // android: attrs, and <dimen name="d">50%p</dimen> becomes an item of type dimen.
        String o = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
            .replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"")
            .replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
        if (!o.equals(s)) Files.write(f, o.getBytes(StandardCharsets.UTF_8));
      }
    }
    // aapt v1 wants @+id for forward references (aapt2 does not): make every @id/x in layouts etc. @+id/x
    try (var st = Files.walk(res)) {
      for (Path f : (Iterable<Path>) st.filter(p -> !p.getParent().getFileName().toString().startsWith("values")
          && p.toString().endsWith(".xml"))::iterator) {
        String s = read(f);
        // Only values that start with the reference are changed, so "@id/title" becomes
        // "@+id/title".
        String o = s.replace("\"@id/", "\"@+id/");
        if (!o.equals(s)) Files.write(f, o.getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  /** aapt2's {@code <macro name="m">value</macro>} (Material 1.6+): inline every {@code @macro/m}, drop the definitions. */
  static void expandMacros(List<Path> resDirs) throws IOException {
    Map<String, String> macros = new HashMap<>();
    List<Path> files = new ArrayList<>();
    // DOTALL with a lazy match lets a value span lines. The trailing \s* also removes the
    // whitespace after a definition, so no blank line is left behind.
    Pattern def = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
    for (Path r : resDirs) {
      try (var st = Files.walk(r)) {
        for (Path f : (Iterable<Path>) st.filter(p -> p.toString().endsWith(".xml"))::iterator) {
          String s = read(f);
          boolean hasDef = s.contains("<macro"), hasUse = s.contains("@macro/");
          if (hasDef) {
            Matcher m = def.matcher(s);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            // Definitions are removed and the file written back before any use is replaced. Files
            // holding definitions are still revisited below in case they also use macros.
            s = def.matcher(s).replaceAll("");
            Files.write(f, s.getBytes(StandardCharsets.UTF_8));
          }
          if (hasDef || hasUse) files.add(f);
        }
      }
    }
    if (macros.isEmpty()) return;
    Pattern use = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    for (Path f : files) {
      String s = read(f), o = s;
      // Up to 10 passes resolve macros whose values name other macros: @macro/a with value
      // @macro/b resolves on the second pass. Unknown names are left unchanged, so the pass limit
      // is what ends the loop.
      for (int i = 0; i < 10 && o.contains("@macro/"); i++) {
        Matcher m = use.matcher(o);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        m.appendTail(sb);
        o = sb.toString();
      }
      if (!o.equals(s)) Files.write(f, o.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Makes API 30+ resources digestible for aapt v1 + API 29 framework-res: drops res folders qualified -v30 and up,
   * drops style items and XML attributes naming android: attrs that API 29 does not have as public, and turns such
   * attrs inside declare-styleable into app attrs named android_X, so that R.styleable.Foo_android_X still exists.
   */
  static final Pattern VQ = Pattern.compile("-v(\\d+)(?:-|$)");
  /**
   * PUBLIC_ATTRS stays null until loadPublicAttrs has run, and stripNewerResources reads it
   * without a check.
   */
  static Set<String> PUBLIC_ATTRS;
  /**
   * Sorted, so the names file and the generated compat XML keep a stable order from build to
   * build.
   */
  static final Set<String> RENAMED = new TreeSet<>();

  static void loadPublicAttrs(String aapt, String framework, Path cache) throws Exception {
    if (!Files.exists(cache)) {
      Process p = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      p.waitFor();
      // Only attr names on spec lines with this flags value are kept. The cache file is reused
      // whenever it exists, so aapt dump runs only when the file is missing.
      Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+): flags=0x4").matcher(out);
      StringBuilder sb = new StringBuilder();
      while (m.find()) sb.append(m.group(1)).append('\n');
      Files.createDirectories(cache.getParent());
      Files.write(cache, sb.toString().getBytes(StandardCharsets.UTF_8));
    }
    PUBLIC_ATTRS = new HashSet<>(Arrays.asList(read(cache).split("\n")));
  }

  static void stripNewerResources(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(res)) {
      for (Path d : ds) {
        Matcher m = VQ.matcher(d.getFileName().toString());
        // "values-v31" and "drawable-night-v30" are deleted. "values-v29" and folders with no -vNN
        // qualifier are kept.
        if (m.find() && Integer.parseInt(m.group(1)) > 29) deleteTree(d);
      }
    }
    // Matches a self-closing or empty android: attr element inside a declare-styleable.
    Pattern styleableAttr = Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"([^>]*?)(/>|>\\s*</attr>)");
    Pattern styleItem = Pattern.compile("\\s*<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>");
    Pattern xmlAttr = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");
    try (var st = Files.walk(res)) {
      for (Path f : (Iterable<Path>) st.filter(p -> p.toString().endsWith(".xml"))::iterator) {
        String s = read(f);
        // Files without any android: reference are skipped without being parsed.
        if (!s.contains("android:")) continue;
        boolean values = f.getParent().getFileName().toString().startsWith("values");
        String o = s;
        if (values) {
          // If foo is not public, <attr name="android:foo"/> becomes <attr name="android_foo"/>, a
          // style item naming android:foo is removed, and in layouts an android:foo="..."
          // attribute is removed.
          o = replace(o, styleableAttr, m -> PUBLIC_ATTRS.contains(m.group(1)) ? m.group()
              : rename(m.group(1)));
          o = replace(o, styleItem, m -> PUBLIC_ATTRS.contains(m.group(1)) ? m.group() : "");
        } else {
          o = replace(o, xmlAttr, m -> PUBLIC_ATTRS.contains(m.group(1)) ? m.group() : "");
        }
        if (!o.equals(s)) Files.write(f, o.getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  static String rename(String attr) {
    synchronized (RENAMED) { RENAMED.add(attr); }
    // The name is recorded so compatRes can declare android_X as an app attr.
    return "<attr name=\"android_" + attr + "\"/>";
  }

  /**
   * quoteReplacement makes '$' and '\' in the returned text literal instead of group references.
   */
  static String replace(String s, Pattern p, java.util.function.Function<Matcher, String> f) {
    Matcher m = p.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
    m.appendTail(sb);
    return sb.toString();
  }

  /** Declares the android_X stand-in attrs once (the list is kept in target/aar/renamed-attrs.txt across builds). */
  static Path compatRes(Path work) throws IOException {
    Path list = work.resolve("renamed-attrs.txt");
    // Names saved by earlier builds are merged in because AARs skipped by their stamp are not
    // stripped again, so their renames would otherwise be missing.
    if (Files.exists(list)) for (String a : read(list).split("\n")) if (!a.isBlank()) RENAMED.add(a.trim());
    Files.write(list, String.join("\n", RENAMED).getBytes(StandardCharsets.UTF_8));
    Path dir = work.resolve("compat-res");
    deleteTree(dir);
    // With no renamed attrs, the old compat-res is gone and null keeps it out of the aapt command.
    if (RENAMED.isEmpty()) return null;
    Files.createDirectories(dir.resolve("values"));
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (String a : RENAMED)
      sb.append("  <attr name=\"android_").append(a).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
    sb.append("</resources>\n");
    Files.write(dir.resolve("values/compat_attrs.xml"), sb.toString().getBytes(StandardCharsets.UTF_8));
    return dir;
  }

  static String manifestPackage(String xml) {
    // DOTALL lets the package attribute sit on a later line of the manifest tag. The result is
    // null when there is no such attribute.
    Matcher m = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(xml);
    return m.find() ? m.group(1) : null;
  }

  static boolean hasFiles(Path d) throws IOException {
    if (!Files.isDirectory(d)) return false;
    // Directories with no regular files are not passed to aapt.
    try (var st = Files.walk(d)) { return st.anyMatch(Files::isRegularFile); }
  }

  static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (var st = Files.walk(p)) {
      // Reverse order puts each child ahead of its parent directory, so every directory is already
      // empty when deleted.
      for (Path x : (Iterable<Path>) st.sorted(Comparator.reverseOrder())::iterator) Files.delete(x);
    }
  }

  static void copyTree(Path src, Path dst, boolean overwrite) throws IOException {
    try (var st = Files.walk(src)) {
      for (Path p : (Iterable<Path>) st::iterator) {
        // Resolving by string lets the source and destination lie on different filesystems.
        Path t = dst.resolve(src.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else if (overwrite || !Files.exists(t)) Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static class NonClosing extends FilterInputStream {
    NonClosing(InputStream in) { super(in); }
    @Override public void close() {}
  }

  /** Tiny manifest merger: library application children are added unless the same (tag, android:name) exists. */
  static class ManifestMerge {
    /**
     * The app manifest is the base document. Each library adds missing uses-permission elements
     * and application children, and same-keyed children have their own children merged in.
     */
    static String merge(String app, List<Path> libs, String appPkg) throws Exception {
      javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      org.w3c.dom.Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(app.getBytes(StandardCharsets.UTF_8)));
      String A = "http://schemas.android.com/apk/res/android";
      org.w3c.dom.Element root = doc.getDocumentElement();
      org.w3c.dom.Element application = first(root, "application");
      if (application == null) { application = doc.createElement("application"); root.appendChild(application); }
      Map<String, org.w3c.dom.Element> seen = new HashMap<>();
      // Children are keyed by tag and android:name. Elements without a name share the key "tag|",
      // so later unnamed elements of that tag merge into the first one.
      for (org.w3c.dom.Element c : children(application)) seen.put(c.getTagName() + "|" + c.getAttributeNS(A, "name"), c);
      Set<String> perms = new HashSet<>();
      for (org.w3c.dom.Element c : children(root)) if (c.getTagName().equals("uses-permission")) perms.add(c.getAttributeNS(A, "name"));
      for (Path lib : libs) {
        String text = read(lib);
        String libPkg = manifestPackage(text);
        // The placeholder is replaced before parsing, so imported nodes carry the app package.
        text = text.replace("${applicationId}", appPkg);
        org.w3c.dom.Document ld = f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        org.w3c.dom.Element lroot = ld.getDocumentElement();
        for (org.w3c.dom.Element c : children(lroot)) {
          // perms.add returns false for a name already present, so each permission is inserted
          // once, ahead of <application>.
          if (c.getTagName().equals("uses-permission") && perms.add(c.getAttributeNS(A, "name")))
            root.insertBefore(doc.importNode(c, true), application);
        }
        org.w3c.dom.Element lapp = first(lroot, "application");
        if (lapp == null) continue;
        for (org.w3c.dom.Element c : children(lapp)) {
          String nm = c.getAttributeNS(A, "name");
          // Relative names are made absolute with the library's own package: ".Svc" in package a.b
          // becomes "a.b.Svc".
          if (nm.startsWith(".")) { nm = libPkg + nm; c.setAttributeNS(A, "android:name", nm); }
          String key = c.getTagName() + "|" + nm;
          org.w3c.dom.Element have = seen.get(key);
          if (have == null) {
            org.w3c.dom.Element imp = (org.w3c.dom.Element) doc.importNode(c, true);
            application.appendChild(imp);
            seen.put(key, imp);
          } else { // merge children (meta-data of ComponentDiscoveryService, InitializationProvider)
            Set<String> names = new HashSet<>();
            for (org.w3c.dom.Element hc : children(have)) names.add(hc.getTagName() + "|" + hc.getAttributeNS(A, "name"));
            for (org.w3c.dom.Element cc : children(c))
              if (names.add(cc.getTagName() + "|" + cc.getAttributeNS(A, "name"))) have.appendChild(doc.importNode(cc, true));
          }
        }
      }
      javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
      StringWriter sw = new StringWriter();
      t.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(sw));
      // aapt v1 rejects the tools: namespace attributes only if unbound; strip them to be safe
      return sw.toString().replaceAll("\\s+tools:[A-Za-z]+=\"[^\"]*\"", "");
    }

    static org.w3c.dom.Element first(org.w3c.dom.Element p, String tag) {
      for (org.w3c.dom.Element c : children(p)) if (c.getTagName().equals(tag)) return c;
      return null;
    }

    /**
     * Text and comment nodes are skipped, so only element children are returned, in document
     * order.
     */
    static List<org.w3c.dom.Element> children(org.w3c.dom.Element p) {
      List<org.w3c.dom.Element> l = new ArrayList<>();
      for (org.w3c.dom.Node n = p.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof org.w3c.dom.Element) l.add((org.w3c.dom.Element) n);
      return l;
    }
  }
}
