#!/usr/bin/env python3
"""Writes the placeholder sounds: src/main/resources/snd/<id>.mid, tiny one-track MIDI files.
0 menu music, 1 level music, 8-10 hits, 11 option toggle, 12 cutscene."""
import os
import struct

SOUNDS = {
    0: [60, 64, 67, 72, 67, 64],
    1: [57, 60, 64, 60, 62, 65],
    8: [72],
    9: [48],
    10: [40],
    11: [84],
    12: [67, 72],
}


def track(notes, ticks=96):
    data = bytearray(b'\x00\xc0\x00')  # program 0
    for note in notes:
        data += bytes([0x00, 0x90, note, 0x60]) + bytes([ticks, 0x80, note, 0x40])
    data += b'\x00\xff\x2f\x00'
    return b'MTrk' + struct.pack('>I', len(data)) + bytes(data)


def main():
    out = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'snd')
    for sound_id, notes in SOUNDS.items():
        with open(os.path.join(out, '%d.mid' % sound_id), 'wb') as f:
            f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + track(notes))


if __name__ == '__main__':
    main()
