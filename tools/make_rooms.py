#!/usr/bin/env python3
"""Writes src/main/resources/room2.dat and map2.dat, the 30 rooms in their plainest working form.

Each room has a floor on every band (collision rows 5, 10, 15, 20), two lifts that stop at all four
bands, a wall at columns 0 and 39 but for the door openings, robots between the lifts, a terminal
(pickup 0) by the first door and searchable pickups on the floors; 128 of those in all.
A few rooms hold a chaser (type 6) and a few a vertical flyer (type 7 with floor row 2).
Run: python3 tools/make_rooms.py
"""
import os
import struct

# (left door, right door) per room: 'U' upper, 'L' lower, None a wall
DOORS = ["UL", "LL", "LL", "UU", "UU", "UU", "L-", "U-", "UU", "LL", "UL", "UL", "L-", "UU", "LL",
         "UU", "L-", "UL", "UL", "UU", "UU", "UL", "UU", "U-", "-U", "UU", "LU", "LL", "LL", "LL"]
ROBOT_TYPES = [0, 1, 2, 3, 4, 5, 7]
# Rooms with a chaser on band 2, where no ground robot walks. Its moves read the collision cells
# under and beside it, so there the bottom floor has no gaps, the door walls leave open only the row
# above the floor that the player's steps test, and the lifts wait at the bottom.
CHASERS = [4, 10, 21]
# Rooms with a vertical flyer between the two floors of a band with no door, left of lift 1
FLYERS = [3, 15, 24]
# (band, x tile) of the searchable pickups, taken in turn
SPOTS = [(0, 16), (1, 34), (2, 18), (3, 33), (1, 19), (2, 34), (0, 33), (3, 15)]


def band_of(room, door):
    if door == "-":
        return None
    if room == 6:
        return 3  # the exit door stands on the band-3 floor
    return room % 2 + (2 if door == "L" else 0)


def room(r):
    left, right = band_of(r, DOORS[r][0]), band_of(r, DOORS[r][1])
    door = left if left is not None else right  # the band of the first door
    lifts = [6 + r % 5, 26 + r % 3]
    # collision map: walls (type 0) at the sides, floors (type 3) with gaps for the lifts
    walls = []
    for col, band in ((0, left), (39, right)):
        if band is None:
            walls.append((col, 0, 20))
        else:
            walls += [(col, 0, 5 * band + (3 if r in CHASERS else 0)), (col, 5 * band + 5, 20)]
    floors = []
    for band in range(4):
        row, start = 5 * (band + 1), 0
        for x in lifts if band < 3 or r not in CHASERS else []:
            floors.append((row, start, x - 1))
            start = x + 3
        floors.append((row, start, 39))
    runs = walls + floors
    col_data = struct.pack(">I", len(walls) << 18 | len(floors)) + bytes(b for run in runs for b in run)

    # map: header, background, lifts, robots, pickups
    pickups = []
    if r != 6:
        pickups.append((0, 5 * (door + 1), 4 if left is not None else 34))  # the terminal
        for k in range(5 if r < 13 else 4):
            band, x = SPOTS[(r + k) % len(SPOTS)]
            pickups.append((1 + (r + k) % 9, 5 * (band + 1), x))
    robots = []
    for k in range(1 + r % 3):
        kind = ROBOT_TYPES[(r + k) % len(ROBOT_TYPES)]
        # the first robot guards the band of the first door, away from the door and the lifts
        band = (door + k) % 4
        start, end = lifts[0] + 5, lifts[1] - 6
        # a horizontal type 7 takes its height from the start field
        robots.append((kind, 5 * (band + 1), start, end, 5 * (band + 1) - 1 if kind == 7 else start + 2))
    if r in CHASERS:
        # at y 120, clear of the floors above and below in the three rows it tests
        robots.append((6, 12, lifts[0] + 5, lifts[1] - 6, lifts[0] + 8))
    if r in FLYERS:
        band = (door + 2) % 4
        # from under the band's upper floor (row 5 * band) down to its own floor
        robots.append((7, 2, 5 * band + 1, 5 * band + 5, lifts[1] - 4))
    header = ((0 if left is None else left) << 24 | (0 if right is None else right) << 21
              | len(lifts) << 18 | len(robots) << 14 | len(pickups) << 10)
    data = struct.pack(">I", header)
    data += bytes(1 + (x + y) % 4 for y in range(4) for x in range(8))
    for k, x in enumerate(lifts):
        # both wait at the bottom stop in room 6, the way to the exit door, and with a chaser
        data += struct.pack(">H", x << 8 | (3 if r == 6 or r in CHASERS else (r + k) % 4) << 6 | 3 << 4 | 0xF)
    for kind, row, start, end, x in robots:
        data += struct.pack(">I", kind << 27 | row << 22 | start << 16 | end << 10 | x << 4)
    for frame, row, x in pickups:
        data += struct.pack(">H", frame << 12 | row << 7 | x << 1)
    return col_data, data, len(pickups) - (r != 6)


def table(records):
    # entry i holds the distance from its own end to record i
    out, pos = b"", 2 * len(records)
    for i, rec in enumerate(records):
        out += struct.pack(">h", pos - (2 * i + 2))
        pos += len(rec)
    return out + b"".join(records)


rooms = [room(r) for r in range(30)]
assert sum(n for _, _, n in rooms) == 128
res = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
with open(os.path.join(res, "room2.dat"), "wb") as f:
    f.write(table([c for c, _, _ in rooms]))
with open(os.path.join(res, "map2.dat"), "wb") as f:
    f.write(table([m for _, m, _ in rooms]))
