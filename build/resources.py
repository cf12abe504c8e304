#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

Input: the AARs that maven-dependency-plugin copied to target/aar (target/aar/main.txt lists the
compile-scope ones in declaration order, dependents first), src/main/AndroidManifest.xml, src/main/res.
Output, all under target/:
  classes/, test-classes/   the classes.jar (+ libs/*.jar) of every compile / test AAR, unzipped
  android/res/<name>/       copies of the app's and every AAR's res, rewritten for Debian's aapt1
  android/AndroidManifest.xml  the app manifest (+ ComponentActivity for createComposeRule)
  android/resources.ap_     the resources apk;  android/R.txt  the app's symbols
  android/gen/              R.java of the app and one R.java per AAR package (ids from the app's R.txt)
  classes/**/R*.class       the compiled R classes (test-only AAR packages go to test-classes/)
  test-classes/com/android/tools/test_config.properties   for Robolectric
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, "target")
OUT = os.path.join(T, "android")
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(BASE, "src/main/res")
APP_ASSETS = os.path.join(BASE, "src/main/assets")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.synerel.two_d_online"


def newest(paths):
    m = 0.0
    for p in paths:
        if os.path.isdir(p):
            for d, _, fs in os.walk(p):
                m = max([m, os.path.getmtime(d)] + [os.path.getmtime(os.path.join(d, f)) for f in fs])
        elif os.path.exists(p):
            m = max(m, os.path.getmtime(p))
    return m


def unpack(aars):
    """Unzips each AAR to target/android/aar/<name>; its jars into classes/ or test-classes/."""
    for name, test in aars:
        d = os.path.join(OUT, "aar", name)
        with zipfile.ZipFile(os.path.join(T, "aar", name + ".aar")) as z:
            z.extractall(d)
        dest = os.path.join(T, "test-classes" if test else "classes")
        for jar in [os.path.join(d, "classes.jar")] + sorted(glob.glob(os.path.join(d, "libs", "*.jar"))):
            if os.path.exists(jar):
                subprocess.run(["unzip", "-qo", jar, "-d", dest], check=True)


