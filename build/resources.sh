#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources), run with Debian's aapt:
# puts the AARs' classes on the class path (target/classes), merges the app's, Capacitor's and the
# AARs' resources into one resource APK for Robolectric, and writes the libraries' R classes.
# Usage: build/resources.sh CAPACITOR_SRC_MAIN
set -euo pipefail
cap="$1"
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/assets" "$t/classes"

# Libraries before the libraries they depend on: with aapt1 the first -S that defines a resource wins.
order() {
  for a in "$t"/aar/*.aar; do
    n=$(basename "$a" .aar)
    case "$n" in
      media3-ui-*) r=1 ;; media3-*) r=2 ;; appcompat-*) r=3 ;; core-1*) r=9 ;; *) r=5 ;;
    esac
    echo "$r $n"
  done | sort | cut -d' ' -f2
}

res_dirs=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for n in $(order); do
  d="$t/aar-x/$n"
  mkdir -p "$d"
  unzip -q -o "$t/aar/$n.aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes" -x 'META-INF/*'; done
  [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ] || continue
  # aapt1 reads ids only in the <item type="id"> form.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
  # android:lStar (API 31) is unknown to the API 29 framework-res; it is put back into R below.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i '/android:lStar/d' {} +
  res_dirs+=(-S "$d/res")
  packages="$packages:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done

cp -r "$cap/assets/." "$t/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_dirs[@]}" -A "$t/assets" -J "$t/generated-sources/r" --extra-packages "$packages" \
  -F "$t/resources.apk"

# The app's R.java is the hand-written one: aapt's copy only checks that each pin holds.
gen="$t/generated-sources/r/tech/obbevel/tv/R.java"
mv "$gen" "$t/aapt-R.java"
python3 - "$t/aapt-R.java" src/main/java/tech/obbevel/tv/R.java "$t/generated-sources/r" <<'PY'
import os, re, sys
def ids(path):
    out, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m: out[(kind, m.group(1))] = int(m.group(2), 16)
    return out
made, written = ids(sys.argv[1]), ids(sys.argv[2])
wrong = [f'{k}.{n}: R.java {v:#x}, aapt {made.get((k, n), 0):#x}' for (k, n), v in written.items() if made.get((k, n)) != v]
if wrong: sys.exit('resource ids differ from R.java:\n' + '\n'.join(wrong))
# Put android:lStar (0x01010647) back into ColorStateListItem, keeping the indexes sorted.
LSTAR = 0x01010647
for root, _, files in os.walk(sys.argv[3]):
    for f in files:
        p = os.path.join(root, f)
        src = open(p, encoding='utf-8').read()
        m = re.search(r'int\[\] ColorStateListItem\s*=\s*\{([^}]*)\};', src)
        if not m or 'ColorStateListItem_android_lStar' in src: continue
        attrs = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(1))]
        pos = sum(1 for a in attrs if a < LSTAR)
        attrs.insert(pos, LSTAR)
        src = src[:m.start(1)] + ', '.join(f'0x{a:08x}' for a in attrs) + src[m.end(1):]
        src = re.sub(r'(int ColorStateListItem_\w+\s*=\s*)(\d+);',
                     lambda x: x.group(1) + str(int(x.group(2)) + (int(x.group(2)) >= pos)) + ';', src)
        src = src.replace('int ColorStateListItem_alpha', f'int ColorStateListItem_android_lStar={pos};\n        public static final int ColorStateListItem_alpha', 1)
        open(p, 'w', encoding='utf-8').write(src)
PY
