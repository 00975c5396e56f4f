# Run by Maven: unpacks the AARs, runs aapt, compiles R classes.
set -e
cd target
mkdir -p gen
S= P=
for a in dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ ! -d $d/res ] || S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J gen --extra-packages ${P#:}
rm -r gen/com/talmeria
javac -d classes $(find gen -name R.java)
