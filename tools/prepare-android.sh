#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied into target/aar (and target/aar-test), puts their
# classes on the class path, makes R.java and the resources apk with aapt, and tells Robolectric
# where the app's manifest and resources are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # $1: aar file, $2: where its classes go
  local dir="${1%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
  done
  # aapt v1 reads neither <id name=".."/> nor a format on an android: attr
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} + 2>/dev/null || true
}

res_args=() packages=()
for aar in "$T"/aar/*.aar; do
  unpack "$aar" "$T/classes"
  dir="${aar%.aar}"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$T"/aar-test/*.aar; do
  [ -e "$T/aar/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalnotia.savewebpage
PROPS
