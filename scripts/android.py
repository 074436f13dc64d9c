#!/usr/bin/env python3
"""Android step of the Maven build, run by exec-maven-plugin in generate-sources from the
project root (no Gradle, no SDK: Debian's aapt and framework-res.apk do the resource work).

1. Reads target/aars.txt (maven-dependency-plugin `list` of the AAR dependencies), unpacks
   each AAR once under target/aars/ and puts its classes.jar and libs/*.jar into
   target/classes (test-scope AARs: target/test-classes).
2. Patches what aapt v1 rejects in the AARs' resources, then runs aapt over the app's
   resources (first, so they win) and every AAR's: R.java for the app, R.txt with the final
   ids, target/resources.ap_ (resources, assets and the compiled manifest).
3. Writes an R class for each AAR package (from the AAR's R.txt, with the app's final ids).
4. Writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
"""
import glob, os, re, subprocess, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = "src/main/AndroidManifest.xml"
AARS, GEN, SYMBOLS = "target/aars", "target/generated-sources/aapt", "target/aapt"
APK = "target/resources.ap_"
LINE = re.compile(r"([\w.\-]+):([\w.\-]+):aar:([\w.\-]+):(\w+):(\S+\.aar)")


def extract_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if not name.endswith("/") and not re.match(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$", name):
                z.extract(name, dest)


def patch_res(res):
    """aapt v1: no <id name=..>, no format on android: attrs in a declare-styleable."""
    for f in glob.glob(res + "/values*/*.xml"):
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                     lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), new)
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def unpack(aar, scope):
    d = os.path.join(AARS, os.path.basename(aar)[:-4])
    if not os.path.exists(d + "/.done"):
        zipfile.ZipFile(aar).extractall(d)
        dest = "target/test-classes" if scope == "test" else "target/classes"
        for jar in [d + "/classes.jar"] + glob.glob(d + "/libs/*.jar"):
            if os.path.exists(jar):
                extract_jar(jar, dest)
        if os.path.isdir(d + "/res"):
            patch_res(d + "/res")
        open(d + "/.done", "w").close()
    return d


def package_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)


def read_symbols(path):
    """R.txt lines 'int[] styleable Foo { 0x1, 0x2 }' -> {(type, name): (javatype, value)}."""
    out = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return out


def write_r(package, names, final):
    by_type = {}
    for key in sorted(names):
        if key in final:
            by_type.setdefault(key[0], []).append((key[1],) + final[key])
    body = [f"package {package};\n\npublic final class R {{"]
    for rtype, entries in sorted(by_type.items()):
        body.append(f"    public static final class {rtype} {{")
        body += [f"        public static final {jt} {name} = {val};" for name, jt, val in entries]
        body.append("    }")
    body.append("}\n")
    path = os.path.join(GEN, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(body))


def main():
    aars = [m.groups() for m in map(LINE.search, open("target/aars.txt")) if m]
    unpacked = [(unpack(path, scope), scope) for _, _, _, scope, path in aars]
    main_aars = [d for d, scope in unpacked if scope != "test"]
    res_dirs = ["src/main/res"] + [d + "/res" for d in main_aars if os.path.isdir(d + "/res")]

    # aapt v1 needs every id that a layout uses as @id before its @+id declared up front
    ids = set()
    for res in res_dirs:
        for f in glob.glob(res + "/*/*.xml"):
            ids.update(re.findall(r"@\+id/([\w.]+)", open(f, encoding="utf-8", errors="replace").read()))
    os.makedirs(SYMBOLS + "/ids/values", exist_ok=True)
    with open(SYMBOLS + "/ids/values/ids.xml", "w") as f:
        f.write("<resources>\n" + "".join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")

    os.makedirs(GEN, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK]
    for res in res_dirs + [SYMBOLS + "/ids"]:
        cmd += ["-S", res]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    cmd += ["-J", GEN, "--output-text-symbols", SYMBOLS, "-F", APK]
    subprocess.run(cmd, check=True)

    app_package = package_of(MANIFEST)
    final = read_symbols(SYMBOLS + "/R.txt")
    packages = {}
    for d in main_aars:
        rtxt = d + "/R.txt"
        if os.path.exists(rtxt) and os.path.getsize(rtxt):
            packages.setdefault(package_of(d + "/AndroidManifest.xml"), set()).update(read_symbols(rtxt))
    for package, names in packages.items():
        if package != app_package:
            write_r(package, names, final)

    config = "target/test-classes/com/android/tools/test_config.properties"
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath(MANIFEST)}\n"
                f"android_resource_apk={os.path.abspath(APK)}\n"
                f"android_custom_package={app_package}\n")


if __name__ == "__main__":
    main()
