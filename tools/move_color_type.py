#!/usr/bin/env python3
"""Gives colours the type number that R.java has for them (0x7f01) in a package made by aapt.

Debian's aapt puts attr at type 0x01 and refuses anything else there, so res/values/public.xml
pins colours at type 0x07. This swaps types 0x01 and 0x07 in resources.arsc: the two names in the
package's type-name pool and the id byte of their typeSpec and type chunks. References from XML
are not rewritten, so no XML in res/ refers to a colour.
Usage: move_color_type.py PACKAGE.ap_"""
import struct
import sys
import zipfile

FROM, TO = 0x07, 0x01


def move(arsc):
    data = bytearray(arsc)
    _, table_header, _, _ = struct.unpack_from("<HHII", data, 0)
    pos = table_header
    while pos < len(data):
        kind, header, size = struct.unpack_from("<HHI", data, pos)
        if kind == 0x0200:
            move_in_package(data, pos, header, size)
        pos += size
    return bytes(data)


def move_in_package(data, start, header, size):
    type_strings = struct.unpack_from("<I", data, start + 268)[0]
    offsets = start + type_strings + struct.unpack_from("<H", data, start + type_strings + 2)[0]
    first, other = offsets + 4 * (TO - 1), offsets + 4 * (FROM - 1)
    data[first:first + 4], data[other:other + 4] = data[other:other + 4], data[first:first + 4]
    pos = start + header
    while pos < start + size:
        kind, _, chunk = struct.unpack_from("<HHI", data, pos)
        if kind in (0x0201, 0x0202) and data[pos + 8] in (FROM, TO):
            data[pos + 8] = TO if data[pos + 8] == FROM else FROM
        pos += chunk


def main(path):
    with zipfile.ZipFile(path) as package:
        entries = [(info, package.read(info)) for info in package.infolist()]
    with zipfile.ZipFile(path, "w") as package:
        for info, content in entries:
            package.writestr(info, move(content) if info.filename == "resources.arsc" else content)


if __name__ == "__main__":
    main(sys.argv[1])
