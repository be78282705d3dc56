#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources: /x.dat in the layout
GameData.loadData reads, /image.dat in the layout SpriteSheet reads (210 flat single-colour
palette PNGs) and the silent MIDI files /0.mid to /3.mid. Run from the project root."""
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources")

# image index -> (width, height, colour); every other index is an 8x8 grey square
IMAGES = {
    0: (120, 52, 0x3060C0),    # splash logo, at most 52 high (26 wave slices of 2 lines)
    2: (176, 146, 0x4C7FB0),   # menu panel
    6: (10, 10, 0xE0E0E0),     # distance marker
    14: (30, 60, 0xF0F0F0),    # finish banner
    15: (98, 15, 0x30C030),    # time bar
    16: (12, 7, 0xFFFFFF),     # arrow up
    17: (12, 7, 0xFFFFFF),     # arrow down
    47: (36, 6, 0x202020),     # shadow
    49: (5, 5, 0xFFD000),      # track map item box
    50: (10, 12, 0xFFFFFF),    # stage select arrow
    51: (92, 9, 0xFFFFFF),     # digit font strip
    52: (30, 30, 0xFF4040),    # countdown 3
    53: (30, 30, 0xFFA040),    # countdown 2
    54: (30, 30, 0xFFFF40),    # countdown 1
    57: (7, 15, 0xFFFFFF),     # time bar marker
    58: (146, 102, 0xD8E0F0),  # result panel
    59: (176, 208, 0x203050),  # title
    64: (40, 40, 0x806040),    # footprint of an overhead obstacle, drawn over the front runner
    70: (20, 20, 0xC040C0),    # item icons
    72: (20, 20, 0x40C0C0),
    75: (20, 20, 0xC0C040),
    76: (20, 20, 0x8080FF),
    78: (381, 20, 0xFFFFFF),   # menu font strip
    79: (616, 8, 0x000000),    # text font strip
    82: (7, 8, 0x2060FF),      # track map: player
    83: (7, 8, 0xFF3020),      # track map: opponent
    84: (5, 5, 0xA0A0A0),      # track map: obstacle
    85: (8, 8, 0xFFFFFF),      # track map: finish
    86: (50, 30, 0x40FF40),    # GO
    87: (100, 30, 0xFFD040),   # win header
    88: (96, 56, 0x6090D0),    # mode select pictures
    89: (60, 40, 0xD09060),
    100: (20, 36, 0x2060FF),   # runner 0 body and slide
    101: (32, 16, 0x2060FF),
    102: (20, 36, 0xFF3020),   # runner 1 body and slide
    103: (32, 16, 0xFF3020),
    110: (20, 36, 0xE0A070),   # obstacle groups 0-9
    111: (24, 20, 0x909090),
    112: (40, 37, 0x8040A0),
    113: (24, 20, 0x707070),
    114: (40, 40, 0x806040),
    115: (60, 12, 0x40A040),
    116: (60, 12, 0xA0A040),
    117: (24, 12, 0xB06030),
    118: (120, 36, 0xE0C020),
    119: (20, 20, 0xFFD000),
    120: (24, 16, 0xC040C0),   # traps (projectile groups 10 and 11)
    121: (24, 16, 0x40C0C0),
    122: (30, 8, 0xC0C0C0),    # dust overlay (group 13)
    123: (10, 10, 0xFFFF00),   # cursor (group 16)
    125: (79, 12, 0x505050),   # track map bar, drawn twice
    126: (40, 24, 0xFFD700),   # rank badges (groups 17-22)
    127: (40, 24, 0xE0E0E0),
    128: (40, 24, 0xC08040),
    129: (40, 24, 0x80C080),
    130: (40, 24, 0x8080C0),
    131: (40, 24, 0x808080),
    140: (116, 40, 0xC03030),  # result panels and labels
    141: (64, 40, 0x30C030),
    142: (176, 40, 0x303030),  # status bar
    143: (69, 30, 0x606060),   # soft keys
    144: (58, 30, 0x606060),
    145: (69, 30, 0x608060),
    146: (100, 30, 0xC03030),
    147: (108, 30, 0x30C030),
    150: (122, 30, 0xFFB030),  # screen headers
    151: (64, 30, 0x75C350),
    152: (68, 30, 0x75C350),
    153: (76, 30, 0xFFB030),
    154: (114, 30, 0xFCFB43),
    155: (136, 30, 0x75C350),
    156: (102, 30, 0x5DBAEB),
    157: (140, 30, 0x5BDAEB),
    158: (76, 30, 0x75C350),
    160: (352, 100, 0x304060),  # scenery: back, front and ground of stages 1-3
    161: (450, 100, 0x403060),
    162: (440, 100, 0x102040),
    163: (16, 90, 0x606060),
    164: (16, 90, 0x705050),
    165: (16, 90, 0x505070),
    166: (111, 54, 0x505050),
    167: (90, 54, 0x5A4A3A),
    168: (185, 54, 0x3A3A5A),
}


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(width, height, colour):
    """A palette PNG with one entry, so that SpriteSheet's tint of the PLTE chunk works."""
    header = struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0)
    palette = bytes([colour >> 16 & 255, colour >> 8 & 255, colour & 255])
    rows = b"".join(b"\0" + bytes(width) for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"PLTE", palette)
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def placeholder(index):
    """Width, height and colour of image index."""
    return IMAGES.get(index, (8, 8, 0x808080))


