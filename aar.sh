# Build step, run by pom.xml with every AAR among the dependencies: puts each AAR's classes
# in target/classes, and makes R for the app and the libraries with Debian's aapt.
set -e
mkdir -p target/classes target/r
n=0
for aar; do
  n=$((n+1)); d=target/aar/$n
  rm -rf $d; mkdir -p $d; unzip -qo "$aar" -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/res.apk --extra-packages ${pkgs#:}
javac -encoding UTF-8 -nowarn -d target/classes $(find target/r -name R.java)
