#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: each resource that src/main/res defines gets the id that
the first commit's R.java files give it; and values/ids.xml, which declares the layouts' @+id ids
(aapt 1 reads public.xml before the layouts). Run after adding resources: python3 build/public-xml.py"""
import pathlib, re

root = pathlib.Path(__file__).resolve().parent.parent
res = root / "src/main/res"

ids = {}
for r_java in (root / "src/main/java").rglob("R.java"):
    kind = None
    for line in r_java.read_text(encoding="utf-8").splitlines():
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static (?:final )?int (\w+) ?= ?(-?(?:0x[0-9a-fA-F]+|\d+));", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2), 0) & 0xFFFFFFFF

defined = set()
for f in res.rglob("*.xml"):
    kind = re.sub(r"-.*", "", f.parent.name)
    text = f.read_text(encoding="utf-8")
    if kind == "values":
        if f.name in ("public.xml", "ids.xml"):
            continue
        for tag, name in re.findall(r'<(string|color|dimen|style|attr|bool|integer|array|string-array|plurals)\s+name="([^"]+)"', text):
            defined.add(({"string-array": "array"}.get(tag, tag), name.replace(".", "_")))
        for kind2, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
            defined.add((kind2, name))
    else:
        defined.add((kind, f.stem))
    defined.update(("id", name) for name in re.findall(r'"@\+id/(\w+)"', text))
for f in res.rglob("*"):
    if f.is_file() and f.suffix != ".xml" and not f.parent.name.startswith("values"):
        defined.add((re.sub(r"-.*", "", f.parent.name), f.name.split(".")[0]))

names = {}
for f in res.glob("values*/*.xml"):
    for name in re.findall(r'<style\s+name="([^"]+)"', f.read_text(encoding="utf-8")):
        names[("style", name.replace(".", "_"))] = name

layout_ids = sorted(name for kind, name in defined if kind == "id" and (kind, name) in ids)
(res / "values/ids.xml").write_text('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
    + "".join(f'    <item type="id" name="{name}" />\n' for name in layout_ids) + "</resources>\n", encoding="utf-8")

lines = ['<?xml version="1.0" encoding="utf-8"?>',
         "<!-- The ids that the first commit's R.java files give our resources (build/public-xml.py). -->",
         "<resources>"]
# aapt 1 wants attr as the first resource type, so our attrs cannot keep R.java's 0x7f04 ids: they
# take aapt's own, and code that reads them through R.java's styleables sees them unset.
for key in sorted(k for k in defined if k in ids and k[0] != "attr"):
    lines.append(f'    <public type="{key[0]}" name="{names.get(key, key[1])}" id="0x{ids[key]:08x}" />')
lines.append("</resources>")
(res / "values/public.xml").write_text("\n".join(lines) + "\n", encoding="utf-8")
