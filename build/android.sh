#!/usr/bin/env bash
# Does here what the Android build would: puts the AARs' classes on the class path, links the
# app's and the libraries' resources with Debian's aapt2 into target/resources.ap_ (read by
# Robolectric) and writes the R classes. Maven runs it in generate-sources, after the
# dependency plugin has listed the AARs in target/aars.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r

# framework-res.apk is API 29; AndroidX core names android:attr/lStar (API 31). A one-symbol
# "android" package supplies it at its real id.
if [ ! -f $T/lstar.apk ]; then
  mkdir -p $T/lstar/res/values
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
  cat > $T/lstar/res/values/public.xml <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
  aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk
fi

libs=()
pkgs=()
for aar in $(tr ':' ' ' < $T/aars.txt); do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $T/classes
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    fi
  fi
  [ -f "$dir/res.zip" ] && libs+=("$dir/res.zip")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1) $dir/R.txt")
  fi
done

rm -f $T/app-res.zip
aapt2 compile --dir src/main/res -o $T/app-res.zip
aapt2 link -I $FW -I $T/lstar.apk --manifest src/main/AndroidManifest.xml \
  "${libs[@]}" -R $T/app-res.zip --auto-add-overlay \
  -o $T/resources.ap_ --java $T/generated-sources/r --output-text-symbols $T/R.txt

# Each library's R holds its own symbols with the values the app's link gave them.
for entry in "${pkgs[@]}"; do
  set -- $entry
  out=$T/generated-sources/r/${1//.//}
  mkdir -p "$out"
  awk -v pkg="$1" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
    FNR == 1 { print "package " pkg ";\npublic final class R {" }
    ($2 " " $3) in val {
      if ($2 != t) { if (t != "") print "}"; t = $2; print "public static final class " t " {" }
      print "public static final " $1 " " $3 " = " val[$2 " " $3] ";"
    }
    END { if (t != "") print "}"; print "}" }' $T/R.txt "$2" > "$out/R.java"
done