# ---- rewrites of aapt2-era resource syntax that aapt1 (Android 10) rejects ----
MACRO = re.compile(r'<macro name="([^"]+)">(.*?)</macro>\s*', re.S)
STYLEABLE = re.compile(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', re.S)
ATTR = re.compile(r'<attr\b([^>]*?)(/>|>.*?</attr>)', re.S)


def fix_styleable(m):
    seen, parts, pos = set(), [], 0
    body = m.group(2)
    for a in ATTR.finditer(body):
        parts.append(body[pos:a.start()])
        pos = a.end()
        name = re.search(r'name="([^"]+)"', a.group(1)).group(1)
        if name in seen or name == "android:lStar":  # duplicate, or unknown to API 29
            continue
        seen.add(name)
        text = a.group(0)
        if name.startswith("android:"):  # re-declaring a framework attr: no format
            text = re.sub(r'\s+format="[^"]*"', "", text)
        parts.append(text)
    parts.append(body[pos:])
    return m.group(1) + "".join(parts) + m.group(3)


def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    return STYLEABLE.sub(fix_styleable, text)


def expand_macros(text, macros):
    for _ in range(10):
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def copy_res(src, dst, macros):
    """Copies one res dir, leaving out -v30+ folders (framework-res.apk is API 29), rewritten."""
    for folder in sorted(os.listdir(src)):
        v = re.search(r'-v(\d+)$', folder)
        if v and int(v.group(1)) >= 30:
            continue
        for f in os.listdir(os.path.join(src, folder)):
            os.makedirs(os.path.join(dst, folder), exist_ok=True)
            s, d = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            if not f.endswith(".xml") or folder.startswith("raw"):
                shutil.copyfile(s, d)
                continue
            with open(s, encoding="utf-8") as fh:
                text = fh.read()
            text = expand_macros(MACRO.sub("", text), macros)
            if folder.startswith("values"):
                text = rewrite_values(text)
            else:  # forward references to ids declared later in the same file
                text = text.replace('"@id/', '"@+id/')
            with open(d, "w", encoding="utf-8") as fh:
                fh.write(text)


def package_of(manifest):
    with open(manifest, encoding="utf-8") as fh:
        return re.search(r'<manifest\b[^>]*?\bpackage="([^"]+)"', fh.read(), re.S).group(1)


def read_symbols(path):
    """R.txt -> {(type, name): (java type, value)}."""
    syms = {}
    with open(path, encoding="utf-8") as fh:
        for line in fh:
            parts = line.split(None, 3)
            if len(parts) == 4:
                syms[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return syms


def write_r(package, wanted, app):
    """R.java of a library package: its own symbols with the values of the app's R.txt."""
    by_type = {}
    for (typ, name) in wanted:
        if (typ, name) in app:
            jt, val = app[(typ, name)]
        elif typ == "styleable" and "_android_" in name and (typ, name.replace("_android_", "_", 1)) in app:
            jt, val = app[(typ, name.replace("_android_", "_", 1))]  # ColorStateListItem_android_lStar
        elif typ == "styleable" and wanted[(typ, name)] == "int[]":
            jt, val = "int[]", "{ }"
        else:  # only in a dropped -v30+ folder
            jt, val = "int", "0"
        by_type.setdefault(typ, []).append("    public static %s %s = %s;" % (jt, name, val))
    path = os.path.join(OUT, "gen", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as fh:
        fh.write("package %s;\n\npublic final class R {\n" % package)
        for typ in sorted(by_type):
            fh.write("  public static final class %s {\n%s\n  }\n" % (typ, "\n".join(by_type[typ])))
        fh.write("}\n")
    return path


def javac(sources, dest):
    if sources:
        subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", dest] + sources,
                       check=True)


def main():
    with open(os.path.join(T, "aar", "main.txt")) as fh:
        main_aars = [os.path.basename(p)[:-4] for p in fh.read().strip().split(os.pathsep) if p]
    all_aars = sorted(os.path.basename(p)[:-4] for p in glob.glob(os.path.join(T, "aar", "*.aar")))
    aars = [(n, False) for n in main_aars] + [(n, True) for n in all_aars if n not in main_aars]

    stamp = os.path.join(OUT, "stamp")
    inputs = [MANIFEST, APP_RES, APP_ASSETS, os.path.abspath(__file__), os.path.join(BASE, "pom.xml")]
    cfg = os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties")
    r_class = os.path.join(T, "classes", *APP_PACKAGE.split("."), "R.class")
    if all(map(os.path.exists, [stamp, cfg, r_class])) and os.path.getmtime(stamp) >= newest(inputs):
        print("android resources up to date")
        return
    shutil.rmtree(OUT, ignore_errors=True)
    os.makedirs(os.path.join(T, "classes"), exist_ok=True)
    os.makedirs(os.path.join(T, "test-classes"), exist_ok=True)
    unpack(aars)

    sets = [("app", APP_RES)] if os.path.isdir(APP_RES) else []
    sets += [(n, os.path.join(OUT, "aar", n, "res")) for n, _ in aars]
    sets = [(n, d) for n, d in sets if os.path.isdir(d)]
    macros = {}
    for _, d in sets:
        for f in glob.glob(os.path.join(d, "values*", "*.xml")):
            with open(f, encoding="utf-8") as fh:
                macros.update((m.group(1), m.group(2).strip()) for m in MACRO.finditer(fh.read()))
    res_dirs = []
    for n, d in sets:
        dst = os.path.join(OUT, "res", n)
        copy_res(d, dst, macros)
        if os.path.isdir(dst):
            res_dirs += ["-S", dst]

    # The app's manifest, plus the activity that androidx.compose.ui:ui-test-manifest would add
    # (createComposeRule() launches a bare ComponentActivity).
    with open(MANIFEST, encoding="utf-8") as fh:
        manifest = fh.read()
    if "androidx.activity.ComponentActivity" not in manifest:
        i = manifest.rfind("</application>")
        manifest = manifest if i < 0 else (manifest[:i] + '    <activity android:name="androidx.activity.ComponentActivity"'
                    ' android:exported="true" />\n    ' + manifest[i:])
    merged = os.path.join(OUT, "AndroidManifest.xml")
    with open(merged, "w", encoding="utf-8") as fh:
        fh.write(manifest)

    gen, apk = os.path.join(OUT, "gen"), os.path.join(OUT, "resources.ap_")
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", merged, "-I", FRAMEWORK, "-J", gen, "-F", apk, "--output-text-symbols", OUT] + res_dirs
    if os.path.isdir(APP_ASSETS):
        cmd += ["-A", APP_ASSETS]
    if subprocess.run(cmd).returncode != 0:
        sys.exit("aapt failed (errors above). %s/res/app is a copy of src/main/res, %s/res/<aar> of that AAR's "
                 "res; both rewritten for aapt1 (see build/resources.py)." % (OUT, OUT))

    app = read_symbols(os.path.join(OUT, "R.txt"))
    wanted = {}  # package -> ({(type, name): java type}, test only)
    for n, test in aars:
        rtxt = os.path.join(OUT, "aar", n, "R.txt")
        if not os.path.exists(rtxt):
            continue
        pkg = package_of(os.path.join(OUT, "aar", n, "AndroidManifest.xml"))
        syms, was_test = wanted.get(pkg, ({}, True))
        syms.update((k, v[0]) for k, v in read_symbols(rtxt).items())
        wanted[pkg] = (syms, was_test and test)
    main_src = glob.glob(os.path.join(gen, "**", "*.java"), recursive=True)
    test_src = []
    for pkg, (syms, test) in sorted(wanted.items()):
        if pkg != APP_PACKAGE and syms:
            (test_src if test else main_src).append(write_r(pkg, syms, app))
    javac(main_src, os.path.join(T, "classes"))
    javac(test_src, os.path.join(T, "test-classes"))

    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    with open(cfg, "w", encoding="utf-8") as fh:
        fh.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                 % (merged, apk, APP_PACKAGE))
    open(stamp, "w").close()
    print("android resources: %d AARs, %d R classes, %s" % (len(aars), len(main_src) + len(test_src), apk))


if __name__ == "__main__":
    main()
