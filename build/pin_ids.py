#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml, which give every resource that the hand-written
src/main/java/com/taldalio/login/R.java names (its values are inlined in the code) the id written there: those of
src/main/res and those of the libraries (unpacked by a build into target/aar). ids.xml declares the R.id names that
the code or a layout (of the app or a library) uses (aapt only pins ids declared in values).
Run from the project root, after one build, whenever a resource is added or removed: python3 build/pin_ids.py"""
import glob, os, re

RJAVA, RES = 'src/main/java/com/taldalio/login/R.java', 'src/main/res'

def rjava():
    cls, out = None, {}
    for line in open(RJAVA):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            cls = m.group(1)
            continue
        m = re.match(r'\s*public static final int (\w+) = (-?\d+|0x[0-9a-fA-F]+);', line)
        if m and cls != 'styleable':
            out[(cls, m.group(1))] = int(m.group(2), 0)
    return out

def defined(res):
    names = set()
    for path in glob.glob(res + '/*/*'):
        folder, base = os.path.basename(os.path.dirname(path)), os.path.basename(path)
        kind = folder.split('-')[0]
        if kind != 'values':
            names.add((kind, base.split('.')[0]))
            names.update(('id', n) for n in re.findall(r'"@\+id/(\w+)"', open(path, errors='replace').read()))
            continue
        if base in ('public.xml', 'ids.xml', 'public_libs.xml'):
            continue
        text = open(path).read()
        for tag, name in re.findall(r'<(string-array|integer-array|array|string|bool|integer|color|dimen|style|attr|drawable|item type="id")\s[^>]*?name="([^"]+)"', text):
            tag = {'string-array': 'array', 'integer-array': 'array', 'item type="id"': 'id'}.get(tag, tag)
            names.add((tag, name))
        for name in re.findall(r'<item\s+name="([^"]+)"\s+type="id"', text) + re.findall(r'<(?:enum|flag)\s+name="(\w+)"', text):
            names.add(('id', name))
    return names

def used_ids():
    ids = set()
    for path in glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('stubs/**/*.java', recursive=True):
        ids.update(re.findall(r'\bR\.id\.(\w+)', open(path, errors='replace').read()))
    for path in glob.glob(RES + '/*/*.xml'):
        ids.update(re.findall(r'"@\+?id/(\w+)"', open(path).read()))
    return ids

def main():
    table, have = rjava(), defined(RES)
    for lib in glob.glob('target/aar/*/res'):
        have |= defined(lib)
    ids = sorted(n for n in used_ids() | {n for (kind, n) in have if kind == 'id'} if ('id', n) in table)
    have |= {('id', n) for n in ids}
    pub = []
    for (kind, name) in sorted(have, key=lambda k: table.get((k[0], k[1].replace('.', '_')), 0)):
        rid = table.get((kind, name.replace('.', '_')))
        if rid is not None:
            pub.append(f'  <public type="{kind}" name="{name}" id="0x{rid:08x}"/>')
    with open(RES + '/values/public.xml', 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by build/pin_ids.py: ids of com.taldalio.login.R -->\n<resources>\n'
                + '\n'.join(pub) + '\n</resources>\n')
    with open(RES + '/values/ids.xml', 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by build/pin_ids.py -->\n<resources>\n'
                + ''.join(f'  <item type="id" name="{n}"/>\n' for n in ids) + '</resources>\n')
    print(f'{len(pub)} pinned, {len(ids)} ids')

main()
