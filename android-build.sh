#!/bin/sh
# Maven puts no .aar on a classpath: explode the ones that copy-dependencies left in target/aars,
# unpack their classes into target/classes (test scope: target/test-classes), and let Debian's
# aapt compile the app's resources with appcompat-v7's into R and target/resources.ap_.
set -e
cd target
for aar in aars/*/*.aar; do
    rm -rf "${aar%.aar}"
    unzip -q "$aar" -d "${aar%.aar}"
done
for scope in compile:classes test:test-classes; do
    mkdir -p "${scope#*:}"
    for jar in aars/${scope%:*}/*/classes.jar aars/${scope%:*}/*/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "${scope#*:}"; fi
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
    -S aars/compile/appcompat-v7-25.3.1/res -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat -J generated-sources/r -F resources.ap_
