#!/usr/bin/env python3
"""Builds the shipped data from src/main/sql/FELData.sql.

usage: make-data.py SQL ASSETS_DIR SERVER_DIR [RAW_DIR]

- ASSETS_DIR/FELData.db: the word database (WordDatabase copies it out of the assets).
- Media packs, one image and one sound for every media id, in the format ResourcePack.readEntries
  reads: 8 hex digits entry count; per entry the id as 3 lowercase base-26 letters (space padded)
  and its offset from the start of the file as 8 hex digits, in ascending order; then the data.
  An entry runs to the next offset, the last one to the end of the file.
  - level 0 (categories):   ASSETS_DIR/data.jpg, data.mp3          (DataSourceBuilder); data.jpg also has
                            an image for every game type (the main screen's game items, ids 1-7), data.mp3
                            a tone for each phoneme and sample id of the Phonemes.xml in SQL's ../assets (the phoneme help)
  - level 1 (shipped):      RAW_DIR/resa.jpg, resb.mp3             (RawResourceFiles), only when RAW_DIR is given
  - levels 2, 3 (download): SERVER_DIR/download/dataN_1.jpg, .mp3  with .MD5 sidecars (ManifestFetcher names)
- SERVER_DIR/download/check_download.php: the test file CheckMediafilesDialog fetches.
Images are 64x64 PNGs with one solid shape (circle, square or triangle) in a colour of their own;
sounds are 0.3 s WAV tones, a pitch per id (phonemes' above words'). The output does not change between runs.
"""
import colorsys
import hashlib
import math
import os
import sqlite3
import struct
import sys
import zlib
from xml.etree import ElementTree


def png(mid):
    size = 64
    hue = (mid * 0.61803398875) % 1.0
    r, g, b = (int(c * 255) for c in colorsys.hsv_to_rgb(hue, 0.85, 0.9))
    shape = mid % 3
    rows = []
    for y in range(size):
        row = bytearray([0])
        for x in range(size):
            if shape == 0:
                inside = (x - 31.5) ** 2 + (y - 31.5) ** 2 <= 28 ** 2
            elif shape == 1:
                inside = 6 <= x < 58 and 6 <= y < 58
            else:
                inside = 6 <= y < 58 and abs(x - 31.5) <= (y - 6) / 2
            row += bytes((r, g, b, 255)) if inside else bytes((255, 255, 255, 255))
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))


def wav(mid, phonemes=()):
    rate, count = 8000, 2400
    freq = 1300 + phonemes.index(mid) * 20 if mid in phonemes else 300 + (mid % 24) * 40
    samples = bytes(128 + int(100 * math.sin(2 * math.pi * freq * i / rate)) for i in range(count))
    return (b'RIFF' + struct.pack('<I', 36 + count) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', count) + samples)


def key(mid):
    if not 0 <= mid < 26 ** 3:
        raise ValueError('media id %d does not fit 3 letters' % mid)
    return ''.join(chr(ord('a') + mid // 26 ** p % 26) for p in (2, 1, 0))


def pack(ids, make):
    ids = sorted(ids)
    blobs = [make(i) for i in ids]
    offset = 8 + 11 * len(ids)
    header = '%08x' % len(ids)
    for i, blob in zip(ids, blobs):
        header += key(i).rjust(3) + '%08x' % offset
        offset += len(blob)
    return header.encode('ascii') + b''.join(blobs)


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def main(sql, assets, server, raw=None):
    db = os.path.join(assets, 'FELData.db')
    os.makedirs(assets, exist_ok=True)
    if os.path.exists(db):
        os.remove(db)
    con = sqlite3.connect(db)
    with open(sql, encoding='utf-8') as f:
        con.executescript(f.read())
    con.commit()
    levels = {}
    for mid, level in con.execute('SELECT MediaID, LevelDifficulty FROM Media'):
        levels.setdefault(level, []).append(mid)
    games = [g for (g,) in con.execute('SELECT DISTINCT GameType FROM Games')]
    con.close()

    write(os.path.join(assets, 'data.jpg'), pack(levels.get(0, []) + games, png))
    xml = os.path.join(os.path.dirname(sql), os.pardir, 'assets', 'Phonemes.xml')
    phonemes = [int(p.get('id')) for p in ElementTree.parse(xml).iter() if p.tag in ('phoneme', 'sample')]
    write(os.path.join(assets, 'data.mp3'), pack(levels.get(0, []) + phonemes, lambda mid: wav(mid, phonemes)))
    if raw:
        write(os.path.join(raw, 'resa.jpg'), pack(levels.get(1, []), png))
        write(os.path.join(raw, 'resb.mp3'), pack(levels.get(1, []), wav))
    download = os.path.join(server, 'download')
    for level in (2, 3):
        for ext, make in (('jpg', png), ('mp3', wav)):
            name = os.path.join(download, 'data%d_1.%s' % (level, ext))
            data = pack(levels.get(level, []), make)
            write(name, data)
            write(name + '.MD5', hashlib.md5(data).hexdigest().encode('ascii'))
    write(os.path.join(download, 'check_download.php'), b'FEL\n')


if __name__ == '__main__':
    if len(sys.argv) not in (4, 5):
        sys.exit(__doc__)
    main(*sys.argv[1:])
