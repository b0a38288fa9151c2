#!/usr/bin/env bash
# Fetches the androidx AARs and jars that androidx-artifacts.txt lists (Maven can't resolve them
# transitively), unpacks them onto the class path, and builds the resources with Debian's aapt:
# R classes for the libraries, and target/resources.ap_ with the app's manifest for Robolectric.
set -euo pipefail
T=target
mkdir -p $T/libs
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>androidx</artifactId>'
  echo '<version>1</version><build><plugins><plugin><groupId>org.apache.maven.plugins</groupId>'
  echo '<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>'
  while IFS=': ' read -r g a v type tests; do
    kind=main; [ -n "$tests" ] && kind=test
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type>"
    echo "<outputDirectory>$PWD/$T/libs/$kind</outputDirectory></artifactItem>"
  done < androidx-artifacts.txt
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > $T/libs/pom.xml
mvn -B -q -f $T/libs/pom.xml dependency:copy
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for f in $T/libs/$kind/*; do
    case $f in
      *.jar) unzip -qo "$f" -d $dest ;;
      *.aar)
        d=$T/aar/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
          [ -f "$j" ] && unzip -qo "$j" -d $dest
        done
        if [ -s "$d/R.txt" ]; then
          if [ -d "$d/res" ]; then
            # This aapt (Android 10) reads neither <id name=".."/> nor android:lStar.
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
              -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
            res+=(-S "$d/res")
          fi
          pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi ;;
    esac
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its checked-in R.java.
rm $T/gen/dev/zaltatro/belacar/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=dev.zaltatro.belacar
PROPS
