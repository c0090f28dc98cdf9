#!/usr/bin/env bash
# generate-sources step, run by exec-maven-plugin (see pom.xml); usage: build/aars.sh TARGET_DIR
# Maven puts no AAR on a class path, so this script:
#  1. unpacks each AAR's classes.jar and libs/*.jar: runtime AARs into target/classes,
#     test-only AARs into target/test-classes;
#  2. compiles src/main/AndroidManifest.xml + src/main/res + the runtime AARs' res/ with aapt 1
#     into target/resources.ap_, and writes the AARs' R classes into target/generated-sources/aapt;
#  3. tells Robolectric where the resources are (com/android/tools/test_config.properties).
# Inputs: TARGET/aar/{main,test}.txt, the AAR paths written by dependency:build-classpath.
set -euo pipefail
target=${1:-target}
work=$target/aar
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $framework ] ||
  { echo "aars.sh: needs the Debian packages aapt and android-framework-res" >&2; exit 1; }

# up to date: same AAR lists and no resource changed since the last run
if [ -f "$work/done" ] && [ -f "$target/resources.ap_" ] && [ -d "$target/classes/androidx" ] &&
   cat "$work/main.txt" "$work/test.txt" | cmp -s - "$work/done" &&
   [ -z "$(find src/main/AndroidManifest.xml src/main/res -newer "$work/done")" ]; then
  echo "aars.sh: AARs and resources up to date"; exit 0
fi

aars() { tr ':' '\n' < "$1" | grep '\.aar$' | sort || true; }
main_aars=$(aars "$work/main.txt")
test_aars=$(comm -13 <(echo "$main_aars") <(aars "$work/test.txt"))

# unpack AAR $1 under $work and its jars into class folder $2
unpack() {
  local dir=$work/$(basename "$1" .aar) jar
  rm -rf "$dir" && mkdir -p "$dir" "$2"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  # a class folder is no module: drop module descriptors (Kotlin's .kotlin_module files stay)
  rm -rf "$2/module-info.class" "$2/META-INF/versions"
}

# make an AAR's res/ acceptable to aapt 1 and Android 10's framework-res.apk
fix_res() {
  find "$1" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"/d' \
    -e 's#[[:space:]]*android:lStar="[^"]*"##g'
}

res=(-S src/main/res)   # src/main/res first: with several -S the first one wins
packages=()
for aar in $main_aars; do
  unpack "$aar" "$target/classes"
  dir=$work/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && { fix_res "$dir/res"; res+=(-S "$dir/res"); }
  # an AAR with symbols in R.txt needs its R class
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $test_aars; do
  unpack "$aar" "$target/test-classes"
done

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -I $framework \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$gen" -F "$target/resources.ap_"
# the given com.example.R is the app's R: drop the one aapt writes for the manifest's package
rm -f "$gen/com/hajjumrenew/app/R.java"

config=$target/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$config")"
echo "android_resource_apk=$(realpath "$target/resources.ap_")" > "$config"

cat "$work/main.txt" "$work/test.txt" > "$work/done"
echo "aars.sh: $(echo "$main_aars" | wc -w) runtime AARs, $(echo "$test_aars" | wc -w) test-only AARs, ${#packages[@]} R packages"
