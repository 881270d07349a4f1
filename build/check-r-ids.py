#!/usr/bin/env python3
"""Check that aapt assigned every id that R.java holds.

Usage: check-r-ids.py <R.txt from aapt --output-text-symbols> <path to R.java>

Compares every `int` field of R.java (all types, and the styleable indexes) and every
styleable `int[]` with aapt's R.txt. Prints each id that differs or that aapt did not
assign, and exits 1 if there is any; exits 0 when all match. Entries that only R.txt
has (library resources) are not checked.
"""
import re
import sys


def parse_r_txt(path):
    ints, arrays = {}, {}
    with open(path, encoding='utf-8') as fh:
        for line in fh:
            parts = line.split(None, 3)
            if len(parts) < 4:
                continue
            kind, typ, name, value = parts
            if kind == 'int':
                ints[(typ, name)] = int(value.strip(), 0)
            elif kind == 'int[]':
                arrays[name] = [int(v, 0) for v in re.findall(r'0x[0-9a-fA-F]+|\d+', value)]
    return ints, arrays


def parse_r_java(path):
    with open(path, encoding='utf-8') as fh:
        text = fh.read()
    ints, arrays = {}, {}
    for cm in re.finditer(r'\bclass\s+(\w+)\s*\{', text):
        typ = cm.group(1)
        if typ == 'R':
            continue
        # the body of this nested class: up to its matching closing brace
        depth, i = 1, cm.end()
        while depth and i < len(text):
            if text[i] == '{':
                depth += 1
            elif text[i] == '}':
                depth -= 1
            i += 1
        body = text[cm.end():i - 1]
        for m in re.finditer(r'\bint\s*\[\]\s*(\w+)\s*=\s*(?:new\s+int\s*\[\]\s*)?\{([^}]*)\}', body):
            arrays[m.group(1)] = [int(v, 0) for v in re.findall(r'0x[0-9a-fA-F]+|\d+', m.group(2))]
        for m in re.finditer(r'\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', body):
            ints[(typ, m.group(1))] = int(m.group(2), 0)
    return ints, arrays


def main(argv):
    if len(argv) != 2:
        print(__doc__, file=sys.stderr)
        return 2
    txt_ints, txt_arrays = parse_r_txt(argv[0])
    java_ints, java_arrays = parse_r_java(argv[1])
    problems = []
    for (typ, name), want in sorted(java_ints.items()):
        got = txt_ints.get((typ, name))
        if got is None:
            problems.append('missing: %s.%s (R.java 0x%08x)' % (typ, name, want))
        elif got != want:
            problems.append('differs: %s.%s R.java 0x%08x, aapt 0x%08x' % (typ, name, want, got))
    for name, want in sorted(java_arrays.items()):
        got = txt_arrays.get(name)
        if got is None:
            problems.append('missing: styleable.%s[]' % name)
        elif got != want:
            problems.append('differs: styleable.%s[] R.java {%s}, aapt {%s}' % (
                name, ', '.join('0x%08x' % v for v in want), ', '.join('0x%08x' % v for v in got)))
    for p in problems:
        print(p)
    checked = len(java_ints) + len(java_arrays)
    if problems:
        print('check-r-ids: %d of %d R.java ids do not match aapt' % (len(problems), checked))
        return 1
    print('check-r-ids: all %d R.java ids match aapt' % checked)
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
