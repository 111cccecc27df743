#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for; run by exec-maven-plugin at generate-sources.

usage: android-prep.py <project basedir> <build directory> [excluded sources]

Reads   <build>/aars/*.aar        every AAR dependency (maven-dependency-plugin copy-dependencies)
        <build>/tools/*.jar       kotlin-android-extensions.jar (dependency:copy)
        <basedir>/src/main/java, stubs/java, stubs/server   the sources; those named in the third
                                  argument (the pom's excluded.sources) are left out
        <basedir>/src/main/AndroidManifest.xml, src/main/res, src/main/assets
Writes  <build>/src/...           the sources in the build
        <build>/classes/...       the AARs' classes.jar + libs/*.jar, unpacked (so they are on the
                                  compile and test class paths)
        <build>/generated-sources/r/...   R.java of the app (aapt) and of each library (from R.txt)
        <build>/resources.ap_     resources apk (aapt v1 against Debian's framework-res.apk)
        <build>/test-classes/com/android/tools/test_config.properties   for Robolectric
        <build>/tools/kae-unshaded.jar    the Kotlin Android Extensions plugin, usable by kotlin-maven-plugin
"""
import glob, json, os, re, shutil, subprocess, sys, zipfile

base, build = sys.argv[1], sys.argv[2]
AARS = os.path.join(build, 'aars')
UNPACKED = os.path.join(build, 'aar')
CLASSES = os.path.join(build, 'classes')
GEN = os.path.join(build, 'generated-sources', 'r')
TOOLS = os.path.join(build, 'tools')
MANIFEST = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
APP_RES = os.path.join(base, 'src', 'main', 'res')
APP_ASSETS = os.path.join(base, 'src', 'main', 'assets')
APK = os.path.join(build, 'resources.ap_')
FRAMEWORK = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')

for d in (UNPACKED, GEN, os.path.join(build, 'app-res'), os.path.join(build, 'assets')):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(CLASSES, exist_ok=True)
os.makedirs(GEN, exist_ok=True)


# ---------------------------------------------------------------- sources in the build
# kotlinc has no exclude option: the sources in the build are copied to one tree, less the files
# that the pom's excluded.sources names (paths relative to the project root).
SRC_ROOTS = ['src/main/java', 'stubs/java', 'stubs/server']
excluded = set(sys.argv[3].split()) if len(sys.argv) > 3 else set()
SRC = os.path.join(build, 'src')
shutil.rmtree(SRC, ignore_errors=True)
missing = set(excluded)
for root in SRC_ROOTS:
    top = os.path.join(base, root)
    for d, _, names in os.walk(top):
        for n in names:
            rel = os.path.relpath(os.path.join(d, n), base)
            missing.discard(rel)
            if rel in excluded or not n.endswith(('.kt', '.java')):
                continue
            dest = os.path.join(SRC, os.path.relpath(os.path.join(d, n), top))
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(os.path.join(d, n), dest)
if missing:
    sys.exit('android-prep: excluded.sources names files that do not exist: ' + ' '.join(sorted(missing)))
print('android-prep: %d source files out of the build' % len(excluded), flush=True)


# ---------------------------------------------------------------- class files
CP_SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}

def rewrite_utf8(data, fn):
    """Apply fn(bytes) -> bytes to every CONSTANT_Utf8 of a class file (names, descriptors,
    signatures, string literals). Nothing else in a class file points into the pool by offset."""
    out = bytearray(data[:10])
    count = int.from_bytes(data[8:10], 'big')
    i, pos = 1, 10
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = int.from_bytes(data[pos + 1:pos + 3], 'big')
            text = fn(data[pos + 3:pos + 3 + n])
            out += b'\x01' + len(text).to_bytes(2, 'big') + text
            pos += 3 + n
        else:
            out += data[pos:pos + 1 + CP_SIZES[tag]]
            pos += 1 + CP_SIZES[tag]
            if tag in (5, 6):  # long and double take two slots
                i += 1
        i += 1
    return bytes(out + data[pos:])


SKIP = re.compile(r'^META-INF/(MANIFEST\.MF|[^/]+\.(SF|RSA|DSA|EC))$|^module-info\.class$')

def merge_jar(jar):
    """Unpack a library jar into target/classes."""
    with zipfile.ZipFile(jar) as z:
        for info in z.infolist():
            if info.is_dir() or SKIP.match(info.filename):
                continue
            data = z.read(info)
            dest = os.path.join(CLASSES, info.filename)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, 'wb') as f:
                f.write(data)


# ---------------------------------------------------------------- resources for aapt v1
# aapt v1 (Debian's, Android 10) links against framework-res.apk of API 29 and predates some
# aapt2 syntax. Rewrite, in place, what it would reject.
ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')
ANDROID_ATTR_FORMAT = re.compile(
    r'(<attr\b[^>]*?)\s+format="[^"]*"([^>]*\bname="android:[^"]+"[^>]*/>)'
    r'|(<attr\b[^>]*\bname="android:[^"]+"[^>]*?)\s+format="[^"]*"([^>]*/>)')
MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>\s*', re.S)
API_DIR = re.compile(r'-v(\d+)$')
dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True, check=True).stdout
FW_ATTRS = set(re.findall(r'spec resource 0x[0-9a-f]+ android:attr/(\w+)', dump))

dropped = set()

def known(m):
    if m.group(1) in FW_ATTRS:
        return m.group(0)
    dropped.add(m.group(1))
    return ''

def fix_res(res_dirs):
    files = []
    for res in res_dirs:
        for d in glob.glob(os.path.join(res, '*')):
            api = API_DIR.search(d)
            if api and int(api.group(1)) > 29:   # needs a newer framework than we link against
                shutil.rmtree(d)
        files += glob.glob(os.path.join(res, '*', '*.xml'))
    texts = {}
    for p in files:
        with open(p, encoding='utf-8') as f:
            texts[p] = f.read()
    # <macro name="m">value</macro> and @macro/m: expand them
    macros = {}
    for p, text in texts.items():
        if os.path.basename(os.path.dirname(p)).startswith('values'):
            macros.update((n, v.strip()) for n, v in MACRO.findall(text))
    for p in files:
        text = new = texts[p]
        if os.path.basename(os.path.dirname(p)).startswith('values'):
            new = MACRO.sub('', new)
            # <id name="x"/>  ->  <item type="id" name="x"/>
            new = ID_TAG.sub(r'<item type="id" name="\1"/>', new)
            # <attr name="android:alpha" format="float"/> in a styleable: aapt v1 sees a redefinition
            new = ANDROID_ATTR_FORMAT.sub(lambda m: m.group(1) + m.group(2) if m.group(1) else m.group(3) + m.group(4), new)
            # <dimen>30%</dimen> (aapt2) -> the item form aapt v1 takes for fractions
            new = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*(-?[\d.]+%p?)\s*</dimen>',
                         r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
            # framework attributes newer than API 29 (android:lStar ...): drop them
            new = re.sub(r'<attr\s+name="android:(\w+)"[^>]*/>', known, new)
            new = re.sub(r'<item\s+name="android:(\w+)"[^>]*>[^<]*</item>', known, new)
        else:
            # aapt2 allows @id/x before the @+id/x that defines it; aapt v1 does not
            new = new.replace('"@id/', '"@+id/')
            new = re.sub(r'\s+android:(\w+)="[^"]*"', known, new)
        if macros and '@macro/' in new:
            new = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], new)
        if new != text:
            with open(p, 'w', encoding='utf-8') as f:
                f.write(new)

def package_of(manifest):
    with open(manifest, encoding='utf-8') as f:
        return re.search(r'\bpackage="([^"]+)"', f.read()).group(1)


# ---------------------------------------------------------------- the AARs
res_dirs, asset_dirs, r_txts = [], [], {}
aars = sorted(glob.glob(os.path.join(AARS, '*.aar')))
for aar in aars:
    name = os.path.basename(aar)[:-4]            # groupId.artifactId-version (prependGroupId)
    dest = os.path.join(UNPACKED, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, 'classes.jar')] + sorted(glob.glob(os.path.join(dest, 'libs', '*.jar'))):
        if os.path.isfile(jar):
            merge_jar(jar)
    pkg = package_of(os.path.join(dest, 'AndroidManifest.xml'))
    if os.path.isfile(os.path.join(dest, 'R.txt')):
        r_txts[pkg] = os.path.join(dest, 'R.txt')
    res = os.path.join(dest, 'res')
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(res)
    if os.path.isdir(os.path.join(dest, 'assets')):
        asset_dirs.append(os.path.join(dest, 'assets'))

# the app's own res gets the same treatment, on a copy
app_res = os.path.join(build, 'app-res')
shutil.copytree(APP_RES, app_res)
fix_res(res_dirs + [app_res])

# assets: libraries first, the app's win
assets = os.path.join(build, 'assets')
for d in asset_dirs + ([APP_ASSETS] if os.path.isdir(APP_ASSETS) else []):
    shutil.copytree(d, assets, dirs_exist_ok=True)


# ---------------------------------------------------------------- aapt
app_pkg = package_of(MANIFEST)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', MANIFEST, '-I', FRAMEWORK, '-J', GEN, '-F', APK, '--output-text-symbols', build,
       '-S', app_res]
for r in res_dirs:
    cmd += ['-S', r]
if os.path.isdir(assets):
    cmd += ['-A', assets]
print('android-prep: %d AARs (%d with res); aapt package' % (len(aars), len(res_dirs)), flush=True)
if dropped:
    print('android-prep: dropped android: attributes that API 29 lacks: ' + ' '.join(sorted(dropped)), flush=True)
subprocess.run(cmd, check=True)