def image_dat():
    pngs = [png(*placeholder(i)) for i in range(210)]
    offsets = [0]
    for p in pngs:
        offsets.append(offsets[-1] + len(p))
    return struct.pack(">i", 210) + b"".join(struct.pack(">i", o) for o in offsets) + b"".join(pngs)


# shape index -> parts (image, dx, dy); the other shapes have none
SHAPES = {
    6: [(140, 0, 0)], 7: [(141, 0, 0)], 8: [(142, 0, 0)], 10: [(143, 0, 0)],
    19: [(146, 0, 0)], 39: [(147, 0, 0)], 40: [(144, 0, 0)], 41: [(145, 0, 0)],
    20: [(162, 0, 20)], 21: [(160, 0, 20)], 22: [(161, 0, 20)],
    23: [(163, x, 40) for x in range(0, 1429, 300)],
    24: [(165, x, 40) for x in range(0, 1429, 300)],
    25: [(164, x, 40) for x in range(0, 1429, 300)],
    26: [(166, 0, 0)], 27: [(167, 0, 0)], 28: [(168, 0, 0)],
    29: [(150, 0, 0)], 31: [(151, 0, 0)], 32: [(152, 0, 0)], 33: [(153, 0, 0)],
    34: [(154, 0, 0)], 35: [(155, 0, 0)], 36: [(156, 0, 0)], 37: [(157, 0, 0)],
    38: [(158, 0, 0)],
}

# A runner group is 40x60 with its anchor at the bottom centre; the ground line is y 60. The
# hit box (piece) and the drawn image (layer) share one place, so what is seen is what is hit.
BODY = (10, 24, 20, 36)
SLIDE = (4, 44, 32, 16)
# jump: frames 0-6 lift the box over an obstacle at most 20 high, frame 7 comes down on it
JUMP_Y = [0, -8, -16, -20, -20, -16, -12, 24]


def runner_frames(role, body, slide):
    if role == "jump":
        return [[(10, y, 20, 36, body)] for y in JUMP_Y]
    if role == "slide":
        return [[SLIDE + (slide,)] for _ in range(8)]
    counts = {"rest": 4, "run": 8, "land": 3, "stop": 4, "crash": 6, "bump": 6, "throw": 4,
              "win": 4, "lose": 4, "ride": 2, "back": 2, "dash": 3, "leap": 3, "boost": 2,
              "rage": 9}
    return [[BODY + (body,)] for _ in range(counts[role])]


RUNNER_GROUPS = [
    # character 0 (Runner.loadFrames case 0) and character 1 (case 1)
    ({23: "land", 24: "rest", 25: "boost", 26: "crash", 27: "jump", 28: "lose", 29: "bump",
      30: "run", 31: "back", 32: "ride", 33: "slide", 34: "stop", 35: "throw", 36: "win",
      37: "dash", 38: "leap", 39: "rage"}, 100, 101),
    ({40: "land", 41: "dash", 42: "rest", 43: "boost", 44: "bump", 45: "crash", 46: "jump",
      47: "lose", 48: "run", 49: "back", 50: "ride", 51: "slide", 52: "stop", 53: "leap",
      54: "throw", 55: "win", 56: "rage"}, 102, 103),
]

