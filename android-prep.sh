#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) before compiling. Unpacks the androidx jars and AARs that
# maven-dependency-plugin copied into target/libs (test ones: target/test-libs) into the class
# output, and builds the resources with Debian's aapt: R classes for the app and every library,
# and target/resources.apk, which Robolectric reads (src/test/resources/com/android/tools).
set -euo pipefail
t=target
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r $t/classes $t/test-classes
res=() pkgs=()
for f in $t/libs/* $t/test-libs/*; do
  out=$t/classes && [[ $f == $t/test-libs/* ]] && out=$t/test-classes
  n=$(basename "$f") && d=$t/aar/$n
  if [[ $f == *.aar ]]; then
    python3 -m zipfile -e "$f" "$d"
    [[ -f $d/classes.jar ]] && python3 -m zipfile -e "$d/classes.jar" $out
    if [[ -d $d/res ]]; then
      # aapt1 knows neither the aapt2 shorthand <id name="x"/> nor android:lStar (API 31).
      find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S $d/res) && pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
    fi
  else
    python3 -m zipfile -e "$f" $out
  fi
done
rm -f $t/classes/module-info.class $t/test-classes/module-info.class
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
