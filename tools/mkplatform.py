#!/usr/bin/env python3
"""Write the platform game's binary assets into assets/ (then run tools/mkpacks.py).

    python3 tools/mkplatform.py [ASSETS_DIR]

Sprites (*.aej, SpriteSheet run mode, layout in ../shared/leads/assets.md section 3): blank
placeholder art, plain filled boxes, but every frame whose size the code uses as a box has a
real size, and every animation the code draws exists.
levels.dat (read by GameWorld.readLevels):
    u8 level count; 128 bytes tile id -> collision flag; 128 bytes tile id -> cell flag;
    per level: u8 terrain (picks the character: chuck, lem 1/3/5/8/11/12/14/17, rover 2/6/9/13),
    u8 theme, u8 items to collect (rover levels), u16 columns, 8 rows x columns tile ids (row 0
    first), u16 index length, LevelObjects.indexBytes (4 bytes an object: column,
    row << 5 | data offset >> 8, type, data offset & 255, sorted by column), u16 data length,
    LevelObjects.objectData.
The fonts are made by tools/mkpacks.py font (see the end of this file).
"""
import os
import struct
import subprocess
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))

# 4-bit ARGB colours; index 0 is transparent
PALETTE = [0x0000, 0xFFD2, 0xFE33, 0xF3C4, 0xF36E, 0xF953, 0xF999, 0xFFFF]
YELLOW, RED, GREEN, BLUE, BROWN, GREY, WHITE = range(1, 8)


def box(w, h, fill):
    """A w x h frame filled with colour fill and a white (or grey) border."""
    edge = GREY if fill == WHITE else WHITE
    return (w, h, [edge if x in (0, w - 1) or y in (0, h - 1) else fill for y in range(h) for x in range(w)])


def aej(frames, sequences, animations, palettes=1):
    """frames: (w, h, pixels); sequences: [(frame, dx, dy)]; animations: [(sequence, 10 ms)]."""
    bits = 5  # run byte: (length - 1) << 3 | colour index
    runs, starts = b"", []
    for w, h, pixels in frames:
        starts.append(len(runs))
        i = 0
        while i < len(pixels):
            n = 1
            while i + n < len(pixels) and pixels[i + n] == pixels[i] and n < 1 << bits:
                n += 1
            runs += bytes([(n - 1) << (8 - bits) | pixels[i]])
            i += n
    out = struct.pack(">Bh", 0, len(frames))
    out += b"".join(struct.pack(">BB", w, h) for w, h, _ in frames)
    out += struct.pack(">bBB", palettes, len(PALETTE), bits)
    for p in range(palettes):
        # each further palette is the same set, darker, for the themes and effect sets
        out += b"".join(struct.pack(">H", c if c == 0 or p == 0 else c - 0x111 * p) for c in PALETTE)
    out += struct.pack(">i", len(runs)) + b"".join(struct.pack(">i", s) for s in starts) + runs
    out += struct.pack(">h", len(sequences))
    end = 0
    for s in sequences:
        end += len(s)
        out += struct.pack(">h", end)
    out += b"".join(struct.pack(">bbb", *e) for s in sequences for e in s)
    out += struct.pack(">h", len(animations))
    end = 0
    for a in animations:
        end += len(a)
        out += struct.pack(">h", end)
    out += b"".join(struct.pack(">BBB", s, d, 0) for a in animations for s, d in a)
    return out


