#!/usr/bin/env python3
"""Builds the level maps /res/52..61, the backdrops /res/62..64 and the tileset images from
tools/maps/<id>.txt, in the byte layout TileMap.load reads. Run: python3 tools/maps.py

Source lines (values are the game's ids; the generator stores their key-table index):
  rows ... end              tile rows, one char a cell (legend below); "N <row>" repeats a row N
                            times; short rows are padded with '.'
  seg x0 y0 x1 y1 sx sy exit arg in out   segment: cells, spawn px, exit kind/arg, cutscenes
  obj kind x y param orient mask          object (px; mask bit n = lives in segment n)
  item anim x y mask                      item with an animation (97/11 are platforms)
  trig x1 y1 x2 y2 text cut               trigger rectangle (px), hint text (0 none), cutscene
  cut                                     starts the next cutscene (numbered from 0)
  scene text card dur sprites player      a scene of the last cutscene (card -1 = none)
  edge a b c d | part anim x0 y0 x1 y1 start dur fade active
  fade level start up hold down mode | sound id time
"""
import os
import re
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, '..', 'src', 'main', 'resources', 'res')
KEYS = os.path.join(HERE, '..', 'src', 'main', 'java', 'unnamed', 'KeyTables.java')

# char: (cell id, flags); flags: 1 wall, 4 solid for sweep, 8 ground
LEGEND = {'.': (0, 0), '#': (1, 8), '|': (2, 1), '=': (3, 8), '~': (4, 0), 'o': (5, 0), '*': (6, 0)}

# tileset: colours of cells 1..6 (cell 0 stays transparent)
TILESETS = {
	14: (0x6b8e23, 0x707070, 0xa0c050, 0x3c6e8c, 0x5a7890, 0x7890a8),
	34: (0x8b5a2b, 0x5a5a64, 0xc08040, 0x306060, 0x604838, 0x806050),
	39: (0xc0c0d0, 0x4a5a7a, 0xe8e8f0, 0x90a0c0, 0x485870, 0x687890),
	40: (0xb08850, 0x806040, 0xd0b070, 0x60a040, 0x907860, 0xa89070),
	66: (0x507040, 0x4a4038, 0x80a060, 0x2060a0, 0x384830, 0x506040),
	141: (0x604870, 0x383040, 0x9070a0, 0xa03030, 0x403050, 0x584868),
}


def table(name):
	src = open(KEYS).read()
	body = re.search(name + r'\s*=\s*new short\[\]\s*\{([^}]*)\}', src).group(1)
	return [int(v) for v in re.findall(r'-?\d+', body)]


SPRITE_IDS, TEXT_IDS, OBJECT_KINDS, SOUND_IDS = (table(n) for n in ('spriteIds', 'textIds', 'objectKinds', 'soundIds'))


def index(tab, value, what):
	if value not in tab:
		sys.exit('%s %d is not in the key table' % (what, value))
	return tab.index(value)


def png(path, w, h, pixels):
	raw = b''.join(b'\0' + bytes(pixels[y * w * 4:(y + 1) * w * 4]) for y in range(h))

	def chunk(kind, data):
		return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
	with open(path, 'wb') as f:
		f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
				+ chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def tileset(tid, colours):
	px = [0] * (64 * 8 * 4)
	for t, c in enumerate(colours, 1):
		for y in range(8):
			for x in range(8):
				# a darker rim so single cells are told apart
				k = 0.75 if x in (0, 7) or y in (0, 7) else 1
				o = (y * 64 + t * 8 + x) * 4
				px[o:o + 4] = [int((c >> 16 & 255) * k), int((c >> 8 & 255) * k), int((c & 255) * k), 255]
	png(os.path.join(RES, '%d.png' % tid), 64, 8, px)


def build(path):
	rows, segs, objs, items, trigs, cuts = [], [], [], [], [], []
	in_rows = False
	for n, line in enumerate(open(path), 1):
		line = line.rstrip('\n')
		if in_rows:
			if line.strip() == 'end':
				in_rows = False
				continue
			m = re.match(r'(\d+) (.*)$', line)
			rows += [m.group(2)] * int(m.group(1)) if m else [line]
			continue
		line = line.split(' #', 1)[0].strip()
		if not line or line.startswith('#'):
			continue
		word, *v = line.split()
		v = [int(x) for x in v]
		if word == 'rows':
			in_rows = True
		elif word == 'seg':
			segs.append(v)
		elif word == 'obj':
			objs.append([index(OBJECT_KINDS, v[0], 'kind')] + v[1:])
		elif word == 'item':
			items.append([index(SPRITE_IDS, v[0], 'animation')] + v[1:])
		elif word == 'trig':
			trigs.append(v[:4] + [index(TEXT_IDS, v[4], 'text'), v[5]])
		elif word == 'cut':
			cuts.append([])
		elif word == 'scene':
			cuts[-1].append({'head': v, 'edge': [], 'part': [], 'fade': [], 'sound': []})
		elif word in ('edge', 'part', 'fade', 'sound'):
			cuts[-1][-1][word].append(v)
		else:
			sys.exit('%s:%d: unknown line %r' % (path, n, word))
	w, h = max(len(r) for r in rows), len(rows)
	cells = [LEGEND[c] for r in rows for c in r.ljust(w, '.')]
	out = struct.pack('>Bhh BB', 0, w, h, 0, 0) + bytes(c[0] for c in cells) + b'\0\0' + bytes(c[1] for c in cells)
	for count, recs, width in ((len(objs), objs, 6), (len(items), items, 4), (len(segs), segs, 10), (len(trigs), trigs, 6)):
		out += struct.pack('>B', count)
		for r in recs:
			assert len(r) == width, r
			out += struct.pack('>%dh' % width, *r)
	out += struct.pack('>BB', 0, len(cuts))
	for cut in cuts:
		out += struct.pack('>B', len(cut))
		for s in cut:
			text, card, dur, sprites, player = s['head']
			out += struct.pack('>hhhbbB', index(TEXT_IDS, text, 'text'), index(SPRITE_IDS, card, 'card'), dur, sprites, player, len(s['edge']))
			for e in s['edge']:
				out += struct.pack('>4h', *e)
			out += struct.pack('>B', len(s['part']))
			for p in s['part']:
				out += struct.pack('>8h?', index(SPRITE_IDS, p[0], 'part'), *p[1:8], p[8])
			out += struct.pack('>B', len(s['fade']))
			for f in s['fade']:
				out += struct.pack('>B4hi', *f)
			out += struct.pack('>b', len(s['sound']))
			for snd in s['sound']:
				out += struct.pack('>hh', index(SOUND_IDS, snd[0], 'sound'), snd[1])
	return out


def main():
	os.makedirs(RES, exist_ok=True)
	for tid, colours in TILESETS.items():
		tileset(tid, colours)
	src = os.path.join(HERE, 'maps')
	for name in sorted(os.listdir(src)):
		if name.endswith('.txt'):
			with open(os.path.join(RES, name[:-4]), 'wb') as f:
				f.write(build(os.path.join(src, name)))


if __name__ == '__main__':
	main()
