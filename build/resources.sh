#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that the build copied to target/aars, puts their
# classes on the class path (target/classes), links the app's and the libraries' resources with
# Debian's aapt into target/app.apk and R (target/r).
set -e
t=target
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r $t/classes
res= pkgs=
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename $aar .aar)
  unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do
    [ -f $jar ] && unzip -qo $jar -d $t/classes
  done
  [ -n "$(ls $d/res 2>/dev/null)" ] || continue
  # aapt v1 reads neither <id name=…/>, a format on a framework attribute, nor a forward @id/
  sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[a-z]*" name="android:/<attr name="android:/g' \
    -e 's/="@id\//="@+id\//g' \
    $(find $d/res -name '*.xml')
  res="$res -S $d/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ $pkg = androidx.cardview ] || pkgs=$pkgs:$pkg
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r --extra-packages ${pkgs#:} -F $t/app.apk
