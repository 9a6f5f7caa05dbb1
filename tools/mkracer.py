#!/usr/bin/env python3
"""Write the racing game's start assets into assets/ (then run tools/mkpacks.py).

    python3 tools/mkracer.py [ASSETS_DIR]

What the splash, the language choice, the cover, the title pages and the menus load
(GameDisplay's constructor, runLoop's splash steps, loadBackgrounds, loadCover, showScreen):
  PNGs, blank placeholders of one flat colour in the size the code draws them at:
    zed.png 160x80 (splash; hudX/hudY = 80,40 centre the rings on it), illion.png (second splash,
    on white), cover.png (gameState 5), band.png (top and bottom band of the menus, the cover and
    ReaderScreen), menu_bg.png, logo.png (drawn at 6,30), ground.png (bottom, groundHeight = its
    height), layer1-3.png (scrolling at y 232, 235, 241), story0-2.png (title-page banners) and
    story3.png (their overlay at 114,39).
  Sheets (*.aej, SpriteSheet run mode, tools/mkplatform.aej): load.aej (loading animation 0),
    icons.aej (modeIconSprites: help icons 0-2, gate frames 7-9, bonus animations 0-2 and the
    pick-up animations 3-5), characters.aej (avatarSound: portraits = animations 0-3 by speaker,
    animation 8 on the result screen, menu animations, dialogue box frames 36-45), story.aej
    (the title pages' reveal animation 0).
  Fonts (tools/mkpacks.py font): menu.ajofont (menuFont: 0 white, 1 yellow = selected entry),
    small.ajofont (smallFont, also ReaderScreen's body font: styles 0-3).
"""
import os
import struct
import subprocess
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from mkplatform import aej, box, YELLOW, RED, GREEN, BLUE, BROWN, GREY, WHITE  # noqa: E402

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


def png(w, h, rgb):
    """A w x h PNG (8-bit RGB) of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def sheet(frames, anims, anchor="centre"):
    """One sequence a frame (centred, or with its bottom centre at the point), one animation a
    sequence: anims lists the frame of each animation."""
    seqs = []
    for w, h, _ in frames:
        seqs.append([(len(seqs), -(w // 2), -h if anchor == "bottom" else -(h // 2))])
    return aej(frames, seqs, [[(f, 10)] for f in anims])


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "assets")
    images = {
        "zed.png": (160, 80, 0x203060),
        "illion.png": (200, 100, 0x2040A0),
        "cover.png": (240, 298, 0x204080),
        "band.png": (240, 24, 0x102040),
        "menu_bg.png": (240, 298, 0x3070B0),
        "logo.png": (228, 40, 0x184878),
        "ground.png": (240, 40, 0x806030),
        "layer1.png": (120, 12, 0x90A0B0),
        "layer2.png": (116, 10, 0xA0B0C0),
        "layer3.png": (120, 8, 0x708090),
        "story0.png": (200, 120, 0x305080),
        "story1.png": (200, 120, 0x308050),
        "story2.png": (200, 120, 0x803050),
        "story3.png": (20, 20, 0xFFFFFF),
    }
    files = {name: png(*spec) for name, spec in images.items()}
    files["load.aej"] = sheet([box(16, 16, YELLOW)], [0])
    icons = [box(24, 24, c) for c in (YELLOW, RED, GREEN, BLUE, BROWN, GREY, WHITE)]
    icons += [box(16, 16, YELLOW), box(16, 16, YELLOW), box(8, 8, WHITE)]
    files["icons.aej"] = sheet(icons, [0, 1, 2, 3, 4, 5, 6, 7])
    # portraits (frames 0-3 by speaker, 4-11 more characters), the dialogue box: corners 36-39,
    # edges 40-43, pointers 44-45
    chars = [box(60, 80, c) for c in (YELLOW, GREEN, BLUE, RED)] + [box(40, 40, GREY)] * 32
    chars += [box(8, 8, WHITE)] * 8 + [box(12, 12, WHITE)] * 2
    files["characters.aej"] = sheet(chars, list(range(16)), anchor="bottom")
    files["story.aej"] = sheet([box(40, 40, WHITE)], [0])
    for name, data in files.items():
        with open(os.path.join(out, name), "wb") as f:
            f.write(data)
        print("%s: %d bytes" % (name, len(data)))
    mkpacks = os.path.join(ROOT, "tools", "mkpacks.py")
    # menu.ajofont: bold medium, 0 white, 1 yellow; small.ajofont: plain small, gap 2,
    # 0 white, 1 yellow, 2 grey, 3 white
    subprocess.check_call([sys.executable, mkpacks, "font", os.path.join(out, "menu.ajofont"),
                           "0", "1", "0", "0", "0", "FFFFFF", "FFCC00"])
    subprocess.check_call([sys.executable, mkpacks, "font", os.path.join(out, "small.ajofont"),
                           "0", "0", "8", "2", "0", "FFFFFF", "FFCC00", "AAAAAA", "FFFFFF"])


if __name__ == "__main__":
    main()
