#!/usr/bin/env python3
"""Sprite resources: tools/sprites/<res>-<part>.txt -> src/main/resources/res/<res> + <res>.png.

Usage: python3 tools/sprites.py [res ...]   (no argument: every resource; all specs are checked)

Spec lines (all parts of one resource id are merged; '#' starts a comment):
  palette RRGGBB ...                 once per resource: SpriteBank.setColor(g, index)
  sprite <id> <RRGGBB|none>          flat placeholder colour (none: transparent)
  frame <w> <h> <ax> <ay> <ms> [px,py ...]
      anchor (ax, ay): drawFrame(g, id, f, x, y) puts the top-left at (x - ax, y - ay);
      ms: frame time; points are relative to the draw point.

Binary /res/<res> (big-endian, read by SpriteBank.load with DataInputStream):
  u1 paletteCount, paletteCount x int 0x00RRGGBB
  u2 spriteCount, per sprite: u2 id, u1 frameCount, per frame:
    u1 pointCount, u2 x, u2 y (region in <res>.png), u2 w, u2 h, s2 ax, s2 ay, u2 ms,
    pointCount x (s2 px, s2 py)
"""
import glob, os, re, struct, sys, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src/main/resources/res')
ALWAYS = list(range(15, 32)) + list(range(42, 52))  # written even without specs


def fail(where, msg):
    sys.exit('sprites.py: %s: %s' % (where, msg))


def parse():
    res, owner = {}, {}
    for path in sorted(glob.glob(os.path.join(ROOT, 'tools/sprites/*-*.txt'))):
        name = os.path.basename(path)
        rid = int(re.match(r'(\d+)-', name).group(1))
        r = res.setdefault(rid, {'palette': None, 'sprites': []})
        cur = None
        for n, line in enumerate(open(path), 1):
            where = '%s:%d' % (name, n)
            f = line.split('#')[0].split()
            try:
                if not f:
                    continue
                if f[0] == 'palette':
                    if r['palette'] is not None:
                        fail(where, 'second palette for resource %d' % rid)
                    r['palette'] = [int(c, 16) for c in f[1:]]
                elif f[0] == 'sprite':
                    sid = int(f[1])
                    if sid in owner:
                        fail(where, 'sprite %d already defined at %s' % (sid, owner[sid]))
                    if not 0 <= sid < 512:
                        fail(where, 'sprite id out of 0..511')
                    owner[sid] = where
                    cur = (sid, None if f[2] == 'none' else int(f[2], 16), [])
                    r['sprites'].append(cur)
                elif f[0] == 'frame':
                    w, h, ax, ay, ms = map(int, f[1:6])
                    if cur is None or w < 1 or h < 1 or ms < 1:
                        fail(where, 'frame needs a sprite above it, w, h, ms >= 1')
                    pts = [tuple(map(int, p.split(','))) for p in f[6:]]
                    cur[2].append((w, h, ax, ay, ms, pts))
                else:
                    fail(where, 'unknown line')
            except (ValueError, IndexError):
                fail(where, 'bad line: ' + line.strip())
    return res


def png(w, h, rows):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def build(rid, r):
    frames = [fr for s in r['sprites'] for fr in s[2]]
    width = max([128] + [fr[0] for fr in frames])
    places, x, y, rowh, boxes = {}, 0, 0, 0, []
    data = b''
    pal = r['palette'] or []
    data += struct.pack('>B', len(pal)) + b''.join(struct.pack('>i', c) for c in pal)
    data += struct.pack('>H', len(r['sprites']))
    for sid, colour, frs in r['sprites']:
        data += struct.pack('>HB', sid, len(frs))
        for k, (w, h, ax, ay, ms, pts) in enumerate(frs):
            rgba = (0, 0, 0, 0)
            if colour is not None:
                d = 0.8 if k % 2 else 1.0
                rgba = tuple(int((colour >> s & 255) * d) for s in (16, 8, 0)) + (255,)
            key = (w, h, rgba)
            if key not in places:
                if x + w > width:
                    x, y, rowh = 0, y + rowh, 0
                places[key] = (x, y)
                boxes.append((x, y, w, h, rgba))
                x, rowh = x + w, max(rowh, h)
            px, py = places[key]
            data += struct.pack('>BHHHHhhH', len(pts), px, py, w, h, ax, ay, ms)
            data += b''.join(struct.pack('>hh', a, b) for a, b in pts)
    height = max(1, y + rowh)
    rows = [bytearray(4 * width) for _ in range(height)]
    for bx, by, w, h, rgba in boxes:
        for j in range(by, by + h):
            rows[j][4 * bx:4 * (bx + w)] = bytes(rgba) * w
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(data)
    with open(os.path.join(OUT, '%d.png' % rid), 'wb') as f:
        f.write(png(width, height, rows))
    print('%d: %s%s' % (rid, '(palette) ' if pal else '', ' '.join(str(s[0]) for s in r['sprites'])))


def main():
    res = parse()
    for rid in ALWAYS:
        res.setdefault(rid, {'palette': None, 'sprites': []})
    want = [int(a) for a in sys.argv[1:]] or sorted(res)
    os.makedirs(OUT, exist_ok=True)
    for rid in want:
        build(rid, res.get(rid, {'palette': None, 'sprites': []}))


if __name__ == '__main__':
    main()