# obstacle groups (Actor.type): (width, height, offsetX, offsetY, frames, piece, image, layer x, y)
OBSTACLES = {
    0: (30, 60, 15, 60, 6, (5, 24, 20, 36), 110, 5, 24),     # bumped (type 0)
    1: (30, 60, 15, 60, 6, (3, 40, 24, 20), 111, 3, 40),     # rolls left
    2: (40, 60, 20, 60, 6, (0, 40, 40, 20), 112, 0, 23),     # stood on at 37
    3: (30, 60, 15, 60, 6, (3, 40, 24, 20), 113, 3, 40),
    4: (40, 60, 20, 60, 6, (0, 0, 40, 40), 114, 0, 0),       # overhead: slide under
    5: (60, 60, 30, 60, 6, (0, 48, 60, 12), 115, 0, 48),     # ridden forward
    6: (60, 60, 30, 60, 6, (0, 48, 60, 12), 116, 0, 48),     # ridden backward
    7: (30, 60, 15, 60, 6, (3, 48, 24, 12), 117, 3, 48),     # stood on at 12
    8: (120, 60, 60, 60, 6, (0, 40, 120, 20), 118, 0, 24),   # long, stood on at 36/45
    9: (30, 60, 15, 60, 6, (5, 16, 20, 20), 119, 5, 16),     # item box
    10: (30, 60, 15, 60, 4, (3, 44, 24, 16), 120, 3, 44),    # traps
    11: (30, 60, 15, 60, 4, (3, 44, 24, 16), 121, 3, 44),
}


def groups():
    """57 groups as (width, height, offsetX, offsetY, frames); a frame is (duration, pieces,
    layers), a piece (x, y, w, h) and a layer (image, x, y)."""
    table = {}
    for index, (w, h, ox, oy, count, piece, image, lx, ly) in OBSTACLES.items():
        table[index] = (w, h, ox, oy, [(1, [piece], [(image, lx, ly)]) for _ in range(count)])
    for roles, body, slide in RUNNER_GROUPS:
        for index, role in roles.items():
            frames = []
            for parts in runner_frames(role, body, slide):
                x, y, pw, ph, image = parts[0]
                frames.append((2 if role == "run" else 1, [(x, y, pw, ph)], [(image, x, y)]))
            table[index] = (40, 60, 20, 60, frames)
    table[13] = (40, 60, 20, 60, [(1, [], [(122, 5, 52)]) for _ in range(6)])
    table[16] = (12, 12, 0, 0, [(2, [], [(123, 0, 0)]) for _ in range(8)])
    for rank in range(17, 23):
        table[rank] = (40, 30, 0, 0, [(1, [], [(126 + rank - 17, 0, 0)]) for _ in range(8)])
    used = sum(len(g[4]) for g in table.values())
    spare = [i for i in range(57) if i not in table]
    for n, index in enumerate(spare):
        count = (323 - used) // len(spare) + (1 if n < (323 - used) % len(spare) else 0)
        table[index] = (8, 8, 0, 0, [(1, [], [(132, 0, 0)]) for _ in range(count)])
    return [table[i] for i in range(57)]


def x_dat():
    out = bytearray()
    for shape in range(43):
        parts = SHAPES.get(shape, [])
        out += struct.pack(">hhh", 0, 0, len(parts))
        for image, dx, dy in parts:
            out += struct.pack(">bhhhb", 0, image, dx, dy, 0)
    frames = pieces = layers = 0
    for w, h, ox, oy, group in groups():
        out += struct.pack(">hhhhhh", len(group), w, h, ox, oy, len(group))
        for duration, frame_pieces, frame_layers in group:
            out += struct.pack(">bh", duration, len(frame_pieces))
            for piece in frame_pieces:
                out += struct.pack(">hhhh", *piece)
            out += struct.pack(">h", len(frame_layers))
            for image, x, y in frame_layers:
                out += struct.pack(">bhhhb", 0, image, x, y, 0)
            frames += 1
            pieces += len(frame_pieces)
            layers += len(frame_layers)
    assert frames == 323 and pieces < 263 and layers <= 633, (frames, pieces, layers)
    out += b"".join(struct.pack(">h", placeholder(i)[0]) for i in range(210))
    out += b"".join(struct.pack(">h", placeholder(i)[1]) for i in range(210))
    return bytes(out)


def silent_midi():
    """Format 0, one track: a tempo, half a second of nothing, end of track."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x60\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"x.dat": x_dat(), "image.dat": image_dat()}
    for n in range(4):
        files["%d.mid" % n] = silent_midi()
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
