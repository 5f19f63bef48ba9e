#!/usr/bin/env python3
"""Builds the resources apk that Robolectric loads, with Debian's aapt (v1).

usage: resources.py TARGET_DIR   (run by Maven in process-test-resources, after the AARs are unpacked)

- The app's resource ids are the committed R.java's: a public.xml made from it pins every resource that
  src/main/res defines to that id; aapt places the libraries' resources around them.
- Library res folders are rewritten for aapt v1 (no -v30+ folders, no <id> tag, no android: attributes that
  Debian's framework-res lacks).
- aapt writes one R.java for every package: it is copied once per library package and compiled onto the test
  class path (the app keeps its committed R).
- Robolectric finds the result through com/android/tools/test_config.properties.
"""
import os, re, shutil, struct, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
target = os.path.abspath(sys.argv[1])
root = os.path.dirname(target)
res_dir = os.path.join(root, "src/main/res")
assets_dir = os.path.join(root, "src/main/assets")
manifest = os.path.join(root, "src/main/AndroidManifest.xml")
work = os.path.join(target, "aapt")
FILE_TYPES = {"drawable", "layout", "mipmap", "font", "raw", "xml", "anim", "animator", "color", "menu", "interpolator"}


def app_ids():
    ids, kind = {}, None
    for line in open(os.path.join(root, "src/main/java/com/cyvador/bubbook/R.java"), encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static (?:final )?int (\w+) = (-?\d+);", line)
        if m and kind:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined_resources():
    """(type, name as written) for every resource src/main/res defines."""
    found = set()
    if not os.path.isdir(res_dir):
        return found
    for folder in sorted(os.listdir(res_dir)):
        base = folder.split("-")[0]
        path = os.path.join(res_dir, folder)
        for f in sorted(os.listdir(path)):
            full = os.path.join(path, f)
            if base == "values":
                text = open(full, encoding="utf-8").read()
                for tag, attrs in re.findall(r"<(string-array|integer-array|array|plurals|string|color|bool|dimen|integer|style|item|declare-styleable|attr)\b([^>]*)>", text):
                    name = re.search(r'name="([^"]+)"', attrs)
                    if not name or tag in ("declare-styleable",):
                        continue
                    if tag == "item":
                        t = re.search(r'type="([^"]+)"', attrs)
                        if not t:
                            continue
                        tag = t.group(1)
                    tag = {"string-array": "array", "integer-array": "array"}.get(tag, tag)
                    found.add((tag, name.group(1)))
            elif base in FILE_TYPES:
                found.add((base, f.split(".")[0]))
                if f.endswith(".xml"):
                    for n in re.findall(r'@\+id/(\w+)', open(full, encoding="utf-8").read()):
                        found.add(("id", n))
    return found


def write_public(ids):
    out = os.path.join(work, "public-res/values")
    os.makedirs(out, exist_ok=True)
    rows = []
    for kind, name in sorted(defined_resources()):
        rid = ids.get((kind, name.replace(".", "_")))
        if rid is not None:
            rows.append(f'  <public type="{kind}" name="{name}" id="0x{rid & 0xffffffff:08x}"/>')
    with open(os.path.join(out, "public.xml"), "w", encoding="utf-8") as f:
        f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + "\n".join(rows) + "\n</resources>\n")
    return os.path.dirname(out)


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+)", dump))


ATTR_RE = re.compile(r'\s+android:(\w+)="[^"]*"')
ITEM_RE = re.compile(r'\s*<item name="android:(\w+)"[^>]*?(?:/>|>.*?</item>)', re.S)
API_RE = re.compile(r"-v(\d+)(?=-|$)")


