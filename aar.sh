#!/bin/bash
# Puts the AndroidX AARs and jars below (no transitive ones) into target/classes, and makes R and
# the resource apk with aapt. Maven runs it at generate-sources: $1 is the local repository.
set -e
cd "$(dirname "$0")"; T=target; M=$1; A=(); D=
a() { # group version type artifacts...
  local g=$1 v=$2 t=$3; shift 3
  for x; do A+=("${g//.//}/$x/$v/$x-$v.$t")
    D+="<dependency><groupId>$g</groupId><artifactId>$x</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
}
a androidx.activity 1.10.1 aar activity{,-ktx,-compose}
a androidx.annotation 1.4.1 aar annotation-experimental
a androidx.annotation 1.9.1 jar annotation-jvm
a androidx.arch.core 2.2.0 jar core-common
a androidx.arch.core 2.2.0 aar core-runtime
a androidx.autofill 1.0.0 aar autofill
a androidx.collection 1.5.0 jar collection-jvm
a androidx.compose.animation 1.9.4 aar animation{,-core}-android
a androidx.compose.foundation 1.9.4 aar foundation{,-layout}-android
a androidx.compose.material3 1.4.0 aar material3-android
a androidx.compose.material 1.9.3 aar material-ripple-android
a androidx.compose.runtime 1.9.4 aar runtime{,-saveable,-annotation}-android
a androidx.compose.ui 1.9.4 aar ui{,-geometry,-graphics,-text,-unit,-util}-android
a androidx.concurrent 1.1.0 jar concurrent-futures
a androidx.core 1.16.0 aar core{,-ktx}
a androidx.core 1.0.0 aar core-viewtree
a androidx.customview 1.0.0 aar customview-poolingcontainer
a androidx.datastore 1.1.7 aar datastore{,-core,-preferences}-android
a androidx.datastore 1.1.7 jar datastore-core-okio-jvm datastore-preferences-{core-jvm,proto,external-protobuf}
a androidx.emoji2 1.3.0 aar emoji2
a androidx.graphics 1.0.1 aar graphics-path
a androidx.interpolator 1.0.0 aar interpolator
a androidx.lifecycle 2.9.4 jar lifecycle-common-jvm
a androidx.lifecycle 2.9.4 aar lifecycle-{livedata-core,process,viewmodel-ktx} \
  lifecycle-{runtime,runtime-ktx,runtime-compose,viewmodel,viewmodel-savedstate,viewmodel-compose}-android
a androidx.savedstate 1.3.3 aar savedstate-ktx savedstate{,-compose}-android
a androidx.startup 1.1.1 aar startup-runtime
a androidx.test 1.8.0 aar monitor
a androidx.test.espresso 3.7.0 aar espresso-idling-resource
a androidx.tracing 1.2.0 aar tracing
a androidx.versionedparcelable 1.1.1 aar versionedparcelable
a io.insert-koin 4.1.1 aar koin-android
a org.jetbrains.kotlinx 1.7.3 jar kotlinx-serialization-core-jvm
mkdir -p $T/classes $T/aar
if ! ls "${A[@]/#/$M/}" > /dev/null 2>&1; then
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>f</groupId><artifactId>f</artifactId><version>1</version><dependencies>$D</dependencies></project>" > $T/fetch.xml
  mvn -q -B -f $T/fetch.xml dependency:resolve -Dmaven.repo.local="$M"
fi
R=(); P=()
for f in "${A[@]}"; do a=$M/$f; d=$T/aar/$(basename $f)
  if [[ $f == *.jar ]]; then unzip -qo $a -d $T/classes; continue; fi
  rm -rf $d; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && R+=(-S $d/res) && find $d/res -name '*.xml' -path '*values*' -exec sed -i -E 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
  [ -s $d/R.txt ] && P+=($(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml))
done
rm -rf $T/gen; mkdir -p $T/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${R[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/app.ap_ --extra-packages $(IFS=:; echo "${P[*]}")
sed -i -E 's/(.*int ColorStateListItem_)lStar=(.*)/&\n\1android_lStar=\2/' $T/gen/androidx/core/R.java
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
