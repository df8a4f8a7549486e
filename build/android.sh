#!/bin/sh
# Unpacks the AndroidX AARs onto the class path, links the resources with Debian's aapt
# (R classes with final ids, target/resources.ap_ for Robolectric) and copies src/main/java,
# less the files on not-yet-built.txt, to target/build-src for the compilers.
set -e
T=target
mkdir -p $T/aar $T/classes $T/test-aar-classes $T/generated-sources/r
RES="-S src/main/res"
PKGS="com.alnoro.wrenda.commonlibrary:com.jallator.shippingaddress:com.zalrolix.mydeaslib"
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar)
  d=$T/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    case "$n" in
      monitor-*|espresso-*) out=$T/test-aar-classes ;;
      *) out=$T/classes ;;
    esac
    # unzip exits 11 when a jar has no META-INF to leave out
    [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" -d $out -x 'META-INF/*' || [ $? -eq 11 ]; }
  fi
  case "$n" in monitor-*|espresso-*) continue ;; esac
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" \
  -M src/main/AndroidManifest.xml -A src/main/assets $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
rm -rf $T/build-src
mkdir -p $T/build-src
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) > $T/all-sources.txt
grep -v '^\s*$' not-yet-built.txt | sort > $T/excluded.txt || true
comm -23 $T/all-sources.txt $T/excluded.txt > $T/built-sources.txt
(cd src/main/java && tar cf - -T ../../../$T/built-sources.txt) | tar xf - -C $T/build-src
