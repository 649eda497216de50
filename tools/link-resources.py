#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Unpacks each library AAR that maven-dependency-plugin copied to target/aar/: classes.jar and libs/*.jar into
   target/classes (target/test-classes for the AARs only the tests bring), res/ into target/aar-res/.
2. Rewrites the AAPT2-only syntax of the library res/ that Debian's aapt (v1) rejects.
3. Links src/main/res with the libraries' res against framework-res.apk: R.java for the app and every library
   package whose classes use R, into target/generated-sources/aapt, and target/resources.ap_.
4. Writes Robolectric's com/android/tools/test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src', 'main', 'res')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
LIB_RES = os.path.join(TARGET, 'aar-res')
GEN = os.path.join(TARGET, 'generated-sources', 'aapt')
APK = os.path.join(TARGET, 'resources.ap_')
R_REF = re.compile(rb'L?([a-z][a-zA-Z0-9_]*(?:/[a-zA-Z0-9_]+)+)/R\$[a-z]+')


def unpack_classes(aar, into, packages):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with z.open(name) as jar_file, zipfile.ZipFile(jar_file) as jar:
                    for entry in jar.namelist():
                        if entry.endswith('.class') and not entry.startswith('META-INF/'):
                            data = jar.read(entry)
                            packages.update(m.decode().replace('/', '.') for m in R_REF.findall(data))
                            path = os.path.join(into, entry)
                            os.makedirs(os.path.dirname(path), exist_ok=True)
                            with open(path, 'wb') as out:
                                out.write(data)


def unpack_res(aar):
    folder = os.path.join(LIB_RES, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        for name in names:
            z.extract(name, folder)
    return os.path.join(folder, 'res') if names else None


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/([A-Za-z0-9_]+)', out))


def rewrite(res_dirs, known_attrs):
    """Turns AAPT2-only syntax into what aapt v1 reads; returns every @+id name used."""
    macros, ids = {}, set()
    files = [f for d in res_dirs for f in glob.glob(os.path.join(d, '*', '*.xml'))]
    for f in files:
        text = open(f, encoding='utf-8').read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value.strip()
    for f in files:
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>',
                     r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        new = re.sub(r'(<attr name="android:[A-Za-z0-9_]+")\s+format="[^"]*"', r'\1', new)
        new = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r'<attr \1', new)
        new = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="lStar"/>', new)
        # attributes the API 29 framework does not know: aapt v1 rejects them
        new = re.sub(r'\s+android:([A-Za-z0-9_]+)="[^"]*"',
                     lambda m: m.group(0) if m.group(1) in known_attrs else '', new)
        new = re.sub(r'<item name="android:([A-Za-z0-9_]+)"[^>]*>[^<]*</item>',
                     lambda m: m.group(0) if m.group(1) in known_attrs else '', new)
        if new != text:
            with open(f, 'w', encoding='utf-8') as out:
                out.write(new)
    for d in res_dirs + [APP_RES]:
        for f in glob.glob(os.path.join(d, '*', '*.xml')):
            ids.update(re.findall(r'@\+id/([A-Za-z0-9_]+)', open(f, encoding='utf-8').read()))
    return ids


def main():
    if os.path.exists(APK) and os.path.getmtime(APK) > max(
            os.path.getmtime(p) for p in glob.glob(os.path.join(APP_RES, '**'), recursive=True)
            + [MANIFEST, __file__] + glob.glob(os.path.join(TARGET, 'aar', '*', '*.aar'))):
        return
    shutil.rmtree(LIB_RES, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    main_aars = sorted(glob.glob(os.path.join(TARGET, 'aar', 'main', '*.aar')))
    main_names = set(os.path.basename(a) for a in main_aars)
    packages, res_dirs = set(), []
    for aar in main_aars:
        unpack_classes(aar, os.path.join(TARGET, 'classes'), packages)
        res = unpack_res(aar)
        if res:
            res_dirs.append(res)
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', 'test', '*.aar'))):
        if os.path.basename(aar) not in main_names:
            unpack_classes(aar, os.path.join(TARGET, 'test-classes'), set())
    ids = rewrite(res_dirs, framework_attrs())
    ids_dir = os.path.join(LIB_RES, 'declared-ids', 'res', 'values')
    os.makedirs(ids_dir)
    with open(os.path.join(ids_dir, 'ids.xml'), 'w') as out:
        out.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids))
                  + '</resources>\n')
    res_dirs.append(os.path.dirname(ids_dir))
    packages.discard('su.welnenix.vpn')
    os.makedirs(GEN)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--max-res-version',
               '29', '-M', MANIFEST, '-I', FRAMEWORK, '-J', GEN, '-F', APK, '-S', APP_RES]
    for d in res_dirs:
        command += ['-S', d]
    command += ['--extra-packages', ':'.join(sorted(packages))]
    result = subprocess.run(command)
    if result.returncode != 0:
        sys.exit(result.returncode)
    for path in glob.glob(os.path.join(GEN, '**', 'R.java'), recursive=True):
        text = re.sub(r'\s*/\*\*.*?\*/', '', open(path, encoding='utf-8').read(), flags=re.S)
        # the libraries read android:lStar (API 31), which the rewrite made a local attr
        text = re.sub(r'(public static final int (\w+)_lStar\s*=\s*\d+;)',
                      r'\1 public static final int \2_android_lStar=\2_lStar;', text)
        with open(path, 'w', encoding='utf-8') as out:
            out.write(text)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as out:
        out.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=su.welnenix.vpn\n'
                  % (MANIFEST, APK))


main()