def player(w, h, fill):
    """21 animations (PlayerRef.draw); the sheet is drawn at the feet, centred."""
    frames = [box(w, h, fill), box(w, 39 if h > 39 else h - 5, fill), box(w, h, RED), box(w, h, WHITE)]
    seqs = [[(0, -(w // 2), -h)], [(1, -(w // 2), -frames[1][1])], [(0, -(w // 2), -h - 2)],
            [(2, -(w // 2), -h)], [(3, -(w // 2), -h)]]
    # 1 rise, 2 turn, 3 stop, 4 idle, 5 walk, 6 hurt, 7/8 rope, 9 push, 10 fall, 12 throw,
    # 13 exit, 14 jump wind-up, 15 duck, 17 after the throw, 18 lem's throw, 20 lem's air fire
    anims = [[(0, 10)]] * 21
    anims[5] = [(0, 10), (2, 10)]
    anims[6] = [(3, 100)]
    anims[12] = [(4, 20)]
    anims[13] = [(0, 50), (2, 50)]
    anims[14] = [(2, 5)]
    anims[15] = [(1, 10)]
    anims[17] = [(4, 20)]
    anims[18] = [(4, 30)]
    anims[20] = [(4, 10)]
    return aej(frames, seqs, anims)


def one(w, h, fill, count, dx=0, dy=None, palettes=1, durations=None):
    """A sheet of one frame drawn above its bottom point, with count animations."""
    seqs = [[(0, dx, -h if dy is None else dy)]]
    return aej([box(w, h, fill)], seqs, [[(0, (durations or {}).get(i, 20))] for i in range(count)], palettes)


def powerups():
    # frame sizes: 9 collectible hit box, 10 pushable box, 18 ammo, 20 spike, 23 exit (hit box
    # 48 x 48+10), 35 rover's item
    sizes = {1: (12, 40, WHITE), 9: (24, 24, YELLOW), 10: (32, 32, BROWN), 18: (24, 24, GREY), 20: (16, 16, RED),
             22: (48, 48, GREY), 23: (48, 48, GREEN), 35: (24, 24, BLUE), 3: (32, 32, BLUE),
             4: (16, 16, YELLOW), 7: (24, 16, RED), 8: (24, 24, WHITE)}
    frames = [box(*sizes.get(i, (16, 16, WHITE))) for i in range(36)]
    seqs = [[(i, 8 if frames[i][0] < 32 else 0, -frames[i][1])] for i in range(36)]
    seqs[22] = [(22, -24, -48)]
    seqs[23] = [(23, -24, -48)]
    # 10 chuck's shot, 11 lem's shot and the spike: frame 20, the size of their hit box
    anim_frame = {3: 3, 4: 4, 5: 4, 7: 7, 8: 8, 10: 20, 11: 20, 12: 23, 13: 22, 14: 23, 15: 3, 16: 18}
    anims = [[(anim_frame.get(i, 1), 20)] for i in range(17)]
    return aej(frames, seqs, anims)


def build_level(terrain, theme, target, rows, objects):
    """rows: 8 strings; objects: (type, column, row, data bytes)."""
    tiles = {".": 0, "#": 1, "W": 3, "~": 4, "=": 5}
    cols = max(len(r) for r in rows)
    rows = [r.ljust(cols, ".") for r in rows]
    cells = bytes(tiles[c] for row in rows for c in row)
    index, data = b"", b""
    for t, col, row, rec in sorted(objects, key=lambda o: o[1]):
        off = len(data)
        index += bytes([col, row << 5 | off >> 8, t, off & 255])
        data += bytes(rec)
    assert len(data) < 8192 and all(len(r) == cols for r in rows)
    return (struct.pack(">BBBH", terrain, theme, target, cols) + cells + struct.pack(">H", len(index)) + index
            + struct.pack(">H", len(data)) + data)


def pos(x=0, y=0):
    """Bytes 0..3: the offset in the cell, 24.8 fixed point."""
    return [x >> 8 & 255, x & 255, y >> 8 & 255, y & 255]


def platform(col, row, col2, speed=4):
    # endpoints in cells (bytes 4..7), toggle, width in cells, speed
    return (0, col, row, pos() + [col, row, col2, row, 0, 2, speed])


def walker(col, row, col2, speed=3):
    return (2, col, row, [0, 0, col, col2, 0, 0, 0, 0, speed, 0])


def rope(col, row, bottom):
    # speed (4 bytes), phase, anchor column, anchor row, angle (16.16 degrees), bottom row
    return (9, col, row, [0, 0, 0, 0, 0, col, row, 0, 0, 0, 0, bottom])


def item(t, col, row):
    return (t, col, row, [0] * 4)


def exit_(col, row):
    return (33, col, row, pos())


def ground(cols, gaps=(), walls=(), ledges=(), ice=()):
    """8 rows: ground in row 7 but for the gap columns, wall cells in row 6, ledges (one-way
    platforms) as (first column, last column, row), ice columns in row 7."""
    rows = [["."] * cols for _ in range(8)]
    for c in range(cols):
        rows[7][c] = "." if c in gaps else "~" if c in ice else "#"
    for c in walls:
        rows[6][c] = "W"
    for first, last, r in ledges:
        for c in range(first, last + 1):
            rows[r][c] = "="
    return ["".join(r) for r in rows]


LEVELS = [
    # chuck: coins, ammo, a wall, a gap, a walker to stomp or shoot, a ledge, shield, checkpoint,
    # a moving platform over a wide gap, more time, a bonus, a standing enemy, the exit
    (0, 0, 0, ground(72, gaps=(20, 21, 48, 49, 50, 51, 52, 53), walls=(12,), ledges=((36, 38, 5),)),
     [(34, 2, 6, [2]), item(3, 4, 6), item(3, 5, 6), item(3, 6, 6), item(4, 8, 6), walker(28, 6, 32),
      item(3, 37, 4), item(8, 42, 6), (23, 44, 6, pos()), platform(47, 6, 52), item(32, 56, 6),
      (6, 57, 5, [0, 0]), item(1, 62, 6), exit_(68, 6)]),
    # lem: the weapon pickup, ice, a wall, a checkpoint, a rope over a wide gap, a bonus, shield,
    # more time, the exit
    (1, 1, 0, ground(72, gaps=range(34, 40), walls=(20,), ice=range(10, 15)),
     [(34, 2, 6, [9]), item(4, 6, 6), item(3, 24, 6), item(3, 25, 6), (23, 28, 6, pos()),
      rope(36, 0, 6), (6, 44, 5, [0, 0]), item(8, 54, 6), item(32, 58, 6),
      exit_(66, 6)]),
    # rover: collect six items (two on ledges, one behind a wall, one on a moving platform's
    # way); the level ends when all are taken
    (2, 0, 6, ground(72, gaps=range(40, 44), walls=(18,), ledges=((11, 13, 6), (29, 31, 6))),
     [item(5, 5, 6), item(5, 12, 5), item(5, 20, 6), item(5, 30, 5), platform(39, 6, 43),
      item(5, 41, 5), item(5, 60, 6)]),
]

# Levels 4 and 5 hold the object kinds that the first three lack, one after the other.
LEVELS += [
    # chuck, theme 1: a standing enemy and a walker to stomp, a shield that takes the next hit,
    # a spring (checkpoint burst), a pushable box, a falling platform over a gap, invincibility
    # and a run through the other enemy kinds (shooter, jumper, bouncer, charger, flyer, creature)
    (0, 1, 0, ground(84, gaps=range(42, 50), walls=(38,)),
     [(34, 2, 6, [2]), (1, 8, 6, [0] * 4), walker(14, 6, 17, 2), item(8, 21, 6), (1, 25, 6, [0] * 4),
      (23, 29, 6, pos()), (7, 32, 6, [0, 0, 32, 36]), item(32, 40, 6), (21, 44, 6, pos() + [0, 6, 0, 15, 0]),
      item(25, 52, 6), (13, 57, 6, [0, 0, 0, 0, 0, 30, 6]), (16, 60, 7, pos() + [0, 0, 150, 20, 0, 7]),
      (19, 63, 6, pos() + [62, 6, 66, 6, 0, 2, 0, 0]),
      (29, 69, 6, pos() + [69, 6, 66, 6, 0, 2, 6, 12, 0]), (14, 72, 4, pos() + [72, 4, 69, 5, 0, 2]),
      (15, 75, 7, pos() + [75, 7, 77, 7, 0, 2, 0]), exit_(81, 6)]),
    # lem, theme 0: the weapon, a spike shooter that lem blocks by firing, a shield, the weapon
    # again (a hit takes it), a gap that lem glides over (fire in the air), a grabbing creature,
    # a speeding platform, a platform on a circle, a creature on its way, wind, a carrier, the exit
    (1, 0, 0, ground(80, gaps=tuple(range(22, 28)) + tuple(range(44, 50)) + tuple(range(53, 56))),
     [(34, 2, 6, [9]), item(4, 3, 6), (17, 11, 6, [0, 0, 150, 0, 0, 40, 10]), item(8, 16, 6), item(4, 19, 6),
      (36, 40, 6, [0, 0, 40, 36, 0, 0, 3]),
      (10, 44, 6, pos() + [44, 6, 48, 6, 0, 2, 0, 4]), (11, 52, 5, pos() + [53, 6, 0, 0, 2, 2]),
      (15, 58, 7, pos() + [58, 7, 61, 7, 0, 2, 0]), (12, 64, 6, [20, 0]), (35, 67, 3, pos() + [0, 0, 0, 0]),
      exit_(74, 6)]),
]

# tile id -> collision flag: 0 air, 1 ground, 3 wall, 4 ice (slippery), 5 ledge (flag 1)
TILE_FLAGS = {0: 0, 1: 1, 3: 3, 4: 4, 5: 1}
TILE_ART = {1: BROWN, 3: GREY, 4: WHITE, 5: GREEN}


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "assets")
    files = {
        "chuck.aej": player(32, 62, BLUE),
        "lem.aej": player(21, 51, GREEN),
        "rover.aej": player(31, 25, GREY),
        # walkers and enemies: drawn from the left of their 45 x 47 box, at its bottom
        "en1.aej": one(45, 47, RED, 20, durations={18: 50, 19: 50}),
        "en2.aej": one(40, 40, RED, 9),
        "fx.aej": one(16, 16, YELLOW, 5, -8, -16, 3, durations={i: 40 for i in range(5)}),
        "powerups.aej": powerups(),
        "arrowstuto.aej": one(24, 24, WHITE, 15, 4),
        "platform.aej": one(64, 12, GREEN, 4, 0, 0, 2),
        "tiles.aej": aej([box(32, 32, TILE_ART.get(i, BROWN)) for i in range(6)],
                         [[(i, 0, 0)] for i in range(6)], [[(0, 10)]], 2),
    }
    flags = bytes(TILE_FLAGS.get(i, 0) for i in range(128))
    levels = bytes([len(LEVELS)]) + flags + bytes(128) + b"".join(build_level(*l) for l in LEVELS)
    files["levels.dat"] = levels
    for name, data in files.items():
        with open(os.path.join(out, name), "wb") as f:
            f.write(data)
        print("%s: %d bytes" % (name, len(data)))
    mkpacks = os.path.join(ROOT, "tools", "mkpacks.py")
    # text.ajofont: titles, menus, score table (styles 0 white, 1 yellow, 2 orange);
    # numbers.ajofont: HUD and floating points
    subprocess.check_call([sys.executable, mkpacks, "font", os.path.join(out, "text.ajofont"),
                           "0", "1", "0", "2", "0", "FFFFFF", "FFE040", "FF8020"])
    subprocess.check_call([sys.executable, mkpacks, "font", os.path.join(out, "numbers.ajofont"),
                           "0", "1", "8", "0", "0", "FFFFFF"])


if __name__ == "__main__":
    main()
