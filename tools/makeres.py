#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources (they land at the jar root).

Run from anywhere: python3 tools/makeres.py. The formats are those of the Java readers:
EffectManager (archives), GameScreen.decodeImage/createPngImage (res.*), TextCanvas (fonts,
en.dat), SoundPlayer (MIDI). Every image is a solid-colour rectangle, every glyph a solid cell,
every track a silent MIDI file. To add data, extend IMAGES, STRINGS, SETS, EFFECTS, MAPS,
OBJECTS, SCRIPTS or MENUS below.
"""
import glob, os, re, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def archive(entries, count=None):
    """EffectManager archive from {index: bytes}: big-endian int count, count big-endian ints
    (each the file position of that entry's size field; the reader does not use them), then per
    entry a big-endian int size and the bytes. A missing index is written with size 0."""
    count = max(entries) + 1 if count is None else count
    data = [entries.get(i, b'') for i in range(count)]
    pos, offsets = 4 + 4 * count, []
    for d in data:
        offsets.append(pos)
        pos += 4 + len(d)
    return struct.pack('>%di' % (count + 1), count, *offsets) + b''.join(
        struct.pack('>i', len(d)) + d for d in data)


def shorts(values):  # entry contents are read little-endian (getEntryShorts/getEntryInts)
    return struct.pack('<%dh' % len(values), *values)


def ints(values):
    return struct.pack('<%di' % len(values), *values)


# ---- images: id -> (width, height, colour 0xRRGGBB or None for transparent, layout) ----------
P, B = 1, 0  # P: two 4-bit pixels per byte ("packed"), B: one byte per pixel ("plain")
IMAGES = {
    # HUD frame for a 240x320 view, play area 192x260 (GameScreen.loadStep phase 3, drawHud)
    307: (24, 276, 0x203060, P),  # left column, replaced by /hud_left.png
    306: (192, 16, 0x203060, P),  # top bar over the play area
    308: (24, 100, 0x203060, P),  # right column top, replaced by /hud_right.png
    67: (40, 44, 0x304070, P),    # bottom bar, left part
    304: (160, 20, 0x304070, P),  # bottom bar, middle (its width is the health bar's length)
    305: (40, 44, 0x304070, P),   # bottom bar, right part
    309: (8, 8, 0x6080c0, B),     # mark at the play area's top left corner
    310: (24, 8, 0x6080c0, B),    # energy gauge cap, below the right column
    311: (24, 168, None, P),      # energy gauge frame: transparent, the gauge fill shows through
    44: (12, 12, 0xff8000, B),    # bomb icon
    153: (16, 16, 0xffff00, B),   # primary weapon icons (gameFlags[10] 0-4): 153, 317-320
    317: (16, 16, 0xffc000, B),
    318: (16, 16, 0xff8040, B),
    319: (16, 16, 0xff4040, B),
    320: (16, 16, 0xff40ff, B),
    321: (16, 16, 0x40ff40, B),   # secondary weapon icons (gameFlags[11] 0-2): 321-323
    322: (16, 16, 0x40ffc0, B),
    323: (16, 16, 0x40c0ff, B),
    338: (40, 12, 0x405080, B),   # soft key frame, left
    339: (40, 12, 0x405080, B),   # soft key frame, right
    332: (36, 12, 0x80ff80, B),   # soft key label of op 48
    333: (36, 12, 0xffff80, B),   # ops 45, 51, 53
    334: (36, 12, 0x80ffff, B),   # op 47
    335: (36, 12, 0xff8080, B),   # op 49
    336: (36, 12, 0xff80ff, B),   # ops 46, 61
    337: (36, 12, 0x8080ff, B),   # ops 50, 52
    # text boxes, menus, title
    1: (8, 8, 0xffffff, B),       # arrow: more text or items below
    2: (8, 8, 0xc0c0c0, B),       # arrow: more text or items above
    152: (16, 8, 0xffffff, B),    # menu cursor: left half and right half
    276: (16, 16, 0x102040, B),   # menu background tile
    341: (24, 8, 0x6080c0, B),    # menu corner above the top left
    342: (24, 8, 0x6080c0, B),    # menu corner below the bottom right
    46: (200, 40, 0x2050a0, P),   # title, replaced by /robotech_logo.png
    0: (120, 24, 0x4070c0, P),    # logo below the title's string 18
    230: (120, 60, 0x808080, P),  # start-up logos of stage 68 (op 0x49)
    340: (120, 60, 0x606060, P),
}
IMAGE_COUNT = 401  # GameScreen.imageCache holds ids 0-400; unlisted ids get a 1x1 transparent image
# (a 0x0 entry would not do: MicroEmulator's createImage hangs on that PNG)
PNGS = {'logo_0.png': (160, 60, 0xc04040), 'logo_1.png': (160, 60, 0x4040c0),
        'robotech_logo.png': (200, 40, 0x2050a0), 'hud_left.png': (24, 276, 0x203060),
        'hud_right.png': (24, 100, 0x203060)}

# ---- strings: index -> text; \x01 + chr(n) inserts temp text n (TextCanvas.setTempText) ------
STRINGS = {
    3: 'About',                     # the code replaces 3, 9, 11, 39, 352-354 (loadStrings)
    9: ' ', 11: ' ',                # blank rows
    15: 'GAME OVER',                # blinks in the game-over state
    16: 'GET READY',                # blinks while a script's action lock runs
    18: 'Version \x01\x01',         # below the title; temp 1 = MIDlet-Version
    20: '\x01\x02',                 # temp 2 = MIDlet-Get-More-Label
    21: '\x01\x08',                 # temp 8 = MIDlet-BuyFull-MenuLabel
    22: 'Support \x01\x09',         # temp 9 = MIDlet-Support
    23: '\x01\x03 hits',            # combo: temp 3 = hit count
    24: '+\x01\x04',                # combo: temp 4 = bonus points
    25: 'Stage \x01\x05',           # temp 5 = stage header value 15
    26: 'Lives \x01\x06',           # temp 6 = lives
    27: 'Area \x01\x07',            # temp 7 = stage header value 16
    39: 'Back to main menu?',
    352: 'Help: controls', 353: 'Help: pilots and weapons', 354: 'Help: items',
}
for key, letters in enumerate(['0', '1', 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7',
                               'TUV8', 'WXYZ9']):
    STRINGS[409 + key] = letters    # multi-tap letters of keys 0-9 (appendCharFromTable)

# Glyphs: every printable ASCII character but space (the reader adds space, no-break space and
# newline itself), plus for the text fonts every other character that a string or a literal in
# the Java sources holds (the code's own texts).
ASCII = ''.join(map(chr, range(33, 127)))
code = ''.join(''.join(m) for f in glob.glob(os.path.join(ROOT, 'src/main/java/*.java'))
               for m in re.findall(r'"((?:[^"\\\n]|\\.)*)"|\'([^\'\\\n])\'',
                                   open(f, encoding='utf-8').read()))
text = ASCII + ''.join(sorted(set(code + ''.join(STRINGS.values())) - set(ASCII)
                              - set('\u00a0\u00ad\u200b') - set(map(chr, range(33)))))
STRINGS[4] = STRINGS[5] = text      # charsets of robotechTiny and robotechBig
STRINGS[7] = ASCII                  # charset of robotechNums
# file, image ids (colours), charset string, glyph width, line height
FONTS = [('robotechTiny.font', {231: 0xffffff}, 4, 6, 8),
         ('robotechBig.font', {45: 0xffffff}, 5, 10, 18),
         ('robotechNums.font', {47: 0xffff80, 48: 0x80ff80}, 7, 8, 12)]

# ---- load.bin: entries 0-7 image sets (short ids), entry 8 the effect table -------------------
SETS = {
    0: [0, 1, 2, 45, 46, 47, 48, 152, 231, 276] + list(range(332, 340)) + [341, 342],  # menus
    1: [230, 340],                                                   # stage 68 start-up logos
    2: [44, 153, 304, 305, 309, 310, 311] + list(range(317, 324)),    # HUD, every load
    5: [1, 2, 45, 47, 48, 231] + list(range(332, 340)),               # text and soft keys, every load
}
EFFECTS = [  # 13 ints per type (EffectManager.setupGroup): band colours 0-2 (-1 none), particle
    # colours 3-4, spacing/thickness 5 (>1), length 6..7 (7>6), speed range 8 (>0) and minimum 9,
    # band percentage 10, draw layer 11, border width 12
    [-1, -1, -1, 0xffffff, 0x8080a0, 3, 1, 4, 3, 1, 100, 0, 0],     # 0 falling stars
    [-1, -1, -1, 0xc0c0ff, 0x6060a0, 2, 8, 24, 6, 8, 100, 0, 0],    # 1 speed lines
    [0xffffff, 0x80c0ff, 0x0040ff, 0xffffff, 0xa0d0ff, 3, 4, 12, 6, 6, 60, 1, 2],  # 2 blue beam
    [0xffffff, 0xff8080, 0xc00000, 0xffffff, 0xffc0a0, 3, 4, 12, 6, 6, 60, 1, 2],  # 3 red beam
]
TRACKS = ['action', 'boss', 'sad', 'cutscene', 'defeat', 'miniboss', 'theme', 'victory']
# other archives: file name -> {entry index: bytes}; main() writes each with at least COUNTS[name]
# entries (the readers' fixed bounds: see each section)
ARCHIVES = {}
COUNTS = {}
MAPS, MENUS = ARCHIVES.setdefault('maps.bin', {}), ARCHIVES.setdefault('menu.bin', {})

# ---- play content: stages 0, 1 and 85, objects, actor scripts, sprites, animations ----------
# Readers: GameScreen.loadStep and updateLayers (maps.bin), spawnSprite (objects.bin),
# runActorScript and interpretOps (scripts.bin), Sprite.setSprite and setAnimFrame (sprites.bin,
# anim.bin). Stage headers are little-endian shorts; templates, scripts and expressions are
# big-endian; tile tables, spawn scripts, sprites and animations are plain bytes.
SELF = 0xff  # script slot operand: the actor itself


def ex(*items):
    """Expression (interpretOps, postfix): int = literal -4096..4095, 'fN' = gameFlags[N],
    'x' 'y' 'w' 'h' = own position (view-relative) and size, '+' '-' '*' '/' '%' operators."""
    toks = []
    for it in items:
        if isinstance(it, int):
            assert -4096 <= it <= 4095
            toks.append(it & 0x1fff)
        elif it in ('+', '-', '*', '/', '%'):
            toks.append(0xe000 | ord(it))
        elif it[0] == 'f':
            toks.append(0x4000 | int(it[1:]))
        else:
            toks.append(0x8000 | {'x': 16, 'y': 32, 'w': 64, 'h': 128}[it])
    return struct.pack('>B%dH' % len(toks), len(toks), *toks)


def _ex(v):
    return ex(*v) if isinstance(v, tuple) else ex(v)


def SET(flag, *e):                      # 0x52: gameFlags[flag] = e
    return bytes([0x52, flag]) + ex(*e)


def ATTR(slot, attr, *e):               # 0x53: attribute of self or a slot's actor
    return bytes([0x53, slot, attr]) + ex(*e)


def FIELD(field, value=0):              # 0x45: engine field (0x08 ready lock, 0x0d stage end, ...)
    return struct.pack('>BBi', 0x45, field, value)


def WAIT(frames):                       # 0x57 on self: wait that many frames
    return bytes([0x57, SELF]) + ex(frames)


def MOVE(x, y, absolute=0):             # 0x4d on self: move by (x, y), or to view (x, y)
    return bytes([0x4d, SELF, absolute]) + _ex(x) + _ex(y)


def SPAWN(obj, x, y, row, slot=255, mode=0):  # 0x5a: mode 0 object, 2 text (string obj), 3 rectangle
    return struct.pack('>BBHBBB', 0x5a, mode, obj, slot, 0, row) + _ex(x) + _ex(y) + b'\0'


def KILL(slot=SELF):                    # 0x56: release self or a slot's actor
    return bytes([0x56, slot])


def REF(obj):                           # 0x6c: no-op at run time; the stage-load walk preloads obj
    return struct.pack('>BH', 0x6c, obj)


SCRIPTS = {}


def script(*ops):
    """scripts.bin entry: the ops in order; returns its id."""
    sid = len(SCRIPTS) + 1
    SCRIPTS[sid] = b''.join(ops)
    return sid


OBJECTS = {}


def template(obj, hp, damage, box, bits, score, sprite, main=(), start=(), hit=(), death=()):
    """objects.bin entry: hit points, contact damage, collision box (dx, dy, w, h), behaviour bits
    (1 in a collision list, 2 collidable, 4 friend shot or hazard list), score, sprite (0xffff none),
    text index, then the script ids of chains 0 main loop, 1 start, 2 hit and 3 death."""
    b = struct.pack('>HB4BBHHH', hp, damage, *box, bits, score, sprite, 0xffff)
    for chain in (main, start, hit, death):
        b += struct.pack('>B%dH' % len(chain), len(chain), *chain)
    OBJECTS[obj] = b


ANIMS, SPRITES = {}, {}


def anim(frames, loop=1):
    """anim.bin entry: loop flag, frame count, per frame image id, ticks (shown ticks + 1
    updates), x and y offset; returns its id."""
    aid = len(ANIMS)
    ANIMS[aid] = bytes([loop, len(frames)]) + b''.join(struct.pack('>Hbbb', i, t, 0, 0) for i, t in frames)
    return aid


def sprite(sid, anims):                 # sprites.bin entry: count, then (anim id, 0) per animation
    SPRITES[sid] = bytes([len(anims)]) + b''.join(bytes([a, 0]) for a in anims)


# images (ids 100-145): tile strips 32 wide with tile 1 at y 32, sprite frames
IMAGES.update({
    100: (32, 64, 0x1c4a24, B), 101: (32, 64, 0x3c3c64, B),            # tile strips, stage 0 / 1
    122: (12, 12, 0x80c0ff, B), 123: (12, 12, 0xffffa0, B),            # wingman A, powered
    124: (40, 6, 0x80ffc0, B),    # wingman B: drawn at the player's corner, wider than the player
    125: (4, 12, 0xffff40, B), 126: (6, 12, 0xffff40, B), 127: (8, 14, 0xffff40, B),  # shots
    128: (10, 14, 0xffff40, B), 129: (12, 16, 0xffff40, B),
    130: (12, 20, 0xff8000, B),                                        # special missile
    131: (20, 20, 0xe04040, B), 132: (24, 24, 0xffa000, B),            # drone, explosion
    133: (28, 20, 0xc040ff, B), 134: (6, 6, 0xff60ff, B),              # swooper, enemy bullet
    135: (24, 24, 0x909090, B), 136: (96, 40, 0xa02020, B),            # turret, boss
    137: (96, 40, 0xffc040, B), 145: (28, 28, 0xffa000, B),            # boss / player explosion
})
PICKUPS = [(60, 0xffff00), (61, 0x40ff40), (63, 0x80c0ff), (65, 0xff8000), (66, 0x40c0ff),
           (67, 0x40ffc0), (256, 0xffffff)]  # weapon, health, wingmen, ammo, energy, special, all
for k, (obj, colour) in enumerate(PICKUPS):
    IMAGES[138 + k] = (14, 14, colour, B)
    sprite(25 + k, [anim([(138 + k, 0)])])

# players: sprites 2, 3, 4 (playerSprite by difficulty) and 6 (powered), images form 0, bank,
# form 1; the 15 animations handlePlayerInput selects, then 15 the explosion of the death script
expl = anim([(145, 3), (145, 3)], 0)
for sid, img, colours in [(2, 110, (0x4080ff, 0x80c0ff)), (3, 113, (0x40c040, 0x80ff80)),
                          (4, 116, (0xc060ff, 0xe0a0ff)), (6, 119, (0xffffa0, 0xffffff))]:
    IMAGES.update({img: (24, 24, colours[0], B), img + 1: (20, 24, colours[0], B),
                   img + 2: (28, 28, colours[1], B)})
    f0, bank, f1 = [(img, 0)], [(img + 1, 1)], [(img + 2, 0)]
    sprite(sid, [anim(f0), anim(bank, 0), anim(bank), anim(bank, 0), anim(bank), anim(f0),
                 anim([(img, 1), (img + 2, 1)] * 2, 0), anim([(img + 2, 1), (img, 1)] * 2, 0),
                 anim(f1), anim(f1, 0), anim(f1), anim(f1, 0), anim(f1), anim(f1, 0), anim(f1), expl])
for sid, img in [(10, 122), (11, 122), (12, 122), (13, 123)]:   # wingman A copies the player's frame
    sprite(sid, [anim([(img, 0)])] * 16)
sprite(7, [anim([(124, 0)])])
for k in range(5):
    sprite(14 + k, [anim([(125 + k, 0)])])
sprite(19, [anim([(130, 0)])])
boom = anim([(132, 3), (132, 3)], 0)
sprite(20, [anim([(131, 0)]), boom])
sprite(21, [anim([(133, 0)]), boom])
sprite(22, [anim([(134, 0)])])
sprite(23, [anim([(135, 0)]), boom])
sprite(24, [anim([(136, 0)]), anim([(137, 4)] * 3, 0)])

# scripts and objects
kill = script(KILL())
explode = script(ATTR(SELF, 0, 1), WAIT(8), KILL())
shot_up = script(ATTR(SELF, 1, 12), MOVE(('x',), -8, 1), KILL())
fall = script(ATTR(SELF, 1, 2), MOVE(0, 300), KILL())
wing_fire = script(SPAWN(17, ('w', 2, '/'), 0, 2), WAIT(8))
text_at = lambda string, slot=0: SPAWN(string, 204, 89, 9, slot, 2)  # text near the band's middle
# player: entry flight from below the band, then player control (chains 0 and 1 empty after);
# the 0x6c ops preload what the code spawns itself (shots, popup, wingmen, cheat objects)
template(0, 100, 10, (4, 4, 16, 16), 0, 0, 2,
         start=[script(ATTR(SELF, 4, 108), ATTR(SELF, 5, 300), ATTR(SELF, 1, 6), MOVE(108, 220, 1),
                       *[REF(o) for o in (12, 13, 14, 15, 16, 17, 26, 45, 62, 64, 256)])],
         death=[script(FIELD(0x08, 24), ATTR(SELF, 0, 15), WAIT(12))])
for k, cooldown in enumerate([5, 4, 4, 3, 3]):              # shots by weapon level (gameFlags[10])
    template(12 + k, 1, 0, (0, 0, 4 + 2 * k, 12), 7, 0, 14 + k,
             start=[script(SET(21, cooldown)), shot_up], death=[kill])
template(17, 1, 0, (0, 0, 4, 12), 7, 0, 14, start=[shot_up], death=[kill])  # wingman shot
template(62, 30, 0, (0, 0, 12, 12), 0, 0, 10, main=[wing_fire], death=[kill])  # wingman A
template(64, 30, 0, (0, 0, 40, 6), 0, 0, 7, main=[wing_fire], death=[kill])    # wingman B
# special weapon (left soft key): missile, three missiles, smart bomb, for each pilot
missile = script(ATTR(SELF, 1, 7), MOVE(('x',), -24, 1), KILL())
triple = script(SPAWN(28, -14, 10, 2), SPAWN(28, 26, 10, 2))
bomb = script(SPAWN(0, 0, 0, 9, 0, 3), ATTR(0, 4, 24), ATTR(0, 5, 16), ATTR(0, 8, 192),
              ATTR(0, 9, 260), ATTR(0, 7, 4095, 1, '+', 4095, 1, '+', '*', 1, '-'),
              FIELD(0x1a, 1), WAIT(3), KILL())
for row in ((28, 29, 30), (101, 103, 105), (34, 35, 36)):
    template(row[0], 200, 0, (0, 0, 12, 20), 7, 0, 19, start=[missile], death=[kill])
    template(row[1], 200, 0, (0, 0, 12, 20), 7, 0, 19, start=[triple, missile], death=[kill])
    template(row[2], 1, 0, (0, 0, 0, 0), 0, 0, 0xffff, start=[bomb])
# combo bonus popup: strings 23 (hits) and 24 (points) in the number font, then gameFlags[29] = 0
template(26, 1, 0, (0, 0, 0, 0), 0, 0, 0xffff, start=[script(
    SPAWN(23, 152, 51, 8, 0, 2), ATTR(0, 6, 2), SPAWN(24, 152, 65, 8, 1, 2), ATTR(1, 6, 2),
    WAIT(28), SET(29, 0), KILL())])
# enemies: drone, swooper (drops a weapon pick-up), ground turret, boss; their shots
template(40, 1, 10, (2, 2, 16, 16), 3, 300, 20, start=[script(ATTR(SELF, 1, 3))],
         main=[script(MOVE(0, 45), SPAWN(50, 10, 20, 4), MOVE(0, 45))], death=[explode])
aimed_fire = SPAWN(51, 14, 20, 4)
swooper = dict(start=[script(ATTR(SELF, 1, 4), MOVE(0, 60))],
               main=[script(MOVE(48, 30), aimed_fire, MOVE(-48, 30), aimed_fire)],
               death=[script(SPAWN(60, 14, 10, 3)), explode])
template(41, 3, 15, (2, 2, 24, 16), 3, 700, 21, **swooper)
template(45, 3, 15, (2, 2, 24, 16), 3, 700, 21, **swooper)  # cheat 2088
template(42, 2, 10, (2, 2, 20, 20), 3, 500, 23, main=[script(WAIT(24), SPAWN(51, 12, 12, 4))],
         death=[explode])
boss_fire = [SPAWN(51, 48, 40, 4), SPAWN(50, 16, 40, 4), SPAWN(50, 80, 40, 4), WAIT(10)]
template(43, 40, 20, (0, 0, 96, 40), 3, 20000, 24,
         start=[script(ATTR(SELF, 16, 0), SET(89, 1), SET(88, 40), SET(87, 40), FIELD(0x13, 1),
                       ATTR(SELF, 1, 2), MOVE(0, 70), ATTR(SELF, 16, 1))],
         main=[script(MOVE(-40, 0), *boss_fire, MOVE(80, 0), *boss_fire, MOVE(-40, 0))],
         hit=[script(SET(87, 'f87', 1, '-'))],             # the bar (gameFlags[87]) counts hits
         death=[script(SET(87, 0), ATTR(SELF, 0, 1), WAIT(30), FIELD(0x0d))])
template(50, 1, 8, (0, 0, 6, 6), 7, 0, 22, start=[script(ATTR(SELF, 1, 5), MOVE(0, 400), KILL())],
         death=[kill])
aim = lambda c, o, v: ('f%d' % c, 'f%d' % o, '-', v, '-', 3, '-', 4, '*')  # 4x the way to the player
template(51, 1, 8, (0, 0, 6, 6), 7, 0, 22,
         start=[script(ATTR(SELF, 1, 4), MOVE(aim(19, 0, 'x'), aim(20, 1, 'y')), KILL())], death=[kill])
# pick-ups: fall; touching the player kills them (hazard list) and their death script pays out
for k, ((obj, _), effect) in enumerate(zip(PICKUPS, [
        [SET(10, 'f10', 1, '+'), FIELD(0x1b)], [SET(17, 'f17', 40, '+')], [SET(33, 1), SET(34, 1)],
        [SET(12, 'f12', 1, '+'), FIELD(0x1b)], [SET(18, 'f18', 50, '+'), FIELD(0x1c)],
        [SET(11, 'f11', 1, '+'), FIELD(0x1b)],
        [SET(10, 'f10', 1, '+'), SET(11, 'f11', 1, '+'), SET(12, 3), SET(17, 'f17', 100, '+'),
         SET(18, 100), SET(33, 1), SET(34, 1), SET(15, 'f15', 1, '+'), FIELD(0x1b), FIELD(0x1c)]])):
    template(obj, 1, 0, (0, 0, 14, 14), 7, 0, 25 + k, start=[fall],
             death=[script(*effect), kill])
# stage controllers: draw the stage (gameFlags[84]) and redraw all of it with the HUD frame (0x45/0x06
# sets needsRedraw), music, "Stage n", GET READY; stage 0 also runs the progress bar (gameFlags[87] of
# gameFlags[88] beats); object 6 ends the stage into header [5]
intro = [SET(84, 1), FIELD(0x06, 0), FIELD(0x13, 0), FIELD(0x08, 28), text_at(25), WAIT(28), KILL(0)]
template(3, 1, 0, (0, 0, 0, 0), 0, 0, 0xffff, start=[script(SET(89, 1), SET(88, 36), SET(87, 0), *intro)],
         main=[script(WAIT(16), SET(87, 'f87', 1, '+'))])
template(4, 1, 0, (0, 0, 0, 0), 0, 0, 0xffff, start=[script(*intro)])
template(6, 1, 0, (0, 0, 0, 0), 0, 0, 0xffff,
         start=[script(SET(87, 'f88'), text_at(100), WAIT(40), FIELD(0x0d))])
# stage 2 (the end, after the boss): no player, so the name entry or the table (0x45/0x1e) keeps
# its soft keys (updatePlayer sets the play ones while a player lives)
template(8, 1, 0, (0, 0, 0, 0), 0, 0, 0xffff,
         start=[script(SET(84, 1), FIELD(0x06, 0), FIELD(0x16, 7),
                       SPAWN(102, 204, 40, 9, 0, 2), WAIT(40), FIELD(0x1e))])
# stage 85 (trial end): the offer in a text box, then the menus (header [5] = -1)
template(5, 1, 0, (0, 0, 0, 0), 0, 0, 0xffff,
         start=[script(SET(84, 1), FIELD(0x06, 0), struct.pack('>BH', 0x44, 101) + ex(24) + ex(90) + ex(192) + ex(110),
                       FIELD(0x0d))])
STRINGS.update({100: 'CLEARED', 102: 'THE END',
                101: 'TRIAL OVER. Get all the stages: choose \x01\x08 in the main menu.'})


def header(strip, back, front, spawns, nxt, hud, no_pause, back_speed, back_spawns, front_speed,
           front_spawns, speed, save, number):
    """maps.bin stage header (loadStep phase 4): tile strip, back and front tile tables, spawn
    script, extra image set, next stage, HUD, no pause key, back speed and layer script, front
    speed and layer script, spawn script speed, front over actors, save, temp texts 5 and 7, no
    particle band. Tile 0 is not drawn, and with no back table the band is cleared to black."""
    return shorts([strip, back, front, spawns, -1, nxt, hud, no_pause, back_speed, back_spawns,
                   front_speed, front_spawns, speed, 0, save, number, 0, -1])


def tiles(pattern, rows):               # tile table: columns, rows, then a tile id per cell
    return bytes([6, rows]) + b''.join(bytes(c == '#' for c in pattern[r % len(pattern)])
                                       for r in range(rows))


def spawns(entries):
    """Spawn script: (beat, column, object[, repeat]) per entry, 16 px columns, object ids >= 128
    in two bytes. With speed 2 and a 260 px band, row 255 fires at once and row 247 - b after b
    beats of 16 frames."""
    out = b''
    for beat, col, obj, *n in entries:
        row = 255 if beat == 0 else 247 - beat
        out += (bytes([row, col, obj]) if obj < 0x80 else bytes([row, col, 0x80 | obj >> 8, obj & 0xff])) * (n[0] if n else 1)
    return out


# layer scripts: (map row, 32 px column, object), descending rows; stage 0's solid ground gets
# craters (object 7), stage 1's blocks (27 rows, rows 16.. repeat rows 0.. for the wrap) turrets
IMAGES[146] = (32, 32, 0x103018, B)
sprite(8, [anim([(146, 0)])])
template(7, 1, 0, (0, 0, 0, 0), 0, 0, 8)
BLOCKS = ['......', '.#....', '......', '......', '....#.', '......', '......', '#.....',
          '......', '......', '...#..', '......', '......', '.....#', '......', '......']
ARCHIVES.setdefault('maps.bin', {}).update({
    0: header(100, 100, -1, 101, 1, 1, 0, 2, 102, 0, -1, 2, 0, 1),
    1: header(101, -1, 103, 105, 2, 1, 0, 0, -1, 2, 104, 2, 1, 2),
    2: header(-1, -1, -1, 107, -1, 0, 1, 0, -1, 0, -1, 1, 0, 0),
    85: header(-1, -1, -1, 106, -1, 0, 1, 0, -1, 0, -1, 1, 0, 0),
    100: tiles(['######'], 43), 103: tiles(BLOCKS, 27),
    102: b''.join(bytes([r, (r * 7) % 6, 7]) for r in range(31, 0, -3)),
    104: bytes([15, 1, 42, 11, 4, 42, 7, 2, 42, 3, 3, 42]),
    101: spawns([(0, 7, 0), (0, 0, 3), (2, 4, 40), (2, 7, 40), (2, 10, 40), (3, 6, 41), (4, 7, 61),
                 (6, 3, 40), (6, 6, 40), (6, 9, 40), (6, 12, 40), (8, 7, 40, 8), (10, 5, 66),
                 (11, 4, 41), (11, 8, 41), (13, 6, 63), (15, 10, 40, 8), (17, 4, 65),
                 (19, 3, 40), (19, 5, 40), (19, 7, 40), (19, 9, 40), (19, 11, 40), (21, 3, 41),
                 (21, 7, 41), (23, 8, 67), (25, 5, 40, 8), (27, 6, 65), (28, 2, 40), (28, 4, 40),
                 (28, 6, 40), (28, 8, 40), (28, 10, 40), (28, 12, 40), (30, 7, 61), (32, 3, 41),
                 (32, 5, 41), (32, 7, 41), (36, 0, 6)]),
    105: spawns([(0, 7, 0), (0, 0, 4), (2, 4, 41), (2, 8, 41), (4, 6, 40, 8), (6, 2, 40), (6, 5, 40),
                 (6, 8, 40), (6, 11, 40), (8, 7, 65), (10, 3, 41), (10, 6, 41), (12, 9, 66),
                 (14, 4, 40, 8), (16, 7, 61), (18, 5, 41), (18, 8, 41), (21, 4, 43)]),
    106: bytes([16, 0, 5]), 107: bytes([16, 0, 8]),
})
# level select (menus 3 and 2) starts the stages of FrameOffsets.offsets: past stage 0, each plays
# as stage 1 does
LEVELS = open(os.path.join(ROOT, 'src/main/java/FrameOffsets.java')).read().split('=')[1]
for n in map(int, re.findall(r'\d+', LEVELS)[1:]):
    MAPS[n] = header(101, -1, 103, 105, 2, 1, 0, 0, -1, 2, 104, 2, 1, n + 1)
COUNTS.update({'maps.bin': 86, 'sprites.bin': 105, 'anim.bin': 212, 'objects.bin': 257})
ARCHIVES['objects.bin'] = OBJECTS
ARCHIVES['scripts.bin'] = SCRIPTS
ARCHIVES['sprites.bin'] = SPRITES
ARCHIVES['anim.bin'] = ANIMS
SETS[2] += [119, 120, 121]  # the powered player (sprite 6) is spawned by no object the load walks



def font(charset, width, height):
    """robotech*.font: bytes charCount, glyphCount, lineHeight, padLeft (space width), padRight
    (no-break space width), charSpacing, then per glyph a byte width and a big-endian short x.
    x counts along rows of the font image: the reader wraps it at the image width."""
    n = len(charset)
    assert n <= 255, 'glyphCount is one unsigned byte'
    return bytes([n, n, height, width, width, 1]) + b''.join(
        struct.pack('>bh', width, i * width) for i in range(n))


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + rgb.to_bytes(3, 'big') * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


# ---- menus and stage 68 ----------------------------------------------------------------------
# Stage 68 (start-up): maps.bin header 68 (little-endian shorts, loadStep phase 4), its spawn
# script in maps.bin 86 (row, col, type; a type >= 0x80 takes two bytes, high bit set), object
# 200 (objects.bin, big-endian: hit points, damage, box x/y/w/h, behaviour, score, sprite 65535 =
# none, text, then four chains of script ids: 0 loop, 1 start, 2 hit, 3 death) running script 200
# (scripts.bin, runActorScript): gameFlags[84] = 1 (without it renderFrame only fills the view),
# logo 230 on, wait 30 frames, logo 340 on, wait, logo off, stage end (op 0x45 field 0x0d) to
# header[5] = -1, the menus.
MAPS.update({
    # tiles, back map, front map, spawn script, image set 1 (logos), next -1, no HUD, no pause key,
    # back speed, back script, front speed, front script, spawn speed 1, front order, no save,
    # temp numbers 5 and 7, no particle band
    68: shorts([-1, -1, -1, 86, 1, -1, 0, 1, 0, -1, 0, -1, 1, 0, 0, 0, 0, -1]),
    86: bytes([16, 0, 0x80, 200]),  # row 16 (fires on the first frame), column 0, object 200
})
OBJECTS.update({200: struct.pack('>HB4BBHHH', 1, 0, 0, 0, 0, 0, 0, 0, 65535, 65535)
                + bytes([0, 1]) + struct.pack('>H', 200) + bytes([0, 0])})
SCRIPTS.update({200: bytes([0x52, 84, 1, 0, 1,             # gameFlags[84] = 1
                            0x49, 0, 230, 1,                # logo 230 (logo_0.png) on
                            0x57, 0xff, 1, 0, 30,           # wait 30 frames
                            0x49, 1, 84, 1,                 # logo 340 (logo_1.png) on
                            0x57, 0xff, 1, 0, 30,           # wait 30 frames
                            0x49, 0, 0, 0,                  # logo off
                            0x45, 0x0d, 0, 0, 0, 0])})      # stage end: next stage header[5]
# Menus (menu.bin, little-endian shorts): header id, type (0 one-line bar, 1 list, 2 text pages,
# 4 high-score table), title string (-1 none), left and right soft-key labels (48 select, 45 back,
# 52 opens menu 13, 53 delete, -1 none), default cursor row, image set (-1 none), row count; then
# per row kind (0 item, 1 bar, 2 name entry), string, action (-1 none), argument, header row (1 =
# fixed above the scrolling rows), gameFlags index that must hold the value (-1 always shown), value.
# The menu font measures 20 px a character (TextCanvas.textWidth): up to 10 fit a row or a title.
LABELS = ['MAIN MENU', 'Continue', 'New game', 'Levels', 'Scores', 'Help', 'About', 'Exit',
          'Press a key', 'Sound?', 'Yes', 'No', 'Difficulty', 'Easy', 'Normal', 'Hard',
          'Game mode', 'Standard', 'Hard mode', 'Chapters', 'Stages', 'Sound: on', 'Sound: off',
          'Clear all?', 'Exit game?', 'Paused', 'Resume', 'Main menu', 'Your name', 'Controls',
          'Pilots', 'Items'] + ['Chapter %d' % n for n in range(1, 7)] + ['Part %d' % n
                                                                          for n in range(1, 6)]
S = {text: 40 + i for i, text in enumerate(LABELS)}  # strings 40-82
STRINGS.update({i: text for text, i in S.items()})
STRINGS[18] = 'Ver \x01\x01'  # under the title art, centred by that measure
SEL, BACK, DEL = 48, 45, 53
# Help pages 353 and 354 show icons where they say ic0..ic8: rows 1.. of their menus give the
# image ids (TextCanvas.imageIds). Pilots 352-354 (ic1 and ic3 are not in the text), items 343-351.
PILOTS, ITEMS = [352, 352, 353, 353, 354], list(range(343, 352))
IMAGES.update({i: (16, 16, c, B) for i, c in zip(ITEMS, [0xffff00, 0x40ff40, 0x40c0ff, 0xff8000,
                                                        0xc0c0c0, 0xff4040, 0xc040ff, 0x80ffff,
                                                        0x404040])})
IMAGES.update({352: (18, 18, 0xffc080, B), 353: (18, 18, 0xff8080, B), 354: (18, 18, 0x80c0ff, B)})
SETS[0].extend(ITEMS + [352, 353, 354])  # menu art stays loaded


def row(label, action=-1, arg=0, flag=-1, value=1, kind=0, header=0):
    return [kind, S.get(label, label), action, arg, header, flag, value]


def menu(mid, kind, title, rows, left=SEL, right=BACK, cursor=0):
    return shorts([mid, kind, S.get(title, title), left, right, cursor, -1, len(rows)]
                  + sum(rows, []))


# sound rows: action 13 starts track 6 again in menu 0 (and plays 7 in menu 19)
SOUND = [row('Sound: on', 13, 0, flag=43, value=1), row('Sound: off', 13, 1, flag=43, value=0)]
MAIN = ([row('MAIN MENU', kind=1, header=1), row('Continue', 20, flag=37),
         row('New game', 1, 1), row('Levels', 1, 3), row('Scores', 1, 4)] + SOUND
        + [row('Help', 1, 5), row('About', 1, 9), row(20, 6, 0, flag=70), row(21, 6, 1, flag=90),
           row('Exit', 1, 11)])  # strings 20, 21: the JAD's get-more and buy-full labels


def yes_no(action):
    return [row('Yes', action), row('No', 3)]


PAGES = dict(left=-1)  # text pages: row 0 the text, no action (FIRE on the last page would run
# it, and the row under the cursor of the next menu after it), back with the right key
MENUS.update({
    0: menu(0, 1, -1, MAIN, cursor=1),
    1: menu(1, 1, 'Difficulty', [row('Easy', 15, 0), row('Normal', 15, 1), row('Hard', 15, 2)]),
    # action 18 sets gameFlags[72..76] for the stages of its FrameOffsets row
    2: menu(2, 1, 'Stages', [row('Part %d' % (i + 1), 19, i, flag=72 + i) for i in range(5)]),
    # chapter 1 always, chapters 2-6 by the saved unlocks gameFlags[77..81]
    3: menu(3, 1, 'Chapters', [row('Chapter %d' % (i + 1), 18, i, flag=76 + i if i else -1)
                               for i in range(6)]),
    # high scores (type 4): the box is as tall as its 3 rows; FIRE to the main menu (also after
    # the name entry), the right key (label 52) to menu 13, the reset
    4: menu(4, 4, 'Scores', [row('Main menu', 12), row(-1, kind=1), row(-1, kind=1)], right=52),
    5: menu(5, 1, 'Help', [row('Controls', 1, 6), row('Pilots', 1, 7), row('Items', 1, 8)]),
    6: menu(6, 2, 'Controls', [row(352)], **PAGES),
    7: menu(7, 2, 'Pilots', [row(353)] + [row(i) for i in PILOTS], **PAGES),
    8: menu(8, 2, 'Items', [row(354)] + [row(i) for i in ITEMS], **PAGES),
    9: menu(9, 2, 'About', [row(3)], **PAGES),
    11: menu(11, 1, 'Exit game?', yes_no(5)),
    12: menu(12, 1, 39, yes_no(12)),                                     # pause: to main menu?
    13: menu(13, 1, 'Clear all?', yes_no(22)),                           # reset high scores
    15: menu(15, 0, -1, [row('Press a key', 2, 0)], left=-1, right=-1),  # title
    16: menu(16, 1, 'Sound?', [row('Yes', 10, 1), row('No', 10, 0)], right=-1),
    19: menu(19, 1, 'Paused', [row('Resume', 4)] + SOUND + [row('Main menu', 1, 12)]),
    20: menu(20, 1, 'Game mode', [row('Standard', 9, 0), row('Hard mode', 9, 1)]),  # gameFlags[41]
    22: menu(22, 1, 'Your name', [row(0, 14, kind=2)], right=DEL),      # inputBuffers[0]
    23: menu(23, 1, -1, MAIN, cursor=1),                                 # as menu 0
})


def main():
    files = {}
    for name, ids, index, width, height in FONTS:
        files[name] = font(STRINGS[index], width, height)
        rows = -(-len(STRINGS[index]) // 16)
        for i, colour in ids.items():
            IMAGES[i] = (16 * width, rows * height, colour, P)  # 16 glyph cells per row
    # res.pal0: one 2-colour palette per colour (index 0 is transparent through tRNS)
    colours = sorted(set(c for _, _, c, _ in IMAGES.values() if c is not None))
    files['res.pal0'] = archive({i: bytes(3) + c.to_bytes(3, 'big') for i, c in enumerate(colours)})
    # res.imgN: one solid pixel buffer per (layout, pixel value), long enough for its largest image
    buffers = {(B, False): 1}
    for w, h, c, packed in IMAGES.values():
        assert (w + 1) * h <= 65535, 'one stored deflate block per image'
        key = (packed, c is not None)
        buffers[key] = max(buffers.get(key, 0), (w * h + 1) // 2 if packed else w * h)
    packs = sorted(buffers)
    for n in range(0, len(packs), 16):
        files['res.img%d' % (n // 16)] = archive({i: bytes([(0x11 if k[0] else 1) if k[1] else 0])
                                                  * buffers[k] for i, k in enumerate(packs[n:n + 16])})
    table = [packs.index((B, False)) << 22, 1 << 16 | 1] * IMAGE_COUNT  # default: 1x1 transparent
    for i, (w, h, c, packed) in IMAGES.items():
        pal = colours.index(c) if c is not None else 0
        table[2 * i] = packs.index((packed, c is not None)) << 22 | pal << 12 | packed << 8
        table[2 * i + 1] = w << 16 | h
    files['res.inf'] = struct.pack('>H%di' % len(table), IMAGE_COUNT, *table)
    for name, (w, h, c) in PNGS.items():
        files[name] = png(w, h, c)
    strings = [STRINGS.get(i, '') for i in range(max(STRINGS) + 1)]
    files['en.dat'] = struct.pack('>h', len(strings)) + b''.join(
        struct.pack('>H', len(s.encode())) + s.encode() for s in strings)
    load = {i: shorts(s) for i, s in SETS.items()}
    load[8] = ints(sum(EFFECTS, []))
    files['load.bin'] = archive(load, 9)
    for name, entries in ARCHIVES.items():
        files[name] = archive(entries, max(max(entries) + 1, COUNTS.get(name, 0)))
    track = b'\0\xff\x51\x03\x07\xa1\x20\x83\x00\xff\x2f\x00'  # tempo, 4 silent beats, end
    for name in TRACKS:
        files[name + '.mid'] = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk'
                                + struct.pack('>I', len(track)) + track)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('wrote %d files to %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
