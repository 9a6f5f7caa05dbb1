#!/usr/bin/env python3
"""Write the racing game's start assets into assets/ (then run tools/mkpacks.py).

    python3 tools/mkracer.py [ASSETS_DIR]

What the splash, the language choice, the cover, the title pages and the menus load
(GameDisplay's constructor, runLoop's splash steps, loadBackgrounds, loadCover, showScreen):
  PNGs, blank placeholders of one flat colour in the size the code draws them at:
    zed.png 160x80 (splash; ringCenterX/ringCenterY = 80,40 centre the rings on it), illion.png (second splash,
    on white), cover.png (gameState 5), band.png (top and bottom band of the menus, the cover and
    ReaderScreen), menu_bg.png, logo.png (drawn at 6,30), ground.png (bottom, groundHeight = its
    height), layer1-3.png (scrolling at y 232, 235, 241), story0-2.png (title-page banners) and
    story3.png (their overlay at 114,39).
  Sheets (*.aej, SpriteSheet run mode, tools/mkplatform.aej): load.aej (loading animation 0),
    icons.aej (modeIconSprites: help icons 0-2, gate frames 7-9, bonus animations 0-2 and the
    pick-up animations 3-5), characters.aej (characterSprites: portraits = animations 0-3 by speaker,
    animation 8 on the result screen, menu animations, dialogue box frames 36-45), story.aej
    (the title pages' reveal animation 0).
  The race (loadResources, loadLevel; see the block "The race" below): map0_0/1/2.mdf (the road
    ring of every stage with its start records and each stage's items, gates, markers and
    checkpoints), tiles_0.png/.bin, decor_0.bin, decor_tiles.aej, decor_tiles_0.aej, the car
    (cabrio.aej, red), the rivals (car_rival.aej blue, jeep_rival.aej brown), traffic_0/1.aej
    (green, grey), obstacles.aej, gear.aej (items, yellow), countdown.aej, crash.aej,
    map_change.aej, game_over.aej, hud.png, life_image.png, gameover.png. Frames whose size is a
    collision box (obstacles, traffic) have a real size; the cars are drawn by heading.
  Fonts (tools/mkpacks.py font): menu.ajofont (menuFont: 0 white, 1 yellow = selected entry),
    small.ajofont (smallFont, also ReaderScreen's body font: styles 0-3).
"""
import math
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


# ---------------------------------------------------------------------------------------------
# The race (GameDisplay.loadResources, loadLevel; ../shared/leads/assets.md sections 3.5, 4).
#
# Map 0 (every stage, stageMaps), 2 x 2 chunks of 512 px = 16 x 16 blocks of 64 px:
#   a wall border one block wide, a grass island in blocks 4..11, and between them a road ring
#   three blocks wide (blocks 1..3 and 12..14). Tiles of tiles_0.png, ground types in tiles_0.bin:
#   0 road (type 0), 1 grass (type 1, rough), 2 wall (type 5), 3 road with a white line (type 0).
#   Decor: bushes on the island (decor_tiles.aej frame 0, class 0), rocks on the island corners
#   (decor_tiles_0.aej frame 0 = decor id 201, class 2 = solid).
# Every stage starts at (144, 640) heading up (start records of map0_2.mdf) and runs clockwise:
#   up the left side, right along the top, down the right side, left along the bottom.
# Lanes: the rival of modes 2 follows the middle lane (block column/row 2 and 13) through the
#   turn markers at the corners; gates of mode 2 lie on the inner lane, the finish (end marker)
#   on the middle lane behind the start; mode 3 markers are parking bays passed in reverse;
#   mode 4 (stage 10) has 13 checkpoints round the ring for the jeep and the finish at the
#   top right; mode 0 has 5 items a stage round the ring.

ROAD, GRASS, WALL, LINE = 0, 1, 2, 3
GROUND = [0, 1, 5, 0]


def block_kind(bx, by):
    if bx in (0, 15) or by in (0, 15):
        return WALL
    if 4 <= bx <= 11 and 4 <= by <= 11:
        return GRASS
    return ROAD


