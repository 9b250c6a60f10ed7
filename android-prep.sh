#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) right after maven-dependency-plugin
# has copied the AARs into target/aar/main and target/aar/test.  Usage: android-prep.sh [JAVA_HOME]
#  1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test AARs): kotlinc and surefire then see them with no classpath setting;
#  2. runs Debian's aapt over src/main/res plus the res/ of every main AAR -> target/resources.ap_,
#     and R.java for the app and for each AAR's package (--extra-packages), compiled into target/classes;
#  3. writes target/test-classes/com/android/tools/test_config.properties, which tells Robolectric
#     where the manifest and the compiled resources are.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
javac=${1:+$1/bin/}javac
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk   # Android 10 (API 29) framework
if ! command -v aapt >/dev/null || [ ! -f $framework ]; then
  echo "android-prep.sh: run: apt-get install -y aapt android-framework-res" >&2; exit 1
fi

rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for scope in main test; do
  if [ $scope = main ]; then dest=$t/classes; else dest=$t/test-classes; fi
  for aar in "$t/aar/$scope"/*.aar; do
    x=$t/aar/x/$(basename "$aar" .aar)
    mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do unzip -q -o "$jar" -d "$dest"; done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    if [ $scope = main ] && [ -d "$x/res" ]; then
      # Old aapt: it knows <item type="id" name=".."/> but not <id name=".."/>; and android:lStar
      # (API 31, in androidx.core's ColorStateListItem) is missing from the API 29 framework, so it
      # becomes a private attr whose R field keeps the same name (ColorStateListItem_android_lStar).
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id #<item type="id" #g; s#</id>#</item>#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
      res+=(-S "$x/res")
    fi
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework --extra-packages "$(printf '%s\n' "${packages[@]}" | grep . | sort -u | paste -sd:)" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
"$javac" -nowarn -encoding UTF-8 -d "$t/classes" $(find "$t/generated-sources/r" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.bratenex
PROPS
