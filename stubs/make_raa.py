#!/usr/bin/env python3
"""Block-compressed map files ("RAA1", read by the native RAAReader).

  make_raa.py INPUT OUTPUT [--block-size N]   compress INPUT (e.g. a .map file)
  make_raa.py -d INPUT OUTPUT                 decompress back to the plain file

Format, all integers big-endian: "RAA1", uint32 block size B, uint64 uncompressed length L,
uint32 block count N = ceil(L/B), N+1 uint64 file offsets (block i spans off[i]..off[i+1]),
then N zlib streams of B uncompressed bytes each (the last one may be shorter).
"""
import argparse
import struct
import zlib

HEADER = struct.Struct(">4sIQI")


def compress(data, block_size):
    blocks = [zlib.compress(data[i:i + block_size], 9) for i in range(0, len(data), block_size)]
    offsets = [HEADER.size + 8 * (len(blocks) + 1)]
    for b in blocks:
        offsets.append(offsets[-1] + len(b))
    return (HEADER.pack(b"RAA1", block_size, len(data), len(blocks))
            + struct.pack(">%dQ" % len(offsets), *offsets) + b"".join(blocks))


def decompress(raw):
    magic, block_size, length, count = HEADER.unpack_from(raw)
    if magic != b"RAA1":
        raise SystemExit("not an RAA1 file")
    offsets = struct.unpack_from(">%dQ" % (count + 1), raw, HEADER.size)
    data = b"".join(zlib.decompress(raw[offsets[i]:offsets[i + 1]]) for i in range(count))
    if len(data) != length:
        raise SystemExit("length mismatch")
    return data


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument("input")
    ap.add_argument("output")
    ap.add_argument("-d", "--decompress", action="store_true")
    ap.add_argument("--block-size", type=int, default=65536)
    a = ap.parse_args()
    if not 0 < a.block_size <= 64 << 20:
        raise SystemExit("block size must be 1 .. 64 MiB")
    with open(a.input, "rb") as f:
        data = f.read()
    out = decompress(data) if a.decompress else compress(data, a.block_size)
    with open(a.output, "wb") as f:
        f.write(out)


if __name__ == "__main__":
    main()
