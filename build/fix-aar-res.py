#!/usr/bin/env python3
"""Make an AAR's res/ folder acceptable to Debian's aapt (aapt1), in place.

Usage: fix-aar-res.py [--app-res <app res dir>] [--framework <framework-res.apk>] <res-dir> [<res-dir> ...]

Give it all AAR res folders of one aapt run at once. Fixes (see ../shared/BUILD-NOTES.md, "Resources"):
  1. aapt2's `<id name="x"/>` in values files becomes `<item type="id" name="x"/>`.
  2. References to framework (android:) resources that the given framework-res.apk does not
     have as public resources (it is API 29; e.g. android:lStar) are dropped: the XML attribute
     `android:x="..."`, the style item `<item name="android:x">`, the styleable entry
     `<attr name="android:x"/>`; a values item whose value is such a reference (`@android:color/y`,
     `?android:attr/y`) is dropped too. A known `<attr name="android:x" format="..."/>` inside a
     styleable loses its format (aapt1 reads it as a second definition).
  3. With --app-res: aapt1 aborts ("First type is not attr!") unless the type with id 0x01 is attr
     or absent. The app's values/public.xml pins its types (attr is 0x04, as in R.java), and aapt1
     puts every type without a public id into the lowest free type id, 0x01 first. So each type that
     only the AARs have (anim, interpolator, integer, ...) gets one of its resources pinned to a free
     type id other than 0x01; the other resources of that type get ids from aapt as usual. The pins
     are written to <first res-dir>/values/aapt1-public-types.xml (older copies in the other
     folders are removed).
The known framework resources are read with `aapt dump resources`. Running it twice is harmless.
"""
import os
import re
import subprocess
import sys

DEFAULT_FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def public_framework_resources(apk):
    out = subprocess.run(['aapt', 'dump', 'resources', apk], check=True,
                         stdout=subprocess.PIPE, universal_newlines=True).stdout
    known = set()
    for m in re.finditer(r'spec resource 0x[0-9a-f]+ android:(\w+)/(\S+): flags=0x([0-9a-f]+)', out):
        if int(m.group(3), 16) & 0x40000000:
            known.add((m.group(1), m.group(2)))
    return known


ID_TAG = re.compile(r'<id(\s+name="[^"]*")\s*(?:/>|>\s*</id>)')
ATTR_IN_TAG = re.compile(r'\s+android:([A-Za-z0-9_]+)\s*=\s*("[^"]*"|\'[^\']*\')')
STYLE_ITEM = re.compile(r'[ \t]*<item\b[^>]*?\bname="android:([A-Za-z0-9_]+)"[^>]*?(?:/>|>.*?</item>)[ \t]*\n?', re.S)
STYLEABLE_ATTR = re.compile(r'[ \t]*<attr\b[^>]*?\bname="android:([A-Za-z0-9_]+)"[^>]*?(?:/>|>.*?</attr>)[ \t]*\n?', re.S)
FORMAT_ATTR = re.compile(r'\s+format="[^"]*"')
FW_REF = re.compile(r'[@?]android:(?:(\w+)/)?([A-Za-z0-9_.]+)')
ANY_ITEM = re.compile(r'[ \t]*<(item|color|dimen|drawable|string|integer|bool)\b[^>]*>([^<]*)</\1>[ \t]*\n?')
START_TAG = re.compile(r'<[A-Za-z][^<>]*?>', re.S)


def fix_text(text, known, values):
    def ref_ok(m):
        typ = m.group(1) or 'attr'
        if m.group(0).startswith('?') and typ != 'attr':
            return True  # ?android:type/name is unusual; leave it
        return (typ, m.group(2)) in known

    if values:
        text = ID_TAG.sub(r'<item type="id"\1/>', text)
        text = STYLE_ITEM.sub(lambda m: m.group(0) if ('attr', m.group(1)) in known else '', text)
        # a framework attribute is only referenced in a styleable: aapt1 takes a format as a redefinition
        text = STYLEABLE_ATTR.sub(lambda m: FORMAT_ATTR.sub('', m.group(0), count=1)
                                  if ('attr', m.group(1)) in known else '', text)
        text = ANY_ITEM.sub(lambda m: m.group(0) if all(ref_ok(r) for r in FW_REF.finditer(m.group(2))) else '', text)

    def fix_tag(tm):
        tag = tm.group(0)

        def fix_attr(am):
            if ('attr', am.group(1)) not in known:
                return ''
            if not all(ref_ok(r) for r in FW_REF.finditer(am.group(2))):
                return ''
            return am.group(0)
        return ATTR_IN_TAG.sub(fix_attr, tag)
    return START_TAG.sub(fix_tag, text)


