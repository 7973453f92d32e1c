#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml); $1 is the JDK's home, for jni.h.
set -euo pipefail
cd "$(dirname "$0")"
java_home=$1

# R.java for com.priberio.camera2 and the resources apk that Robolectric reads (Debian's aapt).
mkdir -p target/generated-sources/r
aapt package -f -m -J target/generated-sources/r -M 002_ui/src/main/AndroidManifest.xml \
    -S 002_ui/src/main/res -I /usr/share/android-framework-res/framework-res.apk -F target/scanning-sdk.ap_

# The native library "Decorde": the stand-in in stubs/native.
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    stubs/native/decorde.c -o target/native/libDecorde.so

# Maven puts no AAR on a class path: support-compat's classes go with the main classes,
# androidx.test:monitor's (Robolectric needs them) with the test classes.
mkdir -p target/classes target/test-classes
unzip -o -q -p target/aar/support-compat.aar classes.jar > target/aar/support-compat.jar
unzip -o -q target/aar/support-compat.jar -d target/classes
unzip -o -q -p target/aar/monitor.aar classes.jar > target/aar/monitor.jar
unzip -o -q target/aar/monitor.jar -d target/test-classes
