#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml: every resource defined under src/main/res
is pinned to the id that the app's own R.java gives it. Run it after adding a resource."""
import os, re, sys

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, 'src/main/res')
rjava = open(os.path.join(top, 'src/main/java/de/ellano/pp60pro/R.java')).read()
ids = {}
for cls, body in re.findall(r'class (\w+) \{(.*?)\n    \}', rjava, re.S):
    for name, value in re.findall(r'int (\w+)=(0x[0-9a-f]+);', body):
        ids[(cls, name)] = value

defined, view_ids = set(), set()
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, f)
        if kind == 'values':
            if f in ('public.xml', 'ids.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            for tag, name in re.findall(r'<(string-array|integer-array|array|string|color|style|integer|dimen|attr|bool)\s+name="([\w.]+)"', text):
                tag = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                defined.add((tag, name.replace('.', '_')))
        else:
            defined.add((kind, f.split('.')[0]))
            if kind == 'layout':
                view_ids.update(re.findall(r'@\+id/(\w+)', open(path, encoding='utf-8').read()))

missing = sorted(d for d in defined if d not in ids)
if missing:
    sys.exit('not in R.java: %s' % missing)
with open(os.path.join(res, 'values/ids.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for name in sorted(view_ids):
        out.write('    <item type="id" name="%s"/>\n' % name)
    out.write('</resources>\n')
defined.update(('id', name) for name in view_ids)
with open(os.path.join(res, 'values/public.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name in sorted(defined):
        out.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, name, ids[(kind, name)]))
    out.write('</resources>\n')
