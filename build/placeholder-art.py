#!/usr/bin/env python3
"""Makes the placeholder PNGs of src/main/res/drawable that stand on buttons, tabs and a control's states.

Not part of the build: the PNGs are committed, this only records how they were made. Each is one plain shape
(disc, rounded square, heart, star or arrow) in one colour; a button or tab without text of its own carries its word
cut out of the shape (solid inside an outline), so it still reads when the code tints the image one colour, and
the states of one control differ in shape (filled heart / outline heart, full / half / empty star).

Needs Pillow (Debian python3-pil) and DejaVu Sans Condensed Bold (Debian fonts-dejavu-extra).
Run from the project's root: /usr/bin/python3 build/placeholder-art.py
"""
import math
import os
from PIL import Image, ImageDraw, ImageFont

SIZE = 48           # pixels of each PNG, as the placeholders it replaces
SCALE = 4           # drawn this much larger, then scaled down for smooth edges
FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf"
OUT = "src/main/res/drawable"

# name: (colour, shape, word or None)
ICONS = {
    # tabs of the main screen
    "home_icon": ("#f2c43c", "disc", "Home"),
    "game_controller_ic": ("#65bf2f", "square", "Games"),
    "category_icon": ("#3cf2d3", "square", "Category"),
    "search_icon": ("#493cf2", "square", "Search"),
    "settings_icon": ("#4fbf2f", "square", "Settings"),
    # favourite: filled heart (favourite) and outline heart (not favourite, also the Favorites tab)
    "favorite_full_icon": ("#e53935", "heart", "Fav"),
    "favorite_outline_icon": ("#9e9e9e", "heart_outline", "Fav"),
    # tabs of the settings screen
    "dislay_settings": ("#f23c79", "square", "Screen"),
    "memory_card_ic": ("#4df23c", "square", "Card"),
    "metrics_ic": ("#3cb7f2", "square", "Metrics"),
    # toolbar buttons
    "ic_notification": ("#3cf2a5", "disc", "Bell"),
    "ic_user_2": ("#7c2fbf", "square", "Profile"),
    "ic_crown": ("#bf2fa2", "square", "Premium"),
    "back_icon": ("#bf2fad", "disc", "Back"),
    # other buttons without text
    "star_icon": ("#ffd54f", "disc", "Rate"),
    "delete_icon": ("#35bf2f", "square", "Delete"),
    "ic_more_hor": ("#ac2fbf", "disc", "More"),
    "ic_play": ("#bf582f", "disc", "Play"),
    "double_down_icon": ("#2f89bf", "disc", "Down"),
    "ic_sync": ("#f2d23c", "disc", "Sync"),
    # pad editor: size and opacity down / up, reset the selected dial, save (also on other save and add rows);
    # Save stands on a green button: a pale disc keeps its cut-out word readable
    "remove_ic": ("#f23c5c", "disc", "\u2212"),
    "add_ic": ("#2f59bf", "disc", "+"),
    "restore_ic": ("#c6f23c", "disc", "Reset"),
    "save_ic": ("#fff3e0", "disc", "Save"),
    # points right; the season history flips it to point left
    "arrow_right_icon": ("#a6f23c", "arrow", None),
    # rating stars: full, half and empty
    "star_full": ("#ffc107", "star", None),
    "half_star": ("#ff9800", "star_half", None),
    "star": ("#757575", "star_outline", None),
}


def heart(d, k, fill):
    """A heart of two discs over a triangle, scaled by [k] about its middle."""
    s = SIZE * SCALE

    def at(x, y):
        return s * (0.5 + k * (x - 0.5)), s * (0.55 + k * (y - 0.55))

    for cx in (0.28, 0.72):
        (x0, y0), (x1, y1) = at(cx - 0.27, 0.05), at(cx + 0.27, 0.59)
        d.ellipse([x0, y0, x1, y1], fill=fill)
    d.polygon([at(0.04, 0.42), at(0.96, 0.42), at(0.5, 0.95)], fill=fill)


def star(inset):
    """The five points of a star and the five between, [inset] pixels inside the full one."""
    s = SIZE * SCALE
    c, outer, inner = s / 2, s / 2 - inset * 1.6, s * 0.2 - inset * 0.6
    pts = []
    for i in range(10):
        r = outer if i % 2 == 0 else inner
        a = math.pi * i / 5 - math.pi / 2
        pts.append((c + r * math.cos(a), c + s * 0.04 + r * math.sin(a)))
    return pts


def word_mask(word, width, height):
    """[word] in white on black, as wide as [width] and with capitals at most [height] pixels tall (letters
    of long words stand up to a third taller than the font draws them, to stay readable); and the height of
    its capitals, which the word is centred by (descenders hang below)."""
    f = ImageFont.truetype(FONT, 64 * SCALE)
    left, _, right, _ = f.getbbox(word)
    _, top, _, base = f.getbbox("H")
    m = Image.new("L", (right - left, f.getbbox("gy")[3] - top), 0)
    ImageDraw.Draw(m).text((-left, -top), word, font=f, fill=255)
    k = min(width * SCALE / m.width, height * SCALE / (base - top))
    hk = min(height * SCALE / (base - top), k * 1.35)
    return m.resize((round(m.width * k), round(m.height * hk)), Image.LANCZOS), (base - top) * hk


def make(colour, shape, word):
    s = SIZE * SCALE
    mask = Image.new("L", (s, s), 0)
    d = ImageDraw.Draw(mask)
    if shape == "disc":
        d.ellipse([0, 0, s - 1, s - 1], fill=255)
    elif shape == "square":
        d.rounded_rectangle([0, 0, s - 1, s - 1], radius=10 * SCALE, fill=255)
    elif shape == "arrow":
        d.polygon([(s * 0.15, s * 0.08), (s * 0.92, s * 0.5), (s * 0.15, s * 0.92)], fill=255)
    elif shape in ("heart", "heart_outline"):
        heart(d, 1, 255)
        if shape == "heart_outline":
            heart(d, 0.75, 0)
    elif shape in ("star", "star_half", "star_outline"):
        d.polygon(star(0), fill=255)
        if shape != "star":
            d.polygon(star(3.5 * SCALE), fill=0)
        if shape == "star_half":
            half = Image.new("L", (s, s), 0)
            ImageDraw.Draw(half).polygon(star(0), fill=255)
            mask.paste(255, (0, 0, s // 2, s), half.crop((0, 0, s // 2, s)))
    if word:
        # solid letters inside an outline, cut-out letters in a filled shape
        width, height = {"disc": (40, 13), "square": (43, 15), "heart": (28, 12), "heart_outline": (24, 10)}[shape]
        if len(word) == 1:  # a sign (+, −) stands larger than a word's letters
            height *= 2.4
        w, cap = word_mask(word, width, height)
        y = round(s * (0.47 if shape.startswith("heart") else 0.5) - cap / 2)
        mask.paste(255 if shape == "heart_outline" else 0, ((s - w.width) // 2, y), w)
    mask = mask.resize((SIZE, SIZE), Image.LANCZOS)
    img = Image.new("RGBA", (SIZE, SIZE), colour)
    img.putalpha(mask)
    return img


if __name__ == "__main__":
    if not os.path.exists(FONT):
        raise SystemExit(FONT + " is missing: apt-get install fonts-dejavu-extra")
    for name, (colour, shape, word) in ICONS.items():
        make(colour, shape, word).save(os.path.join(OUT, name + ".png"), optimize=True)
