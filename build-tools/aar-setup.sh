#!/usr/bin/env bash
# Makes the AAR dependencies of this Maven project usable on a plain Maven class path.
#  1. installs local.build:aar-classpath:1, a build extension holding only a Plexus
#     components.xml that registers the dependency type "aar" with file extension "jar"
#     and addedToClasspath=true (Maven core knows no "aar" type);
#  2. collects the dependency graph (POMs only) with dependency:tree;
#  3. for every artifact whose POM says <packaging>aar</packaging> and that has no A-V.jar
#     in the local repository yet: downloads the .aar, and puts its classes.jar (or an empty
#     jar, for KMP umbrella AARs that carry no code) beside it as A-V.jar. Maven treats such
#     a file as locally installed, so the normal jar resolution of the whole graph works.
# (R classes come from build-tools/build-test-apk.sh at test time.)
# Usage: build-tools/aar-setup.sh [extra maven args, e.g. -Dmaven.repo.local=DIR]
# Idempotent; rerun after changing dependencies.
set -euo pipefail
cd "$(dirname "$0")/.."
MVN=(mvn -B -q -Dstyle.color=never "$@")
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

repo=$(cd "$work" && "${MVN[@]}" help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed 's/\x1b\[[0-9;]*m//g')
echo "local repository: $repo"

# 1. the extension (a jar with one XML file)
if [ ! -f "$repo/local/build/aar-classpath/1/aar-classpath-1.jar" ]; then
  mkdir -p "$work/ext/META-INF/plexus"
  cat > "$work/ext/META-INF/plexus/components.xml" <<'EOF'
<component-set>
  <components>
    <component>
      <role>org.apache.maven.artifact.handler.ArtifactHandler</role>
      <role-hint>aar</role-hint>
      <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
      <configuration>
        <type>aar</type>
        <extension>jar</extension>
        <packaging>aar</packaging>
        <language>java</language>
        <addedToClasspath>true</addedToClasspath>
      </configuration>
    </component>
  </components>
</component-set>
EOF
  jar cf "$work/aar-classpath.jar" -C "$work/ext" .
  (cd "$work" && "${MVN[@]}" install:install-file -Dfile="$work/aar-classpath.jar" \
     -DgroupId=local.build -DartifactId=aar-classpath -Dversion=1 -Dpackaging=jar)
fi

# 2. the graph (collection only: POMs, no artifact files)
"${MVN[@]}" "$DEP":tree -DoutputFile="$work/tree.txt" >/dev/null
# lines look like "|  +- g:a:type[:classifier]:v:scope"
sed -E 's/^[|+\\ -]*//' "$work/tree.txt" | awk -F: 'NF>=5 {print $1":"$2":"$(NF-1)}' | sort -u > "$work/gav.txt"

# 3. the AARs among them (POM packaging aar)
: > "$work/aars.txt"
while IFS=: read -r g a v; do
  pom="$repo/${g//.//}/$a/$v/$a-$v.pom"
  [ -f "$pom" ] && grep -q '<packaging>aar</packaging>' "$pom" && echo "$g:$a:$v" >> "$work/aars.txt"
done < "$work/gav.txt"
echo "AARs in the graph: $(wc -l < "$work/aars.txt")"

# download the .aar files not yet in the local repository, in one Maven run (a throwaway
# POM without the extension, so type aar means the .aar file; no transitive dependencies)
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v; do
    [ -f "$repo/${g//.//}/$a/$v/$a-$v.aar" ] && continue
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$work/aars.txt"
  echo '</dependencies></project>'
} > "$work/pom.xml"
(cd "$work" && "${MVN[@]}" "$DEP":resolve >/dev/null)

# 4. A-V.jar = the AAR's classes.jar (+ its libs/*.jar; an empty jar for KMP umbrella AARs)
while IFS=: read -r g a v; do
  dir="$repo/${g//.//}/$a/$v"
  [ -f "$dir/$a-$v.jar" ] && continue
  if unzip -l "$dir/$a-$v.aar" 'libs/*.jar' >/dev/null 2>&1; then
    # extra jars bundled under libs/ (e.g. emoji2): merge them with classes.jar
    x="$work/x/$g/$a"; mkdir -p "$x/classes"
    unzip -q -o "$dir/$a-$v.aar" 'classes.jar' 'libs/*.jar' -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$x/classes"; done
    rm -f "$x/classes/META-INF/MANIFEST.MF"
    jar cfM "$dir/$a-$v.jar.tmp" -C "$x/classes" .
  elif unzip -l "$dir/$a-$v.aar" classes.jar >/dev/null 2>&1; then
    unzip -p "$dir/$a-$v.aar" classes.jar > "$dir/$a-$v.jar.tmp"
  else
    mkdir -p "$work/empty"; jar cfM "$dir/$a-$v.jar.tmp" -C "$work/empty" .
  fi
  mv "$dir/$a-$v.jar.tmp" "$dir/$a-$v.jar"
done < "$work/aars.txt"

echo "done"
