#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes), and links the manifest and all resources with Debian's aapt into target/bs1.ap_
# and the R classes (target/generated-sources/r).
# $1: Capacitor's res folder.
set -euo pipefail
cd target
res=() packages=()
for file in aar/*.aar; do
    aar=${file%.aar}/
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
    done
    if [ -d "$aar"res ]; then
        # aapt reads neither aapt2's short id form nor core's API 31 attribute android:lStar.
        find "$aar"res -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/name="android:lStar"/d' {} +
        res+=(-S "$aar"res)
    fi
    [ -f "$aar"R.txt ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml)")
done
mkdir -p generated-sources/r
IFS=:
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S "$1" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --extra-packages "${packages[*]}:com.getcapacitor.android" -F bs1.ap_
