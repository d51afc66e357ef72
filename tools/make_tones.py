#!/usr/bin/env python3
"""Writes the placeholder sounds of src/main/assets/sounds: each a short tone at its own pitch.

The recordings the app names are missing; these stand in for them so that each track can be heard.
Run from the project's root: python3 tools/make_tones.py
"""
import math, struct, wave

RATE = 8000
TONES = {"boarding_chime": 523.25, "gate_announcement": 587.33, "departure_bell": 659.25,
         "arrival_chime": 783.99, "security_beep": 880.0}

for name, pitch in TONES.items():
    with wave.open(f"src/main/assets/sounds/{name}.wav", "wb") as out:
        out.setnchannels(1)
        out.setsampwidth(2)
        out.setframerate(RATE)
        frames = int(RATE * 0.8)
        # A tone that fades out, so that it ends without a click.
        out.writeframes(b"".join(struct.pack("<h", int(12000 * (1 - i / frames) * math.sin(2 * math.pi * pitch * i / RATE)))
                                 for i in range(frames)))
