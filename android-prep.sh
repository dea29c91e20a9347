#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  android-prep.sh TARGET_DIR LOCAL_REPO FRAMEWORK_RES_APK ANDROID_ALL_JAR USE_NEW_UI
#  1. unpacks every AAR listed in target/aars.txt (written by dependency:build-classpath, ':'-separated)
#     into target/unpacked-libs/<groupId initials>_<artifactId>_<version>/, the folder where the
#     android-maven-plugin lifecycle participant has put a placeholder classes.jar on the class path;
#  2. runs aapt over the app's res/ plus every AAR's res/: R.java for the app and for every AAR package
#     into target/generated-sources/r, and the binary resources APK target/resources.ap_ for Robolectric.
#     R.string.use_new_ui is USE_NEW_UI (the Maven property use.new.ui), laid over res/ from target/ui-res.
set -euo pipefail
target=$1; repo=${2%/}; frameworkres=$3; androidall=$4; newui=${5:-1}
base=$(cd "$(dirname "$0")" && pwd)
libs=$target/unpacked-libs; gen=$target/generated-sources/r
mkdir -p "$libs" "$gen"

# Debian's aapt (Android 10) only knows framework-res of API 29, and cannot read android-all 35's
# resources.arsc. AARs reference newer android: attrs (android:lStar, API 31). Build a stub "android"
# package holding the attrs newer than API 29 under their real ids (from android.R$attr of android-all).
stub=$target/android-attr-stub.apk
if [ ! -f "$stub" ] || [ "$androidall" -nt "$stub" ]; then
  sd=$target/android-attr-stub; rm -rf "$sd"; mkdir -p "$sd/res/values"
  echo '<manifest package="android"/>' > "$sd/AndroidManifest.xml"
  last=$(aapt dump resources "$frameworkres" | sed -n 's/.*spec resource 0x\(0101[0-9a-f]*\) android:attr.*/\1/p' | sort | tail -1)
  javap -constants -cp "$androidall" 'android.R$attr' |
    awk -v last=$((16#$last)) '/public static final int/ { v=$7; sub(/;/,"",v); if (v+0 > last) print $5, v }' > "$sd/attrs.txt"
  { echo '<resources>'; while read -r n v; do printf '<attr name="%s"/>\n<public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$n" "$v"; done < "$sd/attrs.txt"; echo '</resources>'; } > "$sd/res/values/attrs.xml"
  aapt package -f -x -M "$sd/AndroidManifest.xml" -S "$sd/res" -F "$stub"
fi

resargs=(); pkgs=()
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  rel=${aar#"$repo"/}; v=$(basename "$(dirname "$rel")"); a=$(basename "$(dirname "$(dirname "$rel")")")
  g=$(dirname "$(dirname "$(dirname "$rel")")")
  d=$libs/$(echo "$g" | tr '/' '\n' | cut -c1 | tr -d '\n')_${a}_${v}
  mkdir -p "$d"
  if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
    unzip -qo "$aar" -d "$d"
    # AAR values were written for aapt2; make them palatable to aapt 1:
    #  <id name=x/> -> <item type=id name=x/>;  no format= on (re)declared android: attrs
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' {} +
    fi
    touch "$d/.unpacked"
  else
    unzip -qo "$aar" classes.jar -d "$d"   # the participant resets it to an empty placeholder on every run
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resargs+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done < <(tr ':' '\n' < "$target/aars.txt")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

ui=$target/ui-res/values/use_new_ui.xml; mkdir -p "$(dirname "$ui")"
uixml="<resources><string name=\"use_new_ui\">$newui</string></resources>"
[ "$(cat "$ui" 2>/dev/null)" = "$uixml" ] || echo "$uixml" > "$ui"   # rewritten only when the value changes

apk=$target/resources.ap_
assetargs=(); [ -d "$base/src/main/assets" ] && assetargs=(-A "$base/src/main/assets")
if [ -f "$apk" ] && [ -f "$gen/R.stamp" ] && [ -z "$(find "$base/src/main/res" "${assetargs[@]:1}" "$base/src/main/AndroidManifest.xml" \
      "$target/aars.txt" "$stub" "$ui" -newer "$apk" | head -1)" ]; then
  echo "android-prep: resources up to date"; exit 0
fi
if ! aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$base/src/main/AndroidManifest.xml" -S "$target/ui-res" -S "$base/src/main/res" "${assetargs[@]}" "${resargs[@]}" \
    -I "$frameworkres" -I "$stub" -J "$gen" --extra-packages "$extra" -F "$apk" \
    2> "$target/aapt.log"; then
  grep -v 'beyond type entryCount' "$target/aapt.log" >&2; exit 1
fi
touch "$gen/R.stamp"
echo "android-prep: $((${#resargs[@]} / 2)) AAR res dirs, R.java for $(echo "$extra" | tr ':' '\n' | wc -l) AAR packages"