# An R class for each library package, holding the symbols of its R.txt with the app's final
# values (what AGP does; aapt's --extra-packages would copy all symbols into every package).
final = {}
with open(os.path.join(build, 'R.txt'), encoding='utf-8') as f:
    for line in f:
        kind, typ, name, value = line.rstrip('\n').split(' ', 3)
        final[(typ, name)] = (kind, value)

for pkg, rtxt in sorted(r_txts.items()):
    if pkg == app_pkg:
        continue
    by_type = {}
    with open(rtxt, encoding='utf-8') as f:
        for line in f:
            parts = line.split(' ', 3)
            if len(parts) == 4:
                by_type.setdefault(parts[1], {})[parts[2]] = parts[0]
    if not by_type:
        continue
    out = ['package %s;' % pkg, '', 'public final class R {']
    for typ in sorted(by_type):
        out.append('  public static final class %s {' % typ)
        for name, kind in sorted(by_type[typ].items()):
            k, value = final.get((typ, name), (kind, '{ }' if kind == 'int[]' else '0'))
            out.append('    public static final %s %s = %s;' % (k, name, value))
        out.append('  }')
    out.append('}')
    d = os.path.join(GEN, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w', encoding='utf-8') as f:
        f.write('\n'.join(out) + '\n')


# The update module's R (com.valtavia.wxl.updatemodule): its two layouts and the ids they hold
# live in the app's res, so its R holds those symbols with the app's values.
UPDATE_LAYOUTS = ['dialog_update', 'dialog_update_tips']
ids = set()
for name in UPDATE_LAYOUTS:
    with open(os.path.join(APP_RES, 'layout', name + '.xml'), encoding='utf-8') as f:
        ids.update(re.findall(r'android:id="@\+id/(\w+)"', f.read()))
out = ['package com.valtavia.wxl.updatemodule;', '', 'public final class R {']
for typ, names in (('id', sorted(ids)), ('layout', UPDATE_LAYOUTS)):
    out.append('  public static final class %s {' % typ)
    out += ['    public static final int %s = %s;' % (n, final[(typ, n)][1]) for n in names]
    out.append('  }')
out.append('}')
d = os.path.join(GEN, 'com', 'valtavia', 'wxl', 'updatemodule')
os.makedirs(d, exist_ok=True)
with open(os.path.join(d, 'R.java'), 'w', encoding='utf-8') as f:
    f.write('\n'.join(out) + '\n')

# Numeric ids in the code keep their values: res/values/public.xml pins them; check aapt honoured it.
with open(os.path.join(APP_RES, 'values', 'public.xml'), encoding='utf-8') as f:
    pins = re.findall(r'<public\s+type="(\w+)"\s+name="(\w+)"\s+id="(0x[0-9a-fA-F]+)"', f.read())
for typ, name, value in pins:
    got = final.get((typ, name), (None, None))[1]
    if got is None or int(got, 16) != int(value, 16):
        sys.exit('android-prep: %s/%s is %s, not the pinned %s' % (typ, name, got, value))
print('android-prep: %d pinned ids honoured' % len(pins), flush=True)


# ---------------------------------------------------------------- Robolectric
cfg_dir = os.path.join(build, 'test-classes', 'com', 'android', 'tools')
os.makedirs(cfg_dir, exist_ok=True)
with open(os.path.join(cfg_dir, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\n' % MANIFEST)
    f.write('android_resource_apk=%s\n' % APK)
    f.write('android_custom_package=%s\n' % app_pkg)


# ---------------------------------------------------------------- Kotlin Android Extensions
# kotlin-android-extensions.jar is built for kotlin-compiler-embeddable (IntelliJ classes moved
# to org.jetbrains.kotlin.com.intellij); kotlin-maven-plugin runs kotlin-compiler, where they are
# plain com.intellij: move them back. And since Kotlin 1.8 the plugin reports itself removed, as
# an ERROR that fails the build, though it still works: lower that one message to a WARNING.
REMOVED_ERROR_CLASS = 'org/jetbrains/kotlin/android/synthetic/AndroidComponentRegistrar$Companion.class'

def unshade(b):
    return b.replace(b'org/jetbrains/kotlin/com/intellij/', b'com/intellij/') \
            .replace(b'org.jetbrains.kotlin.com.intellij.', b'com.intellij.')

kae = os.path.join(TOOLS, 'kotlin-android-extensions.jar')
if os.path.isfile(kae):
    with zipfile.ZipFile(kae) as zin, \
            zipfile.ZipFile(os.path.join(TOOLS, 'kae-unshaded.jar'), 'w', zipfile.ZIP_DEFLATED) as zout:
        for info in zin.infolist():
            data = zin.read(info)
            if info.filename == REMOVED_ERROR_CLASS:
                data = rewrite_utf8(data, lambda b: b'WARNING' if b == b'ERROR' else unshade(b))
            elif info.filename.endswith('.class'):
                data = rewrite_utf8(data, unshade)
            zout.writestr(info, data)
