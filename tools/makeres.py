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
    153: (16, 16, 0xffff00, B),   # primary weapon icons (flags2[10] 0-4): 153, 317-320
    317: (16, 16, 0xffc000, B),
    318: (16, 16, 0xff8040, B),
    319: (16, 16, 0xff4040, B),
    320: (16, 16, 0xff40ff, B),
    321: (16, 16, 0x40ff40, B),   # secondary weapon icons (flags2[11] 0-2): 321-323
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
IMAGE_COUNT = 401  # GameScreen.images2 holds ids 0-400; unlisted ids get a 1x1 transparent image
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
# EffectManager archives of stages, objects, actor scripts and menus: {entry index: bytes}
MAPS, OBJECTS, SCRIPTS, MENUS = {}, {}, {}, {}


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


# ---- issue 4: menus and stage 68 --------------------------------------------------------------
# Stage 68 (start-up): maps.bin header 68 (little-endian shorts, loadStep phase 4), its spawn
# script in maps.bin 86 (row, col, type; a type >= 0x80 takes two bytes, high bit set), object
# 200 (objects.bin, big-endian: hit points, damage, box x/y/w/h, behaviour, score, sprite 65535 =
# none, text, then four chains of script ids: 0 loop, 1 start, 2 hit, 3 death) running script 200
# (scripts.bin, runActorScript): flags2[84] = 1 (without it renderFrame only fills the view),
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
SCRIPTS.update({200: bytes([0x52, 84, 1, 0, 1,             # flags2[84] = 1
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
# fixed above the scrolling rows), flags2 index that must hold the value (-1 always shown), value.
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
    # action 18 sets flags2[72..76] for the stages of its FrameOffsets row
    2: menu(2, 1, 'Stages', [row('Part %d' % (i + 1), 19, i, flag=72 + i) for i in range(5)]),
    # chapter 1 always, chapters 2-6 by the saved unlocks flags2[77..81]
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
    20: menu(20, 1, 'Game mode', [row('Standard', 9, 0), row('Hard mode', 9, 1)]),  # flags2[41]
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
    files['maps.bin'] = archive(MAPS, max(86, max(MAPS) + 1))  # stage 85 is the last stage
    files['objects.bin'] = archive(OBJECTS)
    files['scripts.bin'] = archive(SCRIPTS)
    files['menu.bin'] = archive(MENUS)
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
