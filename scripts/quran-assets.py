#!/usr/bin/env python3
"""Builds the Quran reader's assets from the npm packages quran-json@3.1.2 (Uthmani verses,
chapter names) and quran-meta@6.0.17 (Hafs page and juz starts) into OUT/quran/:
surahs.json, quran-uthmani.txt ("surah|ayah|text" lines) and madani-pages.json. The output is
byte-for-byte the same on every run, so QuranCorpus.SHA256 and MushafPageMap.SHA256 name it."""
import json, os, re, subprocess, sys, tarfile

out = os.path.join(sys.argv[1], "quran")
files = [os.path.join(out, name) for name in ("surahs.json", "quran-uthmani.txt", "madani-pages.json")]
if all(os.path.isfile(path) for path in files):
    sys.exit(0)
packs = os.path.join(sys.argv[1], "npm")
os.makedirs(packs, exist_ok=True)
subprocess.run(["npm", "pack", "--silent", "--pack-destination", packs, "quran-json@3.1.2", "quran-meta@6.0.17"],
               check=True, stdout=subprocess.DEVNULL)

def member(tgz, name):
    with tarfile.open(os.path.join(packs, tgz)) as archive:
        return archive.extractfile(name).read().decode("utf-8")

chapters = json.loads(member("quran-json-3.1.2.tgz", "package/dist/quran.json"))
lists = member("quran-meta-6.0.17.tgz", "package/lib_cjs/lists/HafsLists.cjs")

def starts(name):
    """The list's global verse numbers (1-based), without the leading 0 and the closing 6237."""
    body = re.search(r"const %s = \[(.*?)\];" % name, lists, re.S).group(1)
    return [int(value) for value in re.findall(r"\d+", body)][1:-1]

first = []  # global number of each chapter's first verse
total = 0
for chapter in chapters:
    first.append(total + 1)
    total += len(chapter["verses"])

def reference(number):
    surah = max(i for i in range(114) if first[i] <= number)
    return [surah + 1, number - first[surah] + 1]

os.makedirs(out, exist_ok=True)
surahs = [{"number": c["id"], "name": c["name"], "transliteration": c["transliteration"], "ayahs": len(c["verses"])}
          for c in chapters]
with open(files[0], "w", encoding="utf-8", newline="\n") as f:
    json.dump({"surahs": surahs}, f, ensure_ascii=False, separators=(",", ":"))
with open(files[1], "w", encoding="utf-8", newline="\n") as f:
    for c in chapters:
        for verse in c["verses"]:
            f.write("%d|%d|%s\n" % (c["id"], verse["id"], verse["text"].strip()))
with open(files[2], "w", encoding="utf-8", newline="\n") as f:
    json.dump({"pages": [reference(n) for n in starts("PageList")], "juz": [reference(n) for n in starts("JuzList")]},
              f, separators=(",", ":"))