def rewrite_lib_res(src, dst, known):
    for folder in os.listdir(src):
        m = API_RE.search(folder)
        if m and int(m.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            if not f.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
            text = ATTR_RE.sub(lambda m: m.group(0) if m.group(1) in known else "", text)
            text = ITEM_RE.sub(lambda m: m.group(0) if m.group(1) in known else "", text)
            text = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', lambda m: m.group(0) if m.group(1) in known else "", text)
            text = re.sub(r'\s*<item name="[^"]*">\?android:attr/(\w+)</item>',
                          lambda m: m.group(0) if m.group(1) in known else "", text)
            open(d, "w", encoding="utf-8").write(text)


# Debian's framework-res (API 29) lacks the specialUse foreground service type (API 34): aapt compiles a stand-in
# pair of flags that no service here declares, and the compiled manifest then gets specialUse's value.
SPECIAL_USE, STAND_IN = "specialUse", ("phoneCall|mediaProjection", 0x24)


def aapt_manifest():
    text = open(manifest, encoding="utf-8").read()
    path = os.path.join(work, "AndroidManifest.xml")
    open(path, "w", encoding="utf-8").write(text.replace(f'"{SPECIAL_USE}"', f'"{STAND_IN[0]}"'))
    return path, text.count(f'"{SPECIAL_USE}"')


def give_special_use(apk, count):
    value = lambda v: struct.pack("<HBBI", 8, 0, 0x11, v)  # Res_value: size, res0, TYPE_INT_HEX, data
    with zipfile.ZipFile(apk) as z:
        entries = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(apk, "w") as z:
        for info, data in entries:
            if info.filename == "AndroidManifest.xml":
                if data.count(value(STAND_IN[1])) != count:
                    sys.exit("the compiled manifest's stand-in foreground types are not the specialUse ones")
                data = data.replace(value(STAND_IN[1]), value(0x40000000))
            z.writestr(info, data)


def main():
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    ids = app_ids()
    public_dir = write_public(ids)
    known = framework_attrs()
    lib_dirs, packages = [], []
    aars = os.path.join(target, "aars")
    for scope in ("main", "test"):
        sdir = os.path.join(aars, scope)
        for group in sorted(os.listdir(sdir)) if os.path.isdir(sdir) else []:
            for art in sorted(os.listdir(os.path.join(sdir, group))):
                lib = os.path.join(sdir, group, art)
                m = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read())
                if not m:
                    continue
                pkg = m.group(1)
                res = os.path.join(lib, "res")
                if os.path.isdir(res) and os.listdir(res):
                    out = os.path.join(work, "lib-res", f"{group}_{art}")
                    rewrite_lib_res(res, out, known)
                    lib_dirs.append(out)
                if pkg not in packages and pkg != "com.cyvador.bubbook":
                    packages.append(pkg)
    gen = os.path.join(work, "gen")
    os.makedirs(gen)
    apk = os.path.join(work, "resources.ap_")
    aapt_manifest_path, special_uses = aapt_manifest()
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id", "-M", aapt_manifest_path, "-I", FRAMEWORK,
           "-S", public_dir]
    if os.path.isdir(res_dir):
        cmd += ["-S", res_dir]
    for d in lib_dirs:
        cmd += ["-S", d]
    if os.path.isdir(assets_dir):
        cmd += ["-A", assets_dir]
    cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", apk]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)
    give_special_use(apk, special_uses)
    produced = [os.path.join(dp, f) for dp, _, fs in os.walk(gen) for f in fs if f == "R.java"]
    text = open(produced[0], encoding="utf-8").read()
    lib_src = os.path.join(work, "lib-r")
    sources = []
    for pkg in packages:
        d = os.path.join(lib_src, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        p = os.path.join(d, "R.java")
        open(p, "w", encoding="utf-8").write(re.sub(r"^package [\w.]+;", f"package {pkg};", text, count=1, flags=re.M))
        sources.append(p)
    test_classes = os.path.join(target, "test-classes")
    subprocess.run(["javac", "-nowarn", "--release", "17", "-d", test_classes] + sources, check=True)
    props_dir = os.path.join(test_classes, "com/android/tools")
    os.makedirs(props_dir, exist_ok=True)
    with open(os.path.join(props_dir, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                "android_custom_package=com.cyvador.bubbook\n")
    # Check that aapt kept R.java's ids.
    dump = subprocess.run(["aapt", "dump", "resources", apk], capture_output=True, text=True).stdout
    given = {(k, n): i for (k, n), i in ids.items()}
    wrong = []
    for rid, kind, name in re.findall(r"resource 0x([0-9a-f]+) com\.cyvador\.bubbook:(\w+)/([\w.]+)", dump):
        want = given.get((kind, name.replace(".", "_")))
        if want is not None and want != int(rid, 16):
            wrong.append(f"{kind}/{name} 0x{rid} != 0x{want:08x}")
    if wrong:
        sys.exit("aapt ids differ from R.java:\n" + "\n".join(wrong[:20]))


if __name__ == "__main__":
    main()
