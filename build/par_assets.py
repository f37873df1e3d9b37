#!/usr/bin/env python3
"""Writes the four irradiance coefficient grids that BatteryOptimization reads from its assets
(get_nasa_parameters): direct_A.par, direct_x.par, diffuse_A.par, diffuse_x.par.

Format as the code reads it: raw big-endian IEEE-754 float32, no header, one value per 1 degree
cell, row = floor(lat + 90) from the south pole, 360 columns col = floor(lon + 180) from -180 east,
plus one more row so lat = +90 is covered (181 * 360 + 1 values, 260,644 bytes each).

Each file holds one constant everywhere (the plainest working form):
  direct_A 0.7 and direct_x 0.678 - the values the code falls back to without the files;
  diffuse_A 0.01 (scaled by 100 or 1000 in the code) and diffuse_x 1.0 - a small diffuse part,
  so the diffuse and total figures differ (an integer exponent keeps cos^x defined).
Usage: par_assets.py OUTPUT_DIR   (run by build/resources.sh into the build dir's assets/)"""
import os, struct, sys

VALUES = {'direct_A.par': 0.7, 'direct_x.par': 0.678, 'diffuse_A.par': 0.01, 'diffuse_x.par': 1.0}
CELLS = 181 * 360 + 1

out = sys.argv[1] if len(sys.argv) > 1 else 'assets'
os.makedirs(out, exist_ok=True)
for name, value in VALUES.items():
    with open(os.path.join(out, name), 'wb') as f:
        f.write(struct.pack('>f', value) * CELLS)
