#!/bin/sh
# Run by exec-maven-plugin (generate-sources, cwd = project dir) after maven-dependency-plugin
# copied the AARs to target/aar. Puts every AAR's classes into target/classes, compiles all
# resources with aapt v1 into target/app.ap_ and compiles an R class for every AAR package.
# The app's own R (com.drarovio.ups.R) is hand-written; its ids are pinned by res/values/public.xml.
set -e
T=target; X=$T/aar/x; rm -rf $X $T/r; mkdir -p $X $T/classes $T/r
S=""; P=""
for a in $T/aar/*.aar; do
  d=$X/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $T/classes; fi; done
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then S="$S -S $d/res"; fi
  if [ -s $d/R.txt ]; then P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
# aapt v1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31). Turn the latter
# into a local attr "android_lStar" so R.styleable.ColorStateListItem_android_lStar still exists.
grep -rlE 'android:lStar|<id ' $X/*/res | xargs -r sed -i -e 's#<id name=#<item type="id" name=#' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#'
# The web pack that main copies out of the assets: a zip of src/main/www
mkdir -p $T/assets && jar -c -M -f $T/assets/pack.www -C src/main/www .
P=$(echo $P | tr ' ' '\n' | sort -u)
# --custom-package/--extra-packages: R.java only for the AAR packages, none for com.drarovio.ups
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_ -m -J $T/r \
  --custom-package $(echo "$P" | head -1) --extra-packages $(echo "$P" | tail -n +2 | paste -sd:)
javac -nowarn -d $T/classes $(find $T/r -name R.java)
