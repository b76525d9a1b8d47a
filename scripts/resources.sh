#!/usr/bin/env bash
# Compiles the manifest, the app's res and the AARs' res into target/app.ap_ with Debian's aapt (v1),
# writes the R classes that aapt makes, and points Robolectric at the result. Run by the build, after
# Maven has copied the AARs to target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/res $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/res/pins/values $t/generated-sources/aapt $t/test-classes/com/android/tools
for a in $t/aars/*.aar; do unzip -q -o "$a" -d "$t/aar/$(basename "$a" .aar)"; done

# The given R classes keep their ids: each of their fields becomes a public resource id.
awk '/static final class/ { type = $5 }
     type != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
       sub(";", "", $6)
       if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", $4
       printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, $4, $6
     }' src/main/java/com/bridador/tv/R.java src/main/java/androidx/recyclerview/R.java src/main/java/org/matomo/sdk/R.java \
  > $t/res/pins.txt

# The AARs' res, with the two forms that aapt v1 rejects rewritten; R classes for the libraries whose
# bytecode reads its own R.
libs=() pkgs=()
for a in $t/aar/*/; do
  n=$(basename "$a")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)
  if [ -d "$a/res" ]; then
    cp -r "$a/res" "$t/res/$n"
    find "$t/res/$n" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
    libs+=(-S "$t/res/$n")
  fi
  case "$pkg" in com.bridador.tv|androidx.recyclerview|org.matomo.sdk) continue;; esac
  if [ "$(unzip -p "$a/classes.jar" | grep -ac "${pkg//.//}/R\\$")" -gt 0 ]; then pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

link() { aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S $t/res/pins -S src/main/res "${libs[@]}" ${extra:+--extra-packages "$extra"} -J "$@"; }
# aapt v1 puts attr first unless types 1-3 stay empty; so a first pass without the attr pins finds the
# types that the given R classes don't name, and each of them is pinned past the given ones.
{ echo '<resources>'; grep -v 'type="attr"' $t/res/pins.txt; echo '</resources>'; } > $t/res/pins/values/public.xml
mkdir -p $t/res/pass1 && link $t/res/pass1
{ echo '<resources>'; cat $t/res/pins.txt
  awk -v pinned="$(grep -o 'public type="[a-z]*"' $t/res/pins.txt | sort -u | tr -d '\n')" '
    /static final class/ { type = $5; first = 1 }
    first && type != "styleable" && /public static final int/ && index(pinned, "\"" type "\"") == 0 {
      first = 0; split($0, a, /int |=/)
      printf "  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>\n", type, a[2], 18 + n++
    }' $t/res/pass1/com/bridador/tv/R.java
  echo '</resources>'; } > $t/res/pins/values/public.xml
link $t/generated-sources/aapt -F $t/app.ap_
# The hand-written R classes stand in the sources.
rm -f $t/generated-sources/aapt/com/bridador/tv/R.java $t/generated-sources/aapt/androidx/recyclerview/R.java \
  $t/generated-sources/aapt/org/matomo/sdk/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.bridador.tv
PROPS
