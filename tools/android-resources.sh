#!/usr/bin/env bash
# Does the Android build's resource step for Maven (see pom.xml): unpacks the AARs that
# maven-dependency-plugin copied to target/aar/{main,test}, puts their classes on the class
# paths (target/classes, target/test-classes), rewrites the aapt2-only forms of their resources
# for Debian's aapt v1, packs the app's manifest, res/ and assets/ (plus the movie transition
# shaders taken from the npm package gl-transitions and the call page's LiveKit client from the
# npm package livekit-client) with theirs into
# target/resources.apk and writes the libraries' R classes (the app keeps its own R.java).
# Robolectric finds the manifest and the APK through com/android/tools/test_config.properties.
set -euo pipefail
base=$1
target=$2
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/aapt
unpacked=$target/aar-unpacked
rm -rf "$gen" "$unpacked"
mkdir -p "$gen" "$unpacked" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=()
packages=()
for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir" -x 'jni/*'
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#android:lStar=#android_lStar=#g' {} +
      if [ "$scope" = main ]; then
        res_dirs+=(-S "$dir/res")
        [ -n "$pkg" ] && packages+=("$pkg")
      fi
    fi
  done
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# The movie maker's transition shaders come from the npm package gl-transitions: tools/gl-transitions.js
# writes the ones transitions.json lists into a second assets folder.
shaders=$target/gl-transitions
rm -rf "$shaders"
mkdir -p "$shaders"
npm pack --silent --prefer-offline --pack-destination "$shaders" gl-transitions@1.71.0 >/dev/null
tar xzf "$shaders/gl-transitions-1.71.0.tgz" -C "$shaders"
node "$base/tools/gl-transitions.js" "$shaders/package" "$base/src/main/assets/movie/transitions.json" "$shaders/assets"
assets+=(-A "$shaders/assets")
# PhotoCallWebRoom serves photo-call/livekit-client.umd.js: the served npm package's browser build.
livekit=$target/livekit-client
rm -rf "$livekit"
mkdir -p "$livekit/assets/photo-call"
npm pack --silent --prefer-offline --pack-destination "$livekit" livekit-client@2.25.0 >/dev/null
tar xzf "$livekit/livekit-client-2.25.0.tgz" -C "$livekit" package/dist/livekit-client.umd.js package/LICENSE
mv "$livekit/package/dist/livekit-client.umd.js" "$livekit/assets/photo-call/"
mv "$livekit/package/LICENSE" "$livekit/assets/photo-call/livekit-client.LICENSE"
assets+=(-A "$livekit/assets")
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay -0 mp3 \
  -M "$manifest" -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" ${extra:+--extra-packages "$extra"} -F "$target/resources.apk"
# The app's R.java is its own file and keeps its values: drop aapt's copy of it.
rm -f "$gen/kr/mirivik/bpoint/photoeditor/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.apk
PROPS
