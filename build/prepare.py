#!/usr/bin/env python3
"""Build step run by Maven before kotlinc: unpacks the AARs' classes and resources, runs Debian's aapt over
the app's and the AARs' resources (R classes for the library packages, the resource .ap_ for Robolectric),
checks aapt's ids against src/main/java/app/norvinia/ps2/R.java, copies the sources that compile (all but
build/excluded-sources.txt) to target/gen/src, and writes Robolectric's test_config.properties."""
import io, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
T = os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'app.norvinia.ps2'
# packages of the app's own code that import an R of their own (aapt writes these with the app's ids)
OWN_R_PACKAGES = ['app.norvinia.cleanpad', 'app.norvinia.pads', 'com.virtualapplications.play']
TEST_AARS = re.compile(r'^(ui-test-|core-1\.7\.0|monitor-|runner-|espresso-|junit-1\.3|storage-)')


def unzip_jar(data_or_path, dest):
    with zipfile.ZipFile(data_or_path) as z:
        for n in z.namelist():
            if n.endswith('/') or n == 'META-INF/MANIFEST.MF':
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(z.read(n))


def unpack_aars():
    res_dirs, packages, manifests = [], [], []
    aars = os.path.join(T, 'aars')
    for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if not name.endswith('.aar'):
            continue
        test = bool(TEST_AARS.match(name))
        dest = os.path.join(T, 'test-classes' if test else 'classes')
        stamp = os.path.join(T, 'aar-stamps', name)
        work = os.path.join(T, 'aar-res', name[:-4])
        with zipfile.ZipFile(os.path.join(aars, name)) as z:
            if not os.path.exists(stamp):
                for n in z.namelist():
                    if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                        unzip_jar(io.BytesIO(z.read(n)), dest)
                    elif n.startswith('res/') and not n.endswith('/'):
                        out = os.path.join(work, n)
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, 'wb') as f:
                            f.write(z.read(n))
                os.makedirs(os.path.dirname(stamp), exist_ok=True)
                open(stamp, 'w').close()
            manifest = z.read('AndroidManifest.xml').decode('utf-8') if 'AndroidManifest.xml' in z.namelist() else ''
        m = re.search(r'package="([^"]+)"', manifest)
        if m and m.group(1) not in packages:
            packages.append(m.group(1))
        if os.path.isdir(os.path.join(work, 'res')):
            res_dirs.append(os.path.join(work, 'res'))
        if test:
            manifests.append(manifest)
    if res_dirs:
        subprocess.run([sys.executable, os.path.join(BASE, 'build', 'fix-aar-res.py'),
                        '--app-res', os.path.join(BASE, 'src/main/res')] + res_dirs, check=True)
    return res_dirs, packages, manifests


def merged_manifest(test_manifests):
    """The app's manifest plus the activities that test libraries declare (ComponentActivity for compose rules)."""
    with open(os.path.join(BASE, 'src/main/AndroidManifest.xml'), encoding='utf-8') as f:
        text = f.read()
    extra = []
    for m in test_manifests:
        for act in re.findall(r'<activity\b(?:[^>]*?/>|.*?</activity>)', m, re.S):
            extra.append(act.replace('${applicationId}', APP_PACKAGE))
    if extra:
        text = text.replace('</application>', '\n'.join(extra) + '\n</application>', 1)
    out = os.path.join(T, 'aapt', 'AndroidManifest.xml')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w', encoding='utf-8') as f:
        f.write(text)
    return out


def run_aapt(manifest, res_dirs, packages):
    gen = os.path.join(T, 'aapt', 'gen')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
           '-S', os.path.join(BASE, 'src/main/res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(BASE, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    extra = [p for p in packages + OWN_R_PACKAGES if p != APP_PACKAGE]
    cmd += ['-I', FRAMEWORK, '-F', os.path.join(T, 'aapt', 'resources.ap_'), '-J', gen,
            '--extra-packages', ':'.join(extra), '--output-text-symbols', os.path.join(T, 'aapt')]
    subprocess.run(cmd, check=True)
    subprocess.run([sys.executable, os.path.join(BASE, 'build', 'check-r-ids.py'), os.path.join(T, 'aapt', 'R.txt'),
                    os.path.join(BASE, 'src/main/java/app/norvinia/ps2/R.java')], check=True)
    # the app keeps its own R.java; the generated one for its package is dropped
    os.remove(os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java'))
    return gen


def copy_sources():
    with open(os.path.join(BASE, 'build', 'excluded-sources.txt'), encoding='utf-8') as f:
        excluded = {l.strip() for l in f if l.strip() and not l.startswith('#')}
    dest = os.path.join(T, 'gen', 'src')
    shutil.rmtree(dest, ignore_errors=True)
    for root in ('src/main/java', 'stubs'):
        top = os.path.join(BASE, root)
        for d, _, files in os.walk(top):
            for n in files:
                rel = os.path.relpath(os.path.join(d, n), BASE)
                if rel in excluded or not n.endswith(('.kt', '.java')):
                    continue
                out = os.path.join(dest, os.path.relpath(os.path.join(d, n), top))
                os.makedirs(os.path.dirname(out), exist_ok=True)
                shutil.copy2(os.path.join(d, n), out)


def main():
    res_dirs, packages, test_manifests = unpack_aars()
    manifest = merged_manifest(test_manifests)
    gen = run_aapt(manifest, res_dirs, packages)
    copy_sources()
    shutil.rmtree(os.path.join(T, 'gen', 'r'), ignore_errors=True)
    shutil.copytree(gen, os.path.join(T, 'gen', 'r'))
    cfg = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\n'
                f'android_resource_apk={os.path.join(T, "aapt", "resources.ap_")}\n'
                f'android_custom_package={APP_PACKAGE}\n')
        if os.path.isdir(os.path.join(BASE, 'src/main/assets')):
            f.write(f'android_merged_assets={os.path.join(BASE, "src/main/assets")}\n')


if __name__ == '__main__':
    main()