PIN_FILE = 'aapt1-public-types.xml'
# Where a type sits in an AGP-built app (types in alphabetical order); used when that id is free.
PREFERRED_TYPE_ID = {'animator': 0x02, 'array': 0x03, 'integer': 0x0b, 'interpolator': 0x0c,
                     'menu': 0x0e, 'transition': 0x14, 'fraction': 0x15}
VALUES_TAGS = {'string': 'string', 'string-array': 'array', 'integer-array': 'array', 'array': 'array',
               'plurals': 'plurals', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool',
               'integer': 'integer', 'fraction': 'fraction', 'drawable': 'drawable', 'style': 'style',
               'attr': 'attr', 'declare-styleable': 'attr'}


def resources_by_type(res_dirs):
    """{type: sorted names} of the resources defined in the given res folders."""
    found = {}
    for d in res_dirs:
        for sub in sorted(os.listdir(d)):
            path = os.path.join(d, sub)
            if not os.path.isdir(path):
                continue
            typ = sub.split('-')[0]
            for f in sorted(os.listdir(path)):
                if typ == 'values':
                    if f == PIN_FILE or not f.endswith('.xml'):
                        continue
                    with open(os.path.join(path, f), encoding='utf-8') as fh:
                        text = fh.read()
                    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', '', text, flags=re.S)
                    for m in re.finditer(r'<([a-z-]+)\b([^>]*?)\bname="([^"]+)"', text):
                        tag, attrs, name = m.groups()
                        t = VALUES_TAGS.get(tag)
                        if tag == 'item':
                            tm = re.search(r'\btype="([a-z]+)"', attrs)
                            t = tm.group(1) if tm else None
                        if t and ':' not in name:
                            found.setdefault(t, set()).add(name)
                else:
                    found.setdefault(typ, set()).add(f.split('.')[0])
    return {t: sorted(n) for t, n in found.items()}


def write_type_pins(app_res, res_dirs):
    with open(os.path.join(app_res, 'values', 'public.xml'), encoding='utf-8') as fh:
        app_public = fh.read()
    taken, pinned = set(), set()
    for m in re.finditer(r'<public\s+type="([a-z]+)"\s+name="[^"]+"\s+id="0x7f([0-9a-fA-F]{2})', app_public):
        pinned.add(m.group(1))
        taken.add(int(m.group(2), 16))
    for d in res_dirs:
        old = os.path.join(d, 'values', PIN_FILE)
        if os.path.exists(old):
            os.remove(old)
    extra = {t: n for t, n in resources_by_type([app_res] + res_dirs).items() if t not in pinned}
    lines = []
    for t in sorted(extra):
        tid = PREFERRED_TYPE_ID.get(t)
        if tid is None or tid in taken:
            tid = 0x02  # never 0x01
            while tid in taken:
                tid += 1
        taken.add(tid)
        lines.append('    <public type="%s" name="%s" id="0x7f%02x0000"/>\n' % (t, extra[t][0], tid))
    if lines:
        os.makedirs(os.path.join(res_dirs[0], 'values'), exist_ok=True)
        with open(os.path.join(res_dirs[0], 'values', PIN_FILE), 'w', encoding='utf-8') as fh:
            fh.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by fix-aar-res.py -->\n'
                     '<resources>\n' + ''.join(lines) + '</resources>\n')
    print('fix-aar-res: pinned types %s' % ', '.join(sorted(extra)) if extra else 'fix-aar-res: no types to pin')


def main(argv):
    framework = DEFAULT_FRAMEWORK
    app_res = None
    dirs = []
    i = 0
    while i < len(argv):
        if argv[i] == '--framework':
            framework = argv[i + 1]
            i += 2
        elif argv[i] == '--app-res':
            app_res = argv[i + 1]
            i += 2
        else:
            dirs.append(argv[i])
            i += 1
    if not dirs:
        print(__doc__, file=sys.stderr)
        return 2
    known = public_framework_resources(framework)
    changed = 0
    for d in dirs:
        for root, _, files in os.walk(d):
            for f in files:
                if not f.endswith('.xml'):
                    continue
                p = os.path.join(root, f)
                with open(p, encoding='utf-8') as fh:
                    text = fh.read()
                new = fix_text(text, known, os.path.basename(root).startswith('values'))
                if new != text:
                    with open(p, 'w', encoding='utf-8') as fh:
                        fh.write(new)
                    changed += 1
    print('fix-aar-res: %d file(s) changed' % changed)
    if app_res:
        write_type_pins(app_res, dirs)
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
