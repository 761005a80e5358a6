#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): puts the AARs' classes on the class paths, builds R and the
# resource package with Debian's aapt, and the cryptolib JNI library with gcc.
# Arguments: the main AARs, the test AARs (space-separated paths), java.home.
set -e
t=target
# unpack <AARs> <classes folder>
unpack() {
  for f in $1; do
    d=$t/aar/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  done
}
unpack "$1" $t/classes
unpack "$2" $t/test-classes

# aapt 1 reads no <id name=".."/> in values.
sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|' $t/aar/*/res/values/values.xml
res= pkgs=
for d in $t/aar/*/; do
  [ -d "$d/res" ] || continue
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets \
  -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -J $t/generated-sources/r -F $t/resources.ap_
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

mkdir -p $t/native
gcc -shared -fPIC -I"$3/include" -I"$3/include/linux" -o $t/native/libcryptolib.so src/main/c/cryptolib.c
