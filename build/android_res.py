#!/usr/bin/env python3
"""Build step (antrun, generate-sources): unpacks the AAR dependencies, makes their resources
readable by Debian's aapt v1, runs aapt for the app's R (and each library's R) and writes
Robolectric's test_config.properties. Usage: android_res.py <basedir> <build directory>."""
import os, re, subprocess, sys, zipfile

base, out = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
aars, unpacked, classes = f"{out}/aars", f"{out}/aar", f"{out}/classes"
manifest, res, assets = f"{base}/src/main/AndroidManifest.xml", f"{base}/src/main/res", f"{base}/src/main/assets"

REWRITES = [
    (re.compile(r'<id name="([^"]+)"\s*/>'), r'<item type="id" name="\1"/>'),
    (re.compile(r'<attr name="android:lStar"\s*/>'), r'<attr name="android_lStar" format="float"/>'),
    (re.compile(r'<attr format="[^"]*" name="(android:[^"]+)"'), r'<attr name="\1"'),
    (re.compile(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>'), r'<item name="\1" type="dimen" format="fraction">\2</item>'),
]


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    dest = f"{unpacked}/{name}"
    stamp = f"{dest}/.done"
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return dest
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry.endswith("/"):
                continue
            if entry.startswith("res/"):
                if re.match(r"res/[^/]+-v3\d/", entry):
                    continue
            elif not (entry in ("classes.jar", "AndroidManifest.xml", "R.txt") or re.match(r"libs/[^/]+\.jar$", entry)):
                continue
            z.extract(entry, dest)
    for root, _, files in os.walk(f"{dest}/res"):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            new = text
            for pattern, repl in REWRITES:
                new = pattern.sub(repl, new)
            if os.path.basename(root).startswith("layout"):
                new = new.replace('="@id/', '="@+id/')
            if new != text:
                open(path, "w", encoding="utf-8").write(new)
    lib_dir = f"{dest}/libs"
    jars = [f"{dest}/classes.jar"] + ([f"{lib_dir}/{j}" for j in os.listdir(lib_dir)] if os.path.isdir(lib_dir) else [])
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith(".class") and not entry.endswith("module-info.class"):
                        z.extract(entry, classes)
    open(stamp, "w").close()
    return dest


def newest(paths):
    t = 0
    for p in paths:
        if os.path.isfile(p):
            t = max(t, os.path.getmtime(p))
        for root, dirs, files in os.walk(p):
            t = max([t, os.path.getmtime(root)] + [os.path.getmtime(os.path.join(root, f)) for f in files])
    return t


os.makedirs(classes, exist_ok=True)
libs = [unpack(f"{aars}/{a}") for a in sorted(os.listdir(aars)) if a.endswith(".aar")]
res_dirs, packages = [], []
for lib in libs:
    if os.path.isdir(f"{lib}/res") and os.listdir(f"{lib}/res"):
        res_dirs.append(f"{lib}/res")
    if os.path.exists(f"{lib}/R.txt") and os.path.getsize(f"{lib}/R.txt") > 0:
        package = re.search(r'package="([^"]+)"', open(f"{lib}/AndroidManifest.xml", encoding="utf-8").read()).group(1)
        packages.append(package)

gen, apk = f"{out}/generated-sources/r", f"{out}/resources.ap_"
if not os.path.exists(apk) or newest([f"{base}/pom.xml", manifest, res, assets, __file__]) > os.path.getmtime(apk):
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK, "-S", res]
    for d in res_dirs:
        cmd += ["-S", d]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)

config = f"{out}/test-classes/com/android/tools"
os.makedirs(config, exist_ok=True)
with open(f"{config}/test_config.properties", "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package=com.jalriro.tplayer\n")
