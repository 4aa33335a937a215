#!/usr/bin/env python3
# Writes the game's resource files into src/main/resources from the readable sources beside this
# script: maze.txt (m0.dat..m3.dat), tables.txt (data.dat, data1.dat, g.dat, placeholder images),
# strings_en.txt (local_en.dat); the sounds are empty MIDI files. Run: python3 src/main/data/gen.py
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources')


def write(name, data):
    os.makedirs(os.path.dirname(os.path.join(OUT, name)), exist_ok=True)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def signed(values):
    return bytes(v & 255 for v in values)


# tables.txt: "key: values" lines; a key may repeat
tables = {}
for line in open(os.path.join(HERE, 'tables.txt')):
    if line.split('#')[0].strip():
        key, values = line.split('#')[0].split(':')
        tables.setdefault(key, []).append([int(v) if key != 'image' else v for v in values.split()])
one = lambda key: tables[key][0]

# maze.txt: the grid follows the first blank line; rows are padded to the width of the first row
grid = open(os.path.join(HERE, 'maze.txt')).read().split('\n\n', 1)[1].rstrip('\n').split('\n')
width = len(grid[0])
grid = [row.ljust(width) for row in grid]
cells = []
for row in grid:
    cells += [{'#': 3, '-': 4, '.': 1, 'o': 2}.get(c, 0) for c in row]
    cells += [0, 0] if row[0] != '#' and row[-1] != '#' else [3, 3]
at = lambda mark: next([row.index(mark), y] for y, row in enumerate(grid) if mark in row)
pellets = [(x, y) for y, row in enumerate(grid) for x, c in enumerate(row) if c == 'o']
points = [[0], [0, 0], at('-'), one('bonus-at-dots'), at('P'), one('text-rows'),
          [min(p[0] for p in pellets), max(p[0] for p in pellets), min(p[1] for p in pellets), max(p[1] for p in pellets)],
          [0] * 4, [0] * 4, [at(str(g))[0] for g in range(4)], [at(str(g))[1] for g in range(4)]]
maze = struct.pack('>BBH', width, len(grid), sum(c in (1, 2) for c in cells)) + bytes(sum(points, []))
maze += bytes(cells[i] << 4 | cells[i + 1] for i in range(0, len(cells), 2))
for level in range(4):
    write('m%d.dat' % level, maze)

# data.dat: 11 rows of 4 (directions), speed table 7 x 8, level table 21 x 8 stored column by column
levels = tables['level']
write('data.dat', signed([0] * 28 + one('dir-x') + one('dir-y') + one('ghost-dirs') + [0] * 4
                         + sum(tables['speed'], []) + [row[k] for k in range(8) for row in levels]))

# data1.dat: per maze the number of entry and exit routes, their lengths, then their waypoints
routes = [[r + [0, 0, 0] for r in tables[kind]] for kind in ('entry', 'exit')]
lengths = [[len(r) // 3 for r in rs] + [0] * (4 - len(rs)) for rs in routes]
write('data1.dat', signed([len(routes[0]), len(routes[1])] * 4 + lengths[0] * 4 + lengths[1] * 4
                          + sum(routes[0], []) * 4 + sum(routes[1], []) * 4))

# g.dat: 12 sprite offsets, then x, y, width, height of each of the 100 tiles of g.png
write('g.dat', signed(one('sprite-offsets')) + struct.pack('>400H', *one('tile') * 100))


# images: palette PNGs of one flat colour, or one per column band (kinds of cells of one sheet)
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


for name, w, h, colours in tables['image']:
    w, h, colours = int(w), int(h), colours.split(',')
    row = bytes([0] + [x * len(colours) // w for x in range(w)])
    write(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
          + chunk(b'PLTE', bytes.fromhex(''.join(colours))) + chunk(b'IDAT', zlib.compress(row * h, 9))
          + chunk(b'IEND', b''))

# sounds: MIDI files with one track that only ends
for i in range(8):
    write('snd/p%d.mid' % i, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\0\xff\x2f\0')

# local_en.dat: string count, array count, the strings, then each array's lines joined by '\n'
texts = {}
for line in open(os.path.join(HERE, 'strings_en.txt')):
    if line.strip() and not line.startswith('#'):
        key, text = line.rstrip('\n').split(' ', 1)
        texts[key] = text.replace('\\n', '\n')
count = lambda prefix: 1 + max(int(k[len(prefix):]) for k in texts if k[:len(prefix)] == prefix and k[len(prefix):].isdigit())
strings = [texts.get(str(i), '') for i in range(count(''))] + [texts.get('a%d' % i, '') for i in range(count('a'))]
write('local_en.dat', struct.pack('>hh', count(''), count('a'))
      + b''.join(struct.pack('>H', len(s)) + s.encode('ascii') for s in strings))