def attribute_patterns():
    """Pattern p = 16 cells (16 px) of one 64 px block: road, grass, wall, and road blocks with
    the centre line (vertical 4, horizontal 5)."""
    pats = [[ROAD] * 16, [GRASS] * 16, [WALL] * 16]
    pats.append([LINE if c % 4 in (1, 2) and c // 4 in (0, 2) else ROAD for c in range(16)])
    pats.append([LINE if c // 4 in (1, 2) and c % 4 in (0, 2) else ROAD for c in range(16)])
    return pats


def block_pattern(bx, by):
    k = block_kind(bx, by)
    if k != ROAD:
        return k
    if bx in (2, 13) and 3 <= by <= 12:
        return 3
    if by in (2, 13) and 3 <= bx <= 12:
        return 4
    return 0


def rec(x, y, group, kind, b5=0, b6=0):
    """A 7-byte record (assets.md 4.4) at world pixel x, y."""
    return (x, y, group << 4 | kind, b5 & 255, b6 & 255)


def stage_objects():
    """All _1.mdf records in world pixels."""
    recs = []
    # turn markers (type 2) at the four corners of the middle lane: b6 = the next direction in
    # eighths (0 up, 2 right, 4 down, 6 left) for the rival and the jeep, b5 the same direction
    # as a mask for traffic
    for x, y, d in ((160, 160, 2), (864, 160, 4), (864, 864, 6), (160, 864, 0)):
        recs.append(rec(x, y, 0, 2, 1 << d, d))
    # traffic (type 1, every stage): b5 spawn chance, b6 direction / 2; one car down the right
    # side on the outer lane, one left along the bottom on the outer lane
    recs.append(rec(928, 320, 0, 1, 60, 2))
    recs.append(rec(700, 928, 0, 1, 60, 3))
    # bonuses (type 3, every stage): b6 = kind, 0 = engine boost (GameDisplay hasItem(0))
    recs.append(rec(96, 480, 0, 3, 0, 0))
    recs.append(rec(672, 96, 0, 3, 0, 0))
    # obstacles (type 4, group 11 = shown in every stage): frame 0 a rock (crash), frame 1 oil
    # (b5 = 1: slows)
    recs.append(rec(288, 928, 11, 4, 0))
    recs.append(rec(928, 620, 11, 4, 1))
    recs.append(rec(400, 224, 11, 4, 1))
    # mode 0 (collect): five items a stage round the ring, kind 1 (b5 >> 6 = 0): one coin each
    items = [(160, 420), (480, 160), (864, 380), (864, 720), (480, 864)]
    for s in (2, 7, 9, 11):
        for i, (x, y) in enumerate(items):
            recs.append(rec(x, y, s, 0, 0))
    # mode 2 (gates in order, rival on the middle lane): gates on the inner lane, the last one
    # (b6 bit 0) the finish on the middle lane behind the start; b6 bit 4 = crossed along x
    gates2 = [(224, 352, 0), (512, 224, 0x10), (800, 512, 0), (512, 800, 0x10), (160, 736, 1)]
    counts = {1: 5, 4: 4, 5: 5, 8: 4}
    for s, n in counts.items():
        chosen = gates2[:n - 1] + [gates2[-1]]
        for i, (x, y, f) in enumerate(chosen):
            recs.append(rec(x, y, s, 5, i, f))
    # mode 3 (reverse through markers): bays on the outer lane and the inner lane, reached by
    # driving past and backing in
    bays = {0: [(96, 352), (352, 96), (672, 96)],
            3: [(224, 320), (544, 224), (800, 480)],
            6: [(96, 288), (416, 96), (928, 352), (800, 672)]}
    for s, pts in bays.items():
        for i, (x, y) in enumerate(pts):
            recs.append(rec(x, y, s, 6, i))
    # mode 4 (stage 10): 13 checkpoints for the jeep round the middle lane, the finish (b6 bit 0)
    # at the top right
    ring = [(160, 480), (160, 288), (160, 160), (352, 160), (544, 160), (736, 160), (864, 160),
            (864, 352), (864, 544), (864, 736), (864, 864), (544, 864), (160, 864)]
    for i, (x, y) in enumerate(ring):
        recs.append(rec(x, y, 10, 5, i, 1 if i == 6 else 0))
    return recs


def starts():
    """_2.mdf type-0 records: stage S starts at (144, 640) heading up (b5 >> 5 = quarter turns)."""
    return [rec(144, 640, s, 0, 0 << 5) for s in range(12)]


def pack_rec(r, ox=0, oy=0):
    x, y, b4, b5, b6 = r
    x -= ox
    y -= oy
    return struct.pack(">bBbBBBB", x >> 8, x & 255, y >> 8, y & 255, b4, b5, b6)


def maps():
    pats = attribute_patterns()
    m0 = struct.pack(">h", len(pats))
    for p in pats:
        m0 += b"".join(struct.pack(">h", t) for t in p)
    # decor cell patterns: 1 = a bush in the middle cells, 2 = a rock (decor id 201) in cell 5
    decor = [[1 if c in (5, 10) else 0 for c in range(16)], [201 if c == 5 else 0 for c in range(16)]]
    m0 += struct.pack(">h", len(decor))
    for p in decor:
        m0 += b"".join(struct.pack(">h", t) for t in p)
    recs = stage_objects()
    m1 = struct.pack(">h", 4)
    decor_sets = []
    for chunk in range(4):
        cx, cy = chunk % 2, chunk // 2
        for by in range(8):
            for bx in range(8):
                m1 += struct.pack(">h", block_pattern(cx * 8 + bx, cy * 8 + by))
        mine = [r for r in recs if r[0] // 512 == cx and r[1] // 512 == cy]
        assert len(mine) < 128
        m1 += struct.pack(">b", len(mine)) + b"".join(pack_rec(r, cx * 512, cy * 512) for r in mine)
        # decor set of this chunk: bushes on the island, rocks at its corners
        ds = []
        for by in range(8):
            for bx in range(8):
                wx, wy = cx * 8 + bx, cy * 8 + by
                if (wx, wy) in ((4, 4), (11, 4), (4, 11), (11, 11)):
                    ds.append(2)
                elif block_kind(wx, wy) == GRASS and (wx + wy) % 3 == 0:
                    ds.append(1)
                else:
                    ds.append(0)
        decor_sets.append(ds)
    m1 += struct.pack(">h", len(decor_sets))
    for ds in decor_sets:
        m1 += b"".join(struct.pack(">h", v) for v in ds)
    st = starts()
    m2 = b"\0\0" + b"".join(struct.pack(">h", t) for t in range(4))
    m2 += struct.pack(">b", len(st)) + b"".join(pack_rec(r) for r in st)
    m2 += b"\0\0" + b"".join(struct.pack(">h", d) for d in range(1, 5))
    return m0, m1, m2


def tiles_png():
    """tiles_0.png: 16 px tiles in a row, 256 px wide (assets.md 4.2)."""
    colours = [0x505058, 0x3A8A3A, 0x6A4A2A, 0xE0E0E0]
    w, h = 256, 16

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b""
    for y in range(h):
        row = b"\0"
        for x in range(w):
            c = colours[x // 16] if x // 16 < len(colours) else 0
            if x // 16 == LINE and not (4 <= x % 16 < 12 and 4 <= y < 12):
                c = colours[ROAD]
            row += bytes([c >> 16, c >> 8 & 255, c & 255])
        rows += row
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def car(angle, length, width, fill):
    """A car seen from above, heading angle degrees (0 up, 90 right), its bounding box the
    frame; the front third white."""
    a = math.radians(angle)
    s, c = math.sin(a), math.cos(a)
    w = max(1, int(round(abs(length * s) + abs(width * c))))
    h = max(1, int(round(abs(length * c) + abs(width * s))))
    px = []
    for y in range(h):
        for x in range(w):
            dx, dy = x + 0.5 - w / 2, y + 0.5 - h / 2
            along = dx * s - dy * c          # towards the front
            across = dx * c + dy * s
            if abs(along) <= length / 2 and abs(across) <= width / 2:
                px.append(WHITE if along > length / 6 else fill)
            else:
                px.append(0)
    return (w, h, px)


def centred(frames, anims):
    seqs = [[(i, -(w // 2), -(h // 2))] for i, (w, h, _) in enumerate(frames)]
    return aej(frames, seqs, anims)


def race_sheets():
    files = {}
    blank = (1, 1, [0])
    # cabrio.aej (carSprite): 100 frames, 36 animations, 3 palettes (the boost trail). Sectors
    # k = 0..6 (30 degrees) are frames 0..6 and 7..13 (the second car of stages 7, 9, 11),
    # animations 0..6 and 7..13 draw them (drawCar), 29..35 too (draw); frames 84, 86..99 are
    # drawn at the car's point and stay blank.
    frames = [car(30 * k, 36, 20, RED) for k in range(7)] + [car(30 * k, 36, 20, YELLOW) for k in range(7)]
    frames += [blank] * (100 - len(frames))
    anims = [[(k, 10)] for k in range(14)] + [[(0, 10)]] * 15 + [[(k, 10)] for k in range(7)]
    seqs = [[(i, -(w // 2), -(h // 2))] for i, (w, h, _) in enumerate(frames[:14])]
    files["cabrio.aej"] = aej(frames, seqs, anims, palettes=3)
    # rivals: 7 animations by heading sector, a car (mode 2) and a jeep (stage 10)
    files["car_rival.aej"] = centred([car(30 * k, 36, 20, BLUE) for k in range(7)], [[(k, 10)] for k in range(7)])
    files["jeep_rival.aej"] = centred([car(30 * k, 40, 24, BROWN) for k in range(7)], [[(k, 10)] for k in range(7)])
    # traffic: frames 0..4 by direction (45 degrees), their size the collision box; sheet 0 has
    # 5 palettes (setPalette(variant))
    files["traffic_0.aej"] = centred([car(45 * k, 32, 18, GREEN) for k in range(5)], [[(k, 10)] for k in range(5)])
    files["traffic_1.aej"] = centred([car(45 * k, 44, 22, GREY) for k in range(5)], [[(k, 10)] for k in range(5)])
    # obstacles.aej: frame = hit box; 0 rock, 1 oil, 2..5 more rocks
    obst = [box(24, 24, BROWN), box(32, 24, GREY)] + [box(24, 24, BROWN)] * 4
    files["obstacles.aej"] = aej(obst, [[(0, 0, 0)]], [[(0, 10)]])
    # gear.aej (effectSprites): items of mode 0 (anim 1, stages 1/7/9/11 anim 0), their pick-up
    # (3, 2), the stage 6 hints (4, 5 one-shot), the HUD icon (6, frame by time), the result
    # icon (frames 0, 2), anim 8 spare
    g = [box(24, 24, YELLOW), box(24, 24, GREEN), box(24, 24, WHITE), box(12, 12, WHITE)]
    files["gear.aej"] = centred(g, [[(0, 10)], [(0, 10)], [(3, 30)], [(3, 30)], [(2, 20), (3, 20)],
                                    [(2, 40)], [(0, 10)], [(0, 10)], [(0, 10)]])
    # countdown.aej: one non-looping animation, 3 - 2 - 1 as shrinking blocks
    cd = [box(60, 60, RED), box(45, 45, YELLOW), box(30, 30, GREEN)]
    files["countdown.aej"] = centred(cd, [[(0, 100), (1, 100), (2, 100)]])
    # crash.aej (crashSprites): 0 hit spark, 1 crash, 2 gate passed, 3 finish
    cr = [box(10, 10, WHITE), box(30, 30, RED), box(40, 40, YELLOW), box(60, 60, GREEN)]
    files["crash.aej"] = centred(cr, [[(0, 20)], [(1, 30)], [(2, 30)], [(3, 50)]])
    # map_change.aej: 2 frames, 3 animations (portal strips; no portal on map 0)
    files["map_change.aej"] = centred([box(32, 16, BLUE), box(16, 32, BLUE)], [[(0, 10)], [(1, 10)], [(0, 10)]])
    # decor: bushes (decor_tiles.aej frame 0) and rocks (decor_tiles_0.aej frame 0), drawn in
    # 16 px cells
    files["decor_tiles.aej"] = aej([box(16, 16, GREEN)], [[(0, 0, 0)]], [[(0, 10)]])
    files["decor_tiles_0.aej"] = aej([box(16, 16, BROWN)], [[(0, 0, 0)]], [[(0, 10)]])
    # game_over.aej (shared cache, w*h <= 16000)
    files["game_over.aej"] = centred([box(120, 30, RED)], [[(0, 10)]])
    return files


def race_files():
    files = race_sheets()
    m0, m1, m2 = maps()
    files["map0_0.mdf"], files["map0_1.mdf"], files["map0_2.mdf"] = m0, m1, m2
    files["tiles_0.png"] = tiles_png()
    files["tiles_0.bin"] = bytes(GROUND + [0] * (16 - len(GROUND)))
    decor = [0] * 258
    decor[201] = 2
    files["decor_0.bin"] = bytes(decor)
    files["hud.png"] = png(240, 64, 0x202838)
    files["life_image.png"] = png(42, 20, 0xE08020)
    files["gameover.png"] = png(160, 60, 0x802020)
    return files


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
    # animations 0..23: portraits, the result screen (8) and the help rows (Mid.characterAnimations up to 22)
    files["characters.aej"] = sheet(chars, list(range(24)), anchor="bottom")
    files["story.aej"] = sheet([box(40, 40, WHITE)], [0])
    files.update(race_files())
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
