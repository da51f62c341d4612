#!/usr/bin/env python3
"""Resource step of the Maven build (Android's build tools are not used here).

Unpacks the AAR dependencies (their classes go into target/classes, or target/test-classes for
test-only ones), merges their manifests into the app's, compiles all resources with Debian's aapt
into target/android/app.ap_, writes each library's R class, checks that the app's resources keep
their ids from the first commit's R.java, and writes Robolectric's test_config.properties.

Usage: android_res.py BASEDIR FRAMEWORK_RES_APK
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
APP_PACKAGE = 'com.alrorix.tinhtien'

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, 'target')
work = os.path.join(target, 'android')
app_res = os.path.join(base, 'src', 'main', 'res')
app_r = os.path.join(base, 'src', 'main', 'java', *APP_PACKAGE.split('.'), 'R.java')


def classpath(name):
    with open(os.path.join(work, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p.endswith('.aar')]


def unpack_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if entry.endswith('/') or entry.upper().startswith('META-INF/') and not entry.startswith('META-INF/services/'):
                continue
            path = os.path.join(into, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            mode = 'ab' if entry.startswith('META-INF/services/') else 'wb'
            with open(path, mode) as out:
                out.write(z.read(entry))


def fix_values(text):
    """The three things Debian's aapt (v1) refuses in newer library resources."""
    text = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
    return re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)


def copy_res(src, dst, used_ids):
    for folder in sorted(os.listdir(src)):
        version = re.search(r'-v(\d+)$', folder)
        if version and int(version.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            if not name.endswith('.xml'):
                shutil.copy(path, os.path.join(dst, folder, name))
                continue
            with open(path, encoding='utf-8') as f:
                text = f.read()
            if folder.startswith('values'):
                text = fix_values(text)
            used_ids.update(re.findall(r'@id/([\w.]+)', text))
            with open(os.path.join(dst, folder, name), 'w', encoding='utf-8') as f:
                f.write(text)


def merge_manifests(app_manifest, libraries):
    ET.register_namespace('android', ANDROID)
    ET.register_namespace('tools', TOOLS)
    name = '{%s}name' % ANDROID
    root = ET.parse(app_manifest).getroot()
    application = root.find('application')
    permissions = {e.get(name) for e in root.findall('uses-permission')}
    for manifest in libraries:
        with open(manifest, encoding='utf-8') as f:
            lib = ET.fromstring(f.read().replace('${applicationId}', APP_PACKAGE))
        for permission in lib.findall('uses-permission'):
            if permission.get(name) not in permissions:
                permissions.add(permission.get(name))
                root.insert(list(root).index(application), permission)
        for child in lib.findall('application/*'):
            same = [e for e in application if e.tag == child.tag and e.get(name) == child.get(name)]
            if not same:
                application.append(child)
                continue
            known = {e.get(name) for e in same[0]}
            same[0].extend(e for e in child if e.get(name) not in known)
    for element in root.iter():
        for attribute in [a for a in element.attrib if a.startswith('{%s}' % TOOLS)]:
            del element.attrib[attribute]
    merged = os.path.join(work, 'AndroidManifest.xml')
    ET.ElementTree(root).write(merged, encoding='utf-8', xml_declaration=True)
    return merged


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { values }'."""
    symbols = {}
    with open(path) as f:
        for line in f:
            parts = line.split(' ', 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, symbols, out):
    classes = {}
    for kind, name in names:
        if (kind, name) in symbols:
            classes.setdefault(kind, []).append((name, symbols[(kind, name)]))
    lines = ['package %s;' % package, '', 'public final class R {']
    for kind in sorted(classes):
        lines.append('    public static final class %s {' % kind)
        for name, (java_type, value) in classes[kind]:
            lines.append('        public static final %s %s = %s;' % (java_type, name, value))
        lines.append('    }')
    lines.append('}')
    folder = os.path.join(out, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as f:
        f.write('\n'.join(lines) + '\n')


def check_app_ids(symbols):
    """The first commit's R.java is the app's R: every resource aapt gave it must keep its id."""
    with open(app_r) as f:
        text = f.read()
    wrong = []
    for kind, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', text, re.S):
        for name, value in re.findall(r'int (\w+) = (\d+);', body):
            given = symbols.get((kind, name))
            if given and int(given[1], 16) != int(value):
                wrong.append('%s/%s: aapt %s, R.java %s' % (kind, name, given[1], hex(int(value))))
    if wrong:
        sys.exit('Resource ids differ from R.java (pin them in res/values/public.xml):\n' + '\n'.join(wrong))


def main():
    main_aars = classpath('classpath-main.txt')
    test_aars = [a for a in classpath('classpath-test.txt') if a not in main_aars]
    shutil.rmtree(os.path.join(work, 'aar'), ignore_errors=True)
    shutil.rmtree(os.path.join(work, 'res'), ignore_errors=True)
    libraries = []  # (package, unpacked folder), in classpath order: dependents first
    for aar in main_aars + test_aars:
        folder = os.path.join(work, 'aar', os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        classes = os.path.join(target, 'classes' if aar in main_aars else 'test-classes')
        jars = [os.path.join(folder, 'classes.jar')]
        if os.path.isdir(os.path.join(folder, 'libs')):
            jars += [os.path.join(folder, 'libs', j) for j in os.listdir(os.path.join(folder, 'libs'))]
        for jar in jars:
            if os.path.exists(jar):
                unpack_jar(jar, classes)
        if aar in main_aars:
            package = ET.parse(os.path.join(folder, 'AndroidManifest.xml')).getroot().get('package')
            libraries.append((package, folder))

    used_ids = set()  # aapt v1 takes no reference to an id before its @+id: all are declared
    res_dirs = [app_res]
    for _, folder in libraries:
        if os.path.isdir(os.path.join(folder, 'res')):
            copy = os.path.join(work, 'res', os.path.basename(folder))
            copy_res(os.path.join(folder, 'res'), copy, used_ids)
            res_dirs.append(copy)
    ids = os.path.join(work, 'res', 'referenced-ids', 'values')
    os.makedirs(ids)
    with open(os.path.join(ids, 'ids.xml'), 'w') as f:
        f.write('<resources>\n%s</resources>\n' % ''.join(
            '    <item type="id" name="%s"/>\n' % i for i in sorted(used_ids)))
    res_dirs.append(os.path.dirname(ids))

    manifest = merge_manifests(os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
                               [os.path.join(f, 'AndroidManifest.xml') for _, f in libraries])
    generated = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', framework,
               '-J', generated, '-F', os.path.join(work, 'app.ap_'), '--output-text-symbols', work]
    for res in res_dirs:
        command += ['-S', res]
    subprocess.run(command, check=True)
    # aapt's own app R is not compiled: the first commit's R.java is the app's R.
    os.remove(os.path.join(generated, *APP_PACKAGE.split('.'), 'R.java'))

    symbols = read_symbols(os.path.join(work, 'R.txt'))
    check_app_ids(symbols)
    for package, folder in libraries:
        r_txt = os.path.join(folder, 'R.txt')
        if package != APP_PACKAGE and os.path.exists(r_txt) and os.path.getsize(r_txt):
            write_r(package, read_symbols(r_txt), symbols, generated)

    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, os.path.join(work, 'app.ap_'), APP_PACKAGE))


main()
