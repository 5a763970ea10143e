#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the Android libraries (AARs) that
dependency:copy-dependencies put in target/aar, puts their classes in target/classes, and links
src/main/res with their res/ through Debian's aapt into target/resources.ap_ (read by Robolectric)
and the libraries' R classes (target/generated-sources/r).

Debian's aapt is the first aapt, linked against framework-res of API 29, so the libraries' res/ is
brought to its form first: folders for newer platforms go, <id>/<macro> tags and fraction <dimen>s become items or are
put in place, and attributes a styleable names twice are named once."""
import glob, os, re, shutil, subprocess, zipfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
T = "target"
shutil.rmtree(f"{T}/aar-x", ignore_errors=True)
shutil.rmtree(f"{T}/generated-sources/r", ignore_errors=True)
os.makedirs(f"{T}/generated-sources/r", exist_ok=True)


def fix_values(text, macros):
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
        macros[name] = value.strip()
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)

    def dedupe(m):
        seen, out = set(), []
        for line in m.group(0).split("\n"):
            a = re.search(r'<attr name="([^"]+)"', line)
            if a and a.group(1) in seen:
                continue
            if a:
                seen.add(a.group(1))
            out.append(line)
        return "\n".join(out)
    return re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", dedupe, text, flags=re.S)


res_dirs, packages, macros, lstar = [], [], {}, set()
for aar in sorted(glob.glob(f"{T}/aar/*.aar")):
    d = f"{T}/aar-x/" + os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        z.extractall(d)
    # Robolectric's own AARs (test scope) go to the test classes only.
    out = f"{T}/test-classes" if re.match(r"(monitor|espresso-idling-resource)-", os.path.basename(aar)) else f"{T}/classes"
    for jar in [f"{d}/classes.jar"] + glob.glob(f"{d}/libs/*.jar"):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(out, [n for n in z.namelist() if not n.startswith("META-INF/")])
    res = f"{d}/res"
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    for sub in os.listdir(res):
        if re.search(r"-v(3\d)$", sub):
            shutil.rmtree(f"{res}/{sub}")
    for f in glob.glob(f"{res}/*/*.xml"):
        text = open(f, encoding="utf-8").read()
        lstar |= set(re.findall(r'<declare-styleable name="(\w+)">(?:(?!</declare-styleable>).)*<attr name="android:lStar"', text, re.S))
        text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
        text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
        text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
        text = text.replace('"@id/', '"@+id/')
        if "/values" in f:
            text = fix_values(text, macros)
        open(f, "w", encoding="utf-8").write(text)
    res_dirs.append(res)
    manifest = open(f"{d}/AndroidManifest.xml", encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

for f in glob.glob(f"{T}/aar-x/*/res/*/*.xml"):
    text = open(f, encoding="utf-8").read()
    if "@macro/" in text:
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        open(f, "w", encoding="utf-8").write(text)

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
for r in res_dirs:
    cmd += ["-S", r]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk",
        "--extra-packages", ":".join(packages),
        "-J", f"{T}/generated-sources/r", "-F", f"{T}/resources.ap_"]
subprocess.run(cmd, check=True)
# android:lStar (API 31, 0x0101055c) is unknown to this aapt: put it back into the styleables that
# name it, after the other android attributes, so the libraries' R fields and indices are right.
for f in glob.glob(f"{T}/generated-sources/r/**/R.java", recursive=True):
    text = open(f, encoding="utf-8").read()
    for name in lstar:
        m = re.search(r"int\[\] %s = \{\s*([^}]*)\}" % name, text)
        if not m:
            continue
        ids = [x.strip() for x in m.group(1).split(",") if x.strip()]
        pos = sum(1 for x in ids if int(x, 16) < 0x0101055c)
        ids.insert(pos, "0x0101055c")
        text = text.replace(m.group(0), "int[] %s = {\n            %s\n        }" % (name, ", ".join(ids)))
        text = re.sub(r"(int %s_\w+ = )(\d+);" % name,
                      lambda k: k.group(1) + str(int(k.group(2)) + (int(k.group(2)) >= pos)) + ";", text)
        text = text.replace("int %s_android_color" % name, "int %s_android_lStar = %d;\n        public static final int %s_android_color" % (name, pos, name), 1)
    open(f, "w", encoding="utf-8").write(text)
# com.lanlenix.app.R stays in src/main/java, its ids pinned by res/values/public.xml.
os.remove(f"{T}/generated-sources/r/com/lanlenix/app/R.java")
