#!/usr/bin/env python3
"""Write the built-in click sounds to src/main/res/raw/ as mono 16-bit PCM WAV files.

Each sound is made at 44100 Hz (<name>44_wav.wav) and 48000 Hz (<name>48_wav.wav).
Only the standard library is used and the noise is seeded, so the output is the same
on every run. Usage: python3 tools/make-wavs.py [output-dir]
"""
import math
import os
import random
import struct
import sys
import wave

RATES = {"44": 44100, "48": 48000}
PEAK = 0.8


class Noise:
    """Seeded white noise in -1 .. 1 (random.random() is reproducible for a given seed)."""

    def __init__(self, seed):
        self.rng = random.Random(seed)

    def next(self):
        return 2.0 * self.rng.random() - 1.0


def decay(t, tau):
    return math.exp(-t / tau)


def base(rate):
    # low thump: a cosine whose pitch falls from 120 Hz to 50 Hz
    n = int(0.150 * rate)
    out, phase = [], 0.0
    for i in range(n):
        t = i / rate
        freq = 50.0 + 70.0 * math.exp(-t / 0.025)
        out.append(math.cos(phase) * decay(t, 0.040))
        phase += 2.0 * math.pi * freq / rate
    return out


def snare(rate):
    # noise burst with a little 190 Hz body
    noise = Noise(2)
    n = int(0.150 * rate)
    out = []
    for i in range(n):
        t = i / rate
        body = 0.3 * math.cos(2.0 * math.pi * 190.0 * t) * decay(t, 0.020)
        out.append((0.7 * noise.next() + body) * decay(t, 0.035))
    return out


def hihat(rate):
    # short high noise: the difference of two noise samples removes the low part
    noise = Noise(15)
    n = int(0.060 * rate)
    out, last = [], 0.0
    for i in range(n):
        t = i / rate
        cur = noise.next()
        out.append(0.5 * (cur - last) * decay(t, 0.012))
        last = cur
    return out


def tone(freq, length, tau):
    def make(rate):
        n = int(length * rate)
        return [math.cos(2.0 * math.pi * freq * i / rate) * decay(i / rate, tau) for i in range(n)]
    return make


def mute(rate):
    return [0.0] * int(0.050 * rate)


SOUNDS = {
    "base": base,
    "snare": snare,
    "hihat": hihat,
    "claves": tone(2500.0, 0.080, 0.015),
    "woodblock_high": tone(1200.0, 0.100, 0.025),
    "sticks": tone(4000.0, 0.050, 0.006),
    "mute": mute,
}


def to_pcm(samples, rate):
    # scale to PEAK and fade out the last 5 ms so the clip ends at zero
    top = max((abs(s) for s in samples), default=0.0)
    gain = PEAK / top if top > 0.0 else 0.0
    fade = int(0.005 * rate)
    n = len(samples)
    frames = bytearray()
    for i, s in enumerate(samples):
        if i >= n - fade:
            s *= (n - 1 - i) / fade
        v = int(round(s * gain * 32767.0))
        frames += struct.pack("<h", max(-32768, min(32767, v)))
    return bytes(frames)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    out_dir = sys.argv[1] if len(sys.argv) > 1 else os.path.normpath(
        os.path.join(here, "..", "src", "main", "res", "raw"))
    os.makedirs(out_dir, exist_ok=True)
    for name, make in SOUNDS.items():
        for suffix, rate in RATES.items():
            path = os.path.join(out_dir, "%s%s_wav.wav" % (name, suffix))
            with wave.open(path, "wb") as w:
                w.setnchannels(1)
                w.setsampwidth(2)
                w.setframerate(rate)
                w.writeframes(to_pcm(make(rate), rate))
            print(path)


if __name__ == "__main__":
    main()
