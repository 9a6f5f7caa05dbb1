#!/usr/bin/env python3
"""Build the resource packs that game.ResourceLoader reads, and write .ajofont files.

Packs:
    python3 tools/mkpacks.py [ASSETS_DIR [OUT_DIR]]
        defaults: assets/ and src/main/resources/ (relative to the project root).
    Every file in ASSETS_DIR (hidden files skipped, no subfolders) becomes one entry, named by
    its file name. Entries go into OUT_DIR/resource.1, resource.2, ... in sorted name order;
    a pack is closed when the next file would make it reach 65536 bytes. Old resource.N files
    in OUT_DIR are deleted first, because ResourceLoader reads every number up to the first gap.

    One pack: for each entry writeUTF(name), u16 offset from the start of the pack, u16 size;
    then writeUTF("*EOF*"); then the data of the entries, back to back in index order.

Fonts (the file layout is documented at the top of game/TextRenderer.java):
    python3 tools/mkpacks.py font FILE FACE STYLE SIZE LINEGAP CHARSPACING RRGGBB [RRGGBB ...]
    e.g. python3 tools/mkpacks.py font assets/hud_numbers.ajofont 0 1 8 0 0 FFFFFF FFCC00
"""
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
LIMIT = 65536  # offsets and sizes are u16
MAX_ENTRIES = 199  # ResourceLoader's tables hold 200 slots, *EOF* takes one while read


def utf(name):
    data = name.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def write_pack(path, entries):
    index_size = sum(len(utf(n)) + 4 for n, _ in entries) + len(utf("*EOF*"))
    index, offset = b"", index_size
    for name, data in entries:
        index += utf(name) + struct.pack(">HH", offset, len(data))
        offset += len(data)
    with open(path, "wb") as f:
        f.write(index + utf("*EOF*") + b"".join(d for _, d in entries))
    print("%s: %d entries, %d bytes" % (path, len(entries), offset))


def build(assets, out):
    names = sorted(n for n in os.listdir(assets)
                   if not n.startswith(".") and os.path.isfile(os.path.join(assets, n)))
    if len(names) > MAX_ENTRIES:
        sys.exit("too many files: %d (at most %d)" % (len(names), MAX_ENTRIES))
    packs, entries, size = [], [], len(utf("*EOF*"))
    for name in names:
        with open(os.path.join(assets, name), "rb") as f:
            data = f.read()
        grow = len(utf(name)) + 4 + len(data)
        if entries and size + grow >= LIMIT:
            packs.append(entries)
            entries, size = [], len(utf("*EOF*"))
        if size + grow >= LIMIT:
            sys.exit("%s: %d bytes, too big for one pack" % (name, len(data)))
        entries.append((name, data))
        size += grow
    if entries:
        packs.append(entries)
    os.makedirs(out, exist_ok=True)
    for n in os.listdir(out):
        if n.startswith("resource."):
            os.remove(os.path.join(out, n))
    for i, entries in enumerate(packs):
        write_pack(os.path.join(out, "resource.%d" % (i + 1)), entries)


def font(path, face, style, size, gap, spacing, *colours):
    data = struct.pack(">BBBbbB", int(face), int(style), int(size), int(gap), int(spacing), len(colours))
    for c in colours:
        data += bytes.fromhex(c)
    with open(path, "wb") as f:
        f.write(data)
    print("%s: %s" % (path, data.hex(" ")))


if __name__ == "__main__":
    if sys.argv[1:2] == ["font"]:
        font(*sys.argv[2:])
    else:
        args = sys.argv[1:] + [None, None]
        build(args[0] or os.path.join(ROOT, "assets"), args[1] or os.path.join(ROOT, "src", "main", "resources"))
